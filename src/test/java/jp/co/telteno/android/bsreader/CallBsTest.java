/*
 * Runs the launcher activity CallBs under Robolectric with each kind of intent it can receive: a
 * plain home launch, view URIs whose query carries the reader's launch parameters, and intents
 * carrying a "bs_result" extra in the shape the reader sends back. Every test launches through
 * launch(), which sets the activity up and drains the main looper. It then checks either the
 * dialog found by shownDialog() or the next activity the launch recorded. CallBs.pendingParams is
 * static and survives from one launch to the next, so reset() clears it before each test. Inside a
 * test, the order of launches matters, because an earlier launch stores the parameters that later
 * launches are compared with.
 */
package jp.co.telteno.android.bsreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CallBsTest {

	@Before
	public void reset() {
		// Without this, parameters stored by one test would still be present in the next one. The
		// home-icon test depends on nothing being stored.
		CallBs.pendingParams = null;
	}

	private static Intent view(String query) {
		// The query is appended without encoding, so a value such as
		// cgi=localhost/app/cp01/view.cgi keeps its slashes as written.
		return new Intent(Intent.ACTION_VIEW, Uri.parse("bsreader://call?" + query));
	}

	private static CallBs launch(Intent intent) {
		ActivityController<CallBs> c = Robolectric.buildActivity(CallBs.class, intent).setup();
		// setup() runs the lifecycle up to resume, but dialogs and starts that CallBs posts to the
		// main looper only run once it is idled. Without this, shownDialog would find nothing.
		shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}

	private static AlertDialog shownDialog() {
		// getLatestDialog returns the newest dialog created in the test, even one already
		// dismissed, so the isShowing check below is what proves it is on screen.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(d);
		assertTrue(d.isShowing());
		return d;
	}

	private static String message(AlertDialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void homeIconWithNothingStoredShowsHowToReadWarning() {
		// ACTION_MAIN with no data and nothing stored is the home-icon case.
		CallBs activity = launch(new Intent(Intent.ACTION_MAIN));
		AlertDialog d = shownDialog();
		assertEquals("Please choose the book you want to read on the e-book web site.", message(d));
		// The negative button closes the warning. Idling then runs the dismissal and the finish
		// that follows it.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void viewIntentWithoutCgiShowsStartError5101() {
		CallBs activity = launch(view("cpid=cp01&name=book"));
		AlertDialog d = shownDialog();
		assertEquals("The launch parameters are missing or wrong.", message(d));
		// The error number is shown as the dialog's title, and the message above is the text.
		assertEquals("5101", shadowOf(d).getTitle().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void deviceIdMismatchShowsAuthError5102() {
		// Robolectric's Settings store gives this device ANDROID_ID "device-1". The intent's
		// androidid=device-2 therefore does not match.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "device-1");
		CallBs activity = launch(view("cgi=localhost/app/cp01/view.cgi&cpid=cp01&name=book&androidid=device-2"));
		AlertDialog d = shownDialog();
		assertEquals("5102", shadowOf(d).getTitle().toString());
		// A device mismatch must not start the reader at all; only the error dialog appears.
		assertNull(shadowOf(activity).getNextStartedActivity());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void goodParamsStartReaderThenSameOrOtherContent() {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "device-1");
		// The query has no ssl parameter, yet the stored params checked below hold ssl "1", so
		// CallBs adds it. type=bs leads to the BSReader class asserted next.
		String query = "cgi=localhost/app/cp01/view.cgi&cpid=cp01&name=book&type=bs&androidid=device-1";
		CallBs activity = launch(view(query));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("jp.co.telteno.android.bsreaderfors.BSReader", started.getComponent().getClassName());
		HashMap<String, String> params = (HashMap<String, String>) started.getSerializableExtra("bs_param");
		assertEquals("localhost/app/cp01/view.cgi", params.get("cgi"));
		assertEquals("book", params.get("name"));
		assertEquals("1", params.get("ssl"));

		// The identical query is sent a second time while its parameters are still stored. The
		// reader is brought back with no extras instead of being relaunched.
		CallBs again = launch(view(query));
		Intent back = shadowOf(again).getNextStartedActivity();
		assertEquals("jp.co.telteno.android.bsreaderfors.BSReader", back.getComponent().getClassName());
		assertNull(back.getExtras());

		// The same cgi and cpid but name=other counts as other content. Nothing starts until the
		// user answers the dialog.
		CallBs other = launch(view("cgi=localhost/app/cp01/view.cgi&cpid=cp01&name=other"));
		assertNull(shadowOf(other).getNextStartedActivity());
		AlertDialog d = shownDialog();
		assertEquals("Another title is open in the reader. Only one title can be read at a time; returning to the open title.", message(d));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After OK, the reader is again started with no extras, which means it returns to the
		// title already open.
		assertNull(shadowOf(other).getNextStartedActivity().getExtras());
	}

	@Test
	public void readerExitWithUrlOpensBrowserAndExitClearsParams() {
		// storeParams plays the part of an earlier launch. The double-brace map is an anonymous
		// HashMap subclass holding only cgi.
		CallBs.storeParams(new HashMap<String, String>() {{ put("cgi", "localhost/app/view.cgi"); }});
		// The intent has no action, only the result extras the reader sends back. exit_url comes
		// with the page to open.
		Intent exitUrl = new Intent().putExtra("bs_result", "exit_url").putExtra("url", "http://localhost/next.html");
		CallBs activity = launch(exitUrl);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://localhost/next.html", browser.getDataString());
		// An exit_url result clears the stored parameters as well as opening the browser.
		assertNull(CallBs.pendingParams);
		assertTrue(activity.isFinishing());

		CallBs.storeParams(new HashMap<String, String>() {{ put("cgi", "localhost/app/view.cgi"); }});
		// A plain "exit" result also clears what was stored.
		launch(new Intent().putExtra("bs_result", "exit"));
		assertNull(CallBs.pendingParams);
	}
}
