/*
 * Each test builds MainActivity through a full Robolectric setup after the shared device setup and
 * clicks its buttons. It then inspects the intents, toasts and transition animations that
 * Robolectric's shadows record. Started activities are not run, except the tutorial, which is
 * built from its recorded intent so its pages can be turned.
 */
package cn.syvevik.touchshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;

import cn.syvevik.touchshow.scan.ScanActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen and the tutorial, as the launcher opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		TestSupport.device();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void mainScreenShowsScanAndTutorial() {
		Button scan = (Button) main.findViewById(R.id.idbtnScan);
		Button tutorial = (Button) main.findViewById(R.id.idbtnTutorial);
		assertEquals(View.VISIBLE, scan.getVisibility());
		assertEquals("Scan", scan.getText().toString());
		assertEquals(View.VISIBLE, tutorial.getVisibility());
		assertEquals("Tutorial", tutorial.getText().toString());
	}

	@Test
	public void tutorialPagesThroughAndCloses() {
		main.findViewById(R.id.idbtnTutorial).performClick();
		// getNextStartedActivity removes the intent from the queue, so later checks see only newer
		// starts.
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(IntroduceActivity.class.getName(), started.getComponent().getClassName());

		IntroduceActivity tutorial = Robolectric.buildActivity(IntroduceActivity.class, started).setup().get();
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.idIntroduce_ViewPager);
		ImageView indicator = (ImageView) tutorial.findViewById(R.id.idIntroduce_IvPaper);
		// The first indicator is set before any paging; each setCurrentItem must switch it to that
		// page's image.
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(R.drawable.introduce_pageindicator_p1, shadowOf(indicator.getDrawable()).getCreatedFromResId());
		// indicators[page - 1] holds the image for page index page, so index 1 maps to p2.
		int[] indicators = { R.drawable.introduce_pageindicator_p2, R.drawable.introduce_pageindicator_p3,
				R.drawable.introduce_pageindicator_p4 };
		for (int page = 1; page < 4; page++) {
			pager.setCurrentItem(page);
			assertEquals(indicators[page - 1], shadowOf(indicator.getDrawable()).getCreatedFromResId());
		}

		// Cancel must both start MainActivity and finish the tutorial, so both are asserted.
		tutorial.findViewById(R.id.idIntroduce_IbCancel).performClick();
		assertEquals(MainActivity.class.getName(),
				shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
		assertTrue(tutorial.isFinishing());
	}

	@Test
	public void scanWithoutNetworkShowsErrorAndStartsNothing() {
		ConnectivityManager manager = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With a null active network the shadow reports no connection.
		shadowOf(manager).setActiveNetworkInfo(null);
		main.findViewById(R.id.idbtnScan).performClick();
		assertEquals(main.getString(R.string.main_scan_neterror), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void scanWithNetworkStartsScanScreen() {
		main.findViewById(R.id.idbtnScan).performClick();
		assertEquals(ScanActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// No toast at all confirms that the network check passed without a message.
		assertNull(ShadowToast.getLatestToast());
		// the scan screen fades in over the main screen fading out
		assertEquals(1f, alphaAtEnd(shadowOf(main).getPendingTransitionEnterAnimationResourceId()), 0f);
		assertEquals(0f, alphaAtEnd(shadowOf(main).getPendingTransitionExitAnimationResourceId()), 0f);
	}

	/**
	 * Evaluates the animation at its full duration from a start time of 0, which gives the alpha
	 * it ends on: 1 for the fade-in, 0 for the fade-out.
	 */
	private float alphaAtEnd(int animation) {
		Animation fade = AnimationUtils.loadAnimation(main, animation);
		fade.setStartTime(0);
		Transformation end = new Transformation();
		fade.getTransformation(fade.getDuration(), end);
		return end.getAlpha();
	}
}
