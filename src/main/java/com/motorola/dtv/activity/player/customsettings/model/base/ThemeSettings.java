/*
 * A spinner choosing between a light theme (index 0) and a dark theme (any other index), stored as
 * one dark-theme boolean. It is enabled only when the device is not in lock task mode and the
 * system is not in dark mode. While system dark mode is on, showDisabledText returns true.
 */
package com.motorola.dtv.activity.player.customsettings.model.base;

import android.app.ActivityManager;
import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.motorola.dtv.R;
import com.motorola.dtv.activity.player.customsettings.model.settings.SpinnerSettingsItem;
import com.motorola.dtv.util.DTVPreference;
import com.motorola.dtv.util.ThemeUtils;

public class ThemeSettings extends SpinnerSettingsItem {

    public ThemeSettings() {
        super(R.string.settings_theme, R.array.settings_theme_options,
                R.array.settings_theme_options, R.string.settings_theme_system_dark);
    }

    @Override
    protected void setAction(final Context context, FragmentManager fragmentManager, final int mode) {
        onChanged();
        // Only 0 means light and every other index stores dark, which matches getCheckedItem
        // returning 1 for dark.
        if (mode == 0) {
            DTVPreference.setDarkTheme(context, false);
        } else {
            DTVPreference.setDarkTheme(context, true);
        }
    }

    @Override
    protected int getCheckedItem(Context context) {
        if (DTVPreference.isDarkTheme(context)) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    protected boolean isEnabled(Context context) {
        boolean isEnabled;
        boolean notInLockTask;
        ActivityManager activityManager = context.getSystemService(ActivityManager.class);
        // A missing ActivityManager counts as not being in lock task mode.
        if (activityManager == null || activityManager.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_NONE) {
            notInLockTask = true;
        } else {
            notInLockTask = false;
        }
        if (notInLockTask && !ThemeUtils.isSystemDarkMode()) {
            isEnabled = true;
        } else {
            isEnabled = false;
        }
        return isEnabled;
    }

    @Override
    protected boolean showDisabledText() {
        return ThemeUtils.isSystemDarkMode();
    }

    @Override
    public void initialize(Context context) {

    }

    @Override
    protected boolean isRippleEffectAvailable() {
        // The ripple effect stays available even when the entry is disabled.
        return true;
    }
}
