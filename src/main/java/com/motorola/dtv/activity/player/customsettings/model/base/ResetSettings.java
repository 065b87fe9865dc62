/*
 * Resets stored settings through DTVPreference.clearSettings and then signals the change. Whether
 * a password is required is read again on both initialize and updateView, so a change to parental
 * control applies at the next view update.
 */
package com.motorola.dtv.activity.player.customsettings.model.base;

import android.content.Context;

import com.motorola.dtv.R;
import com.motorola.dtv.activity.player.customsettings.model.settings.SimpleSettingsItem;
import com.motorola.dtv.util.DTVPreference;

/**
 * Restores the default settings. With parental control on, the password is asked first.
 */
public class ResetSettings extends SimpleSettingsItem {

    public ResetSettings() {
        super(R.string.settings_reset);

        setEnabled(true);
    }

    @Override
    protected void setAction(Context context) {
        // Clears first, so anything onChanged triggers reads the defaults.
        DTVPreference.clearSettings(context);
        onChanged();
    }

    @Override
    public void initialize(Context context) {
        setHasPassword(DTVPreference.getPasswordEnable(context));
    }

    @Override
    public void updateView(Context context) {
        setHasPassword(DTVPreference.getPasswordEnable(context));
    }
}
