/*
 * Shows a bundled HTML help page in a full-window WebView without a title bar. The device locale
 * selects the Japanese or English folder, and the offset of the ViewerState in "MENU_DATA" selects
 * the page. Without extras, the activity shows nothing.
 */
package jp.co.telteno.android.bsreaderfors.menu;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

import jp.co.telteno.android.bsreader.viewer4.ViewerState;

public class MenuHelp extends Activity
{
	private WebView webView;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// This must run before any content view is set, which is why it comes before
		// setContentView.
		requestWindowFeature( Window.FEATURE_NO_TITLE );

		Bundle extra = getIntent().getExtras();
		if ( extra == null )
		{
			return;
		}
		
		ViewerState menuData = (ViewerState)extra.get( "MENU_DATA" );
		
		String urlPath = "file:///android_asset/help/bsreaders/";
		
		Locale l = Locale.getDefault();
		// Only an exact ja_JP locale picks Japanese, so plain "ja" or another region gets the
		// English pages.
		if ( Locale.JAPAN.equals( l ) )
		{
			urlPath = urlPath + "japanese/";
		}
		else
		{
			urlPath = urlPath + "english/";
		}
		
		// pick the help page matching the current view mode
		if( menuData.getOffset() == 2 )
		{
			urlPath += "help_koma.html";
		}
		else if( menuData.getOffset() == 3 )
		{
			urlPath += "help_rscrl.html";
		}
		else
		{
			urlPath += "help_bunko.html";
		}
		

		
		webView = new WebView( this );
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		webView.setWebViewClient( new WebViewClient() );
		webView.loadUrl( urlPath );
		setContentView( webView, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		return false;
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
		finish();
	}
}
