package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import app.log.LogUtil;
import app.log.LogUtil.LogLevel;

/**
 * Builds one of six dialog kinds from string keys that a show method puts into a Bundle. The
 * listeners are kept in fields rather than in the Bundle, and the builders chosen in onCreateDialog by the
 * "type" value read them from there.
 */
public class DialogUtil extends DialogFragment {

	/**
	 *Function : DialogUtil
	 *Description: Constructor
	 *@ ParametersDescription: @param dismissWhenStarted: if false, the dialog is closed when the fragment is started;
	 *                         if true, it is closed on start only when a close was already requested
	 *
	 */
	public DialogUtil(boolean dismissWhenStarted){
		LogUtil.logMessage(LogLevel.Debug, "DialogUtil", "Constructor(boolean)@" + "0x" + Integer.toHexString(this.hashCode()));
		this.dismissWhenStarted = dismissWhenStarted;
	}

	/**
	 * Used by the framework when it recreates the fragment. The listeners are not restored, so
	 * the dialog is closed when the fragment is started.
	 */
	public DialogUtil(){
		this(false);
	}

	/**
	 * Create seekbar dialog
	 * @return
	 */
	private AlertDialog createSeekBarDialog(){

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Get argument value
		int icon = getArguments().getInt("icon", -1);		// Icon 
		String title = getArguments().getString("title");  // Title
		String button1 = getArguments().getString("button1");
		String button2 = getArguments().getString("button2");

		int max = getArguments().getInt("max");  			// Maximum value
		int progress = getArguments().getInt("progress");  // Progress

		int[] resid = getArguments().getIntArray("resid");
		this.progress = progress;
		// The seek bar runs from 0 to max - 1, so "max" is the number of positions. For example,
		// max 10 gives setMax(9), positions 0 to 9, and the plus button stops at 9.
		this.max = max - 1;

		// Create custom view
		LinearLayout layout = null;
		// The custom view is built only when exactly six resource ids are given; otherwise the
		// dialog has no seek bar, only icon, title and buttons. Index 0 is the root LinearLayout,
		// 1 the SeekBar, and 4 and 5 the minus and plus buttons; 2 and 3 are not read here.
		if(resid != null){
			if(resid.length == 6){

				LayoutInflater inflater = LayoutInflater.from(getActivity());
				layout = (LinearLayout) inflater.inflate(resid[0], null);

				seekBar = (SeekBar) layout.findViewById(resid[1]);
				seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						DialogUtil.this.progress = seekBar.getProgress();
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// This also fires for setProgress calls from the plus and minus buttons,
						// keeping this.progress equal to the bar's value.
						DialogUtil.this.progress = seekBar.getProgress();
					}
				});
				seekBar.setMax(this.max);
				seekBar.setProgress(progress);

