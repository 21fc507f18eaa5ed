/*
 * Robolectric tests that scan each named ARO through ScanScreen and check what the scan activity
 * then shows. The cases are text with a toggleable full-screen layout and link, styled text, still
 * images and their placeholder, GIF timing, video and sound playback with their error dialogs, web
 * pages, and the book viewer prompt. setUp builds a fresh device and ScanScreen for each test.
 * Tests that need a second scan end the first activity through its controller and build a new
 * ScanScreen. ARO views are looked up through shown, which waits until they exist and are visible.
 */
package cn.syvevik.touchshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import cn.syvevik.touchshow.util.DeviceUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import stubs.StubServer;

/**
 * Each ARO type, shown by ScanActivity from the stubs/ server's answer to a decoded ARO link.
 */
@RunWith(RobolectricTestRunner.class)
public class AroContentTest {

	/**
	 * Replaced by tests that scan twice; view and shown always read its current activity.
	 */
	private ScanScreen scan;
	/**
	 * Pixel size of the scan screen, read once in setUp. The video test re-reads the size after
	 * its rotation.
	 */
	private Point screen;

	@Before
	public void setUp() throws Exception {
		TestSupport.device();
		scan = new ScanScreen();
		screen = DeviceUtil.getScreenSize(scan.activity);
	}

	/**
	 * Returns null until the view is in the activity's layout.
	 */
	private View view(int id) {
		return scan.activity.findViewById(id);
	}

	private View shown(int id) throws InterruptedException {
		// Both checks are needed: findViewById gives null before the ARO content is added, and a
		// found view may still be hidden.
		TestSupport.waitUntil("view " + id, () -> view(id) != null && view(id).getVisibility() == View.VISIBLE);
		return view(id);
	}

	private static int resourceOf(android.graphics.drawable.Drawable drawable) {
		// Robolectric records the resource id each drawable was created from, so comparing ids
		// checks which picture was chosen without comparing pixels.
		return shadowOf(drawable).getCreatedFromResId();
	}

	@Test
	public void textTapTogglesFullScreenAndWebLink() throws Exception {
		scan.scanAro("text_weblink");
		TextView text = (TextView) shown(R.id.textViewDisplay);
		// sent as "Tom &amp; Jerry at camp; 2 &lt; 3"
		assertTrue(text.getText().toString().startsWith("Text with a link: Tom & Jerry at camp; 2 < 3"));
		View aroRoot = view(R.id.idDisplayaro);
		View webLink = view(R.id.idScanWebLink);
		// Framed text takes two thirds of the screen width, with integer division: a 480 px screen
		// gives 320.
		assertEquals(screen.x * 2 / 3, aroRoot.getLayoutParams().width);
		assertEquals(View.VISIBLE, webLink.getVisibility());
		assertEquals("Read <more>", ((TextView) webLink).getText().toString());

		// The first tap fills the screen and hides the link; the second restores the framed width
		// and the link.
		text.performClick();
		assertEquals(screen.x, aroRoot.getLayoutParams().width);
		assertEquals(screen.y, aroRoot.getLayoutParams().height);
		assertEquals(View.GONE, webLink.getVisibility());
		text.performClick();
		assertEquals(screen.x * 2 / 3, aroRoot.getLayoutParams().width);
		assertEquals(View.VISIBLE, webLink.getVisibility());
	}

	@Test
	public void webLinkButtonOffersItsUrl() throws Exception {
		scan.scanAro("text_weblink");
		shown(R.id.textViewDisplay);
		view(R.id.idScanWebLink).performClick();
		// The link button leads to the same prompt as the web ARO. Accepting starts an activity
		// for the link's address with its query kept, and finishes the scan screen.
		AlertDialog prompt = TestSupport.shownDialog();
		assertEquals(scan.activity.getString(R.string.scan_weblink), TestSupport.message(prompt));
		TestSupport.click(prompt, DialogInterface.BUTTON_POSITIVE);
		assertEquals(StubServer.BASE + "/media/page.htm?a=1&b=2",
				shadowOf(scan.activity).getNextStartedActivity().getDataString());
		assertTrue(scan.activity.isFinishing());
	}

	@Test
	public void stylishTextHasItsBackground() throws Exception {
		scan.scanAro("styletext");
		TextView text = (TextView) shown(R.id.textViewDisplay);
		assertTrue(text.getText().toString().startsWith("Stylish hello & welcome to camp;"));
		// Stylish text is recognised by its two drawables, the page background and the text frame.
		assertEquals(R.drawable.scan_stylish_bg, resourceOf(view(R.id.backgroundView).getBackground()));
		assertEquals(R.drawable.scan_stylish_full_text_frame, resourceOf(view(R.id.idDisplayaro).getBackground()));
	}

