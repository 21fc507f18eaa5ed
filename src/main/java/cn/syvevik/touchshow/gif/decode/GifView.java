/*
 * Starts a GifDecoder on a file and animates its frames on the main thread once decoding finishes,
 * with COVER showing the first frame early. Each frame stays for its own delay, and the last wraps
 * round to the first.
 */
package cn.syvevik.touchshow.gif.decode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * gif动画显示控件
 * Decodes the file with GifDecoder and shows its frames in turn, each for its own delay.
 */
public class GifView extends View implements GifAction {

	/**
	 * COVER shows the first frame as soon as it is decoded; WAIT_FINISH shows nothing until all
	 * frames are decoded. Both animate once decoding is done.
	 */
	public enum GifImageType {
		WAIT_FINISH, COVER
	}

	private GifImageType gifImageType = GifImageType.WAIT_FINISH;
	private GifDecoder gifDecoder;
	private Bitmap currentImage;
	private GifFrame currentFrame;
	private final Rect rect = new Rect();
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable nextFrame = new Runnable() {
		@Override
		public void run() {
			// Starts at frame 0 when nothing is shown yet or the current frame is the last, whose
			// nextFrame is null.
			GifFrame frame = currentFrame == null || currentFrame.nextFrame == null
					? gifDecoder.getFrame(0) : currentFrame.nextFrame;
			showFrame(frame);
			// A single-frame GIF is shown once and not rescheduled.
			if (gifDecoder.getFrameCount() > 1) {
				handler.postDelayed(this, frame.delay);
			}
		}
	};

	public GifView(Context context) {
		super(context);
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GifView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setGifImageType(GifImageType type) {
		gifImageType = type;
	}

	public void setGifImage(String path) {
		// Stops the old animation and interrupts its decoder before the new file is read.
		handler.removeCallbacks(nextFrame);
		if (gifDecoder != null) {
			gifDecoder.interrupt();
		}
		currentFrame = null;
		currentImage = null;
		try {
			gifDecoder = new GifDecoder(new FileInputStream(path), this);
			gifDecoder.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void parseOk(final boolean parseStatus, final int frameIndex) {
		// Called on the decoder thread; the post moves the work to the main thread, where the
		// callback is dropped if gifDecoder has changed since this line or the parse failed.
		final GifDecoder decoder = gifDecoder;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (decoder != gifDecoder || !parseStatus) {
					return;
				}
				// frameIndex 1 is the first decoded frame and -1 the end of decoding, which
				// restarts the animation from frame 0.
				if (frameIndex == 1 && gifImageType == GifImageType.COVER) {
					showFrame(decoder.getFrame(0));
				} else if (frameIndex == -1) {
					handler.removeCallbacks(nextFrame);
					currentFrame = null;
					nextFrame.run();
				}
			}
		});
	}

	private void showFrame(GifFrame frame) {
		currentFrame = frame;
		currentImage = frame.image;
		invalidate();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		handler.removeCallbacks(nextFrame);
		// frames decoded from now on are not shown
		gifDecoder = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (currentImage == null || currentImage.isRecycled()) {
			return;
		}
		// The frame is stretched to fill the padded area without keeping its aspect ratio.
		rect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
				getHeight() - getPaddingBottom());
		canvas.drawBitmap(currentImage, null, rect, null);
	}
}
