/*
 * Backs a Lua-scriptable drawing surface with a mutable ARGB bitmap: the attr* methods read or
 * change state such as color, font, clip, scale, rotation and flip, the drawing methods paint onto
 * that bitmap through workingCanvas, and compose copies another canvas's bitmap in. Nothing
 * reaches the screen until flush invalidates the view, which makes onDraw paint the bitmap at the
 * stored opacity. The constructors without a Context pass the static context to View, so
 * setContext, or the three-argument constructor, must run before them. Scaling and flipping
 * replace the bitmap and rebind workingCanvas to the new one.
 */
package com.motorola.dtv.ginga.lua.canvas;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import com.motorola.dtv.ginga.util.NCLUtils;

import java.util.Locale;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;

@SuppressLint("ViewConstructor")
public class LuaCanvas extends View {

	/**
	 * Nested class for the provision of constants used in LUA.
	 * 
	 */
	public class Colors {

		/**
		 * These names serve as switch labels in attrColor(String), which upper-cases its argument
		 * before matching, so "red" and "Red" both hit RED.
		 */
		public static final String AQUA = "AQUA";
		public static final String BLACK = "BLACK";
		public static final String BLUE = "BLUE";
		public static final String GRAY = "GRAY";
		public static final String GREEN = "GREEN";
		public static final String LIME = "LIME";
		public static final String MAROON = "MAROON";
		public static final String NAVY = "NAVY";
		public static final String OLIVE = "OLIVE";
		public static final String PURPLE = "PURPLE";
		public static final String RED = "RED";
		public static final String SILVER = "SILVER";
		public static final String TEAL = "TEAL";
		public static final String WHITE = "WHITE";
		public static final String YELLOW = "YELLOW";
		public static final String FUCHSIA = "FUCHSIA";

	}

	/**
	 * Alpha from 0 to 255, applied both in onDraw and when another canvas composes this one.
	 */
	private int opacity = 255;
	private Paint paintText;
	/**
	 * Shared by every shape method and by drawText, which copies it into paintText at draw time.
	 */
	private int canvasColor;
	private int fontSize;
	private int width;
	private int height; // Height of canvas
	/**
	 * Last rotation accepted by attrRotation; it stays unchanged when a value is rejected.
	 */
	private int degress;
	private boolean horizontalFlip;
	private boolean verticalFlip;
	private String face;
	private String style;

	/**
	 * Replaced by attrScale and attrFlip, so anything holding the old Bitmap no longer sees later
	 * drawing.
	 */
	public Bitmap bitmap;

	/**
	 * Every drawing method targets this canvas; it must be rebound whenever bitmap is replaced.
	 */
	public Canvas workingCanvas;

	public void drawPolygon() {

	}

	private static Context context;

	public LuaCanvas(String absolutePath) {

		super(context);
		// decodeFile yields a bitmap that may be immutable; the mutable ARGB_8888 copy is what
		// lets workingCanvas draw on it.
		bitmap = BitmapFactory.decodeFile(NCLUtils.findPath(absolutePath))
				.copy(Bitmap.Config.ARGB_8888, true);
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		workingCanvas = new Canvas(bitmap);
		paintText = new Paint();

	}

	public LuaCanvas(int width, int height) {

		super(context);
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		workingCanvas = new Canvas(bitmap);
		this.width = width;
		this.height = height;
		paintText = new Paint();
		this.setX(width);
		this.setY(height);

	}

	public LuaCanvas(int width, int height, Context context) {
		super(context);
		// Stores the context statically as well, so later canvases built without a Context reuse
		// it.
		setContext(context);
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		workingCanvas = new Canvas(bitmap);
		this.width = width;
		this.height = height;
		paintText = new Paint();
	}

	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {

		Paint paint = new Paint();
		// Opacity applies to the whole bitmap at display time, not to the stored pixels.
		paint.setAlpha(opacity);
		canvas.drawBitmap(bitmap, 0, 0, paint);
		super.onDraw(canvas);

	}

