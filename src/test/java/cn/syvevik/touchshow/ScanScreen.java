package cn.syvevik.touchshow;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;

import cn.syvevik.touchshow.decode.ARCore;
import cn.syvevik.touchshow.scan.ScanActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.StubServer;

/**
 * The scan screen as MainActivity opens it, with the camera started the way the surface starts it
 * on a device, and preview frames fed to it.
 */
public class ScanScreen {

	public final ActivityController<ScanActivity> controller;
	public final ScanActivity activity;
	public final ARCore arCore;

	public ScanScreen() throws Exception {
		// ARCore keeps one instance per process; a new one reads the cameras of this test
		Field instance = ARCore.class.getDeclaredField("arCore");
		instance.setAccessible(true);
		instance.set(null, null);
		controller = Robolectric.buildActivity(ScanActivity.class).setup();
		activity = controller.get();
		arCore = ARCore.getARCoreInstance();
		SurfaceView surface = (SurfaceView) activity.findViewById(R.id.idScanSurfaceView);
		arCore.surfaceCreated(surface.getHolder());
	}

	/** Waits for the back button's animation to end and start scanning, which focuses the camera. */
	public ScanScreen scanning() throws InterruptedException {
		TestSupport.waitUntil("scanning", () -> !arCore.isStopScanning
				&& activity.findViewById(R.id.idScanIbtBack).getVisibility() == View.VISIBLE
				&& shadowOf(arCore.camera).hasRequestedAutoFocus());
		return this;
	}

	/** Shows the camera a QR code holding the text, as one NV21 preview frame. */
	public void showQRCode(String text) throws Exception {
		Camera.Size size = arCore.camera.getParameters().getPreviewSize();
		int side = Math.min(size.width, size.height);
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		byte[] frame = blankFrame(size);
		int left = (size.width - side) / 2;
		int top = (size.height - side) / 2;
		for (int y = 0; y < side; y++) {
			for (int x = 0; x < side; x++) {
				frame[(top + y) * size.width + left + x] = (byte) (matrix.get(x, y) ? 0 : 255);
			}
		}
		shadowOf(arCore.camera).invokePreviewCallback(frame);
	}

	/** Shows the camera the QR code frame after frame until the condition holds. */
	public void keepShowing(String text, BooleanSupplier condition) throws InterruptedException {
		TestSupport.waitUntil("a code decoded", () -> {
			try {
				showQRCode(text);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return condition.getAsBoolean();
		});
	}

	/** A white NV21 preview frame. */
	public byte[] blankFrame(Camera.Size size) {
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
		Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
		return frame;
	}

	/** Decodes a QR code linking to the stubs/ server's ARO of that name, as printed on a poster. */
	public void scanAro(String name) throws Exception {
		scanning();
		showQRCode(StubServer.BASE + "/cocoAR/qrCodeAccess.htm?aro=" + name);
	}
}
