package jp.co.telteno.android.bsreaderfors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.SeekBar;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.telteno.android.bsreader.CallBs;
import jp.co.telteno.android.bsreader.gesture.ViewerGestureHandler;
import jp.co.telteno.android.bsreader.labels.DialogText;
import jp.co.telteno.android.bsreader.labels.LocaleText;
import jp.co.telteno.android.bsreader.labels.MenuCommand;
import jp.co.telteno.android.bsreader.viewer3.PageRenderer;
import jp.co.telteno.android.bsreaderfors.menu.MenuTop;
import standin.SampleBooks;
import standin.Servers;

/** Input around the legacy viewer behind the licence check (issue 8): touch, keys, menu, rotation, pause. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LegacyInputTest {

	@Before
	public void servers() throws Exception {
		Servers.start();
		SampleBooks.write(Servers.books, "mode3");
	}

	/** Ends the reader, so its thread does not run on into the next test. */
	@After
	public void endReader() throws Exception {
		new LegacyBootTest().endReader();
	}

	/** The mode-3 sample book open behind the check on its first page, held by BSReader as initView holds it. */
	static ReaderView open() throws Exception {
		ReaderView view = start();
		LegacyBootTest.awaitColour((Activity) view.getContext(), SampleBooks.MODE3[0], 30);
		awaitTop(view, 4, 10);
		awaitTouch(view);
		return view;
	}

	/** The mode-3 sample book starting behind the check, held by BSReader as initView holds it. */
	static ReaderView start() throws Exception {
		ReaderView view = LegacyBootTest.openBehindCheck(LegacyBootTest.params(SampleBooks.CPID, "mode3"));
		BSReader reader = (BSReader) view.getContext();
		set(reader, "gameView", view);
		set(reader, "hasParams", true);
		return view;
	}

	static void set(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static int top(ReaderView v) {
		return v.getProcSP() == 0 ? 0 : v.getProcessKind(v.getProcSP() - 1);
	}

	/** Runs the screen until the viewer on top is of this kind and takes input. */
	static void awaitTop(ReaderView v, int kind, int seconds) throws Exception {
		for (int i = 0; i < seconds * 20; i++) {
			LegacyBootTest.frame((Activity) v.getContext());
			if (v.getProcSP() > 0 && top(v) == kind && v.isProcessDone(v.getProcSP() - 1)) return;
			Thread.sleep(50);
		}
		fail("top kind " + top(v) + ", not " + kind);
	}

	/** Lets the screen run for these milliseconds of its clock (touch timers) and of real time (the worker). */
	static void run(ReaderView v, int ms) throws Exception {
		for (int t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			LegacyBootTest.frame((Activity) v.getContext());
			Thread.sleep(50);
		}
	}

	/** Runs the screen until the condition holds, or fails with the message after the seconds. */
	static void await(ReaderView v, String what, int seconds, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < seconds * 20; i++) {
			if (condition.call()) return;
			run(v, 50);
		}
		fail(what + " (top kind " + top(v) + ", zoom " + v.defaultScale + ")");
	}

	/** Runs the screen until the gesture handler takes touches again (the viewer turns them off while it relayouts). */
	static void awaitTouch(ReaderView v) throws Exception {
		ViewerGestureHandler g = v.gestureHandler;
		await(v, "touch stays off", 10, () -> (Boolean) get(g, "touchEnabled") && !g.isHandling());
	}

	/** Where the shown part of the page lies. */
	static String position(ReaderView v) {
		PageRenderer p = v.mainPageView;
		int[] a = p.getPagePosition(p.getActiveIndex());
		return p.getPageIndex() + ":" + a[0] + "," + a[1];
	}

	static long down;

	/** One pointer event, as the screen hands it to the view. */
	static void touch(ReaderView v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) down = now;
		MotionEvent e = MotionEvent.obtain(down, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	static void key(ReaderView v, int code) {
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/**
	 * Presses a key until the condition holds. The viewer drops a key that lands while it still works
	 * on the last one (the user presses again): up to four presses, 3 s apart.
	 */
	static void press(ReaderView v, int code, String what, Callable<Boolean> condition) throws Exception {
		for (int n = 0; n < 4; n++) {
			key(v, code);
			for (int i = 0; i < 30; i++) {
				if (condition.call()) return;
				run(v, 50);
			}
		}
		fail(what);
	}

	/** Two pointers, as the screen hands them to the view. */
	static void touch2(ReaderView v, int action, float x0, float y0, float x1, float y1) {
		MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		pp[1].id = 1;
		MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		pc[0].x = x0; pc[0].y = y0; pc[1].x = x1; pc[1].y = y1;
		pc[0].pressure = pc[1].pressure = 1;
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	static void tap(ReaderView v, float x, float y) throws Exception {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		run(v, 50);
		touch(v, MotionEvent.ACTION_UP, x, y);
	}

	/** A quick stroke to the right across the page. */
	static void swipe(ReaderView v) {
		int y = v.getHeight() / 2;
		touch(v, MotionEvent.ACTION_DOWN, 40, y);
		touch(v, MotionEvent.ACTION_MOVE, 160, y);
		touch(v, MotionEvent.ACTION_UP, 280, y);
	}

	/** Spreads two fingers from the centre. */
	static void pinchOut(ReaderView v) throws Exception {
		int cx = v.getWidth() / 2, cy = v.getHeight() / 2, second = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(v, MotionEvent.ACTION_DOWN, cx - 20, cy);
		touch2(v, MotionEvent.ACTION_POINTER_DOWN | 1 << second, cx - 20, cy, cx + 20, cy);
		for (int d = 40; d <= 120; d += 40) {
			run(v, 50);
			touch2(v, MotionEvent.ACTION_MOVE, cx - d, cy, cx + d, cy);
		}
		touch2(v, MotionEvent.ACTION_POINTER_UP | 1 << second, cx - 120, cy, cx + 120, cy);
		touch(v, MotionEvent.ACTION_UP, cx - 120, cy);
	}

	@Test
	public void aTapOnTheEdgeOfAViewWithoutLinksMovesOn() throws Exception {
		ReaderView v = open();
		key(v, KeyEvent.KEYCODE_DPAD_DOWN); // past view 0, whose links a tap would select
		for (int i = 0; i < 2; i++) { // views 1 and 2 of page 0 have no links
			String before = position(v);
			run(v, 600);
			awaitTouch(v);
			tap(v, v.getWidth() - 5, v.getHeight() / 2);
			await(v, "a tap stays at " + before, 10, () -> !position(v).equals(before) && top(v) == 4);
		}
	}

	@Test
	public void aSwipeTurnsThePage() throws Exception {
		ReaderView v = open();
		awaitTouch(v);
		swipe(v);
		LegacyBootTest.awaitColour((Activity) v.getContext(), SampleBooks.MODE3[1], 10);
	}

	@Test
	public void eachSwipeSlidesToTheNextPage() throws Exception {
		ReaderView v = open();
		Activity a = (Activity) v.getContext();
		for (int page = 1; page <= 2; page++) {
			int from = SampleBooks.MODE3[page - 1], to = SampleBooks.MODE3[page];
			awaitTouch(v);
			swipe(v);
			boolean slid = false; // a frame shows the old page on one side and the new on the other
			for (int i = 0; i < 200 && !slid; i++) {
				android.graphics.Bitmap b = LegacyBootTest.frame(a);
				int y = b.getHeight() / 2, left = b.getPixel(b.getWidth() / 8, y), right = b.getPixel(b.getWidth() * 7 / 8, y);
				slid = LegacyBootTest.near(left, from) && LegacyBootTest.near(right, to) || LegacyBootTest.near(left, to) && LegacyBootTest.near(right, from);
				Thread.sleep(10);
			}
			assertTrue("slid to page " + page, slid);
			LegacyBootTest.awaitColour(a, to, 10);
		}
	}

	@Test
	public void aPinchZoomsThePage() throws Exception {
		ReaderView v = open();
		int before = v.defaultScale;
		pinchOut(v);
		await(v, "no zoom", 10, () -> v.defaultScale > before && v.mainPageView.getZoomLevel() == v.defaultScale);
	}

	@Test
	public void aDragPansAZoomedPage() throws Exception {
		ReaderView v = open();
		pinchOut(v);
		awaitTouch(v);
		String before = position(v);
		touch(v, MotionEvent.ACTION_DOWN, 200, 300);
		for (int d = 20; d <= 80; d += 20) {
			run(v, 100);
			touch(v, MotionEvent.ACTION_MOVE, 200 - d, 300 - d);
		}
		await(v, "the page stays at " + before, 5, () -> !position(v).equals(before));
		touch(v, MotionEvent.ACTION_UP, 120, 220);
	}

	@Test
	public void aLongPressOpensTheOptionsMenu() throws Exception {
		ReaderView v = open();
		BSReader reader = (BSReader) v.getContext();
		assertNull(shadowOf(reader).getOptionsMenu());
		touch(v, MotionEvent.ACTION_DOWN, 200, 300);
		run(v, 1200);
		touch(v, MotionEvent.ACTION_UP, 200, 300);
		run(v, 100);
		android.view.Menu m = shadowOf(reader).getOptionsMenu();
		assertNotNull(m);
		assertNotNull(m.findItem(MenuCommand.ZOOM.ordinal()));
	}

	@Test
	public void backAsksToExitAndConfirmingReturnsToCallBs() throws Exception {
		ReaderView v = open();
		BSReader reader = (BSReader) v.getContext();
		String title = LocaleText.localizedTitle(DialogText.APP_FINISH_DIALOG_TITLE);
		key(v, KeyEvent.KEYCODE_BACK);
		LegacyBootTest.awaitDialog(reader, title, 5).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // cancel: reading goes on
		run(v, 300);
		assertFalse(reader.isFinishing());
		assertEquals(4, top(v));
		key(v, KeyEvent.KEYCODE_BACK);
		AlertDialog d = LegacyBootTest.awaitDialog(reader, title, 5);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(v, "the reader goes on", 10, () -> reader.isFinishing());
		new Instrumentation().callActivityOnPause(reader); // as the system pauses a finishing activity
		Intent next = shadowOf(reader).getNextStartedActivity();
		assertEquals(CallBs.class.getName(), next.getComponent().getClassName());
		assertEquals("exit", next.getStringExtra("bs_result"));
	}

	@Test
	public void letterKeysRunTheirMenuCommands() throws Exception {
		ReaderView v = open();
		int whole = v.defaultScale;
		key(v, KeyEvent.KEYCODE_Z); // ZOOM: the zoom buttons
		awaitTop(v, 36, 10);
		key(v, KeyEvent.KEYCODE_DPAD_RIGHT); // a step in
		run(v, 300);
		key(v, KeyEvent.KEYCODE_Z); // and out of zoom, keeping the scale
		awaitTop(v, 4, 10);
		await(v, "the zoom step is not kept", 5, () -> v.defaultScale > whole);
		key(v, KeyEvent.KEYCODE_W); // WHOLE: the whole page (all four views) on the screen
		await(v, "W does not fit the whole page", 10, () -> v.mainPageView.getZoomLevel() == v.getScaleMIN() && v.getScaleMIN() < whole);
		AlertDialog[] d = new AlertDialog[1]; // MOVE: the page dialog, whose OK opens the page picked
		press(v, KeyEvent.KEYCODE_V, "V shows no page dialog",
				() -> (d[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && d[0].isShowing() && d[0].findViewById(R.id.seekbar) != null);
		((SeekBar) d[0].findViewById(R.id.seekbar)).setProgress(1);
		d[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		BSReader reader = (BSReader) v.getContext();
		LegacyBootTest.awaitColour(reader, SampleBooks.MODE3[1], 10);
		awaitTop(v, 4, 10);
		ShadowActivity.IntentForResult[] menu = new ShadowActivity.IntentForResult[1]; // MENU: the function menu screen
		press(v, KeyEvent.KEYCODE_M, "M starts no menu", () -> (menu[0] = shadowOf(reader).getNextStartedActivityForResult()) != null);
		assertEquals(MenuTop.class.getName(), menu[0].intent.getComponent().getClassName());
		Instrumentation system = new Instrumentation();
		system.callActivityOnPause(reader); // under the menu screen, the viewer waiting for its result
		for (int i = 0; i < 200 && v.worker.getState() != Thread.State.WAITING; i++) Thread.sleep(20);
		shadowOf(reader).receiveResult(menu[0].intent, Activity.RESULT_CANCELED, null); // BACK on the menu
		system.callActivityOnResume(reader);
		awaitTop(v, 4, 10);
		AlertDialog first = d[0]; // page 1 moves on by itself (its sound, its delay): a key shows the viewer goes on
		press(v, KeyEvent.KEYCODE_V, "the viewer takes no key after the menu",
				() -> (d[0] = ShadowAlertDialog.getLatestAlertDialog()) != first && d[0].isShowing());
	}

	@Test
	public void theOptionsMenuShowsTheViewersItemsAndRunsTheChosenOne() throws Exception {
		ReaderView v = open();
		BSReader reader = (BSReader) v.getContext();
		reader.openOptionsMenu(); // as the menu key does
		run(v, 100);
		android.view.Menu menu = shadowOf(reader).getOptionsMenu();
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < menu.size(); i++) ids.add(menu.getItem(i).getItemId());
		assertEquals(List.of(MenuCommand.MENU.ordinal(), MenuCommand.MOVE.ordinal(), MenuCommand.ZOOM.ordinal(),
				MenuCommand.WHOLE_ON.ordinal(), MenuCommand.SEQUENCE_ON.ordinal()), ids);
		menu.performIdentifierAction(MenuCommand.ZOOM.ordinal(), 0);
		awaitTop(v, 36, 10);
		reader.closeOptionsMenu();
		reader.openOptionsMenu(); // the zoom buttons offer only BACK
		run(v, 100);
		menu = shadowOf(reader).getOptionsMenu();
		assertEquals(1, menu.size());
		menu.performIdentifierAction(MenuCommand.BACK.ordinal(), 0);
		awaitTop(v, 4, 10);
	}

	@Test
	public void theViewersRotationRequestPassesTheSemaphoreAndTheTurnedScreenRelayoutsThePage() throws Exception {
		RuntimeEnvironment.setQualifiers("w520dp-h300dp-land"); // the portrait book opens on a landscape screen
		ReaderView v = start();
		BSReader reader = (BSReader) v.getContext();
		await(v, "the viewer asks for no portrait screen", 10, // as it starts, for the book's orientation
				() -> reader.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && reader.lock.availablePermits() == 0);
		assertArrayEquals(new int[] {0, 0, 300, 520}, v.screenState.getDisplayRect()); // the page keeps the book's orientation
		RuntimeEnvironment.setQualifiers("w320dp-h470dp-port"); // the screen turns; its bars take another share of each side
		reader.onConfigurationChanged(reader.getResources().getConfiguration()); // BSReader takes orientation changes itself
		await(v, "the semaphore stays held", 10, () -> reader.lock.availablePermits() == 1); // released after reloadPages and reloadScale (the viewer's wait takes it a moment)
		assertArrayEquals(new int[] {0, 0, 320, 470}, v.screenState.getDisplayRect());
		assertArrayEquals(new int[] {0, 0, 320, 470}, v.mainPageView.getBoundsC()); // the viewer's page takes the new layout
		LegacyBootTest.awaitColour(reader, SampleBooks.MODE3[0], 30); // the viewer goes on, drawn in the new layout
		awaitTop(v, 4, 10);
		assertEquals(1, reader.lock.availablePermits());
		String before = position(v);
		press(v, KeyEvent.KEYCODE_DPAD_DOWN, "the down key stays at " + before, () -> !position(v).equals(before)); // and takes keys
	}

	@Test
	public void pauseSuspendsAndResumeResumesTheViewerAndThePositionStore() throws Exception {
		ReaderView v = open();
		BSReader reader = (BSReader) v.getContext();
		Instrumentation system = new Instrumentation();
		Object store = get(v.headerCache, "cache");
		system.callActivityOnPause(reader);
		assertTrue(v.isSuspending());
		system.callActivityOnResume(reader);
		assertFalse(v.isSuspending());
		assertNotSame(store, get(v.headerCache, "cache")); // closed on pause, opened afresh on resume
		awaitTouch(v);
		swipe(v); // and the viewer goes on
		LegacyBootTest.awaitColour(reader, SampleBooks.MODE3[1], 10);

		Bundle saved = new Bundle();
		system.callActivityOnSaveInstanceState(reader, saved);
		BSReader restored = Robolectric.buildActivity(BSReader.class).setup(saved).get();
		ReaderView again = (ReaderView) get(restored, "gameView");
		assertEquals("mode3", again.cpConnection.contentName);
		assertEquals(SampleBooks.CPID, again.cpConnection.cpId);
	}
}
