/*
 * Downloads one contact's photo on a background thread. Back on the main thread, it caches the
 * photo in MainActivity.photoData under the id and shows it, or falls back to the shared def
 * drawable.
 */
package com.telneno.beaconerp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads a contact's photo from the ERP server into MainActivity.photoData and the ImageView; the
 * view gets def when no photo loads.
 */
public class PhotoTask extends AsyncTask<String, Void, Bitmap> {
	public static Drawable def;
	private final ImageView image;
	private String id;

	public PhotoTask(ImageView image) {
		this.image = image;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		// id is kept in a field for onPostExecute, which runs after this method returns.
		id = params[0];
		try {
			InputStream in = new URL(RegisterActivity.strERPIP + "exra/photo?id=" + id).openStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.d("PhotoTask", "no photo for " + id + ": " + e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null) {
			MainActivity.photoData.put(id, bitmap);
			image.setImageBitmap(bitmap);
		} else if (def != null) {
			image.setImageDrawable(def);
		}
	}
}
