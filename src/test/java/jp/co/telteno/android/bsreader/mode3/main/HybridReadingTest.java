package jp.co.telteno.android.bsreader.mode3.main;

import static jp.co.telteno.android.bsreader.mode3.main.HybridOpenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import jp.co.telteno.android.bsreader.core.constant.Binding;
import jp.co.telteno.android.bsreaderfors.strings.ViewIds;
import standin.BitmapSurfaceView;
import standin.SampleBooks;
import standin.Servers;

/** Reading a hybrid book behind the licence check: page turns, input and what the viewer shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = BitmapSurfaceView.class)
public class HybridReadingTest {

	private final HybridOpenTest open = new HybridOpenTest();

	@Before
	public void setUp() throws Exception {
		open.setUp();
		SampleBooks.write(Servers.books, "hybrid");
	}

	@After
	public void endReaders() throws Exception {
		open.endReaders();
	}

	/** The colour at the middle of the surface, or 0 while nothing is drawn. */
	static int centre(BSHyMainActivity activity) {
		frame(activity);
		Bitmap surface = BitmapSurfaceView.shown(controller(activity));
		return surface == null ? 0 : surface.getPixel(surface.getWidth() / 2, surface.getHeight() / 2);
	}

	/** Runs the reader until page p's colour is in the middle of the surface, or fails. */
	static void awaitPage(BSHyMainActivity activity, int p, int seconds) throws Exception {
		int page = 0xFF000000 | SampleBooks.HYBRID[p], shown = 0;
		for (long end = System.currentTimeMillis() + seconds * 1000L; !near(shown, page) && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shown = centre(activity);
		}
		assertTrue(Integer.toHexString(shown) + " is not page " + p + "'s " + Integer.toHexString(page), near(shown, page));
	}

	static BSHyMainActivity openBook() throws Exception {
		BSHyMainActivity activity = openBehindCheck(Servers.cgi(SampleBooks.CPID), SampleBooks.CPID, "hybrid");
		awaitPage(activity, 0, 60);
		run(activity, 1000); // the viewer settles after its first page before it takes input
		return activity;
	}

	static long down;

	/** One pointer event at this time after the stroke's start, as the screen hands it on. */
	static void touch(BSHyMainActivity a, int action, float x, float y, long at) {
		MotionEvent e = MotionEvent.obtain(down, down + at, action, x, y, 0);
		a.onTouchEvent(e);
		e.recycle();
	}

	/** A quick stroke across the middle of the screen, to the right when dx > 0. */
	static void fling(BSHyMainActivity a, int dx) {
		int w = controller(a).getWidth(), y = controller(a).getHeight() / 2, x = dx > 0 ? w / 5 : w * 4 / 5;
		down = SystemClock.uptimeMillis();
		touch(a, MotionEvent.ACTION_DOWN, x, y, 0);
		touch(a, MotionEvent.ACTION_MOVE, x + dx / 2, y, 20);
		touch(a, MotionEvent.ACTION_UP, x + dx, y, 40);
	}

	/** Runs the screen for a while, its clock moving on with it. */
	static void run(BSHyMainActivity a, int ms) throws Exception {
		for (int t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			frame(a);
			Thread.sleep(50);
		}
	}

	/**
	 * Taps the shown page at this point of the page (320x480, fitted to the screen and centred),
	 * then lets the double-tap wait pass.
	 */
	static void tapPage(BSHyMainActivity a, int px, int py) throws Exception {
		int w = controller(a).getWidth(), h = controller(a).getHeight();
		float scale = Math.min(w / 320f, h / 480f), x = (w - 320 * scale) / 2 + px * scale, y = (h - 480 * scale) / 2 + py * scale;
		down = SystemClock.uptimeMillis();
		touch(a, MotionEvent.ACTION_DOWN, x, y, 0);
		touch(a, MotionEvent.ACTION_UP, x, y, 50);
		run(a, 500);
	}

	static void key(BSHyMainActivity a, int code) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	@Test
	public void aFlingAndTheSideKeysTurnThePageTheWayTheBindingReads() throws Exception {
		BSHyMainActivity a = openBook();
		int w = controller(a).getWidth() * 3 / 5;
		// a left binding reads left to right: the next page comes with a stroke to the left
		int next = controller(a).getFaceData().getStroke() == Binding.LEFT ? -w : w;
		fling(a, next);
		awaitPage(a, 1, 20);
		fling(a, -next);
		awaitPage(a, 0, 20);
		int nextKey = next < 0 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
		key(a, nextKey);
		awaitPage(a, 1, 20);
		key(a, nextKey == KeyEvent.KEYCODE_DPAD_RIGHT ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT);
		awaitPage(a, 0, 20);
	}

	@Test
	public void aUrlLinkAsksThenStartsTheBrowser() throws Exception {
		BSHyMainActivity a = openBook();
		tapPage(a, 240, 60); // type 7, the book's URL
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && !(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()); Thread.sleep(20)) frame(a);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Open link Open this link in the browser? Cancel OK", texts(d));
		assertNull(shadowOf(a).getNextStartedActivity());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent browser = null;
		for (long end = System.currentTimeMillis() + 10000; browser == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
			frame(a);
			browser = shadowOf(a).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(SampleBooks.URL, String.valueOf(browser.getData()));
	}

	@Test
	public void aPageJumpLinkLandsOnItsPageAndHistoryBackReturns() throws Exception {
		BSHyMainActivity a = openBook();
		tapPage(a, 70, 60); // type 12, page 3
		awaitPage(a, 3, 20);
		assertTrue(shadowOf(a).clickMenuItem(ViewIds.bshy_menu_history_back));
		awaitPage(a, 0, 20);
	}

	@Test
	public void aTrialLaunchShowsOnlyItsRange() throws Exception {
		BSHyMainActivity a = openBehindCheck(Servers.cgi(SampleBooks.CPID), SampleBooks.CPID, "hybrid", "trial", "3_4");
		awaitPage(a, 3, 60);
		int next = controller(a).getFaceData().getStroke() == Binding.LEFT ? -controller(a).getWidth() / 2 : controller(a).getWidth() / 2;
		fling(a, next);
		awaitPage(a, 4, 20);
		fling(a, next);
		run(a, 1000);
		awaitPage(a, 4, 1);
		fling(a, -next);
		awaitPage(a, 3, 20);
		fling(a, -next);
		run(a, 1000);
		awaitPage(a, 3, 1);
	}

	@Test
	public void theAutomaticBookmarkIsSavedOnPauseAndReopeningStartsThere() throws Exception {
		BSHyMainActivity a = openBook();
		fling(a, controller(a).getFaceData().getStroke() == Binding.LEFT ? -controller(a).getWidth() / 2 : controller(a).getWidth() / 2);
		awaitPage(a, 1, 20);
		new Instrumentation().callActivityOnPause(a);
		java.io.File db = RuntimeEnvironment.getApplication().getDatabasePath("bsreader.db");
		for (long end = System.currentTimeMillis() + 10000; !db.exists() && System.currentTimeMillis() < end; Thread.sleep(20)) frame(a);
		assertTrue(db.exists());
		open.endReaders();
		awaitPage(openBehindCheck(Servers.cgi(SampleBooks.CPID), SampleBooks.CPID, "hybrid"), 1, 60);
	}
}
