/*
 * Applies window display settings to an Activity. setup and setDisplayFlag remove the title bar on
 * request, and applySettings turns the status_bar_setting preference into the fullscreen flag.
 */
package app;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;

/**
 * 画面表示の設定（タイトルバー、ステータスバー）
 */
public class DeviceUtil {

	/** 起動時の画面設定（タイトルバーなし） */
	public static void setup(Activity activity, boolean noTitle) {
		setDisplayFlag(activity, noTitle);
	}

	/** タイトルバーの非表示（setContentView の前に呼ぶ） */
	public static void setDisplayFlag(Activity activity, boolean noTitle) {
		if (noTitle) {
			// Android accepts window feature requests only before setContentView, as
			// BSHyMainActivity.onCreate does it.
			activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
	}

	/** ステータスバー表示設定（status_bar_setting）を画面に反映する（ウィンドウはUIスレッドで変更する） */
	public static void applySettings(final Activity activity) {
		// Without a saved value the status bar is hidden and the window goes fullscreen.
		final boolean shown = PreferenceManager.getDefaultSharedPreferences(activity)
				.getBoolean("status_bar_setting", false);
		activity.runOnUiThread(() -> {
			if (shown) {
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		});
	}

	/** 全画面表示中にもステータスバーが使えるか */
	public static boolean isAvailablesStatusBar() {
		return false;
	}
}
