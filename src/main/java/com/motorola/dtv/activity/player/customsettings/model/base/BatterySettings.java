/*
 * A spinner entry that sets a battery limit percentage. Fixed options store a number parsed from
 * their label, while the last option opens a dialog for a custom value. Both the option index and
 * the limit are saved. The dialog starts from the last custom value confirmed in this instance.
 */
package com.motorola.dtv.activity.player.customsettings.model.base;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.motorola.dtv.R;
import com.motorola.dtv.activity.player.customsettings.dialog.SettingsCustomDialog;
import com.motorola.dtv.activity.player.customsettings.dialog.SettingsCustomInterface;
import com.motorola.dtv.activity.player.customsettings.model.settings.SpinnerSettingsItem;
import com.motorola.dtv.util.DTVPreference;

public class BatterySettings extends SpinnerSettingsItem {

    private static final int MAX_PROGRESS = 98;
    /**
     * This is the last confirmed custom value. It is 50 until the dialog is first confirmed, and
     * it is not loaded from preferences, so a new instance starts at 50 again.
     */
    private int mProgress = 50;

    public BatterySettings() {
        super(R.string.settings_battery, R.array.settings_battery_options);
    }

    @Override
    protected void setAction(final Context context, FragmentManager fragmentManager, final int optionId) {
        String[] items = context.getResources().getStringArray(mOptionsResIds);
        // The last array entry is the custom option; any other index is a fixed choice.
        if (optionId != items.length - 1) {
            int oldProgress = 0;
            if (optionId != 0) {
                // Index 0 maps to a limit of 0 without parsing. Other labels keep only their
                // digits, so a label such as "15%" gives 15; a label with no digits would make
                // parseInt throw.
                oldProgress = Integer.parseInt(items[optionId].replaceAll("[^0-9]+", ""));
            }
            DTVPreference.setBatteryLimit(context, oldProgress);
            DTVPreference.setBatteryLimitOption(context, optionId);
            onChanged();
        } else {
            SettingsCustomInterface listener = new SettingsCustomInterface() {
                @Override
                public void onConfirmed(int value) {
                    // Values are stored only on confirm; cancelling leaves the option, the limit
                    // and mProgress unchanged.
                    mProgress = value;
                    DTVPreference.setBatteryLimitOption(context, optionId);
                    DTVPreference.setBatteryLimit(context, value);
                    onChanged();
                }

                @Override
                public void onCancelled() {
                }
            };
            SettingsCustomDialog customDialog = new SettingsCustomDialog();
            customDialog.setTitle(items[optionId]);
            customDialog.setListener(listener);
            customDialog.setMaxValue(MAX_PROGRESS);
            customDialog.setValue(mProgress);
            customDialog.setTextResId(R.string.settings_percent);
            customDialog.setValueResId(R.string.scan_percentage);
            customDialog.show(fragmentManager, this.getClass().getSimpleName());
        }
    }

    @Override
    protected int getCheckedItem(Context context) {
        return DTVPreference.getBatteryLimitOption(context);
    }

    @Override
    public void initialize(Context context) {

    }
}
