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

	/**
	 * Runs the reader until each {x, y, colour} given shows that colour (0xRRGGBB) at that point of
	 * the surface, or fails.
	 */
	static void awaitAt(BSHyMainActivity a, int seconds, int[]... points) throws Exception {
		String wrong = "nothing drawn";
		for (long end = System.currentTimeMillis() + seconds * 1000L; wrong != null && System.currentTimeMillis() < end; Thread.sleep(20)) {
			frame(a);
			Bitmap s = BitmapSurfaceView.shown(controller(a));
			wrong = null;
			for (int i = 0; s != null && wrong == null && i < points.length; i++) {
				int shown = s.getPixel(points[i][0], points[i][1]);
				if (!near(shown, 0xFF000000 | points[i][2])) wrong = Integer.toHexString(shown) + " at " + points[i][0] + "," + points[i][1];
			}
			if (s == null) wrong = "nothing drawn";
		}
		assertNull(wrong);
	}

	/** Two pointers, as the screen hands them on. */
	static void touch2(BSHyMainActivity a, int action, float x0, float x1, float y) {
		MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		pp[1].id = 1;
		MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		pc[0].x = x0; pc[1].x = x1; pc[0].y = pc[1].y = y;
		pc[0].pressure = pc[1].pressure = 1;
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
		a.onTouchEvent(e);
		e.recycle();
	}

	/** Spreads two fingers apart across the middle of the screen. */
	static void pinchOut(BSHyMainActivity a) throws Exception {
		int cx = controller(a).getWidth() / 2, cy = controller(a).getHeight() / 2, second = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		down = SystemClock.uptimeMillis();
		touch(a, MotionEvent.ACTION_DOWN, cx - 20, cy, 0);
		touch2(a, MotionEvent.ACTION_POINTER_DOWN | 1 << second, cx - 20, cx + 20, cy);
		for (int d = 45; d <= 120; d += 25) {
			run(a, 50);
			touch2(a, MotionEvent.ACTION_MOVE, cx - d, cx + d, cy);
		}
		touch2(a, MotionEvent.ACTION_POINTER_UP | 1 << second, cx - 120, cx + 120, cy);
		touch(a, MotionEvent.ACTION_UP, cx - 120, cy, 400);
	}

	/** Two quick taps at this point of the screen. */
	static void doubleTap(BSHyMainActivity a, float x, float y) throws Exception {
		down = SystemClock.uptimeMillis();
		touch(a, MotionEvent.ACTION_DOWN, x, y, 0);
		touch(a, MotionEvent.ACTION_UP, x, y, 30);
		touch(a, MotionEvent.ACTION_DOWN, x, y, 150);
		touch(a, MotionEvent.ACTION_UP, x, y, 180);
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
	public void aDragPansThePageAPinchZoomsItAndADoubleTapFitsItAgain() throws Exception {
		BSHyMainActivity a = openBook();
		int w = controller(a).getWidth(), h = controller(a).getHeight(), red = SampleBooks.HYBRID[0], white = 0xFFFFFF;
		// the page is fitted to the height: white margins at its sides
		awaitAt(a, 5, new int[] {1, h / 2, white}, new int[] {w / 2, h / 2, red});
		// dragging towards the next page pulls it in from the side while the finger is down ...
		int next = controller(a).getFaceData().getStroke() == Binding.LEFT ? -60 : 60, side = next > 0 ? 10 : w - 10;
		down = SystemClock.uptimeMillis();
		touch(a, MotionEvent.ACTION_DOWN, w / 2, h / 2, 0);
		for (int k = 1; k <= 8; k++) {
			run(a, 50);
			touch(a, MotionEvent.ACTION_MOVE, w / 2 + next * k / 8, h / 2, 100 * k);
		}
		awaitAt(a, 5, new int[] {side, h / 2, SampleBooks.HYBRID[1]}, new int[] {w / 2, h / 2, red});
		// ... and a short drag springs back on release
		touch(a, MotionEvent.ACTION_UP, w / 2 + next, h / 2, 1000);
		awaitAt(a, 5, new int[] {side, h / 2, red}, new int[] {1, h / 2, white});
		pinchOut(a);
		awaitAt(a, 5, new int[] {1, h / 2, red}, new int[] {w - 2, h / 2, red});
		doubleTap(a, w / 2, h / 2); // while zoomed, a double tap only fits the page again
		awaitAt(a, 5, new int[] {1, h / 2, white}, new int[] {w / 2, h / 2, red});
	}

	@Test
	public void aDoubleTapSwitchesToFrameModeWhereStepsGoPanelByPanelAndBack() throws Exception {
		BSHyMainActivity a = openBook();
		tapPage(a, 70, 60); // the page-jump link to page 3, which has panels
		awaitPage(a, 3, 20);
		int w = controller(a).getWidth(), h = controller(a).getHeight(), page = SampleBooks.HYBRID[3], mask = 0;
		run(a, 500);
		doubleTap(a, w / 2, 100); // on panel 0, the top band (320x200): the rest is masked
		awaitAt(a, 10, new int[] {w / 2, 60, mask}, new int[] {10, h / 2, page});
		tapPage(a, 160, 400); // panel 1, the lower left (160x280), shown centred
		awaitAt(a, 10, new int[] {10, h / 2, mask}, new int[] {w / 2, 120, page});
		tapPage(a, 160, 400); // panel 2, the lower right (160x140)
		awaitAt(a, 10, new int[] {w / 2, 120, mask}, new int[] {w / 2, h / 2, page});
		// a side key steps back the way the binding reads
		key(a, controller(a).getFaceData().getStroke() == Binding.LEFT ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT);
		awaitAt(a, 10, new int[] {10, h / 2, mask}, new int[] {w / 2, 120, page});
		run(a, 500);
		doubleTap(a, w / 2, h / 2); // back to the whole page
		awaitAt(a, 10, new int[] {w / 2, 60, page}, new int[] {1, h / 2, 0xFFFFFF});
	}

	@Test
	public void inLandscapePagesAreShownInPairsAndADoubleSpreadAcrossBoth() throws Exception {
		RuntimeEnvironment.setQualifiers("+land");
		BSHyMainActivity a = openBehindCheck(Servers.cgi(SampleBooks.CPID), SampleBooks.CPID, "hybrid");
		int w = controller(a).getWidth(), h = controller(a).getHeight();
		for (long end = System.currentTimeMillis() + 60000; controller(a).getFaceData() == null && System.currentTimeMillis() < end; Thread.sleep(20)) frame(a);
		// a right binding reads right to left: the earlier page of a pair on the right
		boolean left = controller(a).getFaceData().getStroke() == Binding.LEFT;
		int first = left ? w / 4 : w * 3 / 4, second = w - first;
		awaitAt(a, 60, new int[] {first, h / 2, SampleBooks.HYBRID[0]}, new int[] {second, h / 2, SampleBooks.HYBRID[1]});
		run(a, 1000);
		fling(a, left ? -w / 2 : w / 2);
		awaitAt(a, 20, new int[] {first, h / 2, SampleBooks.HYBRID[2]}, new int[] {w / 2, h / 2, SampleBooks.HYBRID[2]},
				new int[] {second, h / 2, SampleBooks.HYBRID[2]});
		run(a, 500);
		fling(a, left ? -w / 2 : w / 2);
		awaitAt(a, 20, new int[] {first, h / 2, SampleBooks.HYBRID[3]}, new int[] {second, h / 2, SampleBooks.HYBRID[4]});
	}

	@Test
	public void autoPlayTurnsThePagesAtTheChosenInterval() throws Exception {
		BSHyMainActivity a = openBook();
		HybridMenuTest.choose(a, ViewIds.bshy_menu_auto);
		AlertDialog d = awaitDialog(a, "Auto play interval", 10);
		shadowOf(d).clickOnItem(1); // 5 seconds
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		long start = System.currentTimeMillis();
		for (int p = 1; p <= 2; p++) {
			awaitPage(a, p, 15);
			long took = System.currentTimeMillis() - start;
			assertTrue("page " + p + " after " + took + " ms", took > 4000 && took < 9000);
			start = System.currentTimeMillis();
		}
	}

	@Test
	public void theAutomaticBookmarkIsSavedOnPauseAndOnCloseAndReopeningStartsThere() throws Exception {
		BSHyMainActivity a = openBook();
		fling(a, controller(a).getFaceData().getStroke() == Binding.LEFT ? -controller(a).getWidth() / 2 : controller(a).getWidth() / 2);
		awaitPage(a, 1, 20);
		new Instrumentation().callActivityOnPause(a);
		java.io.File db = RuntimeEnvironment.getApplication().getDatabasePath("bsreader.db");
		for (long end = System.currentTimeMillis() + 10000; !db.exists() && System.currentTimeMillis() < end; Thread.sleep(20)) frame(a);
		assertTrue(db.exists());
		open.endReaders();
		a = openBehindCheck(Servers.cgi(SampleBooks.CPID), SampleBooks.CPID, "hybrid");
		awaitPage(a, 1, 60);
		run(a, 1000);
		fling(a, controller(a).getFaceData().getStroke() == Binding.LEFT ? -controller(a).getWidth() / 2 : controller(a).getWidth() / 2);
		awaitPage(a, 2, 20);
		// closed by the user (BACK, then OK): saved as the reader ends, with no pause
		key(a, KeyEvent.KEYCODE_BACK);
		awaitDialog(a, "Close", 10).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		for (long end = System.currentTimeMillis() + 10000; !controller(a).isExited() && System.currentTimeMillis() < end; Thread.sleep(20)) frame(a);
		assertTrue(a.isFinishing());
		open.endReaders();
		awaitPage(openBehindCheck(Servers.cgi(SampleBooks.CPID), SampleBooks.CPID, "hybrid"), 2, 60);
	}
}
