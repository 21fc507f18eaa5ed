/*
 * Shows a four-page swipeable tutorial. onCreate sets the introduce layout, then initViewPager
 * gives the ViewPager an inner adapter that inflates one layout per page. It also registers this
 * activity as the page-change listener so the indicator image follows the current page. The cancel
 * button opens MainActivity and finishes this screen. onDestroy removes the pager's and tutorial
 * container's child views and drops the view references.
 */
package cn.syvevik.touchshow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * 介绍
 */
public class IntroduceActivity extends Activity implements
		android.view.View.OnClickListener, ViewPager.OnPageChangeListener {
	private ViewPager viewPager;
	private ImageView viewpaperIndicator;
	/**
	 * Indexed by page position in onPageSelected, so it needs at least as many entries as
	 * introducePages, which sets the page count.
	 */
	private final int[] pagesIndicators = {
			R.drawable.introduce_pageindicator_p1,
			R.drawable.introduce_pageindicator_p2,
			R.drawable.introduce_pageindicator_p3,
			R.drawable.introduce_pageindicator_p4 };
	private final int[] introducePages = { R.layout.introduce_p1,
			R.layout.introduce_p2, R.layout.introduce_p3,
			R.layout.introduce_p4 };

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.idIntroduce_IbCancel:
			Intent intent = new Intent(getApplication(), MainActivity.class);
			startActivity(intent);
			finish();
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Swiping to the third page gives position 2, which shows the p3 indicator drawable.
		viewpaperIndicator.setImageResource(pagesIndicators[position]);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.introduce);
		initViewPager();
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the inflated pages before the field is nulled on the next lines.
		viewPager.removeAllViews();
		LinearLayout linmanager = (LinearLayout) findViewById(R.id.idLinearLayout_Tutorial);
		linmanager.removeAllViews();
		viewpaperIndicator = null;
		viewPager = null;
	}

	private void initViewPager() {
		viewPager = (ViewPager) findViewById(R.id.idIntroduce_ViewPager);
		viewPager.setAdapter(new MyViewPagerAdapter());
		// The listener is attached only after this call, so code does not set the indicator for
		// the first page.
		viewPager.setCurrentItem(0);
		viewPager.setOnPageChangeListener(this);
		viewpaperIndicator = (ImageView) findViewById(R.id.idIntroduce_IvPaper);
	}

	private class MyViewPagerAdapter extends PagerAdapter {
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Each position inflates its own layout, and the returned view doubles as the key that
			// isViewFromObject compares.
			View tv = inflater.inflate(introducePages[position], null);
			container.addView(tv);
			return tv;
		}

		@Override
		public int getCount() {
			return introducePages.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The key returned by instantiateItem is the page view itself, so a page matches only
			// its own view.
			return view.equals(object);
		}

	}

}