	@Test
	public void stillImageShowsAndTapsToggleFullScreen() throws Exception {
		scan.scanAro("image");
		ImageView image = (ImageView) shown(R.id.imageViewDisplay);
		shown(R.id.idcloseText);
		assertNotNull(image.getDrawable());
		// The framed image is 80% of the screen width, truncated by the cast: 481 px gives 384.
		assertEquals((int) (screen.x * 0.8), image.getLayoutParams().width);

		image.performClick();
		// Unlike the text case, the width is awaited, since it may not be set yet when
		// performClick returns.
		TestSupport.waitUntil("full screen", () -> image.getLayoutParams().width == screen.x);
		assertEquals(View.GONE, view(R.id.idcloseText).getVisibility());
		image.performClick();
		TestSupport.waitUntil("framed", () -> image.getLayoutParams().width == (int) (screen.x * 0.8));
		assertEquals(View.VISIBLE, view(R.id.idcloseText).getVisibility());
	}

	@Test
	public void imageThatCannotBeFetchedShowsPlaceholder() throws Exception {
		scan.scanAro("image_missing");
		shown(R.id.idcloseText);
		ImageView image = (ImageView) view(R.id.imageViewDisplay);
		// A picture that cannot be fetched is replaced by the placeholder resource, and the view
		// stays on screen.
		assertEquals(R.drawable.scannoimage, resourceOf(image.getDrawable()));
		assertTrue("the placeholder is seen", image.isShown());
	}

	/**
	 * Native graphics mode makes draw paint real pixels, so the frame colours can be read back.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void gifShowsItsFramesByTheirDelays() throws Exception {
		// first an address that ends in "gif" without the dot, then a plain .gif file
		for (String aro : new String[] { "gif_query", "gif" }) {
			scan.scanAro(aro);
			View gif = shown(R.id.gifViewDisplay);
			assertFramesByTheirDelays(gif);
			// Closes this GIF before the next address is scanned.
			view(R.id.idcloseText).performClick();
		}
	}

	private void assertFramesByTheirDelays(View gif) throws Exception {
		// A zero-sized view would make createBitmap throw, so the test first waits for layout.
		TestSupport.waitUntil("gif laid out", () -> gif.getWidth() > 0);
		Bitmap picture = Bitmap.createBitmap(gif.getWidth(), gif.getHeight(), Bitmap.Config.ARGB_8888);
		// the frames are red, green and blue for 100, 200 and 300 ms
		List<Integer> colors = new ArrayList<>();
		List<Long> times = new ArrayList<>();
		// Sampling stops after 3 s or 8 recorded colours. That is enough to see a full red, green,
		// blue, red run starting from any frame.
		long end = SystemClock.uptimeMillis() + 3000;
		while (SystemClock.uptimeMillis() < end && colors.size() < 8) {
			// Clearing before each draw lets a transparent sample mean nothing was drawn, and such
			// a sample is skipped.
			picture.eraseColor(Color.TRANSPARENT);
			gif.draw(new Canvas(picture));
			int color = picture.getPixel(gif.getWidth() / 2, gif.getHeight() / 2);
			// Only changes of colour are kept, each timed at the first sample that shows it. The
			// gap between two kept times is therefore one frame's delay.
			if (color != Color.TRANSPARENT && (colors.isEmpty() || colors.get(colors.size() - 1) != color)) {
				colors.add(color);
				times.add(SystemClock.uptimeMillis());
			}
			// The pause between samples must stay well under the 10 ms tolerance the asserts
			// allow.
			TestSupport.idle(5);
		}
		// The check starts from the first red, since sampling may begin mid-cycle. Red's own
		// length is not measured because its start may have been missed.
		int first = colors.indexOf(Color.RED);
		assertTrue("frames seen: " + colors, first >= 0 && colors.size() >= first + 4);
		assertEquals(List.of(Color.RED, Color.GREEN, Color.BLUE, Color.RED), colors.subList(first, first + 4));
		// Green runs from its start to blue's start, 200 ms; blue runs until the next red, 300 ms.
		assertEquals(200, times.get(first + 2) - times.get(first + 1), 10);
		assertEquals(300, times.get(first + 3) - times.get(first + 2), 10);
	}

	/** A prepared player with the size a device reports for the clip. */
	private static MediaPlayer preparedPlayer() {
		return new MediaPlayer() {
			@Override
			public int getVideoWidth() {
				return 64;
			}

			@Override
			public int getVideoHeight() {
				return 48;
			}
		};
	}

