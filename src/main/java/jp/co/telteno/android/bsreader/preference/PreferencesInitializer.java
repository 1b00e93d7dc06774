/*
 * Loads the app's default shared preferences and, when the stored header keys do not match the
 * expected signature and version, rewrites a fixed set of defaults in one commit. The sound
 * helpers reverse the localized sound value list and find a value's position in an array, and
 * writeDefaults takes its default sound from that reversed list.
 */
package jp.co.telteno.android.bsreader.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import jp.co.telteno.android.bsreader.labels.DialogText;
import jp.co.telteno.android.bsreader.labels.LocaleText;

public class PreferencesInitializer {
	
	public static SharedPreferences initPreferences(Context context, Resources resources) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Any mismatch rewrites the listed settings, including a first run where every header key
		// reads 0; keys not written by writeDefaults are left as they are.
		if (!isVersionValid(preferences)) {
			writeDefaults(preferences, resources);
		}
		return preferences;
	}
	
	public static String[] getReversedSoundValues(Resources resources) {
		String[] values = LocaleText.localizedValues(DialogText.SETTINGS_SOUND_VALUE_LIST);
		int length = values.length;
		String[] result = new String[length];
		for (int i = 0; i < length; i++) {
			// Example: values a, b, c come out as c, b, a.
			result[length - 1 - i] = values[i];
		}
		return result;
	}
	
	public static int indexOfValue(String value, String[] values) {
		// A value that is not found returns 0, so a miss looks the same as a match at index 0; a
		// null value with a non-empty array throws NullPointerException from equals.
		int index = 0;
		int length = values.length;
		for (int i = 0; i < length; i++) {
			if (value.equals(values[i])) {
				index = i;
				break;
			}
		}
		return index;
	}
	
	private static void writeDefaults(SharedPreferences preferences, Resources resources) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("RSHEAD_SIG", 859132738);
		editor.putInt("RSHEAD_MAJORVER", 5);
		editor.putInt("RSHEAD_MINORVER", 3);
		editor.putInt("RSHEAD_RSVER", 0);
		// BUILDVER is written but isVersionValid never checks it, so a build change alone does not
		// reset the defaults.
		editor.putInt("RSHEAD_BUILDVER", 16);
		// Takes the third entry of the reversed list, so the sound list needs at least three
		// values.
		String soundDefault = getReversedSoundValues(resources)[2];
		editor.putString("sound_setting", soundDefault);
		editor.putBoolean("vibration_setting", true);
		editor.putBoolean("backlight_setting", true);
		editor.putBoolean("status_bar_setting", false);
		editor.commit();
	}
	
	private static boolean isVersionValid(SharedPreferences preferences) {
		int signature = preferences.getInt("RSHEAD_SIG", 0);
		int major = preferences.getInt("RSHEAD_MAJORVER", 0);
		int minor = preferences.getInt("RSHEAD_MINORVER", 0);
		int revision = preferences.getInt("RSHEAD_RSVER", 0);
		return signature == 859132738
				&& major == 5
				&& minor == 3
				&& revision == 0;
	}

}
