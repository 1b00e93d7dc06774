/*
 * Drives the hybrid viewer's options menu end to end under Robolectric with native graphics. Each
 * test opens a sample book behind the licence check, waits until a page's colour is on the
 * surface, chooses menu items the way the framework does, and follows the dialogs or activities
 * they open. SampleBooks.HYBRID holds one colour per page, and awaitPage compares it with the
 * surface's centre pixel. HybridOpenTest and HybridReadingTest supply frame stepping, dialog
 * texts, flings and key presses. Anything stored, such as bookmarks, the font size and the
 * automatic bookmark, is checked across a restart made by ending the readers and opening the book
 * again.
 */
package jp.co.telteno.android.bsreader.mode3.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SeekBar;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.telteno.android.bsreader.CallBs;
import jp.co.telteno.android.bsreader.controller.AbstractBsViewController;
import jp.co.telteno.android.bsreader.controller.MenuController;
import jp.co.telteno.android.bsreader.core.constant.Binding;
import jp.co.telteno.android.bsreader.mode3.menu.BSHelpActivity;
import jp.co.telteno.android.bsreader.mode3.menu.BSJumpTableActivity;
import jp.co.telteno.android.bsreader.mode3.menu.BSWorkActivity;
import jp.co.telteno.android.bsreaderfors.strings.StringIds;
import jp.co.telteno.android.bsreaderfors.strings.ViewIds;
import standin.BitmapSurfaceView;
import standin.SampleBooks;
import standin.Servers;

