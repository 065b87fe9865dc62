/*
 * A settings entry with no stored value: it is enabled when constructed, a tap only reports a
 * change through onChanged, and initialize and updateView do nothing.
 */
package com.motorola.dtv.activity.player.customsettings.model.base;

import android.content.Context;

import com.motorola.dtv.R;
import com.motorola.dtv.activity.player.customsettings.model.settings.SimpleSettingsItem;

public class AboutSettings extends SimpleSettingsItem {

    public AboutSettings() {
        super(R.string.settings_about);

        setEnabled(true);
    }

    @Override
    protected void setAction(Context context) {
        onChanged();
    }

    @Override
    public void initialize(Context context) {

    }

    @Override
    public void updateView(Context context) {

    }
}