				minusButton = (ImageButton) layout.findViewById(resid[4]);
				if(minusButton != null) {
					minusButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Stops at 0 here and at this.max in the plus button, so button
							// presses never step outside the bar's range.
							if(DialogUtil.this.progress > 0){
								DialogUtil.this.progress--;
							}
							seekBar.setProgress(DialogUtil.this.progress);
						}
					});
				}

				plusButton = (ImageButton) layout.findViewById(resid[5]);
				if(plusButton != null){
					plusButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if(DialogUtil.this.progress < DialogUtil.this.max){
								DialogUtil.this.progress++;
							}
							seekBar.setProgress(DialogUtil.this.progress);
						}
					});
				}
			}
		}

		if(icon != -1){
			builder.setIcon(icon);
		}
		if(layout != null){
			builder.setView(layout);
		}

		if(title != null && title.length() > 0){
			builder.setTitle(title);
		}

		if(button1 != null && button1.length() > 0){
			builder.setPositiveButton(button1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Hands the last seek value to callback. Only showProgressSeekDialog and
					// showDirectionalSeekDialog set callback, and they are the only show methods
					// that request types 4 and 5.
					callback.handleClick(dialog, DialogUtil.this.progress);
				}
			});
		}
		if(button2 != null && button2.length() > 0){
			builder.setNegativeButton(button2, clickListener);
		}

		builder.setOnKeyListener(createSearchKeyListener());

		AlertDialog dialog = builder.create();
		if (dismissListener != null) {
			dialog.setOnDismissListener(dismissListener);
		}

		return dialog;
	}

	/**
	 *Function : createSearchKeyListener
	 *Description:Search key setting
	 *@ ParametersDescription: @return
	 *
	 */
	private static OnKeyListener createSearchKeyListener(){

		return new OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dialog,
					int keyCode, KeyEvent event) {

				// Swallows the search key so it does not reach the dialog's default key handling.
				// All other keys, including back, are passed on.
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;	// Consume event
				}

				return false;	// Does not consume event
			}
		};
	}

	/**
	 *Function : computeProgress
	 *Description:progress Processing considering order direction
	 *@ ParametersDescription: @param invert: Set to True for reverse order
	 *@ ParametersDescription: @return
	 *
	 */
	private int computeProgress(boolean invert){
		// Maps the stored count to a bar position. Forward returns it unchanged; inverted returns
		// max - progress, never below 0. For example, max 9 and progress 3 give 6, and progress 12
		// gives 0.
		int prog = this.progress;

		if(invert == false){
			prog = this.progress;
		} else {
			prog = max - this.progress;
			if(prog < 0){
				prog = 0;
			}
		}

		return prog;
	}

	/**
	 * Create dialog for message display
	 * @return
	 */
	private AlertDialog createMessageDialog(){

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Get argument value
		int icon = getArguments().getInt("icon", -1);		// Icon 
		String title = getArguments().getString("title");  // Title
		String message = getArguments().getString("message");	// Display message
		String button1 = getArguments().getString("button1");
		String button2 = getArguments().getString("button2");
		// Defaults to true when the key is absent.
		boolean cancelable = getArguments().getBoolean("cancelable", true);

		setCancelable(cancelable);	// Whether to set to cancellable

		if(icon != -1){
			builder.setIcon(icon);
		}
		if(title != null && title.length() > 0){
			builder.setTitle(title);
		}
		if(message != null && message.length() > 0){
			builder.setMessage(message);
		}
		if(button1 != null && button1.length() > 0){
			if(this.clickListener != null) {
				builder.setPositiveButton(button1, this.clickListener);
			} else {
				// With no clickListener the button is still shown and closes the dialog without
				// notifying anyone.
				builder.setPositiveButton(button1, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing

					}
				});
			}
		}
		if(button2 != null && button2.length() > 0){
			if(this.clickListener != null) {
				builder.setNegativeButton(button2, this.clickListener);
			} else {
				builder.setNegativeButton(button2, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				});
			}

		}

		if (cancelListener != null) {
			builder.setOnCancelListener(cancelListener);
		}
		builder.setOnKeyListener(createSearchKeyListener());

		AlertDialog dialog = builder.create();

		if (dismissListener != null) {
			dialog.setOnDismissListener(dismissListener);
		}
		return dialog;
	}

	/**
	 * Create dialog containing char array
	 * @return
	 */
	private AlertDialog createItemsDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Get argument value

		int icon = getArguments().getInt("icon", -1);		// Icon 
		String title = getArguments().getString("title");  // Title
		String button1 = getArguments().getString("button1");

		if(icon != -1){
			builder.setIcon(icon);
		}
		if((title != null) && (title.length() != 0)){
			builder.setTitle(title);
		}
		if(button1 != null && button1.length() > 0){
			if(this.clickListener != null) {
				builder.setPositiveButton(button1, this.clickListener);
			} else {
				builder.setPositiveButton(button1, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing

					}
				});
			}
		}

		String[] items = getArguments().getStringArray("items");
		if(items != null){
			// Fix empty texts to blank characters
			for(int i = 0; i < items.length; i ++){
				if(items[i] == null){
					items[i] = "";
				}
			}
			builder.setItems(items, this.clickListener);
		}

		if (cancelListener != null) {
			builder.setOnCancelListener(cancelListener);
		}
		builder.setOnKeyListener(createSearchKeyListener());
		AlertDialog dialog = builder.create();

		if (dismissListener != null) {
			dialog.setOnDismissListener(dismissListener);
		}
		return dialog;
	}

	/**
	 *Function : createProgressDialog
	 *Description: Normal progress dialog if no theme is given, otherwise a transparent one
	 *@ ParametersDescription: @return
	 *
	 */
	private Dialog createProgressDialog(){
		int theme = getArguments().getInt("theme", -1);
		// Any other value is used as the theme of a plain Dialog holding only a spinner. In that
		// case icon, title, message and button are ignored.
		if(theme < 0){
			return createProgressNormal();
		} else {
			return createTransparentProgress(theme);
		}
	}

	/**
	 * Create dialog for progress bar (non-display background)
	 * @return
	 */
	private ProgressDialog createProgressNormal(){

		// Get argument value
		int icon = getArguments().getInt("icon", -1);		// Icon 
		String title = getArguments().getString("title");  // Title
		String message = getArguments().getString("message");	// Display message
		String button1 = getArguments().getString("button1");
		int max = getArguments().getInt("max", 0);  		// Maximum value

		// Create dialog
		ProgressDialog dialog = new ProgressDialog(getActivity());

		if(icon != -1){
			dialog.setIcon(icon);
		}
		if(title != null){
			dialog.setTitle(title);
		}
		if(message != null){
			dialog.setMessage(message);
		}
		if(button1 != null && button1.length() > 0){
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, button1, clickListener);
		}

		// Progress
		if(max < 0){	// Display spinner if maximum value is negative
			// A missing "max" reads as 0 and gives a horizontal bar with range 0.
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		} else {	// Use style of horizontal style if maximum value exists.
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMax(max);
			// Always starts at 0. The "progress" value put by showProgressDialog is not read here,
			// so later values arrive through updateProgress.
			dialog.setProgress(0);
		}

		// Progress dialogs are always cancelable; no "cancelable" value is read for them.
		dialog.setCancelable(true);
		dialog.setOnCancelListener(cancelListener);
		dialog.setOnDismissListener(dismissListener);
		dialog.setOnKeyListener(createSearchKeyListener());

		LogUtil.logMessage(LogLevel.Debug, "DialogUtil", "createProgressNomal");

		return dialog;
	}

	/**
	 * Create progress dialog (background is clear)
	 * @param theme
	 * @return
	 */
	private Dialog createTransparentProgress(int theme){
		Dialog dialog = new Dialog(getActivity(), theme);
		dialog.setContentView(new ProgressBar(getActivity()));
		dialog.setCancelable(true);
		dialog.setOnCancelListener(cancelListener);
		dialog.setOnDismissListener(dismissListener);
		dialog.setOnKeyListener(createSearchKeyListener());

		LogUtil.logMessage(LogLevel.Debug, "DialogUtil", "createProgressTransParent");

		return dialog;
	}

	/**
	 *Function : createDirectionalSeekDialog
	 *Description:Dialog reverse order function
	 *@ ParametersDescription: @return
	 *
	 */
	private AlertDialog createDirectionalSeekDialog(){

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Get argument value
		int icon = getArguments().getInt("icon", -1);		// Icon 
		String title = getArguments().getString("title");  // Title
		String button1 = getArguments().getString("button1");
		String button2 = getArguments().getString("button2");

		int max = getArguments().getInt("max");  			// Maximum value
		int progress = getArguments().getInt("progress");  // Progress
		int[] resid = getArguments().getIntArray("resid");

		int direction = getArguments().getInt("direction", 0);
		int progressOffset = getArguments().getInt("progress_offset", 0);
		int progressDispMax = getArguments().getInt("progress_disp_max", max);

		this.progress = progress;
		this.direction = direction;
		// This uses the same convention as the plain seek dialog: this.max is the highest bar
		// position, one less than the "max" value passed in.
		this.max = max - 1;

		// Create custom view
		LinearLayout layout = null;
		if(resid != null){
			if(resid.length == 6){

				LayoutInflater inflater = LayoutInflater.from(getActivity());
				layout = (LinearLayout) inflater.inflate(resid[0], null);

				seekBar = (SeekBar) layout.findViewById(resid[1]);
				// The listener is attached before setMax and setProgress, so those calls already
				// update this.progress through onProgressChanged. The label text is set explicitly
				// below, once progressLabel has been looked up.
				seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						int newprog;

						if(DialogUtil.this.direction == 1){
							newprog = seekBar.getMax() - seekBar.getProgress();
						} else {
							newprog = seekBar.getProgress();
						}
						if(progressLabel != null){
							// The label is one-based and shifted by progressOffset. With offset 0,
							// progress 0 shows "1"; with offset 5 it shows "6".
							progressLabel.setText("" + (progressOffset + newprog + 1));

						}
						DialogUtil.this.progress = newprog;

						LogUtil.logMessage(LogLevel.Debug, "CustomDialogFragment", " "
								+ seekBar.getProgress()
								+ "  directioncount : " + DialogUtil.this.progress);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						LogUtil.logMessage(LogLevel.Debug, 
								"CustomDialogFragment",
								" " + progress
								+ " "
								+ fromUser);

						int newprog;
						if(DialogUtil.this.direction == 1){
							// Reversing twice gives the original value, so a bar at 7 with
							// this.max 9 reads back as progress 2. this.progress holds the
							// unreversed count, not the bar position.
							newprog = seekBar.getMax() - seekBar.getProgress();
						} else {
							newprog = seekBar.getProgress();
						}
						if(progressLabel != null) {
							progressLabel.setText("" + (progressOffset + newprog + 1));
						}
						DialogUtil.this.progress = newprog;
					}
				});
				seekBar.setMax(this.max);

				if(direction == 0){
					seekBar.setProgress(progress);
				} else {
					// In reversed direction the bar shows max - progress, clamped at 0. With max
					// 10 (this.max 9) and progress 2 the bar starts at 7; a progress above 9 puts
					// it at 0.
					int newprog = this.max - progress;
					if(newprog < 0){
						newprog = 0;
					}
					seekBar.setProgress(newprog);
				}

				progressLabel = (TextView) layout.findViewById(resid[2]);
				if(progressLabel != null) {
					progressLabel.setText("" + (progressOffset + progress + 1));
				}
				maxLabel = (TextView) layout.findViewById(resid[3]);
				if(maxLabel != null) {
					// Shows the display maximum one-based, matching the progress label.
					// progressDispMax falls back to the raw "max" value when that key is absent.
					maxLabel.setText("" + (progressDispMax + 1));
				}

				minusButton = (ImageButton) layout.findViewById(resid[4]);
				if(minusButton != null) {
					minusButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							int newprog;
							// Direction 0 counts up with the bar. Otherwise minus raises the
							// stored count, because in reversed direction a higher count sits
							// further left on the bar.
							if(DialogUtil.this.direction == 0){
								if(DialogUtil.this.progress > 0){
									DialogUtil.this.progress--;
								}
								newprog = computeProgress(false);
							} else {
								if(DialogUtil.this.progress < DialogUtil.this.max){
									DialogUtil.this.progress++;
								}
								newprog = computeProgress(true);
							}
							// setProgress here also fires onProgressChanged, which writes the
							// bar's value back into this.progress.
							if(newprog >= 0){
								seekBar.setProgress(newprog);
								if(progressLabel != null) {
									progressLabel.setText("" +
											(progressOffset + DialogUtil.this.progress + 1));
								}
							}
						}
					});
				}

				plusButton = (ImageButton) layout.findViewById(resid[5]);
				if(plusButton != null){
					plusButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							int newprog;

							// Mirror of the minus button: in reversed direction plus lowers the
							// stored count, so the bar moves right.
							if(DialogUtil.this.direction == 0){
								if(DialogUtil.this.progress < DialogUtil.this.max){
									DialogUtil.this.progress++;
								}
								newprog = computeProgress(false);
							} else {
								if(DialogUtil.this.progress > 0){
									DialogUtil.this.progress--;
								}
								newprog = computeProgress(true);
							}

							if(newprog >= 0){
								seekBar.setProgress(newprog);
								if(progressLabel != null) {
									progressLabel.setText("" +
											(progressOffset + DialogUtil.this.progress + 1));
								}
							}
						}
					});
				}
			}
		}

		if(icon != -1){
			builder.setIcon(icon);
		}
		if(layout != null){
			builder.setView(layout);
		}

		if(title != null && title.length() > 0){
			builder.setTitle(title);
		}

		if(button1 != null && button1.length() > 0){
			builder.setPositiveButton(button1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Reports the stored count, which in reversed direction is the unreversed
					// value, not the bar position.
					callback.handleClick(dialog, DialogUtil.this.progress);
				}
			});
		}
		if(button2 != null && button2.length() > 0){
			builder.setNegativeButton(button2, clickListener);
		}

		builder.setOnKeyListener(createSearchKeyListener());

		AlertDialog dialog = builder.create();
		if (dismissListener != null) {
			dialog.setOnDismissListener(dismissListener);
		}
		return dialog;
	}

	/**
	 *Function : createSingleChoiceDialog
	 *Description: Create dialog with single choice items
	 *@ ParametersDescription: @return
	 *
	 */
	private AlertDialog createSingleChoiceDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Get argument value
		int icon = getArguments().getInt("icon", -1);			// Icon
		int checked = getArguments().getInt("checked", -1);	// Default selected position
		String title = getArguments().getString("title");		// Title
		String button1 = getArguments().getString("button1");	// OK button text
		String button2 = getArguments().getString("button2");	// Cancel button text

		if(icon != -1){
			builder.setIcon(icon);
		}
		if((title != null) && (title.length() != 0)){
			builder.setTitle(title);
		}
		if(button1 != null && button1.length() > 0){
			if(this.clickListener != null) {
				builder.setPositiveButton(button1, this.clickListener);
			} else {
				builder.setPositiveButton(button1, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				});
			}
		}
		if(button2 != null && button2.length() > 0){
			if(this.clickListener != null) {
				builder.setNegativeButton(button2, this.clickListener);
			} else {
				builder.setNegativeButton(button2, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				});
			}
		}

		String[] items = getArguments().getStringArray("items");
		if(items != null){
			// Fix empty texts to blank characters
			for(int i = 0; i < items.length; i ++){
				if(items[i] == null){
					items[i] = "";
				}
			}
			// The default of -1 leaves no item preselected. Item clicks go to clickListener as
			// well.
			builder.setSingleChoiceItems(items, checked, this.clickListener);
		}

		if (cancelListener != null) {
			builder.setOnCancelListener(cancelListener);
		}
		builder.setOnKeyListener(DialogUtil.createSearchKeyListener());

		AlertDialog dialog = builder.create();

		if (dismissListener != null) {
			dialog.setOnDismissListener(dismissListener);
		}
		return dialog;
	}

	/**
	 * Close dialog
	 */
	public void dismissDialog() {
		if (getDialog() != null) {
			try {
				// Calls the superclass handler directly, so the onDismiss override below, which
				// forwards to dismissListener, does not run on this path. Any exception is logged
				// and dropped.
				super.onDismiss(getDialog());
			} catch (Exception e) {
				LogUtil.logException("dismissDialog", e);
			}
		}
	}

	/**
	 * Check if dialog is open
	 */
	public synchronized boolean isDialogShowing() {
		if (getDialog() != null) {
			return getDialog().isShowing();
		} else {
			return false;
		}
	}

	/**
	 * Request to close dialog
	 */
	public synchronized void requestClose() {
		// Only sets a flag. The dialog is closed the next time onStart runs, and only if
		// dismissWhenStarted is true.
		closeRequested = true;
	}

	/**
	 * open the message dialog
	 * @param icon Image No.
	 * @param title title
	 * @param message message
	 * @param buttonlabel1 button1
	 * @param buttonlabel2 button2
	 * @param listener listener
	 * @param cancelable cancelable
	 */
	public void showMessageDialog(Context context, int icon, String title,
			String message, String buttonlabel1, String buttonlabel2,
			DialogListener listener, boolean cancelable){

		Bundle arg = new Bundle();
		arg.putInt("icon", icon);					// ID of icon to display
		arg.putString("title", title); 				// Dialog title
		arg.putString("message", message);			// Display text
		arg.putString("button1", buttonlabel1);		// Label of button1 (in case of YES/NO, this is set to "YES")
		arg.putString("button2", buttonlabel2);		// Label of button2 (in case of YES/NO, this is set to "NO")
		arg.putBoolean("cancelable", cancelable);	// Set setCancelable function
		arg.putInt("type", 0);

		// set listener
		this.clickListener = listener;
		this.cancelListener = listener;
		this.dismissListener = listener;

		setArguments(arg);
	}

	/**
	 * dialog for display list
	 * @param icon Image NO
	 * @param title  title
	 * @param buttonlabel1 button1
	 * @param listener listener
	 */
	public void showItemsDialog(Context context, int icon, String title,
			String buttonlabel1, String[] items, DialogListener listener){

		Bundle arg = new Bundle();
		arg.putInt("icon", icon);					// ID of icon to display
		arg.putString("title", title); 				// Dialog title
		arg.putString("button1", buttonlabel1);		// Label of button1 (in case of YES/NO, this is set to "YES")
		arg.putInt("type", 1);
		if(items != null){
			arg.putStringArray("items", items);
		}
		// set listener
		this.clickListener = listener;
		this.cancelListener = listener;
		this.dismissListener = listener;

		setArguments(arg);
	}

	/**
	 * progressbar dialog
	 * @param theme Style value of background (set value directly)
	 * @param icon Image No. (used only for non-display background type)
	 * @param title title (used only for non-display background type)
	 * @param message message (used only for non-display background type)
	 * @param buttonlabel1 button1 label (used only for non-display background type)
	 * @param listener Listener
	 */
	public void showProgressDialog(Context context, int theme, int icon,
			String title, String message, String buttonlabel1,
			DialogListener listener, int progressmax, int progress){

		Bundle arg = new Bundle();
		arg.putInt("theme", theme);						// Background theme
		arg.putInt("icon", icon);						// ID of icon to display (not display in case of no border
		arg.putString("title", title); 					// Dialog title (not display in case of no border)
		arg.putString("message", message);				// Display text (not display in case of no border)
		arg.putString("button1", buttonlabel1);			// Label of button1 (in case of YES/NO, this is set to "YES")
		arg.putInt("max", progressmax);					// Maximum value
		arg.putInt("progress", progress);				// Progress
		arg.putInt("type", 3);

		// set Listener
		this.clickListener = listener;
		this.cancelListener = listener;
		this.dismissListener = listener;

		setArguments(arg);
	}

	/**
	 * 
	 * 
	 *Function : showDirectionalSeekDialog
	 *Description: Seek bar dialog whose counting direction can be reversed
	 *@ ParametersDescription: @param icon
	 *@ ParametersDescription: @param title
	 *@ ParametersDescription: @param buttonlabel1
	 *@ ParametersDescription: @param buttonlabel2
	 *@ ParametersDescription: @param listener
	 *@ ParametersDescription: @param progressmax
	 *@ ParametersDescription: @param progress
	 *@ ParametersDescription: @param view_offset
	 *@ ParametersDescription: @param view_max
	 *@ ParametersDescription: @param param
	 *
	 */
	public void showDirectionalSeekDialog(Context context, int icon, String title,
			String buttonlabel1, String buttonlabel2,
			DialogListener listener, int progressmax, int progress,
			int view_offset, int view_max, SeekBarParam param){
		Bundle arg = new Bundle();
		arg.putInt("icon", icon);						// ID of icon to display
		arg.putString("title", title); 					// Dialog title
		arg.putString("button1", buttonlabel1);			// Label of button1 (in case of YES/NO, this is set to "YES")
		arg.putString("button2", buttonlabel2);			// Label of button2 (in case of YES/NO, this is set to "NO")
		arg.putInt("max", progressmax);					// Maximum value
		arg.putInt("progress", progress);				// Progress
		arg.putInt("progress_offset", view_offset);		// Displayed difference value
		arg.putInt("progress_disp_max", view_max);		// Maximum display value
		arg.putInt("type", 4);
		arg.putIntArray("resid", param.getResourceIds()); // Resource ids of 6 views: LinearLayout, SeekBar, TextView, TextView, ImageButton, ImageButton
		arg.putInt("direction", param.getSideIndex());	// Direction switching of increasing / decreasing

		// set listener
		this.clickListener = listener;
		this.cancelListener = listener;
		this.dismissListener = listener;
		this.callback = listener;

		setArguments(arg);
	}

	/**
	 *Function : showSingleChoiceDialog
	 *Description: Dialog with single choice items
	 *@ ParametersDescription: @param icon
	 *@ ParametersDescription: @param defaultcheckposition
	 *@ ParametersDescription: @param title
	 *@ ParametersDescription: @param buttonlabel1
	 *@ ParametersDescription: @param buttonlabel2
	 *@ ParametersDescription: @param items
	 *@ ParametersDescription: @param listener
	 *
	 */
	public void showSingleChoiceDialog(Context context, int icon, String title,
			String buttonlabel1, String buttonlabel2, String[] items,
			int defaultcheckposition, DialogListener listener){
		Bundle arg = new Bundle();
		arg.putInt("icon", icon);								// ID of icon to display
		arg.putInt("checked", defaultcheckposition);			// Default selected position
		arg.putString("title", title); 						// Dialog title
		arg.putString("button1", buttonlabel1);				// Label of button1 (in case of YES/NO, this is set to "YES")
		arg.putString("button2", buttonlabel2);				// Label of button2 (in case of YES/NO, this is set to "NO")
		arg.putInt("type", 2);
		if(items != null){
			arg.putStringArray("items", items);
		}
		// set listener
		this.clickListener = listener;
		this.cancelListener = listener;
		this.dismissListener = listener;

		setArguments(arg);
	}


	/**
	 *Function : showProgressSeekDialog
	 *Description: Seek bar dialog
	 *@ ParametersDescription: @param icon
	 *@ ParametersDescription: @param title
	 *@ ParametersDescription: @param buttonlabel1
	 *@ ParametersDescription: @param buttonlabel2
	 *@ ParametersDescription: @param listener
	 *@ ParametersDescription: @param progressmax
	 *@ ParametersDescription: @param progress
	 *@ ParametersDescription: @param param
	 *
	 */
	public void showProgressSeekDialog(Context context, int icon, String title,
			String buttonlabel1, String buttonlabel2,
			DialogListener listener, int progressmax, int progress,
			SeekBarParam param){

		Bundle arg = new Bundle();
		arg.putInt("icon", icon);						// ID of icon to display
		arg.putString("title", title); 					// Dialog title
		arg.putString("button1", buttonlabel1);			// Label of button1 (in case of YES/NO, this is set to "YES")
		arg.putString("button2", buttonlabel2);			// Label of button2 (in case of YES/NO, this is set to "NO")
		arg.putInt("max", progressmax);					// Maximum value
		arg.putInt("progress", progress);				// Progress
		arg.putInt("type", 5);
		arg.putIntArray("resid", param.getResourceIds()); // Resource ids of 6 views: LinearLayout, SeekBar, (unused), (unused), ImageButton, ImageButton

		// set listener
		this.clickListener = listener;
		this.cancelListener = listener;
		this.dismissListener = listener;
		this.callback = listener;

		setArguments(arg);
	}

	/**
	 * 
	 * 
	 *Function : updateProgress
	 *Description: Update value and maximum of a shown progress dialog
	 *@ ParametersDescription: @param progressValue
	 *@ ParametersDescription: @param progressMax
	 *
	 */
	public void updateProgress(int progressValue, int progressMax) {
		// This is an exact class match, so the transparent progress Dialog and any ProgressDialog
		// subclass are left untouched.
		if (isDialogShowing() && getDialog().getClass().equals(ProgressDialog.class)) {
			ProgressDialog progressDialog = (ProgressDialog)getDialog();
			progressDialog.setMax(progressMax);
			progressDialog.setProgress(progressValue);
		}
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		LogUtil.logMessage(LogLevel.Debug, "DialogUtil", "onAttach@" + "0x" + Integer.toHexString(this.hashCode()));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.logMessage(LogLevel.Debug, "DialogUtil", "onCreate@" + "0x" + Integer.toHexString(this.hashCode()));
	}

	@Override
	public void onDetach() {
		super.onDetach();
		LogUtil.logMessage(LogLevel.Debug, "DialogUtil", "onDetach@" + "0x" + Integer.toHexString(this.hashCode()));
	}

	/**
	 * Synchronized like requestClose, so a close request cannot slip in between the flag check and
	 * the dismiss.
	 */
	@Override
	public synchronized void onStart() {

		super.onStart();
		// With dismissWhenStarted false the dialog is closed every time this runs; with true it is
		// closed only after requestClose. closeRequested is never reset, so one request closes the
		// dialog on every later run.
		if (dismissWhenStarted == false) {
			LogUtil.logMessage(LogLevel.Debug, "DialogUtil", "dismiss on start");
			dismissDialog();	// Hide
		} else if (closeRequested == true) {
			LogUtil.logMessage(LogLevel.Debug, "DialogUtil", "dismiss on start because already close request");
			dismissDialog();	// Hide
		}
		LogUtil.logMessage(LogLevel.Debug, "DialogUtil", "onStart@" + "0x" + Integer.toHexString(this.hashCode()));
	}

	/**
	 * The builders set the dialog's cancel and dismiss listeners, which the framework refuses here;
	 * they are cleared first, so onCancel and onDismiss below are called instead.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Dialog dialog = getDialog();
		if (dialog != null) {
			dialog.setOnCancelListener(null);
			dialog.setOnDismissListener(null);
		}
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (this.dismissListener != null) {
			this.dismissListener.onDismiss(dialog);
		}
		LogUtil.logMessage(LogLevel.Debug, "DialogUtil", "onDismiss@" + "0x" + Integer.toHexString(this.hashCode()));
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (this.cancelListener != null) {
			this.cancelListener.onCancel(dialog);
		}
		LogUtil.logMessage(LogLevel.Debug, "DialogUtil", "onCancel@" + "0x" + Integer.toHexString(this.hashCode()));
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		LogUtil.logMessage(LogLevel.Debug, "DialogUtil", "onCreateDialog@" + "0x" + Integer.toHexString(this.hashCode()));

		Dialog dialog = null;
		int type = getArguments().getInt("type", 0);

		// Type codes match the show methods: 0 message, 1 items, 2 single choice, 3 progress, 4
		// directional seek, 5 seek. A missing type reads as 0; an unknown type returns null.
		switch(type){
		default:
			break;

		case 0:
			dialog = createMessageDialog();
			break;

		case 1:
			dialog = createItemsDialog();
			break;
		case 2:
			dialog = createSingleChoiceDialog();
			break;
		case 3:		
			dialog = createProgressDialog();
			break;
		case 4:
			dialog = createDirectionalSeekDialog();
			break;

		case 5:
			dialog = createSeekBarDialog();
			break;
		}
		return dialog;
	}

	private DialogInterface.OnClickListener clickListener;
	private DialogInterface.OnCancelListener cancelListener;
	private DialogInterface.OnDismissListener dismissListener;
	private DialogListener callback;

	private SeekBar seekBar;
	private ImageButton plusButton;
	private ImageButton minusButton;
	private TextView progressLabel;
	private TextView maxLabel;

	/**
	 * Stored count in the range 0 to max. In reversed direction this is the unreversed value, not
	 * the bar position.
	 */
	private int progress;
	/**
	 * 1 means reversed; the directional dialog treats 0 as forward.
	 */
	private int direction;
	/**
	 * Highest bar position, one less than the "max" value passed to the show methods.
	 */
	private int max;
	/**
	 * Always overwritten by the constructor.
	 */
	private boolean dismissWhenStarted = false;
	private boolean closeRequested = false;
}
