/*
 * One GIF frame: bitmap, delay and link to the next frame, null at the end.
 */
package cn.syvevik.touchshow.gif.decode;

import android.graphics.Bitmap;

public class GifFrame {
	public GifFrame(Bitmap im,int del){
		image=im;
		delay=del;
	}
	public Bitmap image;  
    public int delay;  
    public GifFrame nextFrame = null;
}
