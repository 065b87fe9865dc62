/*
 * Builds an ImageView for a media node from a local file or an http address and swaps it into a
 * region view, replacing whatever that view held. formatMedia reads the descriptor parameters
 * given at construction to set transparency, margins, size, z order, visibility and one of several
 * fit modes. It also registers layout listeners on the region view that reapply the left, top,
 * right and bottom offsets. Those listeners are kept per region view in a weak map, so each new
 * formatMedia call on the same view first detaches the ones the previous call added. formatBorder
 * and formatSRC are simpler variants that tint an image or add uniform margins. The drawable is
 * loaded on the calling thread, and the view changes are posted to the activity's UI thread.
 */
package com.motorola.dtv.ginga.formatter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.motorola.dtv.ginga.handler.PrivateBaseHandler;
import com.motorola.dtv.ginga.manager.LayoutManager;
import com.motorola.dtv.ginga.parser.exceptions.GingaException;
import com.motorola.dtv.ginga.util.NCLUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Local paths go through resolveInBase, which returns null for any source whose canonical form
 * falls outside the current document's directory.
 */
public class ImageFormatter implements IMediaFormatter {

    /**
     * Descriptor attributes keyed by name, for example "bounds", "fit" or "zIndex". An empty map
     * makes formatMedia skip every styling step and just show the image.
     */
    private Map<String, String> descriptorParameters;

    /**
     * Maps each region view to the layout listeners formatMedia attached to it. Weak keys let an
     * entry vanish once the view is no longer referenced elsewhere. Access is synchronized because
     * a plain WeakHashMap is not thread-safe.
     */
    private final Map<View, List<View.OnLayoutChangeListener>> regionListeners = new WeakHashMap<>();

    public ImageFormatter(Map<String, String> descriptorParameters) {
        this.descriptorParameters = descriptorParameters;
    }

