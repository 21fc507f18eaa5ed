package cn.syvevik.touchshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Scanning in ScanActivity against the stubs/ server.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.device();
	}

	@Test
	public void qrCodeOfAroLinkShowsItsText() throws Exception {
		ScanScreen scan = new ScanScreen();
		scan.scanAro("text");
		TextView text = (TextView) scan.activity.findViewById(R.id.textViewDisplay);
		TestSupport.waitUntil("text shown", () -> scan.activity.findViewById(R.id.textViewDisplay) != null);
		text = (TextView) scan.activity.findViewById(R.id.textViewDisplay);
		assertTrue(text.getText().toString().startsWith("Hello <TouchShow> & friends"));
	}
}