	/*
	 * Attributes
	 */

	public Varargs attrSize() {

		return LuaValue.varargsOf(new LuaValue[] { LuaValue.valueOf(width),
				LuaValue.valueOf(height) });

	}

	public void attrOpacity(int value) {

		opacity = value;

	}

	public int attrOpacity() {

		return opacity;

	}

	public void attrRotation(int value) {

		// Only multiples of 90 are accepted: 180 or -90 pass, 45 is ignored and the rotation stays
		// as it was.
		if (value % 90 == 0) {
			degress = value;
			this.setRotation(value);
		}
	}

	public int attrRotation() {

		return degress;

	}

	public void attrFont(String face, int size, String style) {

		// An empty face or a negative size leaves the current font untouched.
		if (face != null && !face.equalsIgnoreCase("") && size >= 0) {
			face = face.toLowerCase(Locale.US);

			Typeface typeface = createFont(face, style);

			// Face, size and style are stored only once a typeface exists, keeping the fields
			// consistent with paintText.
			if (typeface != null) {
				this.face = face;
				fontSize = size;
				this.style = style;
				paintText.setTypeface(typeface);
				paintText.setTextSize(size);
			}

		}
	}

	private Typeface createFont(String face, String style) {
		// Any style other than the four recognised strings, or a null style, falls back to NORMAL.
		Typeface returnTypeface = Typeface.create(face, Typeface.NORMAL);

		if (style != null) {
			if (style.equals("bold")) {
				returnTypeface = Typeface.create(face, Typeface.BOLD);
			}
			if (style.equals("italic")) {
				returnTypeface = Typeface.create(face, Typeface.ITALIC);
			}
			if (style.equals("bold-italic")) {
				returnTypeface = Typeface.create(face, Typeface.BOLD_ITALIC);
			}
			if (style.equals("nil")) {
				returnTypeface = Typeface.create(face, Typeface.NORMAL);			
			}
		}

		return returnTypeface;
	}

	public Varargs attrScale() {

		return LuaValue.varargsOf(new LuaValue[] { LuaValue.valueOf(width),
				LuaValue.valueOf(height) });

	}

	public void attrScale(int width, int height) {

		// -1 keeps that dimension: attrScale(-1, 50) on a 200x100 canvas gives 200x50, while a
		// zero or negative result skips scaling entirely.
		if (width == -1)
			width = this.width;
		if (height == -1)
			height = this.height;
		if (width > 0 && height > 0) {
			// Resamples the current pixels into a new bitmap, so repeated scaling compounds any
			// quality loss.
			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
			workingCanvas.setBitmap(bitmap);
			this.width = width;
			this.height = height;
		}

	}

	/*
	 * Drawing methods
	 */

	public void clear(int x, int y, int w, int h) {

		workingCanvas.save();
		// The save/restore pair keeps this clip from outliving the clear, and any clip set by
		// attrClip still applies inside it.
		workingCanvas.clipRect(x, y, x + w, y + h);
		// CLEAR mode makes the pixels fully transparent instead of painting black.
		workingCanvas.drawColor(0x000000, PorterDuff.Mode.CLEAR);
		workingCanvas.restore();

	}

	public void clear() {

		workingCanvas.drawColor(0x000000, PorterDuff.Mode.CLEAR);

	}

	public Varargs measureText(String text) {
		
		Rect bounds=new Rect();
		// The width comes from the glyph bounds, but the height returned is the font size rather
		// than the bounds height.
		paintText.getTextBounds(text, 0, text.length(), bounds);
		
		return LuaValue.varargsOf(new LuaValue[] { LuaValue.valueOf(bounds.width()),
				LuaValue.valueOf(paintText.getTextSize()) });

	}

	public void attrClip(int x, int y, int w, int h) {

		// Dropping back to the base save level discards the previous clip, so successive attrClip
		// calls replace each other instead of intersecting.
		workingCanvas.restoreToCount(1);
		workingCanvas.save();
		Rect myRect = new Rect(x, y, x + w, y + h);
		workingCanvas.clipRect(myRect);

	}