	@Test
	public void videoPlaysOnPrepareAndErrorReturnsToScanning() throws Exception {
		scan.scanAro("movie");
		VideoView video = (VideoView) shown(R.id.videoView);
		ShadowVideoView shadow = shadowOf(video);
		assertEquals(StubServer.BASE + "/media/clip.mp4", shadow.getVideoPath());
		// The shadow VideoView does not prepare media, so the test calls the registered listener
		// itself; playback must then be started.
		shadow.getOnPreparedListener().onPrepared(preparedPlayer());
		assertEquals(View.VISIBLE, view(R.id.idcloseText).getVisibility());
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		RuntimeEnvironment.setQualifiers("+land");
		scan.controller.configurationChange();
		// The screen size is re-read because the landscape screen's height differs from screen.y.
		assertEquals("fits the landscape screen's height", DeviceUtil.getScreenSize(scan.activity).y,
				view(R.id.videoARO).getLayoutParams().height);

		// Confirming the error dialog must empty the ARO container and show the scan circle again.
		shadow.getOnErrorListener().onError(preparedPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		AlertDialog error = TestSupport.shownDialog();
		assertEquals(scan.activity.getString(R.string.playvideo_error), TestSupport.message(error));
		TestSupport.click(error, DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, ((ViewGroup) view(R.id.idDisplayaro)).getChildCount());
		assertEquals(View.VISIBLE, view(R.id.scan_circle).getVisibility());
	}

	@Test
	public void soundPlaysWithItsNameAndErrorIsShown() throws Exception {
		scan.scanAro("sound");
		TextView name = (TextView) shown(R.id.soundtext);
		assertEquals("chime", name.getText().toString());
		// Sound also plays through a VideoView, and it is already started without any prepare
		// call.
		ShadowVideoView player = shadowOf((VideoView) view(R.id.soundViewDisplay));
		assertEquals(StubServer.BASE + "/media/chime.wav", player.getVideoPath());
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

		player.getOnErrorListener().onError(preparedPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals(scan.activity.getString(R.string.playsound_error), TestSupport.message(TestSupport.shownDialog()));

		// The second scan needs a fresh activity, so the first activity's lifecycle is ended
		// through its controller.
		scan.controller.pause().stop().destroy();
		scan = new ScanScreen();
		scan.scanAro("sound_stream");
		assertEquals("a name with no extension", "chime", ((TextView) shown(R.id.soundtext)).getText().toString());
	}

	@Test
	public void webAroOpensThePageOrReturnsToScanning() throws Exception {
		scan.scanAro("web");
		// The web ARO goes straight to the same prompt that the link button opens.
		AlertDialog prompt = TestSupport.shownDialog();
		assertEquals(scan.activity.getString(R.string.scan_weblink), TestSupport.message(prompt));
		// Declining must leave no dialog up, and the scanner must still take a text ARO address
		// afterwards.
		TestSupport.click(prompt, DialogInterface.BUTTON_NEGATIVE);
		assertTrue("a dialog is left up", ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		assertEquals(View.VISIBLE, view(R.id.scan_circle).getVisibility());
		scan.keepShowing(StubServer.BASE + "/cocoAR/qrCodeAccess.htm?aro=text", () -> view(R.id.textViewDisplay) != null);

		scan.controller.pause().stop().destroy();
		scan = new ScanScreen();
		scan.scanAro("web");
		TestSupport.click(TestSupport.shownDialog(), DialogInterface.BUTTON_POSITIVE);
		TestSupport.assertViewing(scan.activity, StubServer.BASE + "/media/page.htm");
		assertTrue(scan.activity.isFinishing());
	}

	@Test
	public void actiBookOpensInItsViewerOrLeadsToIt() throws Exception {
		scan.scanAro("actibook");
		AlertDialog prompt = TestSupport.shownDialog();
		assertEquals(scan.activity.getString(R.string.scan_actibook), TestSupport.message(prompt));
		TestSupport.click(prompt, DialogInterface.BUTTON_POSITIVE);
		// Accepting hands the book address to an activity for the viewer's own scheme.
		assertEquals("actibook:///book?id=7&page=1", shadowOf(scan.activity).getNextStartedActivity().getDataString());

		// no viewer installed: only a browser takes the download page
		shadowOf(scan.activity.getApplication()).checkActivities(true);
		// With activity checks on, starting an intent that no registered activity handles fails.
		// This browser for http views is the only activity added.
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		shadowOf(scan.activity.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
		http.addCategory(Intent.CATEGORY_DEFAULT);
		http.addDataScheme("http");
		shadowOf(scan.activity.getPackageManager()).addIntentFilterForActivity(browser, http);
		scan.controller.pause().stop().destroy();
		scan = new ScanScreen();
		scan.scanAro("actibook");
		TestSupport.click(TestSupport.shownDialog(), DialogInterface.BUTTON_POSITIVE);
		// The scheme launch fails, so a toast is shown and the download page address is opened
		// instead.
		assertEquals(scan.activity.getString(R.string.entrance_google_web), ShadowToast.getTextOfLatestToast());
		assertEquals(scan.activity.getString(R.string.actibookUrl), shadowOf(scan.activity).getNextStartedActivity().getDataString());
	}
}
