/*
 * Wraps a ring progress bar and a caption inflated from the downloadbar layout, forwarding
 * progress values and text to them; onOrientationChanged re-centers the whole bar in its
 * RelativeLayout parent.
 */
package cn.syvevik.touchshow.scan.ui;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.syvevik.touchshow.R;
import cn.syvevik.touchshow.util.DeviceUtil;

public class LoadBar extends RelativeLayout {
	private boolean isTablet;
	private LoadProgressBar downloadProgressBar;
	private TextView textView;
	
	public LoadBar(Context context) {
		super(context);
	}
	
	public LoadBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public LoadBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public void setTablet(boolean isTablet) {
		this.isTablet = isTablet;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Both child lookups rely on this inflation, so setDownLoadBarText and updateProgress must
		// not run before onFinishInflate.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.downloadbar, this);
		downloadProgressBar = (LoadProgressBar) view.findViewById(R.id.loadProgressBar);
		textView = (TextView) view.findViewById(R.id.tv_downLoad);
	}
	
	public void setDownLoadBarText(String str){
		textView.setText(str);
	}
	
	public void onOrientationChanged() {
		Point screenSize = DeviceUtil.getScreenSize(getContext());
		int width = screenSize.x;
		int height = screenSize.y;
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// New params replace any margins set before, leaving the bar centered in its parent
		// whatever the orientation.
		layoutParams.addRule(CENTER_IN_PARENT);
		setLayoutParams(layoutParams);
		invalidate();
	}
	
	public void updateProgress(float progress){
		// Negative values are clamped to 0 by the child.
		downloadProgressBar.updateProgress(progress);
	}
}
