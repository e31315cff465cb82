/*
 * Copies a picked content URI to a new PNG off the UI thread and reports to its listener:
 * onStartLoad before the work, then either onBitmapReady with the file path or onBitmapLoadError
 * with the URI, an out-of-memory flag and an error code.
 */
package com.zentenia.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a picked image and writes it as a PNG (keeping its transparency) under the external
 * "assets/sd/gallery/" folder.
 */
public class ImageLoadTask extends AsyncTask<Uri, Void, String> {

	public interface OnCompleteListener {
		public void onStartLoad();
		public void onBitmapReady(String strPath);
		public void onBitmapLoadError(String path, boolean oom, String errCode);
	}

	private Context context;
	private OnCompleteListener listener;
	private Uri uri;
	/**
	 * Set by doInBackground and read in onPostExecute when no path came back.
	 */
	private boolean oom = false;
	private String errCode;

	public ImageLoadTask(Context context, OnCompleteListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		listener.onStartLoad();
	}

	@Override
	protected String doInBackground(Uri... params) {
		// Kept so that the error report can name the URI.
		uri = params[0];
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			// decodeStream gives null for data it can't decode, which is reported with the code
			// "decode".
			if (bitmap == null) {
				errCode = "decode";
				return null;
			}
			// A millisecond timestamp names each file, so successive loads get distinct names.
			File file = new File(context.getExternalFilesDir(null), "assets/sd/gallery/gallery_"
					+ System.currentTimeMillis() + ".png");
			// The folder is created on first use.
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return file.getPath();
		} catch (IOException e) {
			errCode = e.getMessage();
		} catch (OutOfMemoryError e) {
			// On out of memory only the flag is set, and errCode stays null.
			oom = true;
		}
		return null;
	}

	@Override
	protected void onPostExecute(String path) {
		if (path != null) {
			listener.onBitmapReady(path);
		} else {
			listener.onBitmapLoadError(uri.toString(), oom, errCode);
		}
	}
}
