package jp.co.telteno.android.bsreaderfors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.telteno.android.bsreader.CallBs;
import jp.co.telteno.android.bsreader.dialog.DialogManager;
import jp.co.telteno.android.bsreader.labels.DialogText;
import jp.co.telteno.android.bsreader.labels.LocaleText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.SampleBooks;
import standin.Servers;

/** Around a legacy book: reading position, next story, links, exit, the content list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AroundTheBookTest {

	@Before
	public void servers() throws Exception {
		Servers.start();
		for (String kind : SampleBooks.KINDS) SampleBooks.write(Servers.books, kind);
	}

	/** Readers opened by the test: each runs its own thread, and much of the reader's state is static. */
	private final List<ReaderView> opened = new ArrayList<ReaderView>();

	private ReaderView open(HashMap<String, String> params) throws Exception {
		ReaderView view = LegacyBootTest.openBehindCheck(params);
		opened.add(view);
		return view;
	}

	@After
	public void endReaders() throws Exception {
		for (ReaderView view : opened) {
			Thread worker = view.worker;
			view.resetViewKeepState(); // as the exit dialog's OK does
			if (worker != null) worker.join(10000);
		}
	}

	/** Runs the activity until the centre of its window shows the colour, or fails after the seconds. */
	static void awaitColour(Activity activity, int rgb, int seconds) throws Exception {
		int seen = 0;
		for (int i = 0; i < seconds * 20; i++) {
			Bitmap b = LegacyBootTest.frame(activity);
			seen = b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xFFFFFF;
			if (near(seen, rgb)) return;
			Thread.sleep(50);
		}
		fail(String.format("centre %06x, not %06x", seen, rgb));
	}

	/** Whether two colours differ by at most 4 in each channel (scaling blurs them a little). */
	static boolean near(int a, int b) {
		for (int s = 0; s < 24; s += 8) if (Math.abs((a >> s & 0xFF) - (b >> s & 0xFF)) > 4) return false;
		return true;
	}

	/** Presses a key on the reader view, as the screen's key events reach it. */
	static void press(ReaderView view, int keyCode) {
		view.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		view.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/** Leaves the book as its reader does: BACK, then OK in the exit dialog; waits until the reader finishes. */
	static void leave(ReaderView view) throws Exception {
		Activity a = (Activity) view.getContext();
		press(view, KeyEvent.KEYCODE_BACK);
		AlertDialog exit = LegacyBootTest.awaitDialog(a, LocaleText.localizedTitle(DialogText.APP_FINISH_DIALOG_TITLE), 10);
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 400 && !a.isFinishing(); i++) {
			LegacyBootTest.frame(a);
			Thread.sleep(50);
		}
		assertTrue(a.isFinishing());
	}

	/** Presses DOWN (next page) until the window shows the colour: keys count only once the viewer takes them. */
	static void turnTo(ReaderView view, int rgb) throws Exception {
		turnTo(view, KeyEvent.KEYCODE_DPAD_DOWN, rgb);
	}

	/** Presses the key until the window shows the colour. */
	static void turnTo(ReaderView view, int key, int rgb) throws Exception {
		Activity a = (Activity) view.getContext();
		for (int i = 0; i < 10; i++) {
			press(view, key);
			for (int j = 0; j < 60; j++) {
				Bitmap b = LegacyBootTest.frame(a);
				if (near(b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xFFFFFF, rgb)) return;
				Thread.sleep(50);
			}
		}
		awaitColour(a, rgb, 1);
	}

	@Test
	public void leavingABookAndOpeningItAgainStartsWhereItWasLeft() throws Exception {
		String[] kinds = { "mode4", "mode2", "mode3" };
		int[][] colours = { SampleBooks.MODE4, SampleBooks.MODE2, SampleBooks.MODE3 };
		for (int k = 0; k < kinds.length; k++) {
			ReaderView view = open(LegacyBootTest.params(SampleBooks.CPID, kinds[k]));
			awaitColour((Activity) view.getContext(), colours[k][0], 30);
			turnTo(view, colours[k][1]);
			leave(view);

			ReaderView again = open(LegacyBootTest.params(SampleBooks.CPID, kinds[k]));
			awaitColour((Activity) again.getContext(), colours[k][1], 30);
			leave(again);
		}
	}

	@Test
	public void aReopenedMode4BookKeepsItsBackLinkHistory() throws Exception {
		ReaderView view = open(LegacyBootTest.params(SampleBooks.CPID, "mode4"));
		Activity a = (Activity) view.getContext();
		awaitColour(a, SampleBooks.MODE4[0], 30);
		tapUntil(view, 85, 70, () -> shows(a, SampleBooks.MODE4[1])); // page 0's jump to page 1 (frame at 20,20)
		turnTo(view, KeyEvent.KEYCODE_DPAD_UP, SampleBooks.MODE4[0]); // saved here: page 0, page 0 on the back stack
		leave(view);

		ReaderView again = open(LegacyBootTest.params(SampleBooks.CPID, "mode4"));
		Activity b = (Activity) again.getContext();
		awaitColour(b, SampleBooks.MODE4[0], 30);
		turnTo(again, SampleBooks.MODE4[1]);
		Mode4ReaderTest keys = new Mode4ReaderTest(); // its frame keys, on this reader
		keys.view = again;
		keys.activity = b;
		keys.link(0, "back to page 0", () -> shows(b, SampleBooks.MODE4[0])); // page 1's frame 0: its back link
	}

	/** Reads mode 4 on to its last page and presses on: the end-of-book list shows; chooses "next". */
	AlertDialog chooseNextAtTheEnd(ReaderView view) throws Exception {
		Activity a = (Activity) view.getContext();
		awaitColour(a, SampleBooks.MODE4[0], 30);
		for (int page = 1; page < 4; page++) {
			turnTo(view, SampleBooks.MODE4[page]);
		}
		String select = LocaleText.localizedTitle(DialogText.DEFALUT_DIALOG_TITLE);
		for (int i = 0; i < 10 && !showing(select); i++) {
			press(view, KeyEvent.KEYCODE_DPAD_DOWN); // again while the viewer still settles on the page
			for (int j = 0; j < 60 && !showing(select); j++) {
				LegacyBootTest.frame(a);
				Thread.sleep(50);
			}
		}
		AlertDialog list = LegacyBootTest.awaitDialog(a, select, 1);
		shadowOf(list).clickOnItem(2);
		AlertDialog result = LegacyBootTest.awaitDialog(a, LocaleText.localizedTitle(DialogText.NS_DIALOG_TITLE), 20);
		// the reader clears the list's choice only after this dialog shows: a click before that is lost
		for (int i = 0; i < 200 && DialogManager.getResult() >= 0; i++) Thread.sleep(50);
		return result;
	}

	/** Opens mode 4 as launched: CallBs keeps the launch parameters, as its storeParams does. */
	ReaderView openLaunched(String next) throws Exception {
		Servers.put(SampleBooks.CPID + "/next.txt", next.getBytes(StandardCharsets.UTF_8));
		HashMap<String, String> params = LegacyBootTest.params(SampleBooks.CPID, "mode4");
		CallBs.storeParams(new HashMap<String, String>(params));
		return open(params);
	}

	@Test
	public void atTheEndAnExistingNextTitleIsReadFromItsFirstPageWithNewKeys() throws Exception {
		ReaderView view = openLaunched("mode4,mode2\n");
		String oldKey = view.cpConnection.keyCode;
		AlertDialog d = chooseNextAtTheEnd(view);
		assertEquals(LocaleText.localizedTitle(DialogText.NS_EXIST_MESSAGE), message(d));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitColour((Activity) view.getContext(), SampleBooks.MODE2[0], 30);
		assertEquals("mode2", view.cpConnection.contentName);
		assertNotEquals(oldKey, view.cpConnection.keyCode);
	}

	@Test
	public void atTheEndANextUrlIsConfirmedThenTheReaderExitsToCallBsWhichOpensIt() throws Exception {
		ReaderView view = openLaunched("mode4,https://example.com/next?story=2,Next story on the web\n");
		BSReader reader = (BSReader) view.getContext();
		AlertDialog d = chooseNextAtTheEnd(view);
		assertEquals("Next story on the web", message(d));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 400 && !reader.isFinishing(); i++) {
			LegacyBootTest.frame(reader);
			Thread.sleep(50);
		}
		assertTrue(reader.isFinishing());
		reader.onPause(); // as the finishing activity is paused
		Intent back = shadowOf(reader).getNextStartedActivity();
		assertEquals(CallBs.class.getName(), back.getComponent().getClassName());
		assertEquals("exit_url", back.getStringExtra("bs_result"));

		CallBs home = Robolectric.buildActivity(CallBs.class, back).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Intent browser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.com/next?story=2", browser.getDataString());
	}

	@Test
	public void atTheEndNoNextTitleShowsItsMessage() throws Exception {
		ReaderView view = openLaunched("mode4,mode2\n");
		awaitColour((Activity) view.getContext(), SampleBooks.MODE4[0], 30); // opened while a next title was listed
		Servers.put(SampleBooks.CPID + "/next.txt", "another,mode2\n".getBytes(StandardCharsets.UTF_8)); // gone since the book was opened
		AlertDialog d = chooseNextAtTheEnd(view);
		assertEquals(LocaleText.localizedTitle(DialogText.NS_NOEXIST_MESSAGE), message(d));
	}

	/** Taps the page at a point of its 320x480 content (shown fitted and centred) until the dialog shows. */
	static AlertDialog tapUntil(ReaderView view, int x, int y, String title) throws Exception {
		tapUntil(view, x, y, () -> showing(title));
		return LegacyBootTest.awaitDialog((Activity) view.getContext(), title, 1);
	}

	/** Taps the page at a point of its 320x480 content until the condition holds (five taps at most). */
	static void tapUntil(ReaderView view, int x, int y, BooleanSupplier done) throws Exception {
		Activity a = (Activity) view.getContext();
		float scale = Math.min(view.getWidth() / 320f, view.getHeight() / 480f);
		float sx = (view.getWidth() - 320 * scale) / 2 + x * scale, sy = (view.getHeight() - 480 * scale) / 2 + y * scale;
		for (int i = 0; i < 5 && !done.getAsBoolean(); i++) {
			long t = SystemClock.uptimeMillis();
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, sx, sy, 0));
			LegacyBootTest.frame(a);
			Thread.sleep(100);
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, sx, sy, 0));
			for (int j = 0; j < 40 && !done.getAsBoolean(); j++) {
				LegacyBootTest.frame(a);
				Thread.sleep(50);
			}
		}
	}

	/** Whether the centre of the activity's window shows the colour now. */
	static boolean shows(Activity a, int rgb) {
		Bitmap b = LegacyBootTest.frame(a);
		return near(b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xFFFFFF, rgb);
	}

	/** Answers the confirmation; returns what the reader started then (null: nothing). */
	static Intent answer(BSReader reader, AlertDialog d, String text, int button) throws Exception {
		assertEquals(text, message(d));
		d.getButton(button).performClick();
		for (int i = 0; i < 10; i++) {
			LegacyBootTest.frame(reader);
			Thread.sleep(50);
		}
		return shadowOf(reader).getNextStartedActivity();
	}

	@Test
	public void pageLinksAskFirstThenStartBrowserPhoneOrMail() throws Exception {
		ReaderView view = open(LegacyBootTest.params(SampleBooks.CPID, "mode4"));
		BSReader reader = (BSReader) view.getContext();
		awaitColour(reader, SampleBooks.MODE4[0], 30);
		String browser = LocaleText.localizedTitle(DialogText.INTENT_BRWSCHK_TITLE);
		// Page 0's URL link (frame command 30001 at 20,140, 130x100).
		assertNull(answer(reader, tapUntil(view, 85, 190, browser), SampleBooks.URL, DialogInterface.BUTTON_NEGATIVE));
		Intent started = answer(reader, tapUntil(view, 85, 190, browser), SampleBooks.URL, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(SampleBooks.URL, started.getDataString());

		// Page 0's phone link (frame command 32001 at 170,260, 130x100) and mail link (33002 at 20,380, 130x90).
		String phone = LocaleText.localizedTitle(DialogText.INTENT_PHONECHK_TITLE);
		assertNull(answer(reader, tapUntil(view, 235, 310, phone), SampleBooks.PHONE, DialogInterface.BUTTON_NEGATIVE));
		started = answer(reader, tapUntil(view, 235, 310, phone), SampleBooks.PHONE, DialogInterface.BUTTON_POSITIVE);
		assertEquals("tel:" + SampleBooks.PHONE, started.getDataString());

		String mail = LocaleText.localizedTitle(DialogText.INTENT_MAILCHK_TITLE);
		assertNull(answer(reader, tapUntil(view, 85, 425, mail), SampleBooks.MAIL, DialogInterface.BUTTON_NEGATIVE));
		started = answer(reader, tapUntil(view, 85, 425, mail), SampleBooks.MAIL, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("mailto:" + SampleBooks.MAIL, started.getDataString());
	}

	@Test
	public void launchFromTheIconAfterABookWasReadShowsTheStoredContentProvider() throws Exception {
		Servers.put(SampleBooks.CPID + "/cpinfo.txt", "サンプル書房\nSample Books".getBytes(StandardCharsets.UTF_8));
		ReaderView view = open(LegacyBootTest.params(SampleBooks.CPID, "mode4"));
		awaitColour((Activity) view.getContext(), SampleBooks.MODE4[0], 30);

		CallBs.pendingParams = null;
		CallBs home = Robolectric.buildActivity(CallBs.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("サンプル書房", list.getAdapter().getItem(0));
		assertEquals("Sample Books", list.getAdapter().getItem(1));
	}

	static boolean showing(String title) {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
	}

	static String message(AlertDialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}
}
