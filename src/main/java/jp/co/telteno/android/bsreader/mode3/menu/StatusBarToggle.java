/*
 * Flips the stored status bar flag and shows the same toast whichever way it changed. isHidden
 * reports the stored flag inverted.
 */
package jp.co.telteno.android.bsreader.mode3.menu;

import android.app.Activity;
import android.widget.Toast;

import app.dialog.DialogUtil2;
import jp.co.telteno.android.bsreader.face.settings.SettingsStore;
import jp.co.telteno.android.bsreaderfors.strings.StringIds;

public class StatusBarToggle {

	private Activity activity = null;

	/**
	 * コンストラクタ
	 * @param activity コンテキスト
	 */
	public StatusBarToggle(Activity activity) {
		this.activity = activity;
	}

	/**
	 * ステータスバーの表示を変更する
	 */
	public void toggle() {

		SettingsStore ds = new SettingsStore(activity);

		// 表示判定
		boolean isHideStatusbar = !ds.isStatusBarShown();

		// The negated current value is stored, so a shown bar (true) is saved as false and a
		// hidden one as true.
		ds.setStatusBarShown( isHideStatusbar );

		String msg = activity.getString(StringIds.statusbar_toast_change);

		DialogUtil2.showToast(activity, msg, Toast.LENGTH_LONG);
	}

	/**
	 * 隠す状態かどうか
	 * @return true:ステータスバーを隠す　false:ステータスバー表示
	 */
	public boolean isHidden() {
		SettingsStore ds = new SettingsStore(activity);
		return !ds.isStatusBarShown();
	}
}
