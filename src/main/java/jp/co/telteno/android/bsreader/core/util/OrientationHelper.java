/*
 * Applies the rotation saved in SettingsStore to an activity: 1 locks portrait, 2 locks landscape,
 * and any other value leaves orientation unspecified.
 */
package jp.co.telteno.android.bsreader.core.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import jp.co.telteno.android.bsreader.face.settings.SettingsStore;

public class OrientationHelper {

    /**
     * Reads the stored setting anew on each call, so it must be called again after the rotation
     * setting changes.
     */
    public static void lockOrientation(Activity mainActivity) {
        int rotation = new SettingsStore(mainActivity).getRotation();

        switch (rotation) {
            case 1:
                mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 2:
                mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            default:
                mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }
    }
}
