/*
 * Builds the settings screen's item list from a fixed enum whose declaration order is the order on
 * screen. Each constant creates its own model, and the ST_ and GESTURE_TITLE constants produce
 * section header items. getList keeps only the items whose canShow passes for the given context
 * and numbers them consecutively. It stores that number on both the enum constant and the model,
 * then initializes each kept item before returning the list. Because enum constants are
 * singletons, their itemId is shared state that each getList call overwrites.
 */
package com.motorola.dtv.activity.player.customsettings.model

import android.content.Context
import com.motorola.dtv.R
import com.motorola.dtv.activity.player.customsettings.model.base.AboutSettings
import com.motorola.dtv.activity.player.customsettings.model.base.AgeSettings
import com.motorola.dtv.activity.player.customsettings.model.base.AutoSwitchSettings
import com.motorola.dtv.activity.player.customsettings.model.base.BatterySettings
import com.motorola.dtv.activity.player.customsettings.model.base.CaptionSettings
import com.motorola.dtv.activity.player.customsettings.model.base.GestureBrightnessSwitchSettings
import com.motorola.dtv.activity.player.customsettings.model.base.GestureMuteSwitchSettings
import com.motorola.dtv.activity.player.customsettings.model.base.GestureSwipeSwitchSettings
import com.motorola.dtv.activity.player.customsettings.model.base.GestureVolumeSwitchSettings
import com.motorola.dtv.activity.player.customsettings.model.base.ImprovementSettings
import com.motorola.dtv.activity.player.customsettings.model.base.InteractiveSettings
import com.motorola.dtv.activity.player.customsettings.model.base.ParentalSettings
import com.motorola.dtv.activity.player.customsettings.model.base.PasswordSettings
import com.motorola.dtv.activity.player.customsettings.model.base.RatioSettings
import com.motorola.dtv.activity.player.customsettings.model.base.RecordingSettings
import com.motorola.dtv.activity.player.customsettings.model.base.ResetSettings
import com.motorola.dtv.activity.player.customsettings.model.base.SleepSettings
import com.motorola.dtv.activity.player.customsettings.model.base.StorageSettings
import com.motorola.dtv.activity.player.customsettings.model.base.ThemeSettings
import com.motorola.dtv.activity.player.customsettings.model.settings.BaseSettingsItem
import com.motorola.dtv.activity.player.customsettings.model.settings.SubtitleSettingsItem

class SettingsGenerator {
    /**
     * This enum represents data inside list.
     */
    enum class MainSettings {
        /**
         * Reordering constants reorders the list and changes the itemId of every item that comes
         * after the change.
         */
        ST_APPEARANCE,
        THEME,
        ST_AUDIO_IMAGE,
        CAPTION,
        RATIO,
        AUTO_SWITCH,
        ST_PARENTAL,
        PARENTAL,
        AGE,
        PASSWORD,
        GESTURE_TITLE,
        GESTURE_SWIPE,
        GESTURE_MUTE,
        GESTURE_VOLUME,
        GESTURE_BRIGHTNESS,
        ST_ADVANCED,
        SLEEP,
        INTERACTIVE,
        RECORDING,
        STORAGE,
        BATTERY,
        IMPROVEMENT,
        RESET,
        ABOUT;

        /**
         * Set only by getList; a constant hidden in the latest call keeps whatever id an earlier
         * call gave it, starting at 0.
         */
        var itemId: Int = 0

        /**
         * Create model with important information for views
         */
        fun createItem(): BaseSettingsItem = when (this) {
            // Subtitle entries are header rows that take only a string resource.
            ST_APPEARANCE -> SubtitleSettingsItem(R.string.settings_subtitle_appearance)
            THEME -> ThemeSettings()
            ST_AUDIO_IMAGE -> SubtitleSettingsItem(R.string.settings_subtitle_audio_and_image)
            CAPTION -> CaptionSettings()
            RATIO -> RatioSettings()
            AUTO_SWITCH -> AutoSwitchSettings()
            ST_PARENTAL -> SubtitleSettingsItem(R.string.settings_subtitle_parental)
            PARENTAL -> ParentalSettings()
            AGE -> AgeSettings()
            PASSWORD -> PasswordSettings()
            GESTURE_TITLE -> SubtitleSettingsItem(R.string.settings_title_gesture)
            GESTURE_SWIPE -> GestureSwipeSwitchSettings()
            GESTURE_MUTE -> GestureMuteSwitchSettings()
            GESTURE_VOLUME -> GestureVolumeSwitchSettings()
            GESTURE_BRIGHTNESS -> GestureBrightnessSwitchSettings()
            ST_ADVANCED -> SubtitleSettingsItem(R.string.settings_subtitle_advanced)
            SLEEP -> SleepSettings()
            INTERACTIVE -> InteractiveSettings()
            RECORDING -> RecordingSettings()
            STORAGE -> StorageSettings()
            BATTERY -> BatterySettings()
            IMPROVEMENT -> ImprovementSettings()
            RESET -> ResetSettings()
            ABOUT -> AboutSettings()
        }
    }

    /**
     * Create list of updated items
     */
    fun getList(context: Context): List<BaseSettingsItem> {
        val items = ArrayList<BaseSettingsItem>()
        // Counts only shown items, so ids stay contiguous: with ST_APPEARANCE shown and THEME
        // hidden, ST_AUDIO_IMAGE gets 1 rather than 2.
        var count = 0

        // create list and update ids
        for (item in MainSettings.values()) {
            // A fresh model is created on every call, even for items that end up hidden.
            val value = item.createItem()
            if (value.canShow(context)) {
                // The same id goes on the enum constant and on the model, and it equals the item's
                // index in the returned list, so either can be matched to its position.
                item.itemId = count
                value.itemId = count
                // initialize runs only for shown items, after itemId has been set.
                value.initialize(context)
                items.add(value)
                count++
            }
        }

        return items
    }
}
