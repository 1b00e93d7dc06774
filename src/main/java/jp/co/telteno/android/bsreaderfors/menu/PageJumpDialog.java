/*
 * Shows a page-jump dialog whose seek bar range and start position are read from the default
 * shared preferences that setViewport writes, so setViewport has to run before createDialog. The
 * seek bar works in offsets from the saved minimum: the minimum is subtracted from the saved
 * position and maximum, then added back for the labels and the result. Rewind and fast-forward
 * buttons move the offset by one within zero and the shifted maximum. OK hands the absolute
 * position to DialogManager.setResult, and cancel does nothing. After showing, the window width is
 * set from MATCH_PARENT, looked up by reflection.
 */
package jp.co.telteno.android.bsreaderfors.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;

import jp.co.telteno.android.bsreader.dialog.DialogManager;
import jp.co.telteno.android.bsreader.labels.DialogText;
import jp.co.telteno.android.bsreader.labels.LocaleText;
import jp.co.telteno.android.bsreader.viewer4.ViewerDialog;
import jp.co.telteno.android.bsreader.view.BookView;
import jp.co.telteno.android.bsreaderfors.resources.Id;
import jp.co.telteno.android.bsreaderfors.R;

public class PageJumpDialog extends ViewerDialog{
	/**
	 * Current seek bar offset from minValue, shared by the seek listener, both step buttons and
	 * the OK handler.
	 */
	private int progress;
	private int minValue;
	/**
	 * Holds the saved maximum until createDialog subtracts minValue, then the seek bar's upper
	 * bound.
	 */
	private int maxValue;
	private View dialogView;
	private Activity activity;
	private SeekBar seekBar;
	public PageJumpDialog(BookView view) {
		Context context = view.getContext();
		// The view's context is cast to Activity because preferences and the layout inflater both
		// come from it.
		activity = (Activity)context;
	}

	private int getSavedPosition() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		return preferences.getInt("POSITION", 0);
	}

	private int getSavedMax() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		return preferences.getInt("MAX", 0);
	}

	private int getSavedMin() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		return preferences.getInt("MIN", 0);
	}
	/**
	 * Stores the range and position with a synchronous commit, so a later createDialog reads these
	 * values, and resets RESULT to false.
	 */
	@Override
	public void setViewport(int position, int min, int max){
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
		editor.putInt("POSITION", position);
		editor.putInt("MIN", min);
		editor.putInt("MAX", max);
		editor.putBoolean("RESULT", false);
		editor.commit();
	}

	@Override
	public AlertDialog createDialog(){
		progress = getSavedPosition();
		minValue = getSavedMin();
		maxValue = getSavedMax();

		// Example: position 120, min 100, max 150 give offset 20 and seek max 50, while the labels
		// show 120 and 150.
		progress -= minValue;
		maxValue -= minValue;

		dialogView = activity.getLayoutInflater().inflate(R.layout.move, null);

		View txt = dialogView.findViewById(Id.now);
		((TextView)txt).setText(Integer.toString(progress+minValue));
		txt = dialogView.findViewById(Id.move_max);
		((TextView)txt).setText(Integer.toString(maxValue+minValue));
		seekBar = (SeekBar)dialogView.findViewById(Id.seekbar);
		seekBar.setMax(maxValue);
		seekBar.setProgress(progress);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {

			}

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1,boolean arg2) {
				TextView displayed = ((TextView)dialogView.findViewById(Id.now));
				displayed.setText(Integer.toString(minValue+arg1));
				// Saving the offset keeps the step buttons and OK in step with drags.
				PageJumpDialog.this.progress = arg1;
			}
		});
		View button = dialogView.findViewById(Id.rew_button);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Keeps the offset from going below zero.
				if (progress > 0) {
					progress--;
					// Changing the progress fires onProgressChanged, which refreshes the label and
					// progress.
					seekBar.setProgress(progress);
				}
			}
		});
		button = dialogView.findViewById(Id.ff_button);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (progress < maxValue) {
					progress++;
					seekBar.setProgress(progress);
				}
			}
		});

		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.move).setPositiveButton(LocaleText.localizedTitle(DialogText.DIALOG_OK), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Offset 20 with min 100 reports page 120.
						DialogManager.setResult(progress+minValue);
					}
				}).setNegativeButton(LocaleText.localizedTitle(DialogText.DIALOG_CANCEL), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).setCancelable(true).setView(dialogView).setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						// Consume the search key
						if(keyCode == KeyEvent.KEYCODE_SEARCH){
							return true;
						}
						return false;
					}
				}).create();
		// The window is resized only after show().
		dialog.show();
		Window window = dialog.getWindow();
		@SuppressWarnings("rawtypes")
		Class param = ViewGroup.LayoutParams.class;
		Field matchParent = null;
		try {
			// If the lookup fails, matchParent stays null and width -1 is used; if getInt fails,
			// the width stays 0.
			matchParent = param.getField("MATCH_PARENT");
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		int argument = 0;
		try {
			if (matchParent != null) {
				argument = matchParent.getInt(null);
			} else {
				argument = -1;
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		// Width comes from the reflected value, while height fits the content.
		window.setLayout(argument, ViewGroup.LayoutParams.WRAP_CONTENT);
		return dialog;
	}
}
