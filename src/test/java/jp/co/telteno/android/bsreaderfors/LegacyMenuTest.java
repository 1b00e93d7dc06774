/*
 * Drives the legacy reader's menu screens under Robolectric: each test serves a sample book
 * through Servers, opens it behind the licence check, waits for its page colour at the centre,
 * then walks one menu path and checks the page, dialog or screen it ends on. openBook sets a
 * ReaderView into a created BSReader before start and resume, pick and select choose an
 * options-menu command, select pauses the reader under the screen it starts, and close hands that
 * screen's result back once the worker waits, then resumes the reader. The fields reader and view
 * are shared by these helpers and set only by openBook; endReader stops the worker after each
 * test.
 */
package jp.co.telteno.android.bsreaderfors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.telteno.android.bsreader.dialog.SoundPlayer;
import jp.co.telteno.android.bsreader.labels.MenuCommand;
import jp.co.telteno.android.bsreader.viewer4.ViewerState;
import jp.co.telteno.android.bsreaderfors.menu.MenuHelp;
import jp.co.telteno.android.bsreaderfors.menu.MenuIndex;
import jp.co.telteno.android.bsreaderfors.menu.MenuTop;
import standin.SampleBooks;
import standin.Servers;

/** The legacy reader's menu screens (issue 9). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LegacyMenuTest {

	/**
	 * Controller of the reader openBook built, kept so the helpers can pause and resume it in step
	 * with the viewer's worker; tests that build their own reader leave it unset.
	 */
	ActivityController<BSReader> reader;
	ReaderView view;

	@Before
	public void servers() throws Exception {
		Servers.start();
	}

	/** Ends the reader as BSReader.onDestroy does, so its thread does not run on into the next test. */
	@After
	public void endReader() throws Exception {
		// Tests that never call openBook leave view null, so their readers' workers are not joined
		// here.
		if (view == null) return;
		// Read before releaseResources, since the field can turn null (close checks for that);
		// join is capped at 5 s so a stuck worker slows the test but cannot hang the run.
		Thread worker = view.worker;
		view.releaseResources();
		if (worker != null) worker.join(5000);
	}

	/** Opens a sample book as BSReader.initView does, but behind the licence check (no callback is set). */
	void openBook(String kind) throws Exception {
		// Each built file is served under cpid/kind/file, the same layout the boot tests use for
		// face.bin, so the params for this cpid and name reach it.
		for (Map.Entry<String, byte[]> f : SampleBooks.build(kind).entrySet()) {
			Servers.put(SampleBooks.CPID + "/" + kind + "/" + f.getKey(), f.getValue());
		}
		// Only created here: the view and both private fields must be in place before start and
		// resume, because onResume opens the header cache of the view it holds.
		reader = Robolectric.buildActivity(BSReader.class).create();
		view = new ReaderView(reader.get(), LegacyBootTest.params(SampleBooks.CPID, kind));
		reader.get().setContentView(view);
		// Both fields are private, so reflection sets them: gameView gets the view, hasParams gets
		// true.
		for (String name : new String[] {"gameView", "hasParams"}) {
			Field f = BSReader.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(reader.get(), name.equals("gameView") ? view : Boolean.TRUE);
		}
		// visible attaches the window, so the view is laid out, gets a size and can be drawn.
		reader.start().resume().visible();
	}

	/** Runs the screen until its centre shows the colour (0xRRGGBB, give or take a little). */
	void awaitPage(int rgb) throws Exception {
		// Kept outside the loop so the failure message can show the last centre pixel seen.
		int seen = 0;
		// 200 rounds of a 50 ms sleep plus drawing, so about ten seconds before failing.
		for (int i = 0; i < 200; i++) {
			LegacyBootTest.frame(reader.get());
			// Draws the view alone, not the decor view that frame draws; each side is at least 1
			// because a view not yet laid out measures 0 and a 0-sized bitmap cannot be created.
			Bitmap b = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(b));
			seen = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
			boolean near = true;
			// Each of the three 8-bit channels must differ by less than 12 and alpha is ignored,
			// stricter than LegacyBootTest.near, which allows 12; for example 0xFF8010F0 against
			// 0x8518F0 differs by 5, 8 and 0, so it matches.
			for (int s = 0; s < 24; s += 8) near &= Math.abs((seen >> s & 0xFF) - (rgb >> s & 0xFF)) < 12;
			if (near) return;
			Thread.sleep(50);
		}
		fail("page " + Integer.toHexString(rgb) + " not shown; centre " + Integer.toHexString(seen));
	}

	/** Picks an options-menu item once the reader offers its menu (the function menu in it). */
	void pick(MenuCommand command) throws Exception {
		for (int i = 0; i < 200; i++) {
			// A fresh menu each round; the MENU item appears only once the viewer offers its
			// function menu, which is taken as the sign it accepts a command.
			RoboMenu menu = new RoboMenu(reader.get());
			reader.get().onPrepareOptionsMenu(menu);
			if (menu.findItem(MenuCommand.MENU.ordinal()) != null) {
				// Clicking through the shadow runs the reader's own item handling, as a real menu
				// pick would.
				shadowOf(reader.get()).clickMenuItem(command.ordinal());
				return;
			}
			LegacyBootTest.frame(reader.get());
			Thread.sleep(50);
		}
		fail("no options menu");
	}

	/** Picks an options-menu item and returns the screen the viewer starts, pausing the reader under it. */
	Intent select(MenuCommand command) throws Exception {
		pick(command);
		for (int i = 0; i < 200; i++) {
			// Polled, because the screen is started only after the command has gone through the
			// viewer, not at the moment of the click.
			ShadowActivity.IntentForResult started = shadowOf(reader.get()).getNextStartedActivityForResult();
			if (started != null) {
				// Paused as the system pauses an activity covered by another; close later resumes
				// it.
				reader.pause();
				return started.intent;
			}
			LegacyBootTest.frame(reader.get());
			Thread.sleep(50);
		}
		throw new AssertionError("no screen for " + command);
	}

	/**
	 * Closes a screen: its result goes to the reader, which resumes once its viewer waits, and the
	 * viewer finishes the menu command (or the reader ends).
	 */
	void close(Intent started, Activity screen) throws Exception {
		// Waits up to 200 × 20 ms = 4 s for the worker to block; if it never does, the loop just
		// ends and the result is delivered anyway.
		for (int i = 0; i < 200 && view.worker.getState() != Thread.State.WAITING; i++) Thread.sleep(20);
		shadowOf(reader.get()).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		reader.resume();
		// -1 is read as no pending menu command; the loop also stops once the worker is gone, as
		// after the exit row ends the reader.
		for (int i = 0; i < 200 && view.getActionOptionMenuCode() != -1 && view.worker != null; i++) {
			LegacyBootTest.frame(reader.get());
			Thread.sleep(50);
		}
		assertTrue("the viewer still waits", view.getActionOptionMenuCode() == -1 || view.worker == null);
	}

	/**
	 * Built from the very intent the viewer started, so the screen reads the state the viewer put
	 * into it.
	 */
	MenuTop menu(Intent started) {
		return Robolectric.buildActivity(MenuTop.class, started).setup().get();
	}

	/** Index row of the menu: picks the entry in the table of contents. */
	void jumpByIndex(int entry) throws Exception {
		Intent started = select(MenuCommand.MENU);
		MenuTop menu = menu(started);
		// The index row starts the table of contents for a result; that result goes back to the
		// menu screen first, and close then passes the menu's own result to the reader.
		menu.findViewById(R.id.index).performClick();
		Intent index = shadowOf(menu).getNextStartedActivityForResult().intent;
		MenuIndex contents = Robolectric.buildActivity(MenuIndex.class, index).setup().get();
		shadowOf(contents.getListView()).performItemClick(entry);
		shadowOf(menu).receiveResult(index, shadowOf(contents).getResultCode(), shadowOf(contents).getResultIntent());
		close(started, menu);
	}

	static void pickFromList(int item) {
		// Clicks the item in the latest dialog's list, then idles the main looper so work posted
		// by the click runs before the next step.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void theMenuOpensWithTheBooksStateAndEachRowDoesItsJob() throws Exception {
		openBook("mode2");
		awaitPage(SampleBooks.MODE2[0]);

		Intent started = select(MenuCommand.MENU);
		// The viewer's state travels in MENU_DATA; its offset carries the viewer mode, the same
		// field the help test sets from 2 to 4 to pick a help page.
		ViewerState state = (ViewerState) started.getSerializableExtra("MENU_DATA");
		assertEquals(2, state.getOffset());
		assertEquals(3, state.getEntries().size());
		assertTrue(state.getPath().contains("mode 2"));
		close(started, menu(started));

		// Entry 2 is the last of the three index entries, whose page shows MODE2[2].
		jumpByIndex(2); // "Last"
		awaitPage(SampleBooks.MODE2[2]);

		started = select(MenuCommand.MENU);
		MenuTop menu = menu(started);
		menu.findViewById(R.id.save_bookmark).performClick();
		pickFromList(0); // bookmark 1, here
		menu.finish();
		close(started, menu);

		jumpByIndex(0); // "Start"
		awaitPage(SampleBooks.MODE2[0]);

		started = select(MenuCommand.MENU);
		menu = menu(started);
		menu.findViewById(R.id.use_bookmark).performClick();
		// The first bookmark's label names the page it was saved on, page 3 counting from 1, the
		// page shown when it was saved.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString().contains("3"));
		pickFromList(0);
		close(started, menu);
		awaitPage(SampleBooks.MODE2[2]);

		started = select(MenuCommand.MENU);
		menu = menu(started);
		menu.findViewById(R.id.app_finish).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming exit ends the reader, so close sees the worker gone; the loop below then
		// waits up to ten seconds for finishing.
		close(started, menu);
		for (int i = 0; i < 200 && !reader.get().isFinishing(); i++) {
			LegacyBootTest.frame(reader.get());
			Thread.sleep(50);
		}
		assertTrue(reader.get().isFinishing());
	}

	@Test
	public void thePageJumpDialogPicksAPageAndOkOpensIt() throws Exception {
		openBook("mode2");
		awaitPage(SampleBooks.MODE2[0]);
		pick(MenuCommand.MOVE);
		AlertDialog dialog = null;
		for (int i = 0; i < 200 && dialog == null; i++) {
			LegacyBootTest.frame(reader.get());
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			if (d != null && d.isShowing() && d.findViewById(R.id.seekbar) != null) dialog = d;
			Thread.sleep(50);
		}
		assertNotNull(dialog);
		SeekBar bar = dialog.findViewById(R.id.seekbar);
		// The dialog counts from 1: now shows 1 on the first of 3 pages, progress 2 shows 3, two
		// rewinds go 3, 2, 1 and one forward goes to 2, so OK opens MODE2[1].
		assertEquals("1", ((TextView) dialog.findViewById(R.id.now)).getText().toString());
		assertEquals("3", ((TextView) dialog.findViewById(R.id.move_max)).getText().toString());
		bar.setProgress(2);
		assertEquals("3", ((TextView) dialog.findViewById(R.id.now)).getText().toString());
		dialog.findViewById(R.id.rew_button).performClick();
		dialog.findViewById(R.id.rew_button).performClick();
		dialog.findViewById(R.id.ff_button).performClick();
		assertEquals("2", ((TextView) dialog.findViewById(R.id.now)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitPage(SampleBooks.MODE2[1]);
	}

	@Test
	public void selectingHelpFromTheOptionsMenuDoesNotHangTheWorker() throws Exception {
		openBook("mode2");
		awaitPage(SampleBooks.MODE2[0]);
		Intent started = select(MenuCommand.HELP_TITLE);
		assertEquals(MenuHelp.class.getName(), started.getComponent().getClassName());
		Activity help = Robolectric.buildActivity(MenuHelp.class, started).setup().get();
		WebView web = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/help_koma.html")); // the page for mode 2
		help.finish();
		close(started, help);
		// The viewer goes on: it takes the next command.
		jumpByIndex(1);
		awaitPage(SampleBooks.MODE2[1]);
	}

	/** The screen BSReader.onAction opens for the command, built from the intent it starts. */
	static Activity openFromReader(BSReader reader, ViewerState state, MenuCommand command) throws Exception {
		// Called directly with a hand-filled state and no viewer running; the component of the
		// started intent names the screen class, which is then loaded by name and built from that
		// intent.
		reader.onAction(state, command);
		Intent started = shadowOf(reader).getNextStartedActivityForResult().intent;
		Class<? extends Activity> screen = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	@Test
	public void helpAboutAndVersionShowTheirPages() throws Exception {
		BSReader reader = Robolectric.buildActivity(BSReader.class).setup().get();
		ViewerState state = new ViewerState(); // as DialogHandler.createSettingsRequest fills it
		state.setTitle("5.3.16");
		state.setPath("A sample book.\nSecond line.");

		// Index mode − 2 picks the page, so offset 2 expects help_koma and offset 4 expects
		// help_bunko.
		String[] pages = {"help_koma", "help_rscrl", "help_bunko"}; // viewer modes 2, 3, 4
		for (int mode = 2; mode <= 4; mode++) {
			state.setOffset(mode);
			Activity help = openFromReader(reader, state, MenuCommand.HELP_TITLE);
			WebView web = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
			String url = shadowOf(web).getLastLoadedUrl();
			assertEquals("file:///android_asset/help/bsreaders/english/" + pages[mode - 2] + ".html", url);
			// Strips the asset URL prefix to open the same file from assets; the \A delimiter
			// reads the whole stream as one token, which must hold an h2 heading.
			try (InputStream in = help.getAssets().open(url.substring("file:///android_asset/".length()))) {
				assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("<h2>"));
			}
		}

		Locale locale = Locale.getDefault();
		// Switched for one lookup and restored in finally so later tests keep their locale; offset
		// is still 4 from the loop, hence help_bunko in the Japanese folder.
		Locale.setDefault(Locale.JAPAN);
		try {
			Activity help = openFromReader(reader, state, MenuCommand.HELP_TITLE);
			WebView web = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
			assertEquals("file:///android_asset/help/bsreaders/japanese/help_bunko.html", shadowOf(web).getLastLoadedUrl());
			help.getAssets().open("help/bsreaders/japanese/help_bunko.html").close();
		} finally {
			Locale.setDefault(locale);
		}

		Activity about = openFromReader(reader, state, MenuCommand.HELP_INFO);
		ScrollView scroll = (ScrollView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		// The about screen shows the state's path as its text, newline included.
		assertEquals("A sample book.\nSecond line.", ((TextView) scroll.getChildAt(0)).getText().toString());

		Activity version = openFromReader(reader, state, MenuCommand.HELP_VERSION);
		assertEquals("5.3.16", text(version, R.id.viewer_version));
		// The state's title fills the viewer version; the app version comes from elsewhere, since
		// the state carries no second version.
		assertEquals("5.3.0", text(version, R.id.app_version));
		assertFalse(text(version, R.id.viewer_version_title).isEmpty());
	}

	/** A reader started from the launcher as CallBs starts it; its worker ends at the licence refusal. */
	static BSReader startReader() throws Exception {
		// Built from parameters as the launcher passes them; the worker runs until the licence
		// refusal, seen as the Authorization Error dialog.
		Intent intent = new Intent().putExtra("bs_param", LegacyBootTest.params("cp01", "book1"));
		return Robolectric.buildActivity(BSReader.class, intent).setup().get();
	}

	static boolean fullscreen(Activity a) {
		// The flag set means the window hides the status bar.
		return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	@Test
	public void settingsAreStoredAndReadBackByTheReader() throws Exception {
		BSReader reader = startReader();
		assertTrue(fullscreen(reader)); // the status bar is hidden by default
		// Waiting for the dialog makes sure the worker has written the default settings before the
		// menu reads them.
		LegacyBootTest.awaitDialog(reader, "Authorization Error", 20); // the worker wrote the defaults

		ViewerState state = new ViewerState(); // as DialogHandler.createContentsRequest fills it
		state.setData(new byte[] {1, 2, 3});
		state.setOffset(2);
		// Opens MenuTop for a result, with the state filled as the contents request fills it.
		reader.onItemSelected(state);
		Intent started = shadowOf(reader).getNextStartedActivityForResult().intent;
		MenuTop menu = menu(started);
		CheckBox vibration = menu.findViewById(R.id.vibration_check), backlight = menu.findViewById(R.id.backlight_check),
				statusBar = menu.findViewById(R.id.status_bar_check);
		assertTrue(vibration.isChecked() && backlight.isChecked() && !statusBar.isChecked());
		assertEquals("Current Status：Medium", text(menu, R.id.sound_setting_summary));

		menu.findViewById(R.id.sound_setting).performClick();
		// Item 3 of the sound list is Silent, as the summary check below confirms.
		pickFromList(3); // Silent
		// Each row click toggles its checkbox, so vibration and backlight go off and the status
		// bar goes on.
		for (int id : new int[] {R.id.vibration_setting, R.id.backlight_setting, R.id.status_bar_setting}) {
			menu.findViewById(id).performClick();
		}
		assertTrue(!vibration.isChecked() && !backlight.isChecked() && statusBar.isChecked());
		assertEquals("Current Status：Silent", text(menu, R.id.sound_setting_summary));

		shadowOf(reader).receiveResult(started, Activity.RESULT_CANCELED, null); // back from the menu
		// The reader's content view is the ReaderView it built from the intent; after the result
		// its sound player reports all three settings off.
		SoundPlayer sound = ((ReaderView) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0)).soundPlayer;
		assertFalse(sound.isSoundEnabled() || sound.isVibrationEnabled() || sound.isBacklightEnabled());

		// A second reader reads the stored status-bar setting as it starts, so its window is not
		// fullscreen.
		BSReader next = startReader();
		assertFalse(fullscreen(next)); // the status bar shows from the next start on
		LegacyBootTest.awaitDialog(next, "Authorization Error", 20);
	}
}
