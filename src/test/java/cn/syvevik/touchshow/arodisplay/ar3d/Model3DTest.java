/*
 * Tests that scan 3D AROs on a fresh ScanScreen and check what ScanActivity builds: GL views found
 * by ID, renderer textures, the load bar and cancel button, and the zip records that AroDao keeps
 * in touchshow.db. Model loads run in ScanActivity's AsyncTasks, so each check first waits on the
 * main looper through TestSupport. The cancel test reads those tasks by reflection so that it can
 * wait for them to end.
 */
package cn.syvevik.touchshow.arodisplay.ar3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.syvevik.touchshow.R;
import cn.syvevik.touchshow.ScanScreen;
import cn.syvevik.touchshow.TestSupport;
import cn.syvevik.touchshow.dao.AroDao;
import cn.syvevik.touchshow.scan.ScanActivity;
import cn.syvevik.touchshow.util.StorageUtil;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.StubServer;

/**
 * Static OBJ and animated DAE models, loaded from zips that the stubs/ server hands out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Model3DTest {

	/**
	 * The zip URL that AroDao is expected to record once the "3d" ARO has loaded.
	 */
	private static final String CUBE = StubServer.BASE + "/media/cube.zip";

	private ScanScreen scan;

	@Before
	public void setUp() throws Exception {
		TestSupport.device();
		scan = new ScanScreen();
	}

	@After
	public void tearDown() {
		// the DAO keeps one open database per process
		AroDao.getInstance(scan.activity).close();
	}

	private View view(int id) {
		return scan.activity.findViewById(id);
	}

	/**
	 * Waits until the static model's view has been added, then returns it.
	 */
	private Static3DGLSurfaceView staticModel() throws InterruptedException {
		TestSupport.waitUntil("static model", () -> view(R.id.static_3d_glsurfaceview) != null);
		return (Static3DGLSurfaceView) view(R.id.static_3d_glsurfaceview);
	}

	/**
	 * Opens touchshow.db by its path, read-write (flags 0), and counts tb_zip rows; the database
	 * is closed in finally even when the query throws.
	 */
	private long zipRows() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(scan.activity.getDatabasePath("touchshow.db").getPath(), null, 0);
		try {
			return android.database.DatabaseUtils.queryNumEntries(db, "tb_zip");
		} finally {
			db.close();
		}
	}

	@Test
	public void staticModelLoadsWithItsTextureAndLoadBarGoesOnceShown() throws Exception {
		scan.scanAro("3d");
		Static3DGLSurfaceView model = staticModel();
		// Once the model view exists, the load bar reads parsing_wait and the cancel button is
		// gone.
		assertEquals(scan.activity.getString(R.string.parsing_wait), ((TextView) view(R.id.tv_downLoad)).getText().toString());
		assertEquals(View.GONE, view(R.id.idcloseDownload).getVisibility());
		Static3DRenderer renderer = model.static3DRenderer;
		// The cube's single texture is expected to be 8 pixels wide.
		assertEquals(1, renderer.textures.length);
		assertEquals(8, renderer.textures[0].getWidth());
		assertEquals(CUBE, AroDao.getInstance(scan.activity).queryAllStatic3D());

		assertEquals(View.VISIBLE, view(R.id.downloadBar).getVisibility());
		// the GL thread creates the surface on a device
		renderer.onSurfaceCreated(null, null);
		// The bar is hidden on the main thread, so the looper has to run before the check.
		TestSupport.idle(100);
		assertEquals(View.GONE, view(R.id.downloadBar).getVisibility());
	}

	@Test
	public void modelThatFailsGivesParsingError() throws Exception {
		// first a texture that can't be decoded, then a zip that can't be fetched
		for (String aro : new String[] { "3d_broken", "3d_missing" }) {
			scan.scanAro(aro);
			// Both failures are expected to end in the same parsing_error dialog.
			AlertDialog error = TestSupport.shownDialog();
			assertEquals(scan.activity.getString(R.string.parsing_error), TestSupport.message(error));
			TestSupport.click(error, DialogInterface.BUTTON_POSITIVE);
			assertFalse(error.isShowing());
			assertEquals(View.VISIBLE, view(R.id.scan_circle).getVisibility());
			// The text view is closed before the next ARO is scanned, so the loop starts the
			// second case from scan mode.
			view(R.id.idcloseText).performClick();
		}
	}

	@Test
	public void cancelStopsTheLoadAndReturnsToScanning() throws Exception {
		// each model type with the task that loads it
		for (String[] load : new String[][] { { "3d", "loadStatic3DTask" }, { "dynamic3d", "loadDynamic3DTask" } }) {
			scan.scanAro(load[0]);
			// The cancel button being visible marks that a load task is running.
			TestSupport.waitUntil("loading", () -> view(R.id.idcloseDownload).getVisibility() == View.VISIBLE);
			Field field = ScanActivity.class.getDeclaredField(load[1]);
			field.setAccessible(true);
			// The task is taken before cancel so that its status can still be watched afterwards.
			AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) field.get(scan.activity);
			view(R.id.idcloseDownload).performClick();
			assertEquals(View.VISIBLE, view(R.id.scan_circle).getVisibility());
			assertEquals(View.GONE, view(R.id.downloadBar).getVisibility());
			// After the task ends, idle(100) lets anything it posted run; neither GL view may
			// appear after that.
			TestSupport.waitUntil("load over", () -> task.getStatus() == AsyncTask.Status.FINISHED);
			TestSupport.idle(100);
			assertNull(view(R.id.static_3d_glsurfaceview));
			assertNull(view(R.id.dynamic_3d_glsurfaceview));
		}
	}

	@Test
	public void downloadedZipIsKeptAndOldestGoesPastTen() throws Exception {
		String root = StorageUtil.getRootDir();
		new File(root).mkdirs();
		// Eight unrelated files and old.zip are put in the storage root, with a DAO row for
		// old.zip dated far before any download, so old.zip is the oldest recorded zip when the
		// cube arrives.
		for (int i = 0; i < 8; i++) {
			assertTrue(new File(root, "other" + i).createNewFile());
		}
		File oldZip = new File(root, "old.zip");
		assertTrue(oldZip.createNewFile());
		AroDao.getInstance(scan.activity).insert(StubServer.BASE + "/media/old.zip", "2000/01/01 00:00:00");

		scan.scanAro("3d");
		staticModel();
		// The download is expected to delete old.zip and replace its row, leaving exactly one row,
		// the cube's.
		assertFalse("the oldest zip is deleted", oldZip.exists());
		assertEquals(CUBE, AroDao.getInstance(scan.activity).queryAllStatic3D());
		assertEquals(1, zipRows());

		view(R.id.idcloseText).performClick();
		// Closing empties idDisplayaro only after the looper runs, so the wait comes before the
		// second scan.
		TestSupport.waitUntil("model closed", () -> ((ViewGroup) view(R.id.idDisplayaro)).getChildCount() == 0);
		scan.scanAro("3d");
		staticModel();
		// The second scan of the same ARO adds no row, which shows the kept zip was reused.
		assertEquals("a kept zip is not fetched again", 1, zipRows());
	}

	@Test
	public void dynamicModelLoadsWithItsTexturesAndCloses() throws Exception {
		scan.scanAro("dynamic3d");
		TestSupport.waitUntil("dynamic model", () -> view(R.id.dynamic_3d_glsurfaceview) != null);
		Dynamic3DGLSurfaceView model = (Dynamic3DGLSurfaceView) view(R.id.dynamic_3d_glsurfaceview);
		assertEquals(View.GONE, view(R.id.downloadBar).getVisibility());
		assertEquals(1, model.dynamic3DRenderer.textures.length);
		assertNotNull(model.dynamic3DRenderer.textures[0]);
		// Called directly, as the GL thread would on a device.
		model.dynamic3DRenderer.onSurfaceCreated(null, null);

		view(R.id.idcloseText).performClick();
		// Closing the dynamic model clears idDisplayaro without a wait.
		assertEquals(0, ((ViewGroup) view(R.id.idDisplayaro)).getChildCount());
		assertEquals(View.VISIBLE, view(R.id.scan_circle).getVisibility());
	}
}
