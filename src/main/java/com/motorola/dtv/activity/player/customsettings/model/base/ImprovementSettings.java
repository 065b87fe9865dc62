/*
 * A switch entry that flips its view, stores the new state as the improvement preference and
 * reports the change. It uses one string resource for both its title and its description.
 */
package com.motorola.dtv.activity.player.customsettings.model.base;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.motorola.dtv.R;
import com.motorola.dtv.activity.player.customsettings.model.settings.SwitchSettingsItem;
import com.motorola.dtv.util.DTVPreference;

public class ImprovementSettings extends SwitchSettingsItem {

    public ImprovementSettings() {
        super(R.string.settings_improvement, R.string.settings_improvement);
    }

    @Override
    protected void setAction(Context context, FragmentManager fragmentManager) {
        mSwitchView.toggle();
        DTVPreference.setImprovement(context, mSwitchView.isChecked());
        onChanged();
    }

    @Override
    protected boolean getIsChecked(final Context context) {
        return DTVPreference.getImprovement(context);
    }

    @Override
    public boolean canShow(Context context) {
        // Visibility comes from a boolean resource, so it is fixed by resources rather than by a
        // saved preference.
        return context.getResources().getBoolean(R.bool.show_improvement);
    }

    @Override
    public void initialize(Context context) {

    }
}
