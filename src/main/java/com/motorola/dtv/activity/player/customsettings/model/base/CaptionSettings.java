/*
 * A switch entry that toggles its view on a tap, saves the resulting checked state as the caption
 * preference and then calls onChanged. getIsChecked reads the same preference back to set the
 * starting state.
 */
package com.motorola.dtv.activity.player.customsettings.model.base;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.motorola.dtv.R;
import com.motorola.dtv.activity.player.customsettings.model.settings.SwitchSettingsItem;
import com.motorola.dtv.util.DTVPreference;

public class CaptionSettings extends SwitchSettingsItem {

    public CaptionSettings() {
        super(R.string.settings_caption, R.string.settings_caption_description);
    }

    @Override
    protected void setAction(Context context, FragmentManager fragmentManager) {
        mSwitchView.toggle();
        DTVPreference.setCaption(context, mSwitchView.isChecked());
        onChanged();
    }

    @Override
    protected boolean getIsChecked(final Context context) {
        return DTVPreference.getCaption(context);
    }

    @Override
    public void initialize(Context context) {

    }
}
