/*
 * A switch entry, shown only when the saved preference says HD is supported, that flips its view
 * on a tap and saves the new checked state as the auto-switch preference.
 */
package com.motorola.dtv.activity.player.customsettings.model.base;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.motorola.dtv.R;
import com.motorola.dtv.activity.player.customsettings.model.settings.SwitchSettingsItem;
import com.motorola.dtv.util.DTVPreference;

public class AutoSwitchSettings extends SwitchSettingsItem {

    public AutoSwitchSettings() {
        super(R.string.settings_auto_switch, R.string.settings_auto_switch_description);
    }

    @Override
    protected void setAction(Context context, FragmentManager fragmentManager) {
        // The view toggles first, so the saved value is the state after the tap, read back from
        // the view.
        mSwitchView.toggle();
        DTVPreference.setAutoSwitch(context, mSwitchView.isChecked());
        onChanged();
    }

    @Override
    protected boolean getIsChecked(final Context context) {
        return DTVPreference.getAutoSwitch(context);
    }

    @Override
    public boolean canShow(Context context) {
        return DTVPreference.getSupportsHD(context);
    }

    @Override
    public void initialize(Context context) {

    }
}