	public void drawLine(int x1, int y1, int x2, int y2) {

		Paint paint = new Paint();
		paint.setColor(canvasColor);
		workingCanvas.drawLine(x1, y1, x2, y2, paint);
	}

	public void drawRect(final String mode, int x, int y, int w, int h) {

		Rect rect = new Rect(x, y, x + w, y + h);
		Paint paint = new Paint();
		paint.setColor(canvasColor);
		if (mode.equals("frame")) {
			// Frame mode draws a 10-pixel outline; any other mode keeps the default fill style.
			paint.setStrokeWidth(10);
			paint.setStyle(Paint.Style.STROKE);
		}

		workingCanvas.drawRect(rect, paint);
	}

	public void drawRoundRect(final String mode, int x, int y, int w, int h,
			int arcWidth, int arcHeight) {

		RectF rect = new RectF(x, y, x + w, y + h);
		Paint paint = new Paint();
		paint.setColor(canvasColor);
		if (mode.equals("frame")) {
			paint.setStrokeWidth(10);
			paint.setStyle(Paint.Style.STROKE);
		}

		workingCanvas.drawRoundRect(rect, arcWidth, arcHeight, paint);
	}

	public void drawEllipse(final String mode, int x, int y, int w, int h, int start,
			int end) {

		RectF rect = new RectF(x, y, x + w, y + h);
		Paint paint = new Paint();
		paint.setColor(canvasColor);
		if (mode.equals("frame")) {
			paint.setStrokeWidth(10);
			paint.setStyle(Paint.Style.STROKE);
		}

		// The sweep is end minus start in degrees, and useCenter true closes the arc through the
		// centre: start 0, end 90 gives a quarter wedge.
		workingCanvas.drawArc(rect, start, end - start, true, paint);

	}

	public Varargs pixel(int x, int y) {

		int pixel = bitmap.getPixel(x, y);
		// Returned in alpha, red, green, blue order, while the setter takes red, green, blue,
		// alpha.
		return LuaValue.varargsOf(new LuaValue[] { LuaValue.valueOf(Color.alpha(pixel)),
				LuaValue.valueOf(Color.red(pixel)),
				LuaValue.valueOf(Color.green(pixel)),
				LuaValue.valueOf(Color.blue(pixel)) });
	}

	public void pixel(int x, int y, int r, int g, int b, int a) {

		bitmap.setPixel(x, y, Color.argb(a, r, g, b));

	}

	public void attrColor(int r, int g, int b, int a) {

		canvasColor = Color.argb(a, r, g, b);
		// paintText is updated here too, but drawText resets its color from canvasColor anyway.
		paintText.setColor(canvasColor);

	}

	public void attrColor(String color) {

		// Unrecognised names match no case and leave the current color unchanged.
		switch (color.toUpperCase(Locale.US)) {

		// Some names use Android constants directly while others go through the RGBA overload,
		// which also sets paintText.
		case Colors.WHITE:
			canvasColor = Color.WHITE;
			break;
		case Colors.AQUA:
			this.attrColor(0, 255, 255, 255);
			break;
		case Colors.BLACK:
			canvasColor = Color.BLACK;
			break;
		case Colors.BLUE:
			canvasColor = Color.BLUE;
			break;
		case Colors.FUCHSIA:
			this.attrColor(255, 0, 255, 255);
			break;
		case Colors.GRAY:
			canvasColor = Color.GRAY;
			break;
		case Colors.GREEN:
			this.attrColor(0, 128, 0, 255);
			break;
		case Colors.LIME:
			this.attrColor(0, 255, 0, 255);
			break;
		case Colors.MAROON:
			this.attrColor(128, 0, 0, 255);
			break;
		case Colors.NAVY:
			this.attrColor(0, 0, 128, 255);
			break;
		case Colors.OLIVE:
			this.attrColor(128, 128, 0, 255);
			break;
		case Colors.PURPLE:
			this.attrColor(128, 0, 128, 255);
			break;
		case Colors.RED:
			canvasColor = Color.RED;
			break;
		case Colors.SILVER:
			canvasColor = Color.LTGRAY;
			break;
		case Colors.TEAL:
			this.attrColor(0, 128, 128, 255);
			break;

		case Colors.YELLOW:
			canvasColor = Color.YELLOW;
			break;
		}

	}

