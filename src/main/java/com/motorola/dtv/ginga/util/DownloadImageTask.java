/*
 * Fetches a drawable from the first given URL on a background thread, then sets it on the
 * ImageView passed to the constructor once the task finishes.
 */
package com.motorola.dtv.ginga.util;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<String, Void, Drawable>{
	ImageView bmImage;
	public DownloadImageTask(ImageView bmImage) {
	    this.bmImage = bmImage;
	}
	@Override
	protected Drawable doInBackground(String... urls) {
	    String urldisplay = urls[0];
	    Drawable mIcon11 = null;
	    try (InputStream is = new URL(urldisplay).openStream()) {
	        mIcon11 = Drawable.createFromStream(is, "src");
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return mIcon11;
	}

	@Override
	protected void onPostExecute(Drawable result) {
	    // On any failed fetch the result is null, which is still set and clears the image.
	    bmImage.setImageDrawable(result);
	}
}