/** The hybrid options menu (bshy_menu) and the screens its items open, behind the licence check. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = BitmapSurfaceView.class)
public class HybridMenuTest {

	/**
	 * A single HybridOpenTest instance provides setUp and endReaders. Tests also call
	 * open.endReaders() partway through to simulate closing the app before reopening.
	 */
	private final HybridOpenTest open = new HybridOpenTest();

	@Before
	public void setUp() throws Exception {
		open.setUp();
	}

	@After
	public void tearDown() throws Exception {
		// Ending the readers after each test keeps a running viewer from reaching into the next
		// test.
		open.endReaders();
	}

	/** Opens the sample hybrid book and runs it until page 0 is on the surface. */
	static BSHyMainActivity openBook() throws Exception {
		// The hybrid sample is written into the server's book directory before it is opened.
		SampleBooks.write(Servers.books, "hybrid");
		BSHyMainActivity activity = HybridOpenTest.openBehindCheck(Servers.cgi(SampleBooks.CPID), SampleBooks.CPID, "hybrid");
		// The first page gets 60 s because opening includes the licence check and the download.
		awaitPage(activity, 0, 60);
		return activity;
	}

	/** Runs the activity until the centre of the surface shows this page's colour. */
	static void awaitPage(BSHyMainActivity activity, int index, int seconds) throws Exception {
		// HYBRID entries are RGB, so they are ORed with 0xFF000000 to become opaque ARGB like
		// getPixel's result. shown starts at 0, so the loop always runs at least once.
		int page = 0xFF000000 | SampleBooks.HYBRID[index], shown = 0;
		// Each pass advances one frame, samples the surface and sleeps 20 ms. HybridOpenTest.near
		// decides whether the colours match.
		for (long end = System.currentTimeMillis() + seconds * 1000L; !HybridOpenTest.near(shown, page) && System.currentTimeMillis() < end; Thread.sleep(20)) {
			HybridOpenTest.frame(activity);
			Bitmap surface = BitmapSurfaceView.shown(HybridOpenTest.controller(activity));
			// A surface with nothing shown counts as 0, which matches no opaque page colour.
			shown = surface == null ? 0 : surface.getPixel(surface.getWidth() / 2, surface.getHeight() / 2);
		}
		// The failure message prints both colours in hex, showing which page, if any, is on
		// screen.
		assertTrue(Integer.toHexString(shown) + " is not page " + index + "'s " + Integer.toHexString(page), HybridOpenTest.near(shown, page));
	}

	/** Chooses a menu item as the user does: the menu is built, then the item is selected. */
	static void choose(BSHyMainActivity activity, int itemId) {
		RoboMenu menu = new RoboMenu(activity);
		// The menu is built first and then prepared, because prepare works on the items that
		// create added.
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertTrue(activity.onPrepareOptionsMenu(menu));
		HybridOpenTest.frame(activity);
		// The item's visibility is asserted before it is selected, so the test fails instead of
		// using an item a user could not see.
		assertTrue("menu item hidden", menu.findItem(itemId).isVisible());
		assertTrue(activity.onOptionsItemSelected(menu.findItem(itemId)));
	}

	/** Runs the activity until it starts an activity of this class, and returns its intent. */
	static Intent awaitStarted(BSHyMainActivity activity, Class<?> started, int seconds) throws Exception {
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(20)) {
			HybridOpenTest.frame(activity);
			// getNextStartedActivity removes each recorded start as it reads it, so starts of
			// other classes are discarded while waiting.
			Intent i = shadowOf(activity).getNextStartedActivity();
			if (i != null && started.getName().equals(i.getComponent().getClassName())) return i;
		}
		fail("not started: " + started.getName());
		// fail throws, so this return is never reached; it only completes the method.
		return null;
	}

	@Test
	public void helpOpensTheHelpPagesAndBackReturnsToTheBook() throws Exception {
		BSHyMainActivity activity = openBook();
		choose(activity, ViewIds.bshy_menu_help);
		Intent i = awaitStarted(activity, BSHelpActivity.class, 10);
		// Robolectric records started intents without starting them, so the screen is built from
		// the intent the reader produced.
		BSHelpActivity help = Robolectric.buildActivity(BSHelpActivity.class, i).setup().get();
		// The help screen's content view holds the WebView as its first child.
		android.webkit.WebView page = (android.webkit.WebView) ((android.view.ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("file:///android_asset/help/bshybrid/english/index.html", shadowOf(page).getLastLoadedUrl());
		backToTheBook(help, activity);
	}

	@Test
	public void workInfoShowsTheAuthorAndBackReturnsToTheBook() throws Exception {
		BSHyMainActivity activity = openBook();
		choose(activity, ViewIds.bshy_menu_work);
		Intent i = awaitStarted(activity, BSWorkActivity.class, 10);
		BSWorkActivity work = Robolectric.buildActivity(BSWorkActivity.class, i).setup().get();
		// All texts in the window are collected and trimmed. They must give the work's title
		// followed by its heading, with nothing else.
		assertEquals("Sample book (hybrid) for the stand-in server About this work", HybridOpenTest.texts(work.getWindow().getDecorView(), "").trim());
		backToTheBook(work, activity);
	}

	/** BACK on a screen opened from the menu ends it, and the book shows again. */
	static void backToTheBook(Activity screen, BSHyMainActivity activity) throws Exception {
		// BACK is sent as both down and up, because Android finishes an activity on the key-up of
		// a BACK press that began with a key-down.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
		// The book is already loaded, so 10 s is enough for page 0 to show again.
		awaitPage(activity, 0, 10);
	}

	@Test
	public void versionInfoShowsTheVersionsAndTitleAndCloses() throws Exception {
		BSHyMainActivity activity = openBook();
		choose(activity, ViewIds.bshy_menu_version);
		// The dialog is found by its title, taken from the vesion_info_title string resource.
		AlertDialog d = HybridOpenTest.awaitDialog(activity, activity.getString(StringIds.vesion_info_title), 10);
		String text = HybridOpenTest.texts(d);
		// The texts are the version lines, then the title, then the closing line, followed by the
		// Close button.
		assertTrue(text, text.startsWith("Version Reader: 5.3.0\nEngine: 4.3.9\nTitle: "));
		assertTrue(text, text.endsWith("\nThank you for reading.\n Close"));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		HybridOpenTest.frame(activity);
		// The positive button alone must dismiss the dialog, and the book stays on page 0.
		assertFalse(d.isShowing());
		awaitPage(activity, 0, 10);
	}

	@Test
	public void pageMoveLandsOnThePageChosenOnTheSeekBar() throws Exception {
		BSHyMainActivity activity = openBook();
		choose(activity, ViewIds.bshy_menu_page_move);
		AlertDialog d = HybridOpenTest.awaitDialog(activity, activity.getString(StringIds.page_move_title), 10);
		SeekBar bar = (SeekBar) d.findViewById(ViewIds.seekbar_id);
		// a right-bound book: the bar runs from the right, page 0 at its right end
		assertEquals(bar.getMax(), bar.getProgress());
		// The bar starts at its maximum, which is page 0. Moving it four steps toward the left end
		// chooses the fifth position.
		bar.setProgress(bar.getMax() - 4);
		// six positions: page 2, the double spread, takes two; position 5 is page 3
		assertEquals("5/6", ((android.widget.TextView) d.findViewById(ViewIds.now)).getText() + "/" + ((android.widget.TextView) d.findViewById(ViewIds.move_max)).getText());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After OK, the surface must show page 3's colour.
		awaitPage(activity, 3, 20);
	}

	@Test
	public void theStatusBarChoiceIsStoredAndTheMenuOffersTheOtherOne() throws Exception {
		BSHyMainActivity activity = openBook();
		RoboMenu menu = new RoboMenu(activity);
		// The menu is built without prepare here; only the titles are read.
		activity.onCreateOptionsMenu(menu);
		// the reader starts with the status bar hidden
		assertEquals("Show status bar", String.valueOf(menu.findItem(ViewIds.bshy_menu_statusbar).getTitle()));
		choose(activity, ViewIds.bshy_menu_statusbar);
		// The toast is polled frame by frame for up to 10 s.
		for (long end = System.currentTimeMillis() + 10000; !"The status bar setting has changed.".equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end; Thread.sleep(20)) HybridOpenTest.frame(activity);
		assertEquals("The status bar setting has changed.", ShadowToast.getTextOfLatestToast());
		menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// After the choice the item offers the opposite action, which shows that the setting was
		// stored.
		assertEquals("Hide status bar", String.valueOf(menu.findItem(ViewIds.bshy_menu_statusbar).getTitle()));
		// applied where the viewer applies its settings: at start-up and as it jumps to a page
		assertTrue(fullScreen(activity));
		moveToTheLastPage(activity);
		// Jumping to the last page is where the setting gets applied. The window then drops
		// FLAG_FULLSCREEN within 10 s.
		for (long end = System.currentTimeMillis() + 10000; fullScreen(activity) && System.currentTimeMillis() < end; Thread.sleep(20)) HybridOpenTest.frame(activity);
		assertFalse(fullScreen(activity));
	}

	static boolean fullScreen(BSHyMainActivity a) {
		// This tests the single FLAG_FULLSCREEN bit in the window's layout flags.
		return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	static String title(BSHyMainActivity a, int itemId) {
		RoboMenu menu = new RoboMenu(a);
		// The menu is rebuilt on each call, so the title returned reflects the current stored
		// setting.
		a.onCreateOptionsMenu(menu);
		return String.valueOf(menu.findItem(itemId).getTitle());
	}

	static void awaitToast(BSHyMainActivity a, String text) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !text.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end; Thread.sleep(20)) HybridOpenTest.frame(a);
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rotationLockAndModeNoticesAreStoredAndApplied() throws Exception {
		BSHyMainActivity a = openBook();
		// The reader starts with rotation unspecified. Locking asks for portrait, and allowing
		// returns to unspecified.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
		assertEquals("Lock rotation", title(a, ViewIds.bshy_menu_rotation));
		choose(a, ViewIds.bshy_menu_rotation);
		awaitToast(a, "Screen rotation is locked.");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		assertEquals("Allow rotation", title(a, ViewIds.bshy_menu_rotation));
		choose(a, ViewIds.bshy_menu_rotation);
		awaitToast(a, "Screen rotation is allowed.");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());

		// the page/frame mode notices: on at first; off, the viewer no longer shows them
		MenuController menus = menus(a);
		// The menu controller is read through reflection, because the notice setting is not
		// visible on screen.
		assertTrue(menus.isDispModeOn());
		assertEquals("Hide mode notices", title(a, ViewIds.bshy_menu_disp_mode));
		choose(a, ViewIds.bshy_menu_disp_mode);
		awaitToast(a, "Mode notices are off.");
		assertFalse(menus.isDispModeOn());
		assertEquals("Show mode notices", title(a, ViewIds.bshy_menu_disp_mode));
	}

	static MenuController menus(BSHyMainActivity a) throws Exception {
		// viewManager is a private field of AbstractBsViewController. It is read from the
		// activity's controller and cast to MenuController.
		Field f = AbstractBsViewController.class.getDeclaredField("viewManager");
		f.setAccessible(true);
		return (MenuController) f.get(HybridOpenTest.controller(a));
	}

	/** Chooses the menu item, awaits its list dialog and clicks the row; returns the rows' texts. */
	static String chooseRow(BSHyMainActivity activity, int itemId, String title, int row) throws Exception {
		choose(activity, itemId);
		AlertDialog d = HybridOpenTest.awaitDialog(activity, title, 10);
		String text = HybridOpenTest.texts(d);
		// The row is clicked, and one frame lets the click's handling run. The texts were captured
		// before the click.
		shadowOf(d).clickOnItem(row);
		HybridOpenTest.frame(activity);
		return text;
	}

	/** Turns to the next page with a fling the way the binding reads. */
	static void nextPage(BSHyMainActivity a, int page) throws Exception {
		// The activity runs for one second before the fling.
		HybridReadingTest.run(a, 1000);
		// The fling runs half the view's width: negative when the face's stroke is LEFT, positive
		// otherwise.
		HybridReadingTest.fling(a, HybridOpenTest.controller(a).getFaceData().getStroke() == Binding.LEFT
				? -HybridOpenTest.controller(a).getWidth() / 2 : HybridOpenTest.controller(a).getWidth() / 2);
		awaitPage(a, page, 20);
	}

	@Test
	public void bookmarksSaveIntoTwoSlotsAskBeforeOverwritingJumpAndSurviveARestart() throws Exception {
		BSHyMainActivity a = openBook();
		String save = a.getString(StringIds.bookmark_save_message1), jump = a.getString(StringIds.bookmark_jump_title);
		// The list numbers pages from 1. Saving slot 1 at page index 0 later lists as "Bookmark 1
		// (1 p.)".
		assertEquals("Save a bookmark Bookmark 1 (empty) Bookmark 2 (empty) Cancel", chooseRow(a, ViewIds.bshy_menu_save_bookmark, save, 0));
		nextPage(a, 1);
		// Row 1 saves page index 1 into slot 2, which lists as "2 p.".
		assertEquals("Save a bookmark Bookmark 1 (1 p.) Bookmark 2 (empty) Cancel", chooseRow(a, ViewIds.bshy_menu_save_bookmark, save, 1));
		// slot 1 holds a page: saving there asks first, and No keeps it
		chooseRow(a, ViewIds.bshy_menu_save_bookmark, save, 0);
		AlertDialog ask = HybridOpenTest.awaitDialog(a, a.getString(StringIds.bookmark_save_title1), 10);
		assertEquals("Save bookmark Overwrite this bookmark? No Yes", HybridOpenTest.texts(ask));
		// Answering No leaves slot 1 at 1 p., as the jump list below confirms.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Jumping to slot 1 goes back to page index 0.
		assertEquals("Bookmarks Bookmark 1 (1 p.) Bookmark 2 (2 p.)", chooseRow(a, ViewIds.bshy_menu_jump_bookmark, jump, 0));
		awaitPage(a, 0, 20);

		// Ending the readers and reopening shows that both slots were stored, not just held in
		// memory.
		open.endReaders();
		a = openBook();
		assertEquals("Bookmarks Bookmark 1 (1 p.) Bookmark 2 (2 p.)", chooseRow(a, ViewIds.bshy_menu_jump_bookmark, jump, 1));
		// Slot 2 holds "2 p.", which is page index 1.
		awaitPage(a, 1, 20);
		// Yes overwrites slot 1 with this page
		chooseRow(a, ViewIds.bshy_menu_save_bookmark, save, 0);
		HybridOpenTest.awaitDialog(a, a.getString(StringIds.bookmark_save_title1), 10).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		HybridOpenTest.frame(a);
		// After Yes, slot 1 holds the current page, index 1, shown as 2 p.
		assertEquals("Bookmarks Bookmark 1 (2 p.) Bookmark 2 (2 p.)", chooseRow(a, ViewIds.bshy_menu_jump_bookmark, jump, 0));
	}

	/** Moves to the last page with the page-move seek bar. */
	static void moveToTheLastPage(BSHyMainActivity a) throws Exception {
		choose(a, ViewIds.bshy_menu_page_move);
		AlertDialog d = HybridOpenTest.awaitDialog(a, a.getString(StringIds.page_move_title), 10);
		((SeekBar) d.findViewById(ViewIds.seekbar_id)).setProgress(0); // right-bound: the last page at the left end
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The last page is at index HYBRID.length - 1.
		awaitPage(a, SampleBooks.HYBRID.length - 1, 20);
	}

	/** Flings on past the last page until the end-of-story list shows. */
	static AlertDialog pastTheEnd(BSHyMainActivity a) throws Exception {
		String end = a.getString(StringIds.dialog_app_end_title);
		// There are up to five flings. After each one, 40 frames with 50 ms sleeps are checked for
		// the end-of-story list.
		for (int i = 0; i < 5; i++) {
			HybridReadingTest.run(a, 1000);
			HybridReadingTest.fling(a, HybridOpenTest.controller(a).getFaceData().getStroke() == Binding.LEFT
					? -HybridOpenTest.controller(a).getWidth() / 2 : HybridOpenTest.controller(a).getWidth() / 2);
			for (int j = 0; j < 40; j++) {
				HybridOpenTest.frame(a);
				Dialog d = ShadowDialog.getLatestDialog();
				// The title goes through String.valueOf, so a dialog without a title is compared
				// as "null" instead of throwing.
				if (d instanceof AlertDialog && d.isShowing() && end.equals(String.valueOf(shadowOf(d).getTitle()))) return (AlertDialog) d;
				Thread.sleep(50);
			}
		}
		// If the list never appeared, this one-second wait makes the test fail with awaitDialog's
		// message.
		return HybridOpenTest.awaitDialog(a, end, 1);
	}

	@Test
	public void backAsksBeforeClosingAndTheEndOfTheStoryOffersCloseOrTheFirstPage() throws Exception {
		// With next.txt empty there is no next book. The end-of-story list then has no "Next book"
		// row, unlike the test further down.
		Servers.put(SampleBooks.CPID + "/next.txt", new byte[0]); // no next book
		BSHyMainActivity a = openBook();
		HybridReadingTest.run(a, 1000);
		String close = a.getString(StringIds.bshy_dialog_finish_confirm_title);
		HybridReadingTest.key(a, KeyEvent.KEYCODE_BACK);
		AlertDialog d = HybridOpenTest.awaitDialog(a, close, 10);
		assertEquals("Close Close the reader? Cancel OK", HybridOpenTest.texts(d));
		// The negative button is Cancel, so the reader stays open.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		nextPage(a, 1); // reading goes on
		HybridReadingTest.key(a, KeyEvent.KEYCODE_BACK);
		HybridOpenTest.awaitDialog(a, close, 10).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// OK finishes the viewer and sends CallBs a result of "exit".
		assertEquals("exit", awaitExit(a).getStringExtra("bs_result"));

		// The book is reopened without writing the sample again. Opening at page index 1 shows
		// that the automatic bookmark from the BACK close was kept.
		a = HybridOpenTest.openBehindCheck(Servers.cgi(SampleBooks.CPID), SampleBooks.CPID, "hybrid");
		awaitPage(a, 1, 60); // closed by BACK: the automatic bookmark is kept
		moveToTheLastPage(a);
		d = pastTheEnd(a);
		assertEquals("End of the story Close the reader Back to the first page Cancel", HybridOpenTest.texts(d));
		// Row 1 is "Back to the first page".
		shadowOf(d).clickOnItem(1);
		awaitPage(a, 0, 20);
		moveToTheLastPage(a);
		// Row 0 is "Close the reader", which also reports "exit".
		shadowOf(pastTheEnd(a)).clickOnItem(0);
		assertEquals("exit", awaitExit(a).getStringExtra("bs_result"));

		a = openBook(); // closed at the end: the automatic bookmark is dropped
		HybridReadingTest.run(a, 1000);
		// After a second of running, page 0 is already showing after this reopen.
		awaitPage(a, 0, 1);
	}

	@Test
	public void anotherFontSizeReloadsTheFaceAtThatSizeKeepingThePageAndBookmarks() throws Exception {
		SampleBooks.write(Servers.books, "sizes"); // S and L; L has pages 0 and 1 swapped
		BSHyMainActivity a = HybridOpenTest.openBehindCheck(Servers.cgi(SampleBooks.CPID), SampleBooks.CPID, "sizes");
		awaitPage(a, 0, 60);
		nextPage(a, 1);
		// Slot 1 is saved at page index 1 before the size changes.
		chooseRow(a, ViewIds.bshy_menu_save_bookmark, a.getString(StringIds.bookmark_save_message1), 0);
		choose(a, ViewIds.bshy_menu_change_font_size);
		AlertDialog d = HybridOpenTest.awaitDialog(a, a.getString(StringIds.bshy_dialog_font_size_change_title), 10);
		SeekBar bar = (SeekBar) d.findViewById(ViewIds.seekbar_id);
		// Progress 0 is size S and progress 1 is L.
		assertEquals(0, bar.getProgress());
		bar.setProgress(1);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitPage(a, 0, 30); // L's page 1
		assertEquals("L", HybridOpenTest.controller(a).getFontSize());
		// The page index stays 1. Its colour is HYBRID[0] only because L swaps pages 0 and 1.
		assertEquals(1, HybridOpenTest.controller(a).getCurrentPage());
		// The bookmark still lists 2 p. after the reload at the new size.
		assertEquals("Bookmarks Bookmark 1 (2 p.)", chooseRow(a, ViewIds.bshy_menu_jump_bookmark, a.getString(StringIds.bookmark_jump_title), 0));

		// the size and the page are kept under the book's GUID: reopened, it shows L at page 1
		open.endReaders();
		a = HybridOpenTest.openBehindCheck(Servers.cgi(SampleBooks.CPID), SampleBooks.CPID, "sizes");
		awaitPage(a, 0, 60);
		assertEquals("L", HybridOpenTest.controller(a).getFontSize());
		assertEquals(1, HybridOpenTest.controller(a).getCurrentPage());
	}

	/** Runs the activity until it is finishing, then pauses it as the finishing activity is; returns what it started. */
	static Intent awaitExit(BSHyMainActivity a) throws Exception {
		// Frames are stepped for up to 10 s until the viewer is finishing.
		for (long end = System.currentTimeMillis() + 10000; !a.isFinishing() && System.currentTimeMillis() < end; Thread.sleep(20)) HybridOpenTest.frame(a);
		assertTrue(a.isFinishing());
		// The start of CallBs is read only after onPause, as happens to an activity that is
		// finishing.
		new Instrumentation().callActivityOnPause(a);
		Intent back = shadowOf(a).getNextStartedActivity();
		// Every way out of the viewer checked here goes back through CallBs.
		assertEquals(CallBs.class.getName(), back.getComponent().getClassName());
		return back;
	}

	/** Runs the activity until the next-book search's result shows (its progress dialog has the same title). */
	static AlertDialog awaitNextBookResult(BSHyMainActivity a) throws Exception {
		// The search's progress dialog and its result share one title. They are told apart by
		// whether the connecting message is present.
		String title = a.getString(StringIds.dialog_title_nextsearch_result), searching = a.getString(StringIds.dialog_message_next_connecting);
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			// Each pass takes the latest dialog with that title and stops once it no longer shows
			// the connecting message.
			AlertDialog d = HybridOpenTest.awaitDialog(a, title, 20);
			if (!HybridOpenTest.texts(d).contains(searching)) return d;
		}
		fail("no next-book result");
		return null;
	}

	@Test
	public void theNextBookSearchSaysWhenThereIsNoneAndAFoundUrlIsOpenedThroughCallBs() throws Exception {
		// The only line names the book "other", so nothing is listed for "hybrid".
		Servers.put(SampleBooks.CPID + "/next.txt", "other,mode2\n".getBytes("UTF-8")); // the provider has next books
		BSHyMainActivity a = openBook();
		choose(a, ViewIds.bshy_menu_next_book); // none for this book
		AlertDialog d = awaitNextBookResult(a);
		assertEquals("Next book There is No Next Story OK", HybridOpenTest.texts(d));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitPage(a, 0, 10);

		// This line is for "hybrid" and gives a URL and a label. The result shows the label with
		// an Open button.
		Servers.put(SampleBooks.CPID + "/next.txt", "hybrid,https://example.com/next?vol=2,Volume 2 on the web\n".getBytes("UTF-8"));
		choose(a, ViewIds.bshy_menu_next_book);
		d = awaitNextBookResult(a);
		assertEquals("Next book Volume 2 on the web Open", HybridOpenTest.texts(d));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent back = awaitExit(a);
		// An exit_url result is handed to CallBs, and CallBs opens the URL in the browser.
		assertEquals("exit_url", back.getStringExtra("bs_result"));
		CallBs home = Robolectric.buildActivity(CallBs.class, back).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Intent browser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.com/next?vol=2", browser.getDataString());
	}

	@Test
	public void atTheEndAFoundNextTitleEndsTheViewerAndCallBsOpensItWithNewKeys() throws Exception {
		Servers.put(SampleBooks.CPID + "/next.txt", "hybrid,sizes\n".getBytes("UTF-8"));
		SampleBooks.write(Servers.books, "sizes");
		SampleBooks.write(Servers.books, "hybrid");
		// The extra pairs set type "hy", key "k0" and vu "v0", so the test can later check that
		// the next title gets new keys.
		BSHyMainActivity a = HybridOpenTest.openBehindCheck(Servers.cgi(SampleBooks.CPID), SampleBooks.CPID, "hybrid", "type", "hy", "key", "k0", "vu", "v0");
		awaitPage(a, 0, 60);
		moveToTheLastPage(a);
		AlertDialog d = pastTheEnd(a);
		// The "Next book" row appears because next.txt lists a next title for "hybrid".
		assertEquals("End of the story Close the reader Back to the first page Next book Cancel", HybridOpenTest.texts(d));
		shadowOf(d).clickOnItem(2);
		d = awaitNextBookResult(a);
		// The positive button, Read, ends the viewer with "exit_next" and the next title's name.
		assertEquals("Next book There is Next Story Read", HybridOpenTest.texts(d));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent back = awaitExit(a);
		assertEquals("exit_next", back.getStringExtra("bs_result"));
		assertEquals("sizes", back.getStringExtra("next"));
		@SuppressWarnings("unchecked")
		Map<String, String> launched = (Map<String, String>) back.getSerializableExtra("prev_param");
		// The parameters are stored the way CallBs would have kept them, so CallBs can build the
		// next launch from them.
		CallBs.storeParams(launched); // as CallBs kept them when it launched the book
		CallBs home = Robolectric.buildActivity(CallBs.class, back).setup().get();
		Intent next = null;
		// The looper is idled and the recorded starts are polled for up to 20 s until CallBs
		// starts the next activity.
		for (long end = System.currentTimeMillis() + 20000; next == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(home).getNextStartedActivity();
		}
		assertEquals(BSHyMainActivity.class.getName(), next.getComponent().getClassName());
		Map<?, ?> p = (Map<?, ?>) next.getSerializableExtra("bs_param");
		assertEquals("sizes", p.get("name"));
		// The next title is opened with a key different from the one the first book was given.
		assertNotEquals("k0", p.get("key"));
	}

	@Test
	public void contentsListTheCaptionsAndChoosingOneJumpsToItsPage() throws Exception {
		BSHyMainActivity a = openBook();
		choose(a, ViewIds.bshy_menu_jump_table);
		Intent i = awaitStarted(a, BSJumpTableActivity.class, 10);
		// The reader is paused, as it would be while the list covers it.
		new Instrumentation().callActivityOnPause(a); // the list covers the reader
		BSJumpTableActivity contents = Robolectric.buildActivity(BSJumpTableActivity.class, i).setup().get();
		ListView list = (ListView) ((android.view.ViewGroup) contents.findViewById(android.R.id.content)).getChildAt(0);
		// populateItems creates the row views, so their texts can be read and clicked.
		shadowOf(list).populateItems();
		assertEquals("Cover 1 p. Spread 3 p. Panels 5 p.", HybridOpenTest.texts(list, "").trim());
		// Row 2 is "Panels 5 p.". Page index 2, the spread, takes two positions, so position 5 is
		// page index 3.
		shadowOf(list).performItemClick(2);
		assertTrue(contents.isFinishing());
		// Robolectric does not return results by itself, so the list's result code and intent are
		// delivered to the reader by hand.
		shadowOf(a).receiveResult(i, shadowOf(contents).getResultCode(), shadowOf(contents).getResultIntent());
		new Instrumentation().callActivityOnResume(a); // the jump runs as the reader comes back
		awaitPage(a, 3, 20);
	}

	@Test
	public void anAutoPlayIntervalChosenFromTheListTurnsThePages() throws Exception {
		BSHyMainActivity a = openBook();
		HybridReadingTest.run(a, 1000);
		choose(a, ViewIds.bshy_menu_auto);
		AlertDialog d = HybridOpenTest.awaitDialog(a, a.getString(StringIds.dlg_auto_title), 10);
		// The list offers five intervals. Row 0 is 3 seconds.
		assertEquals("Auto play interval 3 seconds 5 seconds 10 seconds 20 seconds 30 seconds Cancel OK", HybridOpenTest.texts(d));
		shadowOf(d).clickOnItem(0);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		long start = System.currentTimeMillis();
		// The page must not change before about three seconds have passed.
		awaitPage(a, 1, 20);
		assertTrue(System.currentTimeMillis() - start >= 2500); // after the chosen 3 seconds
		// The next page also turns with no further input.
		awaitPage(a, 2, 20);
	}

	@Test
	public void aFontSizeTheServerCannotMapAsksAndCancellingKeepsTheShownSize() throws Exception {
		// SampleBooks.write returns the book's directory. Its L folder then loses every file whose
		// name starts with "page".
		java.io.File l = new java.io.File(SampleBooks.write(Servers.books, "sizes"), "L");
		for (java.io.File f : l.listFiles((d, n) -> n.startsWith("page"))) assertTrue(f.delete()); // lorazepam.php: no pages in L
		BSHyMainActivity a = HybridOpenTest.openBehindCheck(Servers.cgi(SampleBooks.CPID), SampleBooks.CPID, "sizes");
		awaitPage(a, 0, 60);
		nextPage(a, 1);
		choose(a, ViewIds.bshy_menu_change_font_size);
		AlertDialog d = HybridOpenTest.awaitDialog(a, a.getString(StringIds.bshy_dialog_font_size_change_title), 10);
		((SeekBar) d.findViewById(ViewIds.seekbar_id)).setProgress(1);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The error dialog is awaited by its title, with 20 s for the server's answer.
		d = HybridOpenTest.awaitDialog(a, "Error:1225", 20); // the reader's code for the server's 12025
		assertEquals("Error:1225 The font size could not be changed. Cancel Continue", HybridOpenTest.texts(d));
		// The negative button is Cancel, which keeps the size that is showing.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		HybridReadingTest.run(a, 1000);
		awaitPage(a, 1, 1);
		// The viewer remains at page index 1 and size S.
		assertEquals("S", HybridOpenTest.controller(a).getFontSize());
		nextPage(a, 2); // reading goes on
	}
}
