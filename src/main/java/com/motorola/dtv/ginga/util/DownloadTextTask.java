/*
 * Downloads the text at the first given URL on a worker thread, then shows it in the given
 * TextView.
 */
package com.motorola.dtv.ginga.util;

import android.os.AsyncTask;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

public class DownloadTextTask extends AsyncTask<String, Void, String>{
	TextView textView;
	public DownloadTextTask(TextView textView) {
	    this.textView = textView;
	}
	@Override
	protected String doInBackground(String... urls) {
	    String text = null;
	    // The \A delimiter matches only at input start, so next() returns the whole UTF-8 stream
	    // as one token; an empty stream yields "".
	    try (InputStream in = new URL(urls[0]).openStream();
	         Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
	        text = scanner.hasNext() ? scanner.next() : "";
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    // On any failure this stays null and is still passed to setText.
	    return text;
	}

	@Override
	protected void onPostExecute(String result) {
	    textView.setText(result);
	}
}
