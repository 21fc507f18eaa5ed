package cn.syvevik.touchshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/**
 * What the tests share: the stubs/ server, a device's cameras and media, and waiting on the main
 * looper while the app's tasks talk to the server.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/** The stubs/ server, a back and a front camera, and media info for every data source. */
	public static void device() throws Exception {
		StubServer.start();
		System.clearProperty("stubs.update");
		ShadowCamera.clearCameraInfo();
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		// frames come 16 ms apart, as on a device, so endless animations let the clock move on
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	public static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(id, info);
	}

	/** Runs the main looper, its clock moving on, until the condition holds (20 s at the most). */
	public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(5);
		}
	}

	/** Lets the main looper's clock move on by the given time. */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	public static AlertDialog shownDialog() throws InterruptedException {
		waitUntil("a dialog", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** A dialog's button runs its listener through the main looper. */
	public static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle(100);
	}

	public static String message(AlertDialog dialog) {
		return ((ShadowAlertDialog) shadowOf(dialog)).getMessage().toString();
	}

	/** The activity started ACTION_VIEW for the URL. */
	public static void assertViewing(Activity activity, String url) {
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(url, view.getDataString());
	}
}
