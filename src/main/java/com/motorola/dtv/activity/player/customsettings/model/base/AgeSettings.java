/*
 * A password-guarded spinner entry that saves the chosen option index as the age preference and
 * reads it back as the checked item, so the position of each option in the array is the stored
 * value.
 */
package com.motorola.dtv.activity.player.customsettings.model.base;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.motorola.dtv.R;
import com.motorola.dtv.activity.player.customsettings.model.settings.SpinnerSettingsItem;
import com.motorola.dtv.util.DTVPreference;

public class AgeSettings extends SpinnerSettingsItem {

    public AgeSettings() {
        super(R.string.settings_age, R.array.settings_age_options);
        setHasPassword(true);
    }

    @Override
    protected void setAction(Context context, FragmentManager fragmentManager, int age) {
        onChanged();
        DTVPreference.setAge(context, age);
    }

    @Override
    protected int getCheckedItem(Context context) {
        return DTVPreference.getAge(context);
    }

    @Override
    protected boolean isEnabled(Context context) {
        // The entry can be selected only while the password feature is on, which ParentalSettings
        // switches together with parental rating.
        return DTVPreference.getPasswordEnable(context);
    }

    @Override
    public void initialize(Context context) {
    }
}
