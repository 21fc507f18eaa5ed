/*
 * Tests of ScanActivity that open it through ScanScreen and drive it as a device would. Preview
 * frames go in through the shadow camera's callback, and dialogs, toasts and started intents are
 * read back through Robolectric shadows. Server messages are chosen with the stubs.update system
 * property and then fetched by clicking Scan in a fresh MainActivity. Time moves only when
 * TestSupport runs the main looper, so every wait goes through waitUntil or idle. Private task
 * fields of ScanActivity are read by reflection so that a test can wait for their status.
 */
package cn.syvevik.touchshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import cn.syvevik.touchshow.application.AppApplication;
import cn.syvevik.touchshow.scan.ScanActivity;

import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/**
 * Scanning in ScanActivity against the stubs/ server: server messages, QR codes, frames without
 * a code, network loss, back and close.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

	/**
	 * The URL that the update dialogs are expected to open and that the plain-link QR code
	 * carries; StubServer answers it from its media folder.
	 */
	private static final String PAGE = StubServer.BASE + "/media/page.htm";

	@Before
	public void setUp() throws Exception {
		// device() clears stubs.update and rebuilds the camera list, so each test starts with no
		// server message. The server itself is started once and kept across tests.
		TestSupport.device();
	}

	/** MainActivity's Scan fetches the server message, as a tap does. */
	private void fetchServerMessage(String message) throws InterruptedException {
		// The property stays set until the next device() call, so later fetches in the same test
		// get the same answer unless it is set again.
		System.setProperty("stubs.update", message);
		AppApplication application = (AppApplication) RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.idbtnScan).performClick();
		// A status of 0 means no message has been handled yet; the Wait test expects it back at 0
		// once the message is dismissed.
		TestSupport.waitUntil("server message", () -> application.getMessageInfo().getStatus() != 0);
	}

	@Test
	public void optionalUpdateArrivingWhileScanningOpensTheUpdatePage() throws Exception {
		// Scanning is running before the message is fetched, so the dialog arrives mid-scan.
		ScanScreen scan = new ScanScreen().scanning();
		fetchServerMessage("type1");
		AlertDialog dialog = TestSupport.shownDialog();
		assertEquals("A new version of TouchShow is available.", TestSupport.message(dialog));
		assertEquals(scan.activity.getString(R.string.wait), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		// In this dialog the positive button reads Wait, and the negative one is expected to open
		// the update page.
		TestSupport.click(dialog, DialogInterface.BUTTON_NEGATIVE);
		TestSupport.assertViewing(scan.activity, PAGE);
	}

	@Test
	public void messageStandingAtStartHoldsScanningUntilWaitThenReadsTheNextCode() throws Exception {
		// The message is fetched before the scan screen exists, so it is already standing when
		// ScanActivity starts.
		fetchServerMessage("type1");
		ScanScreen scan = new ScanScreen();
		AlertDialog dialog = TestSupport.shownDialog();
		TestSupport.waitUntil("back button shown", () -> scan.activity.findViewById(R.id.idScanIbtBack).getVisibility() == View.VISIBLE);
		// A second of looper time would have been enough to start scanning had nothing held it, so
		// no autofocus request here means the message held it.
		TestSupport.idle(1000);
		assertFalse("scanning started under a server message", shadowOf(scan.arCore.camera).hasRequestedAutoFocus());
		// a code in view under the message is decoded, and its ARO dropped
		scan.keepShowing(StubServer.BASE + "/cocoAR/qrCodeAccess.htm?aro=image", () -> scan.arCore.isStopScanning);
		// The ARO task is private, so it is read by reflection and watched until it is FINISHED.
		Field aroTask = ScanActivity.class.getDeclaredField("aroTask");
		aroTask.setAccessible(true);
		TestSupport.waitUntil("ARO fetched", () -> fetched(aroTask, scan.activity));

		// Wait is expected to start scanning at once, with autofocus, and to clear the message
		// status.
		TestSupport.click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(shadowOf(scan.arCore.camera).hasRequestedAutoFocus());
		assertEquals(0, ((AppApplication) scan.activity.getApplication()).getMessageInfo().getStatus());
		assertFalse(dialog.isShowing());
		// Decoding and fetching both run again after Wait, since this ARO's text appears.
		scan.keepShowing(StubServer.BASE + "/cocoAR/qrCodeAccess.htm?aro=text",
				() -> scan.activity.findViewById(R.id.textViewDisplay) != null);
	}

	/**
	 * Reflection errors are turned into AssertionError because the waitUntil lambda can't throw
	 * checked exceptions.
	 */
	private static boolean fetched(Field task, ScanActivity activity) {
		try {
			return ((AsyncTask<?, ?, ?>) task.get(activity)).getStatus() == AsyncTask.Status.FINISHED;
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Both dialogs are on one scan screen; each fetch builds its own MainActivity.
	 */
	@Test
	public void forcedUpdateAndEmergencyStopDialogs() throws Exception {
		ScanScreen scan = new ScanScreen().scanning();
		fetchServerMessage("type2");
		AlertDialog forced = TestSupport.shownDialog();
		assertEquals("This version is no longer supported. Please update.", TestSupport.message(forced));
		assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		TestSupport.click(forced, DialogInterface.BUTTON_POSITIVE);
		// getNextStartedActivity removes the intent it returns, so a later check sees only newer
		// starts.
		assertEquals(PAGE, shadowOf(scan.activity).getNextStartedActivity().getDataString());

		fetchServerMessage("type3");
		AlertDialog stop = TestSupport.shownDialog();
		assertEquals("The service is stopped for maintenance.", TestSupport.message(stop));
		assertEquals(scan.activity.getString(R.string.yes), stop.getButton(DialogInterface.BUTTON_POSITIVE).getText());
	}

	@Test
	public void qrCodeOfPlainUrlOffersTheWebPage() throws Exception {
		ScanScreen scan = new ScanScreen().scanning();
		scan.showQRCode(PAGE);
		AlertDialog prompt = TestSupport.shownDialog();
		// The expected link is the scanned URL with "&accessKey=" and the access_key string
		// appended, and it is both the prompt's message and the viewed data.
		String url = PAGE + "&accessKey=" + scan.activity.getString(R.string.access_key);
		assertEquals(scan.activity.getString(R.string.scan_weblink), ((ShadowAlertDialog) shadowOf(prompt)).getTitle().toString());
		assertEquals(url, TestSupport.message(prompt));
		TestSupport.click(prompt, DialogInterface.BUTTON_POSITIVE);
		TestSupport.assertViewing(scan.activity, url);
	}

	@Test
	public void qrCodeOfAroLinkShowsItsText() throws Exception {
		ScanScreen scan = new ScanScreen();
		// scanAro waits for scanning and then shows a link whose aro parameter is "text".
		scan.scanAro("text");
		TestSupport.waitUntil("text shown", () -> scan.activity.findViewById(R.id.textViewDisplay) != null);
		TextView text = (TextView) scan.activity.findViewById(R.id.textViewDisplay);
		assertTrue(text.getText().toString().startsWith("Hello <TouchShow> & friends"));
	}

	@Test
	public void aroThatCannotBeFetchedResumesScanning() throws Exception {
		ScanScreen scan = new ScanScreen();
		// An ARO name with nothing to fetch; the test passes only if a later code is still read.
		scan.scanAro("nosuch");
		// the next code is decoded only if scanning resumed
		String text = StubServer.BASE + "/cocoAR/qrCodeAccess.htm?aro=text";
		scan.keepShowing(text, () -> scan.activity.findViewById(R.id.textViewDisplay) != null);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void frameWithoutCodeLetsDecodingGoOn() throws Exception {
		ScanScreen scan = new ScanScreen().scanning();
		// One blank NV21 frame, white luma and neutral chroma, contains no code for the decoder to
		// find.
		shadowOf(scan.arCore.camera).invokePreviewCallback(scan.blankFrame(scan.arCore.camera.getParameters().getPreviewSize()));
		// the next frames are decoded only if decoding was armed again
		scan.keepShowing(PAGE, () -> ShadowDialog.getLatestDialog() != null);
		// startsWith is used because the message carries the access key after the URL.
		assertTrue(TestSupport.message((AlertDialog) ShadowDialog.getLatestDialog()).startsWith(PAGE));
	}

	/** A camera whose preview can't be put on the surface. */
	@Implements(Camera.class)
	public static class SurfacelessCamera extends ShadowCamera {
		/**
		 * setPreviewDisplay fails with IOException here, which the app's surface callback meets
		 * when ScanScreen calls surfaceCreated.
		 */
		@Implementation
		protected void setPreviewDisplay(SurfaceHolder holder) {
			// the device's IOException, which ShadowCamera's signature does not declare
			SurfacelessCamera.<RuntimeException>raise(new IOException("the surface is gone"));
		}

		/**
		 * Java erases T, so the cast does nothing at run time; with T inferred as RuntimeException
		 * the compiler accepts a checked IOException thrown from a method that declares none.
		 */
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> void raise(Throwable e) throws T {
			throw (T) e;
		}
	}

	@Test
	@Config(shadows = SurfacelessCamera.class)
	public void cameraThatCannotShowItsPreviewIsLetGo() throws Exception {
		ScanScreen scan = new ScanScreen();
		// ScanScreen's constructor has already run surfaceCreated, so a null camera means the
		// failed camera was dropped.
		assertNull(scan.arCore.camera);
		TestSupport.waitUntil("back button shown", () -> scan.activity.findViewById(R.id.idScanIbtBack).getVisibility() == View.VISIBLE);
	}

	@Test
	public void lostNetworkIsReported() throws Exception {
		ScanScreen scan = new ScanScreen();
		ConnectivityManager manager = (ConnectivityManager) scan.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Setting no active network and then sending CONNECTIVITY_ACTION makes the activity's
		// receiver see the loss; idle(100) lets it run before the toast is read.
		shadowOf(manager).setActiveNetworkInfo(null);
		scan.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		TestSupport.idle(100);
		assertEquals(scan.activity.getString(R.string.main_scan_neterror), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backFinishesOnlyInScanModeAndCloseReturnsToScanning() throws Exception {
		ScanScreen scan = new ScanScreen();
		scan.scanAro("text");
		TestSupport.waitUntil("text shown", () -> scan.activity.findViewById(R.id.textViewDisplay) != null);
		View back = scan.activity.findViewById(R.id.idScanIbtBack);
		back.performClick();
		// While an ARO's text is displayed, back is expected to leave the activity open.
		assertFalse(scan.activity.isFinishing());

		// Closing the text is expected to remove its view and show the scan circle again.
		scan.activity.findViewById(R.id.idcloseText).performClick();
		assertNull(scan.activity.findViewById(R.id.textViewDisplay));
		assertEquals(View.VISIBLE, scan.activity.findViewById(R.id.scan_circle).getVisibility());
		// Only once scanning has resumed does back finish the activity.
		scan.scanning();
		back.performClick();
		assertTrue(scan.activity.isFinishing());
	}
}
