package jp.co.telteno.android.bsreaderfors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.SampleBooks;
import standin.Servers;

/** Opening a legacy book: the licence check, and what lies behind it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LegacyBootTest {

	@Before
	public void servers() throws Exception {
		Servers.start();
	}

	static HashMap<String, String> params(String cpid, String name) {
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("cgi", Servers.cgi(cpid));
		p.put("cpid", cpid);
		p.put("name", name);
		p.put("ssl", "1");
		return p;
	}

	/** Lets the screen show the activity for a moment: runs the main looper and draws its window. */
	static Bitmap frame(Activity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		View v = activity.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	/** Runs the activity until a dialog with this title shows, or fails after the seconds. */
	static AlertDialog awaitDialog(Activity activity, String title, int seconds) throws Exception {
		for (int i = 0; i < seconds * 20; i++) {
			frame(activity);
			Dialog d = ShadowDialog.getLatestDialog();
			if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()))) {
				return (AlertDialog) d;
			}
			Thread.sleep(50);
		}
		Dialog d = ShadowDialog.getLatestDialog();
		fail("no dialog " + title + "; latest: " + (d == null ? null : shadowOf(d).getTitle()));
		return null;
	}

	/** The reader view openBehindCheck started last, still running. */
	static ReaderView opened;

	/** Ends the reader openBehindCheck started, as BSReader.onDestroy does, so its thread stops with the test. */
	@After
	public void endReader() throws Exception {
		ReaderView view = opened;
		opened = null;
		if (view == null) return;
		Thread worker = view.worker;
		view.releaseResources();
		if (worker != null) worker.join(5000);
	}

	/** Starts the reader view as BSReader (initView, onResume) does, behind the licence check (no auth callback is set). */
	static ReaderView openBehindCheck(HashMap<String, String> params) throws Exception {
		BSReader activity = Robolectric.buildActivity(BSReader.class).setup().get();
		ReaderView view = new ReaderView(activity, params);
		view.headerCache.open(activity); // as BSReader.onResume does for a view built from parameters
		ReflectionHelpers.setField(activity, "gameView", view);
		activity.setContentView(view);
		view.requestFocus();
		opened = view;
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	/** Stops a reader view's worker for the next test, as the activity's onPause does: it waits suspended. */
	static void close(ReaderView view) {
		if (view != null) {
			view.suspend();
		}
	}

	@Test
	public void openingFromTheLauncherEndsInTheAuthorizationError() throws Exception {
		Servers.put("cp01/book1/face.bin", new byte[64]);
		Intent intent = new Intent().putExtra("bs_param", params("cp01", "book1"));
		BSReader activity = Robolectric.buildActivity(BSReader.class, intent).setup().get();
		assertTrue(activity.findViewById(android.R.id.content) != null);
		AlertDialog d = awaitDialog(activity, "Authorization Error", 60);
		assertTrue(((TextView) d.findViewById(android.R.id.message)).getText().toString().contains("authorization error"));
	}

	@Test
	public void restoredFromTheHomeIconItExplainsHowToReadATitleAgain() throws Exception {
		Bundle saved = new Bundle();
		Robolectric.buildActivity(BSReader.class).setup().saveInstanceState(saved);
		BSReader restored = Robolectric.buildActivity(BSReader.class).setup(saved).get();
		assertNull(ReflectionHelpers.getField(restored, "gameView"));
		awaitDialog(restored, "For reading a title", 10);
	}

	@Test
	public void aBrokenFaceFileEndsInTheContentsError() throws Exception {
		byte[] face = new byte[5200];
		face[4] = 9; // a version the viewer can't read
		face[5] = 9;
		Servers.put("cp01/broken/face.bin", face);
		ReaderView view = openBehindCheck(params("cp01", "broken"));
		AlertDialog d = awaitDialog((Activity) view.getContext(), "Error5", 60);
		assertTrue(((TextView) d.findViewById(android.R.id.message)).getText().toString().contains("Current version cannot read this story"));
	}

	/** Runs the activity until the window shows a pixel of this colour (0xRRGGBB), or fails after the seconds. */
	static Bitmap awaitColour(Activity activity, int rgb, int seconds) throws Exception {
		for (int i = 0; i < seconds * 20; i++) {
			Bitmap b = frame(activity);
			if (shows(b, rgb)) return b;
			Thread.sleep(50);
		}
		fail("colour " + Integer.toHexString(rgb) + " not shown; centre " + Integer.toHexString(centre(frame(activity))));
		return null;
	}

	/** Whether the picture has a pixel of about this colour (0xRRGGBB; scaling may shift each channel a little). */
	static boolean shows(Bitmap b, int rgb) {
		for (int y = 0; y < b.getHeight(); y += 4) {
			for (int x = 0; x < b.getWidth(); x += 4) {
				if (near(b.getPixel(x, y), rgb)) return true;
			}
		}
		return false;
	}

	static boolean near(int argb, int rgb) {
		for (int s = 0; s < 24; s += 8) {
			if (Math.abs((argb >> s & 0xFF) - (rgb >> s & 0xFF)) > 12) return false;
		}
		return true;
	}

	static int centre(Bitmap b) {
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xFFFFFF;
	}

	@Test
	public void behindTheCheckTheMode3BookShowsItsFirstPage() throws Exception {
		SampleBooks.write(Servers.books, "mode3");
		ReaderView view = openBehindCheck(params(SampleBooks.CPID, "mode3"));
		awaitColour((Activity) view.getContext(), SampleBooks.MODE3[0], 30);
	}
}
