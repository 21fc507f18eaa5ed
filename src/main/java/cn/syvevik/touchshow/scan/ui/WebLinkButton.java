/*
 * Shows a titled button whose RelativeLayout placement follows the screen orientation; placement
 * is recomputed only in show and whenever onConfigurationChanged is called.
 */
package cn.syvevik.touchshow.scan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import cn.syvevik.touchshow.util.DeviceUtil;

/**
 * 网页链接按钮
 * Below the content in portrait, at the right in landscape.
 */
public class WebLinkButton extends Button {

	public WebLinkButton(Context context) {
		super(context);
	}

	public WebLinkButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WebLinkButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void show(String title) {
		setText(title);
		// Placed before becoming visible, so it does not appear in a stale position.
		onConfigurationChanged();
		setVisibility(View.VISIBLE);
	}

	public void onConfigurationChanged() {
		// Fresh layout params on each call, so rules from the other orientation are not carried
		// over; the parent must be a RelativeLayout for them to apply.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		if (DeviceUtil.isPortrait(getContext())) {
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		} else {
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
		}
		setLayoutParams(lp);
	}
}
