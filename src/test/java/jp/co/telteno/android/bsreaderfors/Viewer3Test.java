/*
 * Drives the reader's mode-3 viewer end to end against the sample mode-3 book served by Servers,
 * and checks what the user sees and what the app hands to the platform. open() lays down the book,
 * opens it behind the licence check and waits until the first page's colour shows and the top
 * process entry is done. From there each test presses keys, taps or pinches, with every input
 * followed by frames of about 50 ms so the activity can react. It then polls the PageRenderer, the
 * process stack, dialogs, started intents, the vibrator or the sound player. executeLink is the
 * shared way into the page's link areas, picking an area by how many steps down it is.
 */
package jp.co.telteno.android.bsreaderfors;

import static jp.co.telteno.android.bsreaderfors.LegacyBootTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Vibrator;
import android.graphics.Bitmap;
import android.view.KeyEvent;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import jp.co.telteno.android.bsreader.labels.DialogText;
import jp.co.telteno.android.bsreader.labels.LocaleText;
import jp.co.telteno.android.bsreader.viewer3.PageRenderer;
import standin.SampleBooks;
import standin.Servers;

/** Viewer mode 3 (viewer3/PageRenderer) behind the licence check, on the sample mode-3 book. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Viewer3Test {

	/**
	 * Starts the servers before every test; the test JVM is assumed to share them.
	 */
	@Before
	public void servers() throws Exception {
		Servers.start();
	}

	@After
	public void endReader() throws Exception {
		new LegacyBootTest().endReader();
	}

	/**
	 * Keys are only pressed once the top process entry reports done, because the test relies on
	 * keys that arrive before then being ignored.
	 */
	static ReaderView open() throws Exception {
		SampleBooks.write(Servers.books, "mode3");
		ReaderView view = openBehindCheck(params(SampleBooks.CPID, "mode3"));
		// Waits up to 30 seconds for the first page's sample colour, which covers the licence
		// check and the download.
		awaitColour(activity(view), SampleBooks.MODE3[0], 30);
		await(view, "the viewer takes keys", 10, () -> view.getProcSP() > 0 && view.isProcessDone(view.getProcSP() - 1));
		return view;
	}

	static Activity activity(ReaderView view) {
		return (Activity) view.getContext();
	}

	/** Presses a key on the view for a few frames, as a finger would, and releases it. */
	static void press(ReaderView view, int code) throws Exception {
		view.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		frames(view, 4);
		view.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
		frames(view, 4);
	}

	/**
	 * Each frame runs the activity once and then sleeps 50 ms, so n frames take at least n times
	 * 50 ms.
	 */
	static void frames(ReaderView view, int n) throws Exception {
		for (int i = 0; i < n; i++) {
			frame(activity(view));
			Thread.sleep(50);
		}
	}

	/** Runs the activity until the condition holds, or fails after the seconds. */
	static void await(ReaderView view, String what, int seconds, java.util.function.BooleanSupplier condition) throws Exception {
		// The condition is checked before every frame, so a condition that already holds costs no
		// frames; for example, 5 seconds allows up to 100 frames.
		for (int i = 0; i < seconds * 20 && !condition.getAsBoolean(); i++) {
			frame(activity(view));
			Thread.sleep(50);
		}
		// Re-evaluates the condition rather than trusting the loop, so one that turns true on the
		// last frame still passes.
		assertTrue(what, condition.getAsBoolean());
	}

	/**
	 * Needs a non-empty process stack; with getProcSP() at 0 it would ask for index -1.
	 */
	static int top(ReaderView view) {
		return view.getProcessKind(view.getProcSP() - 1);
	}

	/**
	 * Reads the private field by its name through reflection, so renaming that field breaks every
	 * test using this.
	 */
	static int fitZoom(PageRenderer r) {
		return org.robolectric.util.ReflectionHelpers.<Integer>getField(r, "fitZoom");
	}

	/** Taps the middle of a zoom button ({x, y, w, h} on the drawing area). */
	static void tapButton(ReaderView view, String which) throws Exception {
		// The named field holds {x, y, w, h} relative to the drawing area. For example, b = {20,
		// 30, 60, 40} with the area at (0, 100) gives a tap at (50, 150).
		int[] b = (int[]) LegacyInputTest.get(view.mainPageView.zoomController, which);
		int[] area = view.screenState.getDrawRect();
		LegacyInputTest.awaitTouch(view);
		LegacyInputTest.tap(view, area[0] + b[0] + b[2] / 2, area[1] + b[1] + b[3] / 2);
		LegacyInputTest.run(view, 300); // past the double-tap wait
	}

	@Test
	public void theDownKeyScrollsOverTheLargePageThenTurnsToTheNext() throws Exception {
		ReaderView view = open();
		PageRenderer r = view.mainPageView;
		int[] start = r.getPagePosition(r.getActiveIndex());
		boolean scrolled = false;
		// Stops after 40 presses even if the page never turns, so a stuck viewer fails below
		// instead of looping.
		for (int i = 0; i < 40 && r.getPageIndex() == 0; i++) {
			press(view, KeyEvent.KEYCODE_DPAD_DOWN);
			// Counts as scrolling only a position change seen while still on page 0, so turning
			// straight to page 1 does not pass.
			scrolled |= r.getPageIndex() == 0 && !Arrays.equals(start, r.getPagePosition(r.getActiveIndex()));
		}
		assertTrue("scrolled within page 0", scrolled);
		await(view, "on page 1: " + r.getPageIndex() + " " + Arrays.toString(r.getPagePosition(r.getActiveIndex())) + " kind " + view.getProcessKind(view.getProcSP() - 1), 5, () -> r.getPageIndex() == 1);
		awaitColour(activity(view), SampleBooks.MODE3[1], 10);
	}

	@Test
	public void theEndOfTheLastPageShowsTheEndOfBookList() throws Exception {
		ReaderView view = open();
		// The first link area jumps to page 2.
		executeLink(view, 0); // to page 2, the last
		await(view, "on page 2", 10, () -> view.mainPageView.getPageIndex() == 2);
		String first = LocaleText.localizedValues(DialogText.CONTENTSEND_DIALOG_LIST)[0];
		// Keeps pressing down at the end of the last page, up to 20 times, until the list shows.
		for (int i = 0; i < 20 && !endList(first); i++) press(view, KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue("end-of-book list", endList(first));
	}

	static boolean endList(String first) {
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		// Matches the dialog by the first item of its list, compared as text against the localised
		// first entry, not by its title.
		return d instanceof AlertDialog && d.isShowing() && ((AlertDialog) d).getListView() != null
				&& first.equals(String.valueOf(((AlertDialog) d).getListView().getAdapter().getItem(0)));
	}

	@Test
	public void theWholeKeyTogglesBetweenFitAndTheZoomedPage() throws Exception {
		ReaderView view = open();
		PageRenderer r = view.mainPageView;
		int zoom = r.getZoomLevel();
		press(view, KeyEvent.KEYCODE_W);
		await(view, "whole page is smaller", 5, () -> r.getZoomLevel() < zoom);
		press(view, KeyEvent.KEYCODE_W);
		await(view, "zoom back", 5, () -> r.getZoomLevel() == zoom);
	}
	@Test
	public void theZoomKeyAndButtonsStepTheScaleAndATableScaleSwapsInItsPicture() throws Exception {
		ReaderView view = open();
		PageRenderer r = view.mainPageView;
		int zoom = r.getZoomLevel();
		// The page's own picture is the 100% one before any zoom.
		assertEquals(100, fitZoom(r));
		press(view, KeyEvent.KEYCODE_Z);
		// Waits for top kind 36 with its entry done, which the message names the zoom buttons.
		await(view, "zoom buttons shown", 5, () -> top(view) == 36 && view.isProcessDone(view.getProcSP() - 1));
		press(view, KeyEvent.KEYCODE_DPAD_RIGHT); // 104: a step up
		await(view, "a step up from " + zoom, 5, () -> r.getZoomLevel() > zoom);
		int step = r.getZoomLevel();
		tapButton(view, "offsets");
		await(view, "the up button steps up from " + step, 5, () -> r.getZoomLevel() > step);
		int step2 = r.getZoomLevel();
		tapButton(view, "altOffsets");
		await(view, "the down button steps down from " + step2, 5, () -> r.getZoomLevel() < step2);
		// Steps up until the scale is at least 180, with at most 10 presses.
		for (int i = 0; i < 10 && r.getZoomLevel() < 180; i++) press(view, KeyEvent.KEYCODE_DPAD_RIGHT);
		press(view, KeyEvent.KEYCODE_Z); // leaves zoom, keeping the scale
		await(view, "zoom left", 5, () -> top(view) == 4);
		// After leaving zoom, the picture swaps to the 150% one, as the message puts it, while the
		// scale itself stays where the keys left it.
		await(view, "the 150% picture (the nearest table scale up to the maximum) at " + r.getZoomLevel(), 10, () -> fitZoom(r) == 150);
	}

	@Test
	public void aPinchZoomsThroughTheGestureHandlerToATableScale() throws Exception {
		ReaderView view = open();
		PageRenderer r = view.mainPageView;
		LegacyInputTest.awaitTouch(view);
		LegacyInputTest.pinchOut(view);
		// A pinch out must pass 150 and bring in the 150% picture; the pinch in must come back
		// below 125 and restore the 100% picture.
		LegacyInputTest.await(view, "the 150% picture at " + r.getZoomLevel(), 10, () -> r.getZoomLevel() > 150 && fitZoom(r) == 150);
		LegacyInputTest.awaitTouch(view);
		pinchIn(view);
		LegacyInputTest.await(view, "the page's own picture at " + r.getZoomLevel(), 10, () -> r.getZoomLevel() < 125 && fitZoom(r) == 100);
	}

	/** Closes two fingers towards the centre. */
	static void pinchIn(ReaderView v) throws Exception {
		int cx = v.getWidth() / 2, cy = v.getHeight() / 2, second = android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		LegacyInputTest.touch(v, android.view.MotionEvent.ACTION_DOWN, cx - 120, cy);
		// OR-ing 1 << ACTION_POINTER_INDEX_SHIFT puts pointer index 1 in the action, so it is the
		// second finger that goes down.
		LegacyInputTest.touch2(v, android.view.MotionEvent.ACTION_POINTER_DOWN | 1 << second, cx - 120, cy, cx + 120, cy);
		// The fingers sit 120 px either side of the centre, then move to 80, 50 and 20 px, with 50
		// ms before each move.
		for (int d = 80; d >= 20; d -= 30) {
			LegacyInputTest.run(v, 50);
			LegacyInputTest.touch2(v, android.view.MotionEvent.ACTION_MOVE, cx - d, cy, cx + d, cy);
		}
		LegacyInputTest.touch2(v, android.view.MotionEvent.ACTION_POINTER_UP | 1 << second, cx - 20, cy, cx + 20, cy);
		LegacyInputTest.touch(v, android.view.MotionEvent.ACTION_UP, cx - 20, cy);
	}

	/** Enters the link areas (centre key), steps down n times and executes that area. */
	static void executeLink(ReaderView view, int n) throws Exception {
		// Tries ENTER up to three times. Each try waits up to 40 frames, about 2 seconds, for top
		// kind 6, which the assertion calls the link areas.
		for (int i = 0; i < 3 && top(view) != 6; i++) { // a key that arrives mid-pass is dropped
			press(view, KeyEvent.KEYCODE_ENTER);
			for (int k = 0; k < 40 && top(view) != 6; k++) frames(view, 1);
		}
		assertEquals("link areas shown", 6, top(view));
		// Each press moves the selection one area down, so n picks the area n steps below the
		// first.
		for (int k = 0; k < n; k++) press(view, KeyEvent.KEYCODE_DPAD_DOWN);
		press(view, KeyEvent.KEYCODE_ENTER);
	}

	@Test
	public void aPageJumpLinkLandsOnItsPage() throws Exception {
		ReaderView view = open();
		executeLink(view, 0); // code 12 to page 2
		await(view, "on page 2", 10, () -> view.mainPageView.getPageIndex() == 2);
		awaitColour(activity(view), SampleBooks.MODE3[2], 10);
	}

	@Test
	public void aConditionalLinkTakesItsOtherTargetWhileItsFlagIsClear() throws Exception {
		ReaderView view = open();
		executeLink(view, 7); // code 12 to page 1 once flag 3 is set; clear: code 12 to page 2
		await(view, "on page 2", 10, () -> view.mainPageView.getPageIndex() == 2);
	}

	@Test
	public void aUrlLinkAsksThenStartsTheBrowser() throws Exception {
		ReaderView view = open();
		executeLink(view, 1); // code 7, segment 1
		// Selecting the link shows a confirmation first; the browser starts only after the
		// positive button.
		AlertDialog d = awaitDialog(activity(view), "Run Browser?", 10);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(view, "browser started", 5, () -> shadowOf(activity(view)).peekNextStartedActivity() != null);
		Intent browser = shadowOf(activity(view)).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString(), browser.getDataString().startsWith("https://example.com/sample?flags="));
		// The flag placeholder must be replaced in the launched URL, not passed through.
		assertFalse(browser.getDataString(), browser.getDataString().contains("BSFLAG"));
	}

	@Test
	public void aVibrateLinkReachesTheVibrator() throws Exception {
		ReaderView view = open();
		Vibrator vibrator = (Vibrator) activity(view).getSystemService(Context.VIBRATOR_SERVICE);
		executeLink(view, 2); // code 8, half a second
		await(view, "vibrated", 5, () -> shadowOf(vibrator).getMilliseconds() == 500);
	}

	@Test
	public void aSoundLinkReachesTheMediaPlayer() throws Exception {
		// Gives every media source a 1000 ms duration. It is set before open() so the player can
		// prepare the sound when the link asks.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ReaderView view = open();
		executeLink(view, 3); // code 5, the WAV segment
		// A plain sound link plays once, so the loop count is 1.
		await(view, "playing", 5, () -> !view.soundPlayer.isStopped() && view.soundPlayer.getLoopCount() == 1);
	}

	@Test
	public void aSoundLinkWithFlagsPlaysItsRepeats() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ReaderView view = open();
		executeLink(view, 4); // code 13, the WAV segment with flags 1: played twice
		await(view, "playing twice", 5, () -> !view.soundPlayer.isStopped() && view.soundPlayer.getLoopCount() == 2);
	}

	@Test
	public void page1MovesOnWhenItsSoundEndsThenAfterItsDelay() throws Exception {
		// A 300 ms sound lets the page's sound end well inside the waits below.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		ReaderView view = open();
		PageRenderer r = view.mainPageView;
		executeLink(view, 0); // to page 2, whose link goes to page 1
		await(view, "on page 2", 10, () -> r.getPageIndex() == 2);
		executeLink(view, 0);
		await(view, "on page 1", 10, () -> r.getPageIndex() == 1);
		await(view, "its sound plays", 5, () -> !view.soundPlayer.isStopped());
		// Holds the current view position so the wait below can detect the move on.
		String v0 = LegacyInputTest.position(view);
		LegacyInputTest.await(view, "view 0 stays", 10, () -> !LegacyInputTest.position(view).equals(v0));
		// By the time the view has moved on, the sound must have stopped.
		assertTrue("moved on before the sound ended", view.soundPlayer.isStopped());
		String v1 = LegacyInputTest.position(view);
		LegacyInputTest.await(view, "view 1 stays", 10, () -> !LegacyInputTest.position(view).equals(v1));
		// The second move stays within page 1 rather than turning the page.
		assertEquals(1, r.getPageIndex());
	}

	@Test
	public void aSubPageLinkOpensTheSubPageWithItsOwnLinks() throws Exception {
		ReaderView view = open();
		// The sub-page's own links are selected with ENTER and DPAD_DOWN just as the main page's
		// are.
		executeLink(view, 5); // code 14, sub-page page0000
		press(view, KeyEvent.KEYCODE_ENTER); // its first link shows its yellow layer while selected
		awaitColour(activity(view), SampleBooks.MODE3[3], 10);
		press(view, KeyEvent.KEYCODE_DPAD_DOWN); // its second link (page 0's is the URL) jumps to page 1
		press(view, KeyEvent.KEYCODE_ENTER);
		await(view, "on page 1", 10, () -> view.mainPageView.getPageIndex() == 1);
	}

	@Test
	public void aFlagLinkSetsTheFlagsTheUrlCarries() throws Exception {
		ReaderView view = open();
		executeLink(view, 6); // code 15, flag set 0: set flag 3, clear flag 4
		// After the flag link the link areas stay shown; five presses up from area 6 reach area 1,
		// the URL link.
		for (int k = 0; k < 5; k++) press(view, KeyEvent.KEYCODE_DPAD_UP); // still in the link areas: back to the URL
		press(view, KeyEvent.KEYCODE_ENTER);
		awaitDialog(activity(view), "Run Browser?", 10).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(view, "browser started", 5, () -> shadowOf(activity(view)).peekNextStartedActivity() != null);
		String url = shadowOf(activity(view)).getNextStartedActivity().getDataString();
		// Flag 3 set and flag 4 clear give 1 << 3 = 8, written as 64 hex digits: 63 zeros then 8,
		// in place of BSFLAG.
		assertEquals(SampleBooks.URL.replace("BSFLAG", String.format("%064X", 1 << 3)), url);
	}
}
