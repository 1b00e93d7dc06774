package jp.co.telteno.android.bsreaderfors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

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

	/** Starts the reader view as BSReader does, behind the licence check (no auth callback is set). */
	static ReaderView openBehindCheck(HashMap<String, String> params) throws Exception {
		BSReader activity = Robolectric.buildActivity(BSReader.class).setup().get();
		ReaderView view = new ReaderView(activity, params);
		activity.setContentView(view);
		view.pageController.open(activity); // as BSReader.onResume does
		java.lang.reflect.Field field = BSReader.class.getDeclaredField("gameView"); // where initView keeps it,
		field.setAccessible(true); // so that onPause treats it as the open book
		field.set(activity, view);
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	@Test
	public void openingFromTheLauncherEndsInTheAuthorizationError() throws Exception {
		Servers.put("cp01/book1/face.bin", new byte[64]);
		Intent intent = new Intent().putExtra("bs_param", params("cp01", "book1"));
		BSReader activity = Robolectric.buildActivity(BSReader.class, intent).setup().get();
		assertTrue(activity.findViewById(android.R.id.content) != null);
		AlertDialog d = awaitDialog(activity, "Authorization Error", 20);
		assertTrue(((TextView) d.findViewById(android.R.id.message)).getText().toString().contains("authorization error"));
	}

	@Test
	public void aBrokenFaceFileEndsInTheContentsError() throws Exception {
		byte[] face = new byte[5200];
		face[4] = 9; // a version the viewer can't read
		face[5] = 9;
		Servers.put("cp01/broken/face.bin", face);
		ReaderView view = openBehindCheck(params("cp01", "broken"));
		AlertDialog d = awaitDialog((Activity) view.getContext(), "Error5", 20);
		assertTrue(((TextView) d.findViewById(android.R.id.message)).getText().toString().contains("Current version cannot read this story"));
	}
}
