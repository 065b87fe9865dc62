/*
 * Offers screen-ratio choices as icon spinner options and saves the chosen one through
 * DTVPreference. Two option maps keyed by ScreenRatio ordinal are built when the object is
 * created; the 16:9 set is installed at once, and initialize swaps in the other set when the real
 * display is longer than 16:9. setAction writes an ordinal and getCheckedItem reads it back, so
 * option ids, map keys and stored values all share one numbering.
 */
package com.motorola.dtv.activity.player.customsettings.model.base

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics

import com.motorola.dtv.R
import com.motorola.dtv.activity.player.customsettings.model.settings.IconSpinnerOptionsItem
import com.motorola.dtv.activity.player.customsettings.model.settings.IconSpinnerSettingsItem
import com.motorola.dtv.util.DTVPreference

class RatioSettings : IconSpinnerSettingsItem(R.string.settings_ratio) {

    // Key is the ordinal of DTVPreference.ScreenRatio received from getCheckedItem()
    private val itemList18By9: Map<Int, IconSpinnerOptionsItem>
    /**
     * Options for displays no longer than 16:9: default, 16:9, 4:3 and zoom.
     */
    private val itemList16By9: Map<Int, IconSpinnerOptionsItem>

    init {
        // Longer screens get only default, zoom and wide; zoom uses the horizontal-crop icon here,
        // and wide reuses the stretch icon that 16:9 uses in the other map.
        itemList18By9 = mapOf(
            Pair(
                DTVPreference.ScreenRatio.DEFAULT.ordinal,
                IconSpinnerOptionsItem(
                    DTVPreference.ScreenRatio.DEFAULT.ordinal,
                    R.drawable.ic_screen_ratio_default,
                    R.string.settings_ratio_options_default,
                    R.string.settings_ratio_options_default_subtitle
                )
            ),
            Pair(
                DTVPreference.ScreenRatio.ZOOM.ordinal,
                IconSpinnerOptionsItem(
                    DTVPreference.ScreenRatio.ZOOM.ordinal,
                    R.drawable.ic_screen_ratio_zoom_horizontal_crop,
                    R.string.settings_ratio_options_zoom,
                    R.string.settings_ratio_options_zoom_subtitle
                )
            ),
            Pair(
                DTVPreference.ScreenRatio.WIDE.ordinal,
                IconSpinnerOptionsItem(
                    DTVPreference.ScreenRatio.WIDE.ordinal,
                    R.drawable.ic_screen_ratio_stretch_horizonal,
                    R.string.settings_ratio_options_wide,
                    R.string.settings_ratio_options_wide_subtitle
                )
            )
        )

        itemList16By9 = mapOf(
            Pair(
                DTVPreference.ScreenRatio.DEFAULT.ordinal,
                IconSpinnerOptionsItem(
                    DTVPreference.ScreenRatio.DEFAULT.ordinal,
                    R.drawable.ic_screen_ratio_default,
                    R.string.settings_ratio_options_default,
                    R.string.settings_ratio_options_default_subtitle
                )
            ),
            Pair(
                DTVPreference.ScreenRatio.RATIO_16_BY_9.ordinal,
                IconSpinnerOptionsItem(
                    DTVPreference.ScreenRatio.RATIO_16_BY_9.ordinal,
                    R.drawable.ic_screen_ratio_stretch_horizonal,
                    R.string.settings_ratio_options_16_9,
                    R.string.settings_ratio_options_16_9_subtitle
                )
            ),
            Pair(
                DTVPreference.ScreenRatio.RATIO_4_BY_3.ordinal,
                IconSpinnerOptionsItem(
                    DTVPreference.ScreenRatio.RATIO_4_BY_3.ordinal,
                    R.drawable.ic_screen_ratio_4x3,
                    R.string.settings_ratio_options_4_3,
                    R.string.settings_ratio_options_4_3_subtitle
                )
            ),
            Pair(
                DTVPreference.ScreenRatio.ZOOM.ordinal,
                IconSpinnerOptionsItem(
                    DTVPreference.ScreenRatio.ZOOM.ordinal,
                    R.drawable.ic_screen_ratio_zoom_all_directions,
                    R.string.settings_ratio_options_zoom,
                    R.string.settings_ratio_options_zoom_subtitle
                )
            )
        )
        // Installed by default so the spinner has items even before initialize runs or when the
        // display is 16:9 or shorter.
        setItems(itemList16By9)
    }

    override fun initialize(context: Context) {
        val dm = DisplayMetrics()
        // The context must be an Activity here; any other Context makes the cast throw
        // ClassCastException. Real metrics give the full panel size rather than only the app
        // window.
        val display = (context as Activity).windowManager.defaultDisplay
        display.getRealMetrics(dm)
        val width = dm.widthPixels.toFloat()
        val height = dm.heightPixels.toFloat()

        // The long side is divided by the short side, so orientation does not matter: 1080x2160
        // and 2160x1080 both give 2.0.
        val aspectRatio = if (width>height) (width/height) else (height/width)

        // 1.7777778f is 16/9 as a float. A 2160x1080 panel gives 2.0 and switches to the 18:9
        // list, while 1920x1080 gives exactly 1.7777778f, is not greater, and keeps the 16:9 list.
        if ( aspectRatio > 1.7777778f )
            setItems(itemList18By9)
    }

    override fun setAction(context: Context, item: Int) {
        // item is the ScreenRatio ordinal carried by the chosen option, the same value used as its
        // map key.
        DTVPreference.setScreenRatio(context, item)
        onChanged()
    }

    override fun getCheckedItem(context: Context): Int {
        // Returns the saved ordinal, which the spinner matches against the keys of whichever map
        // is installed.
        return DTVPreference.getScreenRatio(context)
    }

}
