package jp.co.telteno.android.bsreaderfors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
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

import jp.co.telteno.android.bsreader.labels.MenuCommand;
import standin.SampleBooks;
import standin.Servers;

/**
 * Legacy viewer mode 2 (player/PageViewer) on the generator's mode-2 book, behind the licence
 * check. Records 0, 1 and 2 show SampleBooks.MODE2 red, green and blue.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageViewerTest {
	static final int RED = 0, GREEN = 1, BLUE = 2;
	/** Frames of the last turn that showed two pages at once. */
	int mixedFrames;

	@Before
	public void book() throws Exception {
		Servers.start();
		SampleBooks.write(Servers.books, "mode2");
	}

	final List<ReaderView> opened = new ArrayList<ReaderView>();

	ReaderView open() throws Exception {
		ReaderView view = LegacyBootTest.openBehindCheck(LegacyBootTest.params(SampleBooks.CPID, "mode2"));
		opened.add(view);
		return view;
	}

	/** Stops the viewer threads, which would otherwise run on into the next test. */
	@After
	public void stop() throws Exception {
		for (ReaderView view : opened) {
			Thread worker = view.worker;
			for (int i = 0; i < 200 && worker != null && worker.isAlive(); i++) {
				worker.interrupt();
				LegacyBootTest.frame((Activity) view.getContext());
				Thread.sleep(50);
			}
		}
	}

	static boolean near(int pixel, int record) {
		int rgb = SampleBooks.MODE2[record];
		for (int s = 0; s < 24; s += 8)
			if (Math.abs((pixel >> s & 0xff) - (rgb >> s & 0xff)) > 12) return false;
		return true;
	}

	/** The records shown across the middle row of a frame (left, centre, right), -1 for none. */
	static int[] shown(Bitmap b) {
		int[] r = {-1, -1, -1};
		for (int i = 0; i < 3 && b.getWidth() > 1; i++)
			for (int k = 0; k < 3; k++)
				if (near(b.getPixel(b.getWidth() * (1 + 3 * i) / 8, b.getHeight() / 2), k)) r[i] = k;
		return r;
	}

	/** Draws frames until the whole middle row shows the record; returns when it did (ms), or fails. */
	long await(Activity a, int record, int seconds) throws Exception {
		if (!showsWithin(a, record, seconds * 1000L, null)) fail("record " + record + " not shown");
		return System.currentTimeMillis();
	}

	/** Draws frames for up to ms (longer while the viewer has not taken the key) or until the record shows. */
	boolean showsWithin(Activity a, int record, long ms, ReaderView pending) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end
				|| pending != null && pending.getKeyCode() != 0 && System.currentTimeMillis() < end + 10000) {
			int[] s = shown(LegacyBootTest.frame(a));
			if (s[0] == record && s[1] == record && s[2] == record) return true;
			if (s[0] >= 0 && s[2] >= 0 && s[0] != s[2]) mixedFrames++;
			Thread.sleep(50);
		}
		return false;
	}

	/** Presses a key as soon as the viewer takes keys. */
	static void key(ReaderView view, int keyCode) throws Exception {
		for (int i = 0; i < 100 && !view.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)); i++) {
			LegacyBootTest.frame((Activity) view.getContext());
			Thread.sleep(50);
		}
	}

	/** Presses a key, again if a running effect dropped it, until the record shows. */
	void turn(ReaderView view, int keyCode, int record) throws Exception {
		Activity a = (Activity) view.getContext();
		mixedFrames = 0;
		for (int tries = 0; tries < 6; tries++) {
			key(view, keyCode);
			if (showsWithin(a, record, 1000, view)) return;
		}
		fail("key " + keyCode + " did not show record " + record);
	}

	/** Presses a key, again if the viewer dropped it while finishing a turn, until the dialog shows. */
	static AlertDialog dialogAfter(ReaderView view, int keyCode, String title) throws Exception {
		for (int tries = 0; tries < 4; tries++) {
			key(view, keyCode);
			for (int i = 0; i < 30; i++) {
				LegacyBootTest.frame((Activity) view.getContext());
				Dialog d = ShadowDialog.getLatestDialog();
				if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle())))
					return (AlertDialog) d;
				Thread.sleep(50);
			}
		}
		fail("no dialog " + title);
		return null;
	}

	/** Presses a key once and lets the viewer take it. */
	static void press(ReaderView view, int keyCode) throws Exception {
		key(view, keyCode);
		for (int i = 0; i < 30; i++) {
			LegacyBootTest.frame((Activity) view.getContext());
			Thread.sleep(50);
		}
	}

	static Vibrator vibrator() {
		return (Vibrator) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Test
	public void keysTurnThePagesAndTheLastShowsTheEndOfBookList() throws Exception {
		ReaderView view = open();
		Activity a = (Activity) view.getContext();
		await(a, RED, 20);
		press(view, KeyEvent.KEYCODE_DPAD_DOWN);   // 102: record 0, step 1
		turn(view, KeyEvent.KEYCODE_DPAD_LEFT, GREEN); // 103
		turn(view, KeyEvent.KEYCODE_DPAD_RIGHT, RED);  // 104: back to record 0
		turn(view, KeyEvent.KEYCODE_DPAD_DOWN, GREEN);
		turn(view, KeyEvent.KEYCODE_DPAD_DOWN, BLUE);
		turn(view, KeyEvent.KEYCODE_DPAD_UP, GREEN);   // 101
		turn(view, KeyEvent.KEYCODE_DPAD_DOWN, BLUE);
		AlertDialog d = dialogAfter(view, KeyEvent.KEYCODE_DPAD_DOWN, "Select");
		ListView list = d.getListView();
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < list.getCount(); i++) items.add(String.valueOf(list.getItemAtPosition(i)));
		assertTrue(items.toString(), items.contains("End Story") && items.contains("Back to Top"));
	}

	@Test
	public void aRecordWithAWipeRunsItToTheEndAndShowsTheNewPage() throws Exception {
		ReaderView view = open();
		await((Activity) view.getContext(), RED, 20);
		press(view, KeyEvent.KEYCODE_DPAD_DOWN);
		turn(view, KeyEvent.KEYCODE_DPAD_DOWN, GREEN); // record 1: wipe 7
		assertTrue("no frame showed both pages", mixedFrames > 0);
	}

	@Test
	public void pageEffectsReachTheVibratorAndTheMediaPlayer() throws Exception {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ReaderView view = open();
		Activity a = (Activity) view.getContext();
		await(a, RED, 20); // step 0 plays the WAV segment once
		for (int i = 0; i < 40 && (players.isEmpty()
				|| shadowOf(players.get(0)).getState() != ShadowMediaPlayer.State.STARTED); i++) {
			LegacyBootTest.frame(a);
			Thread.sleep(50);
		}
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
		assertArrayEquals(SampleBooks.wav(), Files.readAllBytes(new File(a.getFilesDir(), "audio.wav").toPath()));
		press(view, KeyEvent.KEYCODE_DPAD_DOWN);
		turn(view, KeyEvent.KEYCODE_DPAD_DOWN, GREEN); // record 1: vibrate, param 5
		for (int i = 0; i < 40 && shadowOf(vibrator()).getMilliseconds() == 0; i++) { // the shake follows the wipe
			LegacyBootTest.frame(a);
			Thread.sleep(50);
		}
		assertEquals(500, shadowOf(vibrator()).getMilliseconds());
	}

	@Test
	public void aSetFlagChangesTheBranchOfTheNextPage() throws Exception {
		ReaderView view = open();
		Activity a = (Activity) view.getContext();
		await(a, RED, 20);
		assertFalse("flag 3 clear: step 0 keeps its own command", showsWithin(a, BLUE, 1500, null));
		press(view, KeyEvent.KEYCODE_DPAD_DOWN); // step 1 sets flag 3
		turn(view, KeyEvent.KEYCODE_DPAD_UP, BLUE); // back on step 0 the branch opens record 2
	}

	@Test
	public void theSetFlagsAreFilledIntoTheLinkOfASelectedFrame() throws Exception {
		ReaderView view = open();
		Activity a = (Activity) view.getContext();
		await(a, RED, 20);
		press(view, KeyEvent.KEYCODE_DPAD_DOWN); // flags 3 and 40
		turn(view, KeyEvent.KEYCODE_DPAD_UP, BLUE);
		// 105 on record 2's frame: command 7, string 0
		AlertDialog d = dialogAfter(view, KeyEvent.KEYCODE_DPAD_CENTER, "Run Browser?");
		String flags = String.format("%064X", BigInteger.ONE.shiftLeft(40).setBit(3));
		assertEquals(SampleBooks.URL.replace("BSFLAG", flags),
				((TextView) d.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void aPageWithADelayAdvancesByItself() throws Exception {
		ReaderView view = open();
		Activity a = (Activity) view.getContext();
		await(a, RED, 20);
		press(view, KeyEvent.KEYCODE_DPAD_DOWN);
		turn(view, KeyEvent.KEYCODE_DPAD_DOWN, GREEN); // record 1 advances after 2 s
		long shownAt = System.currentTimeMillis();
		long advancedAt = await(a, BLUE, 15);
		assertTrue("advanced after " + (advancedAt - shownAt) + " ms", advancedAt - shownAt >= 1900);
	}

	@Test
	public void theReadingPositionIsSavedAndReopeningStartsThere() throws Exception {
		ReaderView view = open();
		Activity a = (Activity) view.getContext();
		await(a, RED, 20);
		press(view, KeyEvent.KEYCODE_DPAD_DOWN);
		turn(view, KeyEvent.KEYCODE_DPAD_DOWN, GREEN);
		turn(view, KeyEvent.KEYCODE_DPAD_DOWN, BLUE);
		view.setActionOptionMenuCode(MenuCommand.FINISH.ordinal()); // as BSReader.onOptionsItemSelected does
		for (int i = 0; i < 200 && !a.isFinishing(); i++) {
			LegacyBootTest.frame(a);
			Thread.sleep(50);
		}
		assertTrue(a.isFinishing());
		ReaderView again = open();
		Activity b = (Activity) again.getContext();
		long end = System.currentTimeMillis() + 20000;
		int[] s = {-1, -1, -1};
		while (s[1] < 0 && System.currentTimeMillis() < end) {
			s = shown(LegacyBootTest.frame(b));
			Thread.sleep(50);
		}
		assertEquals(BLUE, s[1]);
	}
}
