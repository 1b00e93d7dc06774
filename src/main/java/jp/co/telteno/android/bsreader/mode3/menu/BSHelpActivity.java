/*
 * Shows the bundled HTML help in a WebView that fills the window without a title bar, picking the
 * Japanese or English index page from the default locale. Releasing the back key closes the
 * screen, no options menu is offered, and the activity closes itself when the system restores it
 * from saved state instead of reloading the page.
 */
package jp.co.telteno.android.bsreader.mode3.menu;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

import jp.co.telteno.android.bsreaderfors.strings.StringIds;

public class BSHelpActivity extends Activity
{

    private WebView webView;

    private String buildHelpUrl()
    {
        final StringBuffer sb = new StringBuffer( "file:///android_asset/help/bshybrid" );
        sb.append(  isJapanese() ? "/japanese/index.html" : "/english/index.html" );
        return sb.toString();
    }

 // 地域設定判定用
    private boolean isJapanese()
    {
        // Locale.JAPAN is language ja with country JP, so a default of plain ja with no country,
        // or ja with another country, selects English.
        if( Locale.JAPAN.equals(Locale.getDefault()) )
            return true;
        return false;
    }

    /**
     * Get Key Event
     *
     * @param event
     *
     * @return boolean
     */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back press is consumed on key down so the default back handling never runs, and the
		// screen closes only on key up.
		if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
			if ( event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
				return true;
			}
		} else if ( event.getAction() == KeyEvent.ACTION_UP ) {
			if ( event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
				finish();
			}
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because window features cannot be requested once content
        // has been set.
        requestWindowFeature( Window.FEATURE_NO_TITLE );

        webView = new WebView( this );
        webView.loadUrl( buildHelpUrl() );
        // Setting a WebViewClient keeps links opened inside this WebView; the override only defers
        // to the default behaviour.
        webView.setWebViewClient( new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        setTitle(getString(StringIds.bshy_menu_help));
        setContentView(webView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown for this screen.
		return false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    // A recreated instance closes at once rather than rebuilding the help view.
	    finish();
	}

}
