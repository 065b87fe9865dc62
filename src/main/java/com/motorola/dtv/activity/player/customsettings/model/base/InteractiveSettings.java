/*
 * A switch entry for the interactive service preference. A tap toggles the view first, stores the
 * resulting checked state and then calls onChanged, and the starting state is read from the same
 * preference.
 */
package com.motorola.dtv.activity.player.customsettings.model.base;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.motorola.dtv.R;
import com.motorola.dtv.activity.player.customsettings.model.settings.SwitchSettingsItem;
import com.motorola.dtv.util.DTVPreference;

public class InteractiveSettings extends SwitchSettingsItem {

    public InteractiveSettings() {
        super(R.string.settings_interactive, R.string.settings_interactive_description);
    }

    @Override
    protected void setAction(Context context, FragmentManager fragmentManager) {
        // The view is the source of the value saved below.
        mSwitchView.toggle();
        DTVPreference.setInteractiveService(context, mSwitchView.isChecked());
        onChanged();
    }

    @Override
    protected boolean getIsChecked(final Context context) {
        return DTVPreference.getInteractiveService(context);
    }

    @Override
    public void initialize(Context context) {

    }
}
