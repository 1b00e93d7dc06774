/*
 * Switches the stored rotation setting between free rotation and a lock on the current
 * orientation, applies it to the activity through OrientationHelper and confirms with a toast.
 * Stored values are 0 for free, 1 for portrait and 2 for landscape. isLocked reads the same
 * setting, and unlock resets it to 0 and reapplies it without a toast.
 */
package jp.co.telteno.android.bsreader.mode3.menu;

import android.app.Activity;
import android.content.res.Configuration;
import android.widget.Toast;

import app.dialog.DialogUtil2;
import jp.co.telteno.android.bsreader.core.util.OrientationHelper;
import jp.co.telteno.android.bsreader.face.settings.SettingsStore;
import jp.co.telteno.android.bsreaderfors.strings.StringIds;

public class RotationLock {

	private Activity activity = null;

	/**
	 * コンストラクタ
	 * @param activity コンテキスト
	 */
	public RotationLock(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 回転ロックを実行する
	 */
	public void toggle() {

		SettingsStore ds = new SettingsStore(activity);

		// The setting is read again on every call instead of being cached, so changes made
		// elsewhere are seen.
		int c = ds.getRotation();

		// 0:回転許可 1:縦固定 2:横固定
		boolean isProhibit = c == 0; 
		
		// 回転禁止する
		if ( isProhibit ) {

			// 現在の画面方向を取得
			int od = activity.getResources().getConfiguration().orientation;

			// コンフィグ保存
			ds.setRotation(
					od == Configuration.ORIENTATION_PORTRAIT?
							1: 2
			);

		}
		// 回転禁止を解除する
		else {
			ds.setRotation(0);
		}

		// 回転禁止状況に応じて、画面方向指定する
		OrientationHelper.lockOrientation(activity);

		// トーストを表示
		{
			int id = StringIds.rotation_release_complete;
			if ( isProhibit )
				id = StringIds.rotation_prohibit_complete;

			String msg = activity.getString(id);
			DialogUtil2.showToast(activity, msg, Toast.LENGTH_SHORT);
		}


	}

	/**
	 * 回転のロック状況を返す
	 * @return
	 */
	public boolean isLocked() {
		SettingsStore ds = new SettingsStore(activity);

		// Both lock values, 1 and 2, count as locked.
		return ( ds.getRotation() != 0 );
	}

	/**
	 * 回転のロックを解除します
	 */
	public void unlock() {
		SettingsStore ds = new SettingsStore(activity);

		ds.setRotation(0);

		// 回転禁止状況に応じて、画面方向指定する
		OrientationHelper.lockOrientation(activity);

	}

}
