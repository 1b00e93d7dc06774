package jp.co.telteno.android.bsreaderfors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.telteno.android.bsreader.dialog.SoundPlayer;
import jp.co.telteno.android.bsreader.labels.MenuCommand;
import jp.co.telteno.android.bsreader.viewer4.ViewerState;
import jp.co.telteno.android.bsreaderfors.menu.MenuTop;
import standin.Servers;

/** The legacy reader's menu screens (issue 9). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LegacyMenuTest {

	/** The screen BSReader.onAction opens for the command, built from the intent it starts. */
	static Activity openFromReader(BSReader reader, ViewerState state, MenuCommand command) {
		reader.onAction(state, command);
		Intent started = shadowOf(reader).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity((Class<? extends Activity>) classOf(started), started).setup().get();
	}

	static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** A reader started from the launcher as CallBs starts it; its worker ends at the licence refusal. */
	static BSReader startReader() throws Exception {
		Intent intent = new Intent().putExtra("bs_param", LegacyBootTest.params("cp01", "book1"));
		return Robolectric.buildActivity(BSReader.class, intent).setup().get();
	}

	static boolean fullscreen(Activity a) {
		return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	@Test
	public void settingsAreStoredAndReadBackByTheReader() throws Exception {
		Servers.start();
		BSReader reader = startReader();
		assertTrue(fullscreen(reader)); // the status bar is hidden by default
		LegacyBootTest.awaitDialog(reader, "Authorization Error", 20); // the worker wrote the defaults

		ViewerState state = new ViewerState(); // as DialogHandler.createContentsRequest fills it
		state.setData(new byte[] {1, 2, 3});
		state.setOffset(2);
		reader.onItemSelected(state);
		Intent started = shadowOf(reader).getNextStartedActivityForResult().intent;
		MenuTop menu = Robolectric.buildActivity(MenuTop.class, started).setup().get();
		CheckBox vibration = menu.findViewById(R.id.vibration_check), backlight = menu.findViewById(R.id.backlight_check),
				statusBar = menu.findViewById(R.id.status_bar_check);
		assertTrue(vibration.isChecked() && backlight.isChecked() && !statusBar.isChecked());
		assertEquals("Current Status：Medium", ((TextView) menu.findViewById(R.id.sound_setting_summary)).getText().toString());

		menu.findViewById(R.id.sound_setting).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // Silent
		shadowOf(Looper.getMainLooper()).idle();
		for (int id : new int[] {R.id.vibration_setting, R.id.backlight_setting, R.id.status_bar_setting}) {
			menu.findViewById(id).performClick();
		}
		assertTrue(!vibration.isChecked() && !backlight.isChecked() && statusBar.isChecked());
		assertEquals("Current Status：Silent", ((TextView) menu.findViewById(R.id.sound_setting_summary)).getText().toString());

		shadowOf(reader).receiveResult(started, Activity.RESULT_CANCELED, null); // back from the menu
		SoundPlayer sound = ((ReaderView) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0)).renderer;
		assertFalse(sound.isSoundEnabled() || sound.isVibrationEnabled() || sound.isBacklightEnabled());

		BSReader next = startReader();
		assertFalse(fullscreen(next)); // the status bar shows from the next start on
		LegacyBootTest.awaitDialog(next, "Authorization Error", 20);
	}

	@Test
	public void helpAboutAndVersionShowTheirPages() throws Exception {
		BSReader reader = Robolectric.buildActivity(BSReader.class).setup().get();
		ViewerState state = new ViewerState(); // as DialogHandler.createSettingsRequest fills it
		state.setTitle("5.3.16");
		state.setPath("A sample book.\nSecond line.");

		String[] pages = {"help_koma", "help_rscrl", "help_bunko"}; // viewer modes 2, 3, 4
		for (int mode = 2; mode <= 4; mode++) {
			state.setOffset(mode);
			Activity help = openFromReader(reader, state, MenuCommand.HELP_TITLE);
			WebView web = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
			String url = shadowOf(web).getLastLoadedUrl();
			assertEquals("file:///android_asset/help/bsreaders/english/" + pages[mode - 2] + ".html", url);
			try (InputStream in = help.getAssets().open(url.substring("file:///android_asset/".length()))) {
				assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("<h2>"));
			}
		}

		Activity about = openFromReader(reader, state, MenuCommand.HELP_INFO);
		ScrollView scroll = (ScrollView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("A sample book.\nSecond line.", ((TextView) scroll.getChildAt(0)).getText().toString());

		Activity version = openFromReader(reader, state, MenuCommand.HELP_VERSION);
		assertEquals("5.3.16", ((TextView) version.findViewById(R.id.viewer_version)).getText().toString());
		assertEquals("5.3.0", ((TextView) version.findViewById(R.id.app_version)).getText().toString());
		assertFalse(((TextView) version.findViewById(R.id.viewer_version_title)).getText().toString().isEmpty());
	}
}
