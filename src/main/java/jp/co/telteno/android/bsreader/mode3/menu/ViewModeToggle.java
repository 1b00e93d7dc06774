/*
 * Switches the stored display mode between 0 and 1 and shows a toast whose text depends on the new
 * value. isViewModeOff reads the same setting and reports true for mode 0.
 */
package jp.co.telteno.android.bsreader.mode3.menu;

import android.app.Activity;
import android.widget.Toast;

import app.dialog.DialogUtil2;
import jp.co.telteno.android.bsreader.face.settings.SettingsStore;
import jp.co.telteno.android.bsreaderfors.strings.StringIds;

public class ViewModeToggle {

	private Activity activity = null;

	/**
	 * コンストラクタ
	 * @param activity コンテキスト
	 */
	public ViewModeToggle(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 表示モードを変更する
	 */
	public void toggle() {

		SettingsStore ds = new SettingsStore(activity);

		int c = ds.getDispMode();

		// Any mode other than 0, for example 2, becomes 0, and only 0 becomes 1.
		c = (c == 0 ? 1 : 0);

		ds.setDispMode(c);

		// The key string serves only to choose the resource id below: a new mode of 0 selects
		// viewmode_toast_on and a new mode of 1 selects viewmode_toast_off.
		String str = c == 0 ? "viewmode_toast_on" : "viewmode_toast_off";

		int id = StringIds.viewmode_toast_off;
		if ( str.equals("viewmode_toast_on"))
			id = StringIds.viewmode_toast_on;

		String msg = activity.getString(id);
		DialogUtil2.showToast(activity, msg, Toast.LENGTH_SHORT);
	}
	public boolean isViewModeOff() {
		boolean ret = false;
		SettingsStore ds = new SettingsStore(activity);
		int c = ds.getDispMode();
		// Only a stored 0 gives true; 1 or any other value gives false.
		if(c == 0) {
			ret = true;
		}
		return ret;
	}
}
