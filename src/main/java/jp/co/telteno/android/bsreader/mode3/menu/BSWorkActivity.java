/*
 * Displays the text passed in the "workinfo" extra as white, vertically centred text. The text
 * view is added to the LinearLayout with id work inside the inflated bshy_work layout. Releasing
 * the back key closes the screen, no options menu is offered, and a restored instance finishes at
 * once.
 */
package jp.co.telteno.android.bsreader.mode3.menu;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.telteno.android.bsreaderfors.strings.LayoutIds;
import jp.co.telteno.android.bsreaderfors.strings.StringIds;
import jp.co.telteno.android.bsreaderfors.strings.ViewIds;

public class BSWorkActivity extends Activity
{

	/**
	 * The transparent background lets the surrounding layout's background show behind the text.
	 */
	private View createTextView(String text) {
		TextView textView = new TextView(this);
		textView.setText(text);
		textView.setBackgroundColor(Color.TRANSPARENT);
		textView.setTextColor(Color.parseColor("#FFFFFF"));
		textView.setGravity(Gravity.CENTER_VERTICAL);
		return textView;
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String workInfo = getIntent().getStringExtra("workinfo");
		View view = getLayoutInflater().inflate( LayoutIds.bshy_work, null );
		// The bshy_work layout must contain a LinearLayout with id work; otherwise the cast or the
		// addView call fails.
		LinearLayout linearLayout = (LinearLayout)view.findViewById(ViewIds.work);
		linearLayout.addView(createTextView(workInfo));

		setTitle(getString(StringIds.work_title));
		setContentView(view);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    // The restored instance closes instead of redisplaying the text.
	    finish();
	}
}
