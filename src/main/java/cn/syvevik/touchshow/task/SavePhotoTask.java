/*
 * Writes photoBitmap as a JPEG under the app's root folder on a background thread while
 * progressDialog shows, then reports the result and, with isShare set, offers the file to a share
 * chooser. progressDialog and photoBitmap must be set before execute.
 */
package cn.syvevik.touchshow.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import cn.syvevik.touchshow.R;
import cn.syvevik.touchshow.util.FileUtil;
import cn.syvevik.touchshow.util.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 保存照片，isShare时保存后分享
 */
public class SavePhotoTask extends AsyncTask<Void, Void, File> {

	public ProgressDialog progressDialog;

	public boolean isShare;

	public Bitmap photoBitmap;

	private Activity activity;

	public SavePhotoTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		progressDialog.setMessage(activity.getString(R.string.saving));
		progressDialog.show();
	}

	@Override
	protected File doInBackground(Void... params) {
		String rootDir = StorageUtil.getRootDir();
		if (!FileUtil.isExists(rootDir)) {
			FileUtil.createFold(rootDir);
		}
		// The millisecond timestamp gives each save its own file name.
		File file = new File(rootDir, "photo_" + System.currentTimeMillis() + ".jpg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// Quality 100 keeps the most detail; a false return counts as a failed save and the
			// failure toast is shown.
			if (!photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
				return null;
			}
			out.flush();
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onPostExecute(File file) {
		progressDialog.dismiss();
		// the scan screen shares this dialog for loading
		progressDialog.setMessage(activity.getString(R.string.loading));
		if (file == null) {
			Toast.makeText(activity, R.string.save_photo_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		Toast.makeText(activity, R.string.save_photo_success, Toast.LENGTH_SHORT).show();
		if (isShare) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/jpeg");
			// A file URI points the receiving app at the saved JPEG.
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
		}
	}
}
