package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import jp.co.telteno.android.bsreader.CallBs;
import standin.BitmapSurfaceView;
import standin.ContentServer;
import standin.LicenceServer;
import standin.SampleBooks;
import standin.Standin;

/**
 * Starts the app as a person would: writes the sample books into target/books, starts the stand-in
 * content server (HTTP 18080, HTTPS 18443, serving target/books) and licence server (HTTPS 18444)
 * on loopback, launches the launcher
 * activity CallBs under Robolectric with
 * the address in -Dlaunch (none: as from the home icon), follows the activities it starts, lets it
 * run for -Drun.seconds and saves a PNG of each screen and dialog shown under target/screens/,
 * printing their texts. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = BitmapSurfaceView.class) // the display behind the hybrid reader's SurfaceView
public class StartApp {

	private final File dir = new File("target/screens");
	private int shots = 0;
	private String last = "";
	private final java.util.Set<Dialog> saved = new java.util.HashSet<Dialog>();

	@Test
	public void run() throws Exception {
		dir.mkdirs();
		for (File f : dir.listFiles()) f.delete();
		File books = new File("target/books");
		books.mkdirs();
		for (String kind : SampleBooks.KINDS) System.out.println("sample book: " + SampleBooks.write(books, kind));
		ContentServer content = ContentServer.start(books, 18080, 18443);
		LicenceServer licence = LicenceServer.start(18444);
		Standin.trust(content.getKeystore());
		System.setProperty("bs.auth.url", licence.getAddress());
		// the host's memory class, as a phone reports it (the launcher checks it for the hybrid reader)
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(256);
		System.out.println("servers: content http 18080 https 18443, licence " + licence.getAddress());
		String launch = System.getProperty("launch", "").trim();
		Intent intent = launch.isEmpty() ? new Intent(Intent.ACTION_MAIN)
				: new Intent(Intent.ACTION_VIEW, Uri.parse(launch));
		System.out.println("launch: " + (launch.isEmpty() ? "home icon" : launch));
		Activity top = Robolectric.buildActivity(CallBs.class, intent).setup().get();
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("run.seconds", 8);
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				System.out.println("started: " + next);
				Class<?> c = next.getComponent() == null ? null : classOf(next.getComponent().getClassName());
				if (c != null && Activity.class.isAssignableFrom(c)) {
					top = Robolectric.buildActivity(c.asSubclass(Activity.class), next).setup().get();
				}
			}
			capture(top);
			Thread.sleep(100);
		}
		content.stop();
		licence.stop();
	}

	private static Class<?> classOf(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			System.out.println("  (not in this build: " + name + ")");
			return null;
		}
	}

	private void capture(Activity top) throws Exception {
		Dialog d = ShadowDialog.getLatestDialog();
		// dialogs that showed and closed between two looks (e.g. while a server answered)
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			if (shown != d && saved.add(shown)) save(shown.getWindow().getDecorView(), "dialog");
		}
		View view = d != null && d.isShowing() ? d.getWindow().getDecorView()
				: top.isFinishing() ? null : top.getWindow().getDecorView();
		if (view != null && d != null && view == d.getWindow().getDecorView()) saved.add(d);
		save(view, d != null && view == d.getWindow().getDecorView() ? "dialog" : top.getClass().getSimpleName());
	}

	private void save(View view, String name) throws Exception {
		if (view == null || view.getWidth() == 0) return;
		List<String> texts = new ArrayList<String>();
		texts(view, texts);
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		String key = view.hashCode() + texts.toString() + java.util.Arrays.hashCode(pixels);
		if (key.equals(last)) return;
		last = key;
		File file = new File(dir, String.format("%02d-%s.png", ++shots, name));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen " + file + ": " + texts);
	}

	private static void texts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
		}
	}
}