	/*
	 * Invalidates canvas
	 */

	public void flush() {

		this.invalidate();

	}

	public void compose(int dstx, int dsty, LuaCanvas sourceCanvas) {

		Paint paint = new Paint();
		// The source's own opacity controls blending, not this canvas's.
		paint.setAlpha(sourceCanvas.attrOpacity());

		workingCanvas.drawBitmap(sourceCanvas.getBitmap(), dstx, dsty, paint);

	}

	public void compose(int dstx, int dsty, LuaCanvas sourceCanvas,
			int srcx, int srcy, int srcw, int srch) {

		// An out-of-range start falls back to 0: with a 100-pixel-wide source, srcx 120 becomes 0.
		if (srcx < 0 || srcx >= sourceCanvas.getCanvasWidth())
			srcx = 0;

		if (srcy < 0 || srcy >= sourceCanvas.getCanvasHeight())
			srcy = 0;

		// A negative or overlong width is trimmed to the source edge: srcx 80 with srcw 50 on a
		// 100-wide source gives srcw 20.
		if (srcw < 0 || srcx + srcw > sourceCanvas.getCanvasWidth())
			srcw = sourceCanvas.getCanvasWidth() - srcx;

		if (srch < 0 || srcy + srch > sourceCanvas.getCanvasHeight())
			srch = sourceCanvas.getCanvasHeight() - srcy;

		// Destination and source rectangles have the same size, so the region is copied without
		// scaling.
		Rect r = new Rect(dstx, dsty, dstx + srcw, dsty + srch);
		Rect srcRect = new Rect(srcx, srcy, srcx + srcw, srcy + srch);

		Paint paint = new Paint();
		paint.setAlpha(sourceCanvas.attrOpacity());

		workingCanvas.drawBitmap(sourceCanvas.getBitmap(), srcRect, r, paint);
	}

	public int getCanvasHeight() {

		return getBitmap().getHeight();

	}

	public int getCanvasWidth() {

		return getBitmap().getWidth();

	}

	private Bitmap getBitmap() {

		return bitmap;

	}

	public void drawText(int x, int y, String text) {

		if (text != null) {
			paintText.setColor(canvasColor);
			// Adding the text size shifts the baseline down, so y acts roughly as the top of the
			// text rather than its baseline.
			workingCanvas.drawText(text, x, y
					+ paintText.getTextSize(), paintText);
		}

	}

	public void attrFlip(boolean horizontal, boolean vertical) {
		
		// The flags record the last request, but each call flips the current pixels, so two
		// horizontal flips restore the original orientation.
		horizontalFlip=horizontal;
		verticalFlip=vertical;		
		
		int horizontalFactor = horizontal ? -1 : 1;
		int verticalFactor = vertical ? -1 : 1;		
		
		Matrix matrix = new Matrix();
		matrix.preScale(horizontalFactor, verticalFactor);
		
		// The mutable copy is needed because workingCanvas must be able to draw on the flipped
		// bitmap.
		this.bitmap=	Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false)
				.copy(Bitmap.Config.ARGB_8888, true);
		workingCanvas.setBitmap(bitmap);
		
	}
	
	public Varargs attrFlip() {

		return LuaValue.varargsOf(new LuaValue[] { LuaValue.valueOf(horizontalFlip),
				LuaValue.valueOf(verticalFlip) });

	}

	public static void setContext(Context context) {
		LuaCanvas.context = context;
	}

}
