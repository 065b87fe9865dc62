/*
 * Builds a TextView for a text media node and appends it to a region view, hiding the region's
 * earlier children so only the newest text shows. Local text is read whole by readFile after
 * resolveInBase confines the path to the current document's directory. Sources starting with http
 * are handed to a DownloadTextTask that fills the view. The descriptor parameters then set color,
 * size, weight, variant, scrolling, style, family and visibility in a fixed order, and later steps
 * can override earlier ones.
 */
package com.motorola.dtv.ginga.formatter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.motorola.dtv.ginga.enums.ColorsEnum;
import com.motorola.dtv.ginga.handler.PrivateBaseHandler;
import com.motorola.dtv.ginga.parser.exceptions.GingaException;
import com.motorola.dtv.ginga.util.DownloadTextTask;
import com.motorola.dtv.ginga.util.NCLUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

public class TextFormatter implements IMediaFormatter {

	/**
	 * An empty map leaves the TextView with default styling.
	 */
	private Map<String, String> descriptorParameters;

	public TextFormatter(Map<String, String> descriptorParameters) {
		this.descriptorParameters = descriptorParameters;
	}

	@Override
	public void formatMedia(View view, Uri srcUri) throws GingaException {
		final TextView textView = new TextView(view.getContext());

		String location = PrivateBaseHandler.getInstance().getCurrentLocation();

		// Stays empty for remote sources, so the view is given empty text here and the download
		// task supplies the content.
		String content = "";
		if (srcUri.toString().startsWith("http")) {
			// remote text is loaded asynchronously into the view
			DownloadTextTask task = new DownloadTextTask(textView);
			task.execute(srcUri.toString());
		} else {
			String path = resolveInBase(location, srcUri.toString());
			// A path that escapes the base directory is reported the same way as a missing file.
			if (path == null) {
				throw new GingaException("File does not exist.");
			}
			content = readFile(path);
		}

		final String content_ = content;

        textView.setText(content_);

		if (descriptorParameters.containsKey("fontColor")) {
			// The value names a ColorsEnum constant in any case, so "red" looks up RED. An unknown
			// name makes valueOf throw IllegalArgumentException.
			int color = Color.parseColor(ColorsEnum.valueOf(descriptorParameters.get("fontColor").toUpperCase(Locale.US)).getValue());
			textView.setTextColor(color);
		}

		if (descriptorParameters.containsKey("fontSize")) {
			// The parsed number goes to setTextSize(float), which treats it as scaled pixels.
			float size = NCLUtils.getRawValue(descriptorParameters.get("fontSize"));
			textView.setTextSize(size);
		}

		if (descriptorParameters.containsKey("fontWeight") && descriptorParameters.get("fontWeight").equals("bold")) {
			textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
		}

		if (descriptorParameters.containsKey("fontVariant") && descriptorParameters.get("fontVariant").equals("small-caps")) {
			// smcp is the OpenType small-capitals feature tag; fonts without it render unchanged.
			textView.setFontFeatureSettings("smcp");
		}

		if (descriptorParameters.containsKey("scroll") && descriptorParameters.get("scroll").equals("horizontal")) {
			textView.setHorizontallyScrolling(true);
			textView.setMovementMethod(new ScrollingMovementMethod());
		}

		if (descriptorParameters.containsKey("scroll") && descriptorParameters.get("scroll").equals("vertical")) {
			textView.setHorizontallyScrolling(false);
			textView.setMovementMethod(new ScrollingMovementMethod());
		}

		if (descriptorParameters.containsKey("scroll") && descriptorParameters.get("scroll").equals("automatic")) {
			textView.setMovementMethod(new ScrollingMovementMethod());
		}

		if (descriptorParameters.containsKey("fontStyle") && descriptorParameters.get("fontStyle").equals("normal")) {
			textView.setTypeface(textView.getTypeface(), Typeface.NORMAL);
		}

		if (descriptorParameters.containsKey("fontStyle") && descriptorParameters.get("fontStyle").equals("italic")) {
			Typeface current = textView.getTypeface();
			// The italic bit is ORed into the current style so an earlier bold survives: bold plus
			// italic gives BOLD_ITALIC.
			textView.setTypeface(current, Typeface.ITALIC | (current != null ? current.getStyle() : Typeface.NORMAL));
		}

		if (descriptorParameters.containsKey("fontFamily")) {
			// Runs after weight and style and replaces the typeface with the NORMAL style. Any
			// bold or italic set above is lost when fontFamily is also given.
			textView.setTypeface(Typeface.create(descriptorParameters.get("fontFamily"), Typeface.NORMAL));
		}

		if (descriptorParameters.containsKey("visible") && descriptorParameters.get("visible").equals("false")) {
			// INVISIBLE, unlike GONE, keeps the text's space in the layout.
			textView.setVisibility(View.INVISIBLE);
		}

        ViewGroup viewGroup = ((ViewGroup)view);
        // Unlike in ImageFormatter, the region's children are not removed here. Earlier children
        // are set GONE so the new text is the only one shown.
        viewGroup.addView(textView);

        int childCount = ((ViewGroup)view).getChildCount();

        if (childCount > 1) {
            for (int i = 0; i < childCount - 1; i++) {
                ((ViewGroup) view).getChildAt(i).setVisibility(View.GONE);
            }
        }
	}

	/**
	 * Applies the same containment rule as ImageFormatter.resolveInBase: it returns location plus
	 * src only when that path's canonical form lies in the base directory, and null otherwise.
	 */
	private static String resolveInBase(String location, String src) {
		String base = location == null ? "" : location;
		String path = location + src;
		try {
			File baseDir = (base.isEmpty() || base.endsWith(File.separator))
					? new File(base.isEmpty() ? "." : base)
					: new File(base).getAbsoluteFile().getParentFile();
			if (baseDir == null) {
				return null;
			}
			String basePath = baseDir.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			String target = new File(path).getCanonicalPath();
			if (target.equals(basePath) || target.startsWith(prefix)) {
				return path;
			}
		} catch (IOException e) {
			return null;
		}
		return null;
	}

	private String readFile(String srcLocation) throws GingaException {
		File file = new File(srcLocation);

		if(!file.exists()) {
			throw new GingaException("File does not exist.");
		}

		StringBuilder text = new StringBuilder();

		BufferedReader buffer = null;
		try {
			buffer = new BufferedReader(new FileReader(file));
			String line;

			// readLine strips \n, \r\n or \r, and each line is re-terminated with \n, so "a\r\nb"
			// becomes "a\nb\n".
			while ((line = buffer.readLine()) != null) {
				text.append(line);
				text.append("\n");
			}

		} catch(Exception e) {
			// Any exception while reading, not only an I/O one, is wrapped in GingaException, and
			// a failure while closing the reader is wrapped too.
			throw new GingaException(e.getMessage(), e);
		} finally {
			if(buffer != null) {
				try {
					buffer.close();
				} catch (IOException e) {
					throw new GingaException(e.getMessage(), e);
				}
			}
		}

		return text.toString();
	}
}
