/*
 * Shows a scrollable block of white, size-20 text taken from getPath() of the ViewerState passed
 * under the "MENU_DATA" extra. It then reports RESULT_OK with the launching intent, offers no
 * options menu, and closes itself whenever the system restores its saved state.
 */
package jp.co.telteno.android.bsreaderfors.menu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.co.telteno.android.bsreader.viewer4.ViewerState;

public class MenuAbout extends Activity
{
	@Override
	protected void onCreate( Bundle savedInstance )
	{
		super.onCreate( savedInstance );
		
		ScrollView scrollView = new ScrollView( this );
		scrollView.setScrollBarStyle( ScrollView.SCROLLBARS_INSIDE_INSET );
		setContentView( scrollView );

		Intent intent = getIntent();
		Bundle extra = intent.getExtras();

		// About pages
		TextView txt = new TextView( this );
		txt.setText( ((ViewerState)extra.get( "MENU_DATA" )).getPath() );
		txt.setTextSize( 20 );
		txt.setTextColor( Color.WHITE );
		scrollView.addView( txt );
		
		// The result is set during creation, so the caller sees RESULT_OK however the screen is
		// closed.
		setResult( RESULT_OK, intent );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu m )
	{
		return false;
	}

	@Override
	protected void onRestoreInstanceState( Bundle b )
	{
		super.onRestoreInstanceState( b );
		finish();
	}
}