    /**
     * Shows the source image tinted to a solid color, as a child that fills the whole region. The
     * view must be a ViewGroup whose context is an Activity, or the casts fail.
     */
    public void formatBorder(final View view, Uri srcUri, int valueIntger) {
        ImageView imageView = new ImageView(view.getContext());
        final ImageView imageView_ = imageView;
        Activity activity = (Activity) view.getContext();

        String location = PrivateBaseHandler.getInstance().getCurrentLocation();
        Drawable d = Drawable.createFromPath(resolveInBase(location, srcUri.toString()));
        if (d != null) {
            // SRC_IN keeps only the image's alpha mask and paints it in the given color, so an
            // outline image becomes an outline of that color. A null drawable leaves the
            // background cleared.
            d.setColorFilter(valueIntger, PorterDuff.Mode.SRC_IN);
        }
        imageView.setBackground(d);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((ViewGroup)view).removeAllViews();
                ((ViewGroup)view).addView(imageView_, -1, -1);

                int childCount = ((ViewGroup)view).getChildCount();
                if (childCount > 1) {
                    for (int i=0; i < childCount - 1; i++) {
                        ((ViewGroup)view).getChildAt(i).setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Shows the image with equal margins on all four sides, but only when the drawable loaded;
     * otherwise the region is left as it was. The sign of valueInteger picks the sizing: a
     * negative value wraps the image's own size, and zero or a positive value fills the region.
     */
    public void formatSRC(final View view, final Uri srcUri, final int valueInteger) {
        final ImageView imageView = new ImageView(view.getContext());
        final ImageView imageView_ = imageView;
        Activity activity = (Activity) view.getContext();

        String location = PrivateBaseHandler.getInstance().getCurrentLocation();
        final Drawable d = Drawable.createFromPath(resolveInBase(location, srcUri.toString()));
        if (d != null) {
            imageView.setBackground(d);
            if (valueInteger < 0) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((ViewGroup) view).removeAllViews();
                        ((ViewGroup) view).addView(imageView_, -2, -2);
                        // addView has already given the child layout params from the parent, so
                        // they are fetched and edited rather than created. Example: valueInteger
                        // -5 gives a wrap-content image with a 5-pixel margin on each side.
                        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)imageView_.getLayoutParams();
                        int value = valueInteger * -1;
                        marginParams.setMargins(value, value, value, value);
                        imageView_.setLayoutParams(marginParams);
                    }
                });
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((ViewGroup) view).removeAllViews();
                        ((ViewGroup) view).addView(imageView_, -1, -1);
                        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)imageView_.getLayoutParams();
                        // Example: valueInteger 8 insets the match-parent image by 8 pixels on
                        // every side.
                        marginParams.setMargins(valueInteger, valueInteger, valueInteger, valueInteger);
                        imageView_.setLayoutParams(marginParams);
                    }
                });
            }
        }
    }

    /**
     * Loads the source and clears listeners left by an earlier call on the same view. It then
     * builds layout params from the descriptor and posts the swap of the region's children to the
     * UI thread. The http prefix also matches https addresses; those go through loadImage, which
     * throws GingaException on I/O failure.
     */
    @Override
    public void formatMedia(final View view, Uri srcUri) throws GingaException {

        final ImageView imageView = new ImageView(view.getContext());

        String location = PrivateBaseHandler.getInstance().getCurrentLocation();
        final Drawable d;
        if(srcUri.toString().startsWith("http")) {
            d = loadImage(srcUri.toString());
        } else {
            d = Drawable.createFromPath(resolveInBase(location, srcUri.toString()));
        }

        // Must run before any addRegionListener below. Otherwise listeners from an earlier
        // formatting of this region would keep forcing stale offsets alongside the new ones.
        clearRegionListeners(view);

        // With a non-empty map and visible equal to "false", every step below is skipped, so an
        // empty ImageView with no background still replaces the region's content.
        if(descriptorParameters.size() > 0) {
            //with descriptor parameters
            if (!descriptorParameters.containsKey("visible") || ( descriptorParameters.containsKey("visible") && !descriptorParameters.get("visible").equals("false") ) ) {

                if (d != null) {
                    imageView.setBackground(d);
                }

                if (descriptorParameters.containsKey("transparency")) {
                    // The alpha is set on the drawable already installed as the background, so it
                    // takes effect without reassigning it.
                    int alpha = NCLUtils.getAlphaValue(descriptorParameters.get("transparency"));
                    if (d != null) {
                        d.setAlpha(alpha);
                    }
                }

                // These starting values are used when the descriptor gives no position or size. A
                // width and height of -2 equal ViewGroup.LayoutParams.WRAP_CONTENT, so the image
                // keeps its own size.
                int marginLeft = -2;
                int marginTop = -2;
                int marginRight = -1;
                int marginBottom = -1;
                int width = -2;
                int height = -2;
                // bounds sets left, top, width and height together and takes precedence over
                // location, left, top, size, width and height. Otherwise location beats separate
                // left and top, and size beats separate width and height. Right and bottom are
                // read in every case.
                if (descriptorParameters.containsKey("bounds")) {
                    // bounds needs at least four comma-separated parts or the array index throws.
                    // Example: "10, 20%, 200, 100" yields left "10", top "20%", width "200" and
                    // height "100", each parsed as a percentage or a raw value.
                    String left = descriptorParameters.get("bounds").split(",")[0].trim();
                    String top = descriptorParameters.get("bounds").split(",")[1].trim();
                    String _width = descriptorParameters.get("bounds").split(",")[2].trim();
                    String _height = descriptorParameters.get("bounds").split(",")[3].trim();

                    marginLeft = (int) (NCLUtils.isPercentualValue(left) ? NCLUtils.getPercentualValue(left) : NCLUtils.getRawValue(left));
                    marginTop = (int) (NCLUtils.isPercentualValue(top) ? NCLUtils.getPercentualValue(top) : NCLUtils.getRawValue(top));
                    width = (int) (NCLUtils.isPercentualValue(_width) ? NCLUtils.getPercentualValue(_width) : NCLUtils.getRawValue(_width));
                    height = (int) (NCLUtils.isPercentualValue(_height) ? NCLUtils.getPercentualValue(_height) : NCLUtils.getRawValue(_height));
                } else {
                    if (descriptorParameters.containsKey("location")) {
                        // location needs two comma-separated parts, left then top, or the array
                        // index throws.
                        String left = descriptorParameters.get("location").split(",")[0].trim();
                        String top = descriptorParameters.get("location").split(",")[1].trim();

                        marginLeft = (int)(NCLUtils.isPercentualValue(left) ? NCLUtils.getPercentualValue(left) : NCLUtils.getRawValue(left));
                        marginTop = (int) (NCLUtils.isPercentualValue(top) ? NCLUtils.getPercentualValue(top) : NCLUtils.getRawValue(top));
                    } else {  //if location not exists get the attributes separately

                        if (descriptorParameters.containsKey("left")) {
                            String left = descriptorParameters.get("left");
                            marginLeft = (int) (NCLUtils.isPercentualValue(left) ? NCLUtils.getPercentualValue(left) : NCLUtils.getRawValue(left));
                            final int newLeft = marginLeft;
                            // Besides setting the image margin, this pins the region view itself
                            // at this left edge after every layout pass, so a relayout does not
                            // leave it where its own layout params place it.
                            addRegionListener(view, new View.OnLayoutChangeListener() {
                                @Override
                                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                    view.setLeft(newLeft);
                                }
                            });
                        }

                        if (descriptorParameters.containsKey("top")) {

                            String top = descriptorParameters.get("top");
                            marginTop = (int) (NCLUtils.isPercentualValue(top) ? NCLUtils.getPercentualValue(top) : NCLUtils.getRawValue(top));
                            final int newTop = marginTop;
                            // Works like left: the region view's top edge is reset to this value
                            // after each layout.
                            addRegionListener(view, new View.OnLayoutChangeListener() {
                                @Override
                                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                    view.setTop(newTop);
                                }
                            });
                        }

                    }

                    if (descriptorParameters.containsKey("size")) {
                        // size holds width then height, for example "50%, 30%", and needs both
                        // parts.
                        String sourceWidth = descriptorParameters.get("size").split(",")[0].trim();
                        String sourceHeight = descriptorParameters.get("size").split(",")[1].trim();

                        width = (int) (NCLUtils.isPercentualValue(sourceWidth) ? NCLUtils.getPercentualValue(sourceWidth) : NCLUtils.getRawValue(sourceWidth));
                        height = (int) (NCLUtils.isPercentualValue(sourceHeight) ? NCLUtils.getPercentualValue(sourceHeight) : NCLUtils.getRawValue(sourceHeight));
                    } else {
                        if (descriptorParameters.containsKey("width")) {
                            String sourceWidth = descriptorParameters.get("width");
                            width = (int) (NCLUtils.isPercentualValue(sourceWidth) ? NCLUtils.getPercentualValue(sourceWidth) : NCLUtils.getRawValue(sourceWidth));
                        }

                        if (descriptorParameters.containsKey("height")) {
                            String sourceHeight = descriptorParameters.get("height");
                            height = (int) (NCLUtils.isPercentualValue(sourceHeight) ? NCLUtils.getPercentualValue(sourceHeight) : NCLUtils.getRawValue(sourceHeight));
                        }

                    }

                }

                if (descriptorParameters.containsKey("right")) {

                    String right = descriptorParameters.get("right");
                    marginRight = (int) (NCLUtils.isPercentualValue(right) ? NCLUtils.getPercentualValue(right) : NCLUtils.getRawValue(right));
                    final int newRight = marginRight;
                    // Right and bottom move the whole region by translation rather than resizing
                    // it. Right 30 shifts it 30 pixels left, and bottom 30 shifts it 30 pixels up.
                    // The same values also become the image's right and bottom margins.
                    addRegionListener(view, new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            view.setTranslationX(-newRight);
                        }
                    });
                }

                if (descriptorParameters.containsKey("bottom")) {

                    String bottom = descriptorParameters.get("bottom");
                    marginBottom = (int) (NCLUtils.isPercentualValue(bottom) ? NCLUtils.getPercentualValue(bottom) : NCLUtils.getRawValue(bottom));
                    final int newBottom = marginBottom;
                    addRegionListener(view, new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            view.setTranslationY(-newBottom);
                        }
                    });
                }

                // The margins come from the same numbers the region listeners use, so the offsets
                // apply both to the image inside the region and to the region itself.
                FrameLayout.LayoutParams frameLayoutParameters = new FrameLayout.LayoutParams(width,
                        height);
                frameLayoutParameters.setMargins(marginLeft, marginTop, marginRight, marginBottom);
                imageView.setLayoutParams(frameLayoutParameters);

                if(descriptorParameters.containsKey("zIndex")) {
                    // A non-numeric zIndex throws NumberFormatException out of formatMedia.
                    imageView.setZ(Float.parseFloat(descriptorParameters.get("zIndex")));
                }

                // The fit modes measure against the region view, not the ImageView. They rescale
                // on each layout change of the image, because the region's size is only known
                // after layout.
                if (d != null && descriptorParameters.containsKey("fit") && descriptorParameters.get("fit").equals("fill")) {
                    final Drawable d2 = d;
                    imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            // fill stretches the image to exactly the region's size and ignores
                            // the aspect ratio. A 100x50 image in a 300x300 region becomes
                            // 300x300.
                            imageView.setBackground(resizeDrawable(d2, view.getWidth(), view.getHeight(),view));
                        }
                    });
                }

                if (d != null && descriptorParameters.containsKey("fit") && descriptorParameters.get("fit").equals("meetBest")) {
                    // meetBest doubles the intrinsic size once, with no layout listener. A 120x80
                    // image becomes 240x160 whatever the region's size.
                    imageView.setBackground(resizeDrawable(d, d.getIntrinsicWidth()*2, d.getIntrinsicHeight()*2, view));
                }

                if (d != null && descriptorParameters.containsKey("fit") && descriptorParameters.get("fit").equals("meet")) {
                    final Drawable d2 = d;
                    imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            // Only images smaller than the region grow; larger ones are left as
                            // they are. Example for a 300x200 region: a 150x200 image matches the
                            // first test and is widened to 300x200. A 100x50 image matches the
                            // third test and is stretched to 300x200.
                            if (d2.getIntrinsicWidth() < view.getWidth() && d2.getIntrinsicHeight() == view.getMeasuredHeight()) {
                                imageView.setBackground(resizeDrawable(d2, view.getWidth(), d2.getIntrinsicHeight(),view));
                            }
                            if (d2.getIntrinsicHeight() < view.getHeight() && d2.getIntrinsicWidth() == view.getWidth()) {
                                imageView.setBackground(resizeDrawable(d2, view.getWidth(), view.getHeight(),view));
                            }
                            if (d2.getIntrinsicWidth() < view.getWidth() && d2.getIntrinsicHeight() < view.getHeight()) {
                                imageView.setBackground(resizeDrawable(d2, view.getWidth(), view.getHeight(),view));
                            }
                        }
                    });
                }

                //fit = hidden: crop the image to the part that fits inside the view
                if (d != null && descriptorParameters.containsKey("fit") && descriptorParameters.get("fit").equals("hidden")) {
                    final Drawable d2 = d;
                    imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            if (d2.getIntrinsicWidth() > view.getWidth() && d2.getIntrinsicHeight() > view.getHeight()) {
                                // The crop origin is the overflow amount, so the bottom-right part
                                // is kept. Example: a 400x300 image in a 320x240 region is cut
                                // from (80,60) at size 320x240. The cast requires a
                                // BitmapDrawable. An image larger in only one dimension is not
                                // cropped.
                                Bitmap newBitmap = Bitmap.createBitmap(((BitmapDrawable)d2).getBitmap(), d2.getIntrinsicWidth() - view.getWidth(), d2.getIntrinsicHeight() - view.getHeight(), view.getWidth(), view.getHeight());
                                Drawable resizedImage = new BitmapDrawable(view.getResources(), newBitmap);
                                imageView.setBackground(resizedImage);
                            }
                        }
                    });
                }

            }
        } else {
            //without descriptor parameters
            if (d != null) {
                imageView.setBackground(d);
            }
        }

        // The activity here comes from the base Ginga view, unlike formatBorder and formatSRC,
        // which use the region view's own context.
        Activity activity = (Activity) ((FrameLayout) LayoutManager.getInstance().getGingaBaseView()).getContext();
        final ImageView imageView_ = imageView;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((ViewGroup)view).removeAllViews();
                ((ViewGroup) view).addView(imageView_, -1, -1);

                int childCount = ((ViewGroup)view).getChildCount();
                if (childCount > 1) {
                    for (int i=0; i < childCount - 1; i++) {
                        ((ViewGroup)view).getChildAt(i).setVisibility(View.GONE);
                    }
                }
            }
        });

    }

    /**
     * Fetches the remote image on the calling thread. The URL content is cast to InputStream and
     * closed by try-with-resources. Any IOException, including a malformed URL, is rethrown as
     * GingaException carrying the address.
     */
    private Drawable loadImage(String url) throws GingaException {
        Drawable d;
        try (InputStream is = (InputStream) new URL(url).getContent()) {
            d = Drawable.createFromStream(is, "src name");
        } catch (IOException e) {
            throw new GingaException("Error while trying to load image file " + url, e);
        }

        return d;
    }

    /**
     * Appends src to location with no separator added, then accepts the result only if its
     * canonical form lies inside the base directory; null means rejected. The base directory is
     * "." for a null or empty location, the location itself when it ends in a separator, and
     * otherwise the parent of the location treated as a file.
     */
    private static String resolveInBase(String location, String src) {
        String base = location == null ? "" : location;
        String path = base + src;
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
            // Ending the prefix with a separator keeps a sibling such as /data/app2 from matching
            // the base /data/app. Example with location "/data/app/": src "img/a.png" resolves
            // inside and is returned uncanonicalized, while "../x.png" becomes /data/x.png and
            // gives null.
            if (target.equals(basePath) || target.startsWith(prefix)) {
                return path;
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    /**
     * Records the listener under its view before attaching it, so clearRegionListeners can later
     * detach exactly these and leave listeners added by other code. Duplicates are kept as
     * separate entries.
     */
    private void addRegionListener(View view, View.OnLayoutChangeListener listener) {
        synchronized (regionListeners) {
            List<View.OnLayoutChangeListener> list = regionListeners.get(view);
            if (list == null) {
                list = new ArrayList<>();
                regionListeners.put(view, list);
            }
            list.add(listener);
        }
        view.addOnLayoutChangeListener(listener);
    }

    /**
     * Removes the view's entry and detaches each recorded listener. A view with no entry is a
     * no-op.
     */
    private void clearRegionListeners(View view) {
        synchronized (regionListeners) {
            List<View.OnLayoutChangeListener> list = regionListeners.remove(view);
            if (list != null) {
                for (View.OnLayoutChangeListener listener : list) {
                    view.removeOnLayoutChangeListener(listener);
                }
            }
        }
    }

    /**
     * Scales without keeping the aspect ratio and with filtering off, so enlarged images look
     * blocky rather than smoothed. The drawable must be a BitmapDrawable or the cast throws.
     */
    private Drawable resizeDrawable(Drawable d, int width, int height, View view) {
        Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
        return new BitmapDrawable(view.getResources(), bitmap);
    }
}
