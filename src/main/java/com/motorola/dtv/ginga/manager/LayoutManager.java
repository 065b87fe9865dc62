package com.motorola.dtv.ginga.manager;

import android.view.View;
import android.widget.FrameLayout;

import com.motorola.dtv.ginga.enums.ColorsEnum;
import com.motorola.dtv.ginga.formatter.RegionFormatter;
import com.motorola.dtv.ginga.model.NCLDescriptor;
import com.motorola.dtv.ginga.model.NCLMedia;
import com.motorola.dtv.ginga.model.NCLNode;
import com.motorola.dtv.ginga.model.NCLRegion;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The Class LayoutManager.
 */
public class LayoutManager {

    /**
     * The application size follows every setDefaultView call.
     */
    private int appHeight;
    private int appWidth;

    /**
     * The screen size is fixed by the first setDefaultView call and kept after that.
     */
    private int screenHeight;
    private int screenWidth;

    private boolean isScreenSet = false;

    /** The instance. */
    private static LayoutManager instance = new LayoutManager();

    /** The base view of the Ginga application. */
    private View gingaBaseView;

    /**
     * One formatter per region, reused across media. Which formatter is found depends on NCLRegion
     * equality.
     */
    private HashMap<NCLRegion, RegionFormatter> mapRegions;

    /**
     * Instantiates a new layout manager.
     */
    private LayoutManager() {
        this.mapRegions = new HashMap<NCLRegion, RegionFormatter>();
    }

    /**
     * Gets the single instance of LayoutManager.
     * 
     * @return single instance of LayoutManager
     */
    static public LayoutManager getInstance() {
        return instance;
    }

    /**
     * Only media nodes with a descriptor are formatted. For any other node the layout is left
     * untouched.
     */
    public void formatRegion(FrameLayout layout, NCLNode node) {

        if (node instanceof NCLMedia) {
            NCLDescriptor descriptor = ((NCLMedia) node).getDescriptor();
            if (descriptor != null) {
                NCLRegion region = descriptor.getRegion();
                Map<String, String> param = descriptor.getDescriptorParameters();
                // A region is transparent unless the descriptor sets a known background color name.
                ColorsEnum colorEnum = ColorsEnum.TRANSPARENT;

                // checks colors
                if (param.containsKey("background")) {
                    // ColorsEnum.valueOf throws IllegalArgumentException for a name not in the
                    // enum. Locale.US keeps the upper-casing independent of the device locale.
                    try {
                        colorEnum = ColorsEnum.valueOf(param.get("background").toUpperCase(Locale.US));
                    } catch (IllegalArgumentException e) {
                        colorEnum = ColorsEnum.TRANSPARENT;
                    }
                }

                if (!this.mapRegions.containsKey(region)) {
                    RegionFormatter formatter = new RegionFormatter(region);

                    formatter.formatFrameLayout(layout, appWidth, appHeight, colorEnum);
                    this.mapRegions.put(region, formatter);
                } else {
                    // An existing formatter is reused, applied with the application size in effect
                    // now.
                    RegionFormatter formatter = this.mapRegions.get(region);
                    formatter.formatFrameLayout(layout, appWidth, appHeight, colorEnum);
                    this.mapRegions.put(region, formatter);
                }
            }
        }
    }

    /**
     * Set the default View.
     * 
     * @param defaultView
     *            the base view
     */
    public void setDefaultView(View defaultView, int appWidth, int appHeight) {
        this.gingaBaseView = defaultView;
        this.appWidth = appWidth;
        this.appHeight = appHeight;

        if (!this.isScreenSet) {
            this.screenHeight = appHeight;
            this.screenWidth = appWidth;
            this.isScreenSet = true;
        }
    }

    /**
     * Returns the Default View for manipulation.
     * 
     * @return View, the base view.
     * 
     * */
    public View getGingaBaseView() {
        return this.gingaBaseView;
    }

    /**
     * Returns the Application HEIGHT.
     * 
     * @return int, Application HEIGHT.
     * 
     * */
    public int getApplicationHeight() {
        return this.appHeight;
    }

    /**
     * Returns the Application WIDTH.
     * 
     * @return int, Application WIDTH.
     * 
     * */
    public int getApplicationWidth() {
        return this.appWidth;
    }

    /**
     * Returns the Screen HEIGHT.
     * 
     * @return int, Screen HEIGHT.
     * */
    public int getScreenHeight() {
        return this.screenHeight;
    }

    /**
     * Returns the Screen WIDTH.
     * 
     * @return int, Screen WIDTH.
     * */
    public int getScreenWidth() {
        return this.screenWidth;
    }

    /**
     * Replaces the static instance. References already held elsewhere keep the old one, including
     * its region formatters and sizes.
     */
    public void dispose() {
        instance = new LayoutManager();
    }
}
