/*
 * Robolectric tests of the photo frame ARO. Native graphics and a custom Camera shadow give
 * pictures and bitmaps real pixels and sizes. openPhoto scans the photo ARO on a fresh ScanScreen
 * and waits for its bottom bar. takePhoto presses the shutter, checks that it holds until focus
 * ends, then fires the autofocus callback itself. Tests that reopen the ARO first end the previous
 * activity through its controller; the last opened camera id is read from ShadowCamera statics.
 */
package cn.syvevik.touchshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.syvevik.touchshow.util.DeviceUtil;
import cn.syvevik.touchshow.util.StorageUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/**
 * The photo frame ARO: foreground image, shutter, save, share, switch camera and back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhotoAroTest.DeviceCamera.class)
public class PhotoAroTest {

	/**
	 * A camera that focuses automatically, keeps its sensor's orientation however the preview is
	 * turned, and hands the picture callback a real 80x60 JPEG.
	 */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		/**
		 * Made by the first getParameters call and reused, so settings the app makes persist
		 * across calls.
		 */
		private Camera.Parameters parameters;
		/**
		 * Kept so the tests can read back the last orientation the app set.
		 */
		private int displayOrientation;

		@Implementation
		protected void setDisplayOrientation(int degrees) {
			displayOrientation = degrees;
		}

		/**
		 * The tests read this through shadowOf to check each camera's preview turn.
		 */
		@Override
		public int getDisplayOrientation() {
			return displayOrientation;
		}

		@Implementation
		protected Camera.Parameters getParameters() {
			if (parameters == null) {
				parameters = super.getParameters();
				// takePhoto depends on auto focus being the supported mode, since it expects the
				// shutter to wait for the autofocus callback.
				shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
			}
			return parameters;
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// A black 80x60 JPEG from ImageIO gives the app real JPEG bytes to decode and
				// rotate. The shutter callback fires before the JPEG one, and the raw callback is
				// never called.
				ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpg", out);
				shutter.onShutter();
				jpeg.onPictureTaken(out.toByteArray(), null);
			} catch (java.io.IOException e) {
				// An encoding failure fails the test instead of being swallowed.
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Built by openPhoto or by the test, not in setUp, so a test can change the cameras before a
	 * new activity opens them.
	 */
	private ScanScreen scan;

	@Before
	public void setUp() throws Exception {
		TestSupport.device();
	}

	private View view(int id) {
		return scan.activity.findViewById(id);
	}

	private void openPhoto() throws Exception {
		scan = new ScanScreen();
		scan.scanAro("photo");
		// The bottom bar marks photo mode as ready; view gives null until the bar exists.
		TestSupport.waitUntil("photo bar", () -> view(R.id.photo_bottom_bar) != null
				&& view(R.id.photo_bottom_bar).getVisibility() == View.VISIBLE);
	}

	private void takePhoto() throws InterruptedException {
		view(R.id.shutter_btn).performClick();
		assertEquals("the flash shows", View.VISIBLE, view(R.id.shutter_flash).getVisibility());
		// After idling, the save button is still gone, showing the picture waits for focus rather
		// than being taken on the press.
		TestSupport.idle(100);
		assertEquals("the shutter waits for the focus", View.GONE, view(R.id.save_btn).getVisibility());
		// the focus ends as on a device
		shadowOf(scan.arCore.camera).invokeAutoFocusCallback(true, scan.arCore.camera);
		TestSupport.waitUntil("photo taken", () -> view(R.id.save_btn).getVisibility() == View.VISIBLE);
	}

	@Test
	public void frameIsShownScaledWithItsBarAndDescriptionOnce() throws Exception {
		openPhoto();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, scan.activity.getRequestedOrientation());
		Bitmap frame = ((BitmapDrawable) ((ImageView) view(R.id.forground)).getDrawable()).getBitmap();
		Point screen = DeviceUtil.getScreenSize(scan.activity);
		// 60x80 fitted into 80% of the screen
		assertEquals((int) (screen.x * 0.8f), frame.getWidth());
		// The height keeps the 60:80 ratio of the fitted width, rounded: width 384 gives 80 * 384
		// / 60 = 512.
		assertEquals(Math.round(80 * (int) (screen.x * 0.8f) / 60f), frame.getHeight());
		View description = view(R.id.photo_description);
		assertEquals(View.VISIBLE, description.getVisibility());
		// Once tapped away, the description stays hidden in the reopened ARO, so the dismissal
		// outlives the activity.
		description.performClick();
		assertEquals(View.GONE, description.getVisibility());

		scan.controller.pause().stop().destroy();
		openPhoto();
		assertEquals(View.GONE, view(R.id.photo_description).getVisibility());
	}

	@Test
	public void frameThatCannotBeFetchedShowsPlaceholderThatTakesTouches() throws Exception {
		scan = new ScanScreen();
		scan.scanAro("photo_missing");
		TestSupport.waitUntil("photo bar", () -> view(R.id.photo_bottom_bar) != null
				&& view(R.id.photo_bottom_bar).getVisibility() == View.VISIBLE);
		ImageView frame = (ImageView) view(R.id.forground);
		assertEquals(R.drawable.scannoimage, shadowOf(frame.getDrawable()).getCreatedFromResId());
		// A full down, move and up gesture on the placeholder must not throw and must leave it
		// shown.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 40, 40, 0));
		}
		assertTrue(frame.isShown());
	}

	@Test
	public void shutterShowsTakenPhotoBehindFrame() throws Exception {
		openPhoto();
		takePhoto();
		ImageView background = (ImageView) view(R.id.background);
		assertEquals(View.VISIBLE, background.getVisibility());
		// the back camera's picture turned upright: 80x60 became 60x80
		Bitmap photo = ((BitmapDrawable) background.getDrawable()).getBitmap();
		assertEquals(60, photo.getWidth());
		assertEquals(80, photo.getHeight());
		assertEquals(View.GONE, view(R.id.shutter_btn).getVisibility());
		assertEquals(View.GONE, view(R.id.switch_camera_btn).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.share_btn).getVisibility());
		assertTrue(view(R.id.exit_btn).isEnabled());
	}

	@Test
	public void saveWritesJpegOrReportsFailure() throws Exception {
		openPhoto();
		takePhoto();
		view(R.id.save_btn).performClick();
		// Saving may finish after the click returns, so the test waits for the toast.
		TestSupport.waitUntil("saved", () -> ShadowToast.getLatestToast() != null);
		assertEquals(scan.activity.getString(R.string.save_photo_success), ShadowToast.getTextOfLatestToast());
		// Exactly one .jpg must be in the app's root folder, starting with the JPEG start-of-image
		// marker FF D8.
		File[] saved = new File(StorageUtil.getRootDir()).listFiles((dir, name) -> name.endsWith(".jpg"));
		assertEquals(1, saved.length);
		try (FileInputStream in = new FileInputStream(saved[0])) {
			assertEquals(0xFF, in.read());
			assertEquals(0xD8, in.read());
		}

		// the storage folder can't be written: a file stands in its place
		for (File file : new File(StorageUtil.getRootDir()).listFiles()) {
			assertTrue(file.delete());
		}
		assertTrue(new File(StorageUtil.getRootDir()).delete());
		assertTrue(new File(StorageUtil.getRootDir()).createNewFile());
		// The reset lets the wait below see only the toast from the second save.
		ShadowToast.reset();
		view(R.id.save_btn).performClick();
		TestSupport.waitUntil("not saved", () -> ShadowToast.getLatestToast() != null);
		assertEquals(scan.activity.getString(R.string.save_photo_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareOffersTheSavedPhoto() throws Exception {
		openPhoto();
		takePhoto();
		view(R.id.share_btn).performClick();
		// The chooser may start after the click returns, so the test polls with peek, which leaves
		// the intent queued for getNextStartedActivity.
		TestSupport.waitUntil("chooser", () -> shadowOf(scan.activity).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(scan.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(scan.activity.getString(R.string.share), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri photo = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream's path must name an existing file.
		assertTrue(new File(photo.getPath()).isFile());
	}

	@Test
	public void switchCameraTogglesFacingAndIsHiddenWithoutFront() throws Exception {
		openPhoto();
		ImageView switchCamera = (ImageView) view(R.id.switch_camera_btn);
		switchCamera.performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		// the front camera's preview is mirrored: (360 - 90) % 360
		assertEquals(270, shadowOf(scan.arCore.camera).getDisplayOrientation());
		// The button image shows which camera is in use.
		assertEquals(R.drawable.front_camera_btn_style, shadowOf(switchCamera.getDrawable()).getCreatedFromResId());
		switchCamera.performClick();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertEquals(90, shadowOf(scan.arCore.camera).getDisplayOrientation());
		assertEquals(R.drawable.back_camera_btn_style, shadowOf(switchCamera.getDrawable()).getCreatedFromResId());

		scan.controller.pause().stop().destroy();
		// Clearing the camera info and adding only a back camera leaves the device with no front
		// camera.
		ShadowCamera.clearCameraInfo();
		TestSupport.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		openPhoto();
		assertEquals(View.GONE, view(R.id.switch_camera_btn).getVisibility());
	}

	@Test
	public void backAfterShotReturnsToCameraAndBackAgainClosesPhotoModeOnTheBackCamera() throws Exception {
		openPhoto();
		takePhoto();
		view(R.id.exit_btn).performClick();
		// Back after a shot drops the photo, restarts the preview and re-enables the capture
		// controls.
		assertEquals(View.GONE, view(R.id.background).getVisibility());
		assertTrue(view(R.id.shutter_btn).isShown() && view(R.id.shutter_btn).isEnabled());
		assertTrue(view(R.id.switch_camera_btn).isShown() && view(R.id.switch_camera_btn).isEnabled());
		assertTrue(shadowOf(scan.arCore.camera).isPreviewing());
		// Without this wait, takePhoto's flash check could pass on the first shot's flash.
		TestSupport.waitUntil("first flash over", () -> view(R.id.shutter_flash).getVisibility() == View.GONE);
		takePhoto();
		view(R.id.exit_btn).performClick();

		// the front camera is in use when photo mode closes
		view(R.id.switch_camera_btn).performClick();
		// The front camera object is kept to check that it is released once photo mode closes.
		Camera photoCamera = scan.arCore.camera;
		view(R.id.exit_btn).performClick();
		// Closing may finish after the click returns, so the test waits for the ARO container to
		// empty.
		TestSupport.waitUntil("photo mode closed", () -> ((ViewGroup) view(R.id.idDisplayaro)).getChildCount() == 0);
		// Leaving lifts the portrait lock and reopens the back camera with its 90 degree preview,
		// while the front camera is released.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, scan.activity.getRequestedOrientation());
		assertTrue("the photo camera is released", shadowOf(photoCamera).isReleased());
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertFalse(shadowOf(scan.arCore.camera).isReleased());
		assertEquals("the back camera's own turn", 90, shadowOf(scan.arCore.camera).getDisplayOrientation());
		scan.scanning();
	}
}
