/*
 * Ties a two-option audio spinner to the boolean language preference: setAction stores true for
 * position 0 and false for any other, and getCheckedItem reverses that mapping.
 */
package com.motorola.dtv.activity.player.customsettings.model.base;

import android.app.Activity;

import com.motorola.dtv.R;
import com.motorola.dtv.activity.player.customsettings.model.settings.SpinnerSettingsItem;
import com.motorola.dtv.util.DTVPreference;

public class AudioSettings extends SpinnerSettingsItem {

    public AudioSettings() {
        super(R.string.settings_audio, R.array.settings_audio_options);
    }

    @Override
    protected void setAction(Activity context, int position) {
        onChanged();
        if (position == 0) {
            DTVPreference.setLanguage(context, true);
        } else {
            DTVPreference.setLanguage(context, false);
        }
    }

    @Override
    protected int getCheckedItem(Activity context) {
        // A true preference selects the first option, and false selects the second.
        return DTVPreference.getLanguage(context) ? 0 : 1;
    }
}
