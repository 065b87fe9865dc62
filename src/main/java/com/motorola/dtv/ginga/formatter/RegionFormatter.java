package com.motorola.dtv.ginga.formatter;

import android.app.Activity;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.motorola.dtv.ginga.enums.ColorsEnum;
import com.motorola.dtv.ginga.manager.LayoutManager;
import com.motorola.dtv.ginga.model.NCLRegion;

/**
 * This class manages the changes in the FrameLayout according to the properties in our NCLRegion
 * class.
 *
 * @see TextFormatter
 * @see IMediaFormatter
 */
public class RegionFormatter {

    /**
     * Holds the region to be formatted.
     */
    private NCLRegion region;

    /**
     * Constructor for this class.
     *
     * @param region
     *            to set in our variable.
     */
    public RegionFormatter(NCLRegion region) {
        super();
        this.region = region;
    }

    /**
     * Maps the properties of our NCLRegion class with the corresponding parameters in our FrameLayout
     * class. Also, sets the given color as the background of our FrameLayout.
     *
     * @param frameLayout
     *            the FrameLayout to be formatted.
     * @param width
     *            value used to compute the region's width and left.
     * @param height
     *            value used to compute the region's height and top.
     * @param colorsEnum
     *            background color to be set in the FrameLayout.
     */
    public void formatFrameLayout(final FrameLayout frameLayout, int width, int height, ColorsEnum colorsEnum) {

        final FrameLayout.LayoutParams params;

        // Sizes and offsets come from the region relative to the given width and height, rounded
        // to whole pixels.
        int computedHeight = Math.round(region.getComputedHeight(height));
        int computedWidth = Math.round(region.getComputedWidth(width));
        params = new FrameLayout.LayoutParams(computedWidth, computedHeight);

        int top;
        int left;

        top = Math.round(region.getComputedTop(height));
        left = Math.round(region.getComputedLeft(width));

        String color = colorsEnum.getValue();

        // An empty colour value leaves the current background untouched.
        if (!color.equals("")) {
            frameLayout.setBackgroundColor(Color.parseColor(color));
        }

        frameLayout.setZ(region.getZIndex());

        // The region is placed only by its left and top margins; the right and bottom margins are
        // always 0.
        params.setMargins(left, top, 0, 0);

        Activity activity = (Activity) ((FrameLayout) LayoutManager.getInstance().getGingaBaseView()).getContext();
        // Only the layout params are posted to the UI thread. Background and Z are set directly on
        // the calling thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                frameLayout.setLayoutParams(params);
            }
        });
    }

}
