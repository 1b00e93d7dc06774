package jp.co.telteno.android.bsreaderfors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import jp.co.telteno.android.bsreader.labels.DialogText;
import jp.co.telteno.android.bsreader.labels.LocaleText;
import jp.co.telteno.android.bsreader.viewer.EffectController;
import jp.co.telteno.android.bsreader.viewer.ReaderEngine;
import standin.SampleBooks;
import standin.Servers;

/** The mode-4 viewer (viewer/ReaderEngine) on the generator's mode-4 book, behind the licence check. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Mode4ReaderTest {

	ReaderView view;
	Activity activity;

	/** Clips handed to the media player (ShadowMediaPlayer asks for their length). */
	final List<DataSource> played = new ArrayList<DataSource>();

	@Before
	public void open() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			synchronized (played) { played.add(ds); }
			return new ShadowMediaPlayer.MediaInfo(100, 0);
		});
		Servers.start();
		SampleBooks.write(Servers.books, "mode4");
		view = LegacyBootTest.openBehindCheck(LegacyBootTest.params(SampleBooks.CPID, "mode4"));
		activity = (Activity) view.getContext();
	}

	@After
	public void close() {
		LegacyBootTest.close(view);
	}

	/** Colour (0xRRGGBB) at the middle of the screen. */
	int centre() {
		Bitmap b = LegacyBootTest.frame(activity);
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xFFFFFF;
	}

	static boolean near(int a, int b) {
		for (int s = 0; s < 24; s += 8)
			if (Math.abs((a >> s & 0xFF) - (b >> s & 0xFF)) > 12) return false;
		return true;
	}

	ReaderEngine engine() {
		return view.subPageView;
	}

	int frameIndex() {
		ReaderEngine e = engine();
		return e == null ? -1 : (Integer) ReflectionHelpers.getField(e, "frameIndex");
	}

	interface Cond { boolean ok() throws Exception; }

	/** Runs the screen until cond holds, or fails with what after the seconds. */
	void await(String what, int seconds, Cond cond) throws Exception {
		for (int i = 0; i < seconds * 20; i++) {
			LegacyBootTest.frame(activity);
			if (cond.ok()) return;
			Thread.sleep(50);
		}
		ReaderEngine e = engine();
		fail(String.format("no %s; centre %06x, engine %s page %d frame %d, kind %d, updating %s, key %d", what, centre(), e,
				e == null ? -1 : e.getCurrentPage(), frameIndex(), view.getProcessKind(Math.max(0, view.getProcSP() - 1)),
				view.isUpdating(), view.getKeyCode()));
	}

	/** Runs the screen until the middle shows rgb, and the viewer waits for keys. */
	void awaitColour(int rgb) throws Exception {
		await(String.format("colour %06x", rgb), 30, () -> near(centre(), rgb) && engine() != null && keysTaken());
	}

	boolean keysTaken() {
		int sp = view.getProcSP();
		return sp > 0 && view.isProcessDone(sp - 1);
	}

	/**
	 * Presses key until cond holds. The viewer clears its key at the end of each pass, so a key
	 * that lands during a pass is lost (the user presses again): up to five presses, 3 s apart.
	 */
	void press(int key, String what, Cond cond) throws Exception {
		for (int n = 0; n < 5; n++) {
			await("key input", 10, this::keysTaken);
			assertTrue(view.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
			for (int i = 0; i < 60; i++) {
				LegacyBootTest.frame(activity);
				if (cond.ok()) return;
				Thread.sleep(50);
			}
		}
		await(what, 20, cond);
	}

	/** Presses key until the middle of the screen shows rgb. */
	void turn(int key, int rgb) throws Exception {
		press(key, String.format("colour %06x", rgb), () -> near(centre(), rgb) && engine() != null && keysTaken());
	}

	/** Selects frame i of the page with the frame keys (left/right as the page reads). */
	void select(int i) throws Exception {
		int next = (Boolean) ReflectionHelpers.callInstanceMethod(engine(), "isReversed") ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
		int prev = next == KeyEvent.KEYCODE_DPAD_LEFT ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
		while (frameIndex() != i) {
			int f = frameIndex();
			press(f < i ? next : prev, "frame " + (f < i ? f + 1 : f - 1), () -> frameIndex() != f);
		}
	}

	AlertDialog shownDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
	}

	@Test
	public void readingTurnsFramesThenPagesAcrossSegmentsToTheEndList() throws Exception {
		awaitColour(SampleBooks.MODE4[0]);
		select(1);
		select(0);
		turn(KeyEvent.KEYCODE_DPAD_DOWN, SampleBooks.MODE4[1]);
		turn(KeyEvent.KEYCODE_DPAD_UP, SampleBooks.MODE4[0]);
		turn(KeyEvent.KEYCODE_DPAD_DOWN, SampleBooks.MODE4[1]);
		turn(KeyEvent.KEYCODE_DPAD_DOWN, SampleBooks.MODE4[2]); // the end of segment 1: segment 2 is loaded
		turn(KeyEvent.KEYCODE_DPAD_DOWN, SampleBooks.MODE4[3]);
		String first = LocaleText.localizedValues(DialogText.CONTENTSEND_DIALOG_LIST)[0];
		press(KeyEvent.KEYCODE_DPAD_DOWN, "end-of-book list", () -> shownDialog() != null && shownDialog().getListView() != null
				&& first.equals(String.valueOf(shownDialog().getListView().getAdapter().getItem(0))));

		// "back to the top" (item 1) goes back into the first segment
		shadowOf(shownDialog().getListView()).performItemClick(1);
		awaitColour(SampleBooks.MODE4[0]);
		assertEquals(0, engine().getCurrentPage());
	}

	int played() {
		synchronized (played) { return played.size(); }
	}

	boolean effectPlaying() {
		ReaderEngine e = engine();
		EffectController c = e == null ? null : e.effectController; // none while the next segment loads
		return c != null && c.isPlaying();
	}

	@Test
	public void aPageEffectRunsAndEndsAndBgmAndAVoiceClipReachTheMediaPlayer() throws Exception {
		awaitColour(SampleBooks.MODE4[0]);
		await("BGM", 10, () -> played() >= 1);
		int bgm = played();
		turn(KeyEvent.KEYCODE_DPAD_DOWN, SampleBooks.MODE4[1]); // voice clip 1
		await("voice clip", 10, () -> played() > bgm);
		press(KeyEvent.KEYCODE_DPAD_DOWN, "effect", this::effectPlaying); // segment 2, page 0: effect 1
		await("effect end", 10, () -> !effectPlaying() && near(centre(), SampleBooks.MODE4[2]));
	}

	/** Selects frame i and presses ENTER until cond holds. */
	void link(int i, String what, Cond cond) throws Exception {
		select(i);
		press(KeyEvent.KEYCODE_ENTER, what, cond);
	}

	@Test
	public void linksJumpOpenAndCloseASubPageGoBackAndShowAText() throws Exception {
		awaitColour(SampleBooks.MODE4[0]);
		// frame 0 of the first page is the page itself; the book's frames follow
		link(1, "page jump", () -> near(centre(), SampleBooks.MODE4[1]) && keysTaken());
		link(0, "history back", () -> near(centre(), SampleBooks.MODE4[0]) && keysTaken());
		link(5, "history forward", () -> near(centre(), SampleBooks.MODE4[1]) && keysTaken());
		link(0, "history back", () -> near(centre(), SampleBooks.MODE4[0]) && keysTaken());
		link(2, "sub-page", () -> near(centre(), SampleBooks.MODE4[4]) && view.getProcessKind(view.getProcSP() - 1) == 23);
		press(KeyEvent.KEYCODE_ENTER, "sub-page closed", () -> near(centre(), SampleBooks.MODE4[0]) && view.getProcessKind(view.getProcSP() - 1) == 22);
		int before = played();
		link(4, "voice clip", () -> played() > before);
		String title = LocaleText.localizedTitle(DialogText.INTENT_BRWSCHK_TITLE);
		link(3, "text line", () -> shownDialog() != null && title.equals(String.valueOf(shadowOf(shownDialog()).getTitle()))
				&& ((TextView) shownDialog().findViewById(android.R.id.message)).getText().toString().contains(SampleBooks.URL));
	}

	void tap(int x, int y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void aTapTurnsToTheFirstFrameThenSelectsTheFrameTapped() throws Exception {
		awaitColour(SampleBooks.MODE4[0]);
		// frame 0 of the first page is the page itself, which has no areas: a tap turns to frame 1
		for (int n = 0; n < 3 && frameIndex() != 1; n++) {
			await("key input", 10, this::keysTaken);
			tap(5, 5);
			for (int i = 0; i < 20 && frameIndex() != 1; i++) { LegacyBootTest.frame(activity); Thread.sleep(50); }
		}
		await("frame 1 after a tap", 10, () -> frameIndex() == 1);
		int[] clip = view.screenState.getClipRect();
		int scale = view.screenState.getScalePercent();
		// frame 4 (the book's fourth) is at 170,140, 130x100 on the 320x480 page
		int x = clip[0] + 235 * scale / 100, y = clip[1] + 190 * scale / 100;
		for (int n = 0; n < 3 && frameIndex() != 4; n++) {
			await("key input", 10, this::keysTaken);
			tap(x, y);
			for (int i = 0; i < 20 && frameIndex() != 4; i++) { LegacyBootTest.frame(activity); Thread.sleep(50); }
		}
		await("frame 4 selected at " + x + "," + y + " (clip " + java.util.Arrays.toString(clip) + ", scale " + scale + ")", 10, () -> frameIndex() == 4);
	}
}
