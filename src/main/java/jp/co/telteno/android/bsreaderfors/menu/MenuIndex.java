/*
 * Lists the entries of the ViewerState passed under "MENU_DATA" as two-line rows. Creation sets
 * RESULT_OK. A tap overwrites that result with RESULT_FIRST_USER and a new intent carrying the
 * same state, with its page number set to the tapped row's position, and then the screen closes.
 */
package jp.co.telteno.android.bsreaderfors.menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

import jp.co.telteno.android.bsreader.viewer4.ViewerState;

public class MenuIndex extends PreferenceActivity
{		
	/**
	 * Each map in the list needs the keys "title" and "summary" for the adapter to fill both text
	 * lines.
	 */
	protected List<Map<String,String>> getMenuItems()
	{
		Intent intent = getIntent();
		Bundle extra = intent.getExtras();

		ViewerState menuData = (ViewerState)extra.get( "MENU_DATA" );
		
		return menuData.getEntries();
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) 
	{		
		super.onCreate( savedInstanceState );

		setListAdapter( 
				new SimpleAdapter( 
						this, 
						getMenuItems(), 
						android.R.layout.simple_list_item_2, 
						new String[] { "title", "summary" }, 
						new int[] {  android.R.id.text1, android.R.id.text2 } ) );

		getListView().setTextFilterEnabled( true );

		// Index Dialog에 대한 return code
		setResult( Activity.RESULT_OK, getIntent() );
	}

	@Override
	protected void onListItemClick( ListView l, View v, int position, long id ) 
	{
		super.onListItemClick( l, v, position, id );

		// 선택단 Layer의 Page no을 전달한다.
	    Intent intent = new Intent();
		Intent sent = getIntent();

		Bundle extra = sent.getExtras();
		ViewerState menuData = (ViewerState)extra.get( "MENU_DATA" );
		
		// The zero-based row position becomes the page number, so tapping the third row sends 2.
		menuData.setPageNo( position );
		intent.putExtra( "MENU_DATA", menuData );
		setResult( Activity.RESULT_FIRST_USER, intent );
		finish();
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
