/*
 * Downloads an image from the URL passed as the first execute argument, decodes it, and shrinks it
 * to fit 80% of the screen before freeing the full-size bitmap. On the UI thread the result goes
 * into forgroundImageView; if nothing came back, a placeholder chosen by the isTablet resource is
 * shown instead. The public fields progressDialog, photoBottomBar, forgroundImageView and context
 * are used without being set here, so the caller assigns them before execute; context is also read
 * on the worker thread by scaleBitmap. onCancelled sets isCancel, which makes onPostExecute leave
 * the dialog and views untouched.
 */
package cn.syvevik.touchshow.arodisplay.ar3d.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RelativeLayout;

import cn.syvevik.touchshow.R;
import cn.syvevik.touchshow.arodisplay.ui.PhotoImageView;
import cn.syvevik.touchshow.util.BitmapUtil;
import cn.syvevik.touchshow.util.DeviceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<String , Integer, Bitmap>{

	public ProgressDialog progressDialog;
	public RelativeLayout photoBottomBar;
	public PhotoImageView forgroundImageView;

	public Context context;
	
	 private boolean isCancel;

	@Override
	protected Bitmap doInBackground(String... params) {
		HttpURLConnection connection = null;
        InputStream is = null;
        try {
        	URL url = new URL(params[0]);
        	connection = (HttpURLConnection)url.openConnection();
			connection.setDoInput(true);
			is = connection.getInputStream();
			Bitmap resoureBitmap = BitmapFactory.decodeStream(is);
			Bitmap scaledBitmap = scaleBitmap(resoureBitmap);
			BitmapUtil.free(resoureBitmap);
			return scaledBitmap;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (is != null) {
                try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
		}
		// Reached only after a caught MalformedURLException or IOException; a null result makes
		// onPostExecute show the placeholder.
		return null;
	}
	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		if(!isCancel){
			progressDialog.dismiss();
			photoBottomBar.setVisibility(View.VISIBLE);
			if (result!=null) {
				if (forgroundImageView!=null) {
					forgroundImageView.setImageBitmap(result);
				}
			}else {
			    if (context.getResources().getBoolean(R.bool.isTablet)) {
			        forgroundImageView.setImageResource(R.drawable.scannoimage_tab7);
                }else{
                    forgroundImageView.setImageResource(R.drawable.scannoimage);
                }
			}
		}
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		this.isCancel = true;
	}
	
	/**
	 * Scales the bitmap to fit within 80% of the screen size.
	 */
	private Bitmap scaleBitmap(Bitmap bitmap){
		Point screenSize = DeviceUtil.getScreenSize(context);
		int screenWidth = screenSize.x;
		int screenHeight = screenSize.y;
		// For a 1080x1920 screen the target rectangle is 864x1536; the int cast drops any
		// fraction.
		int rectWidth = (int)(screenWidth * 0.8f);
		int rectHeight = (int)(screenHeight * 0.8f);
		Bitmap scaledbitmap = BitmapUtil.scaleBitmapByRect(bitmap, rectWidth, rectHeight);
		return scaledbitmap;
	}
}
