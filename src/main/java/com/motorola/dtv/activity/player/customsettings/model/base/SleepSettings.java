/*
 * A spinner entry for the sleep timer. Fixed options take their count from the first word of the
 * label, while the last option opens a dialog for a custom count up to MAX_PROGRESS. Each accepted
 * choice saves the option index and the value, records a check-in event through DTVCheckinHelper
 * and calls onChanged. Cancelling the dialog does none of this.
 */
package com.motorola.dtv.activity.player.customsettings.model.base;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.motorola.dtv.R;
import com.motorola.dtv.activity.player.customsettings.dialog.SettingsCustomDialog;
import com.motorola.dtv.activity.player.customsettings.dialog.SettingsCustomInterface;
import com.motorola.dtv.activity.player.customsettings.model.settings.SpinnerSettingsItem;
import com.motorola.dtv.checkin.DTVCheckinHelper;
import com.motorola.dtv.util.DTVPreference;

public class SleepSettings extends SpinnerSettingsItem {

    private static final int MAX_PROGRESS = 119;

    /**
     * This is the starting value for the custom dialog. It is 60 until a custom value is
     * confirmed, and after that it is the last confirmed value for this instance.
     */
    private int mProgress = 60;

    public SleepSettings() {
        super(R.string.settings_sleep, R.array.settings_sleep_options);
    }

    @Override
    protected void setAction(final Context context, FragmentManager fragmentManager, final int optionId) {
        String[] items = context.getResources().getStringArray(mOptionsResIds);
        // The last array entry is the custom option; any other index is a fixed choice.
        if (optionId != items.length - 1) {
            int progress = 0;
            if (optionId != 0) {
                // Index 0 stores 0 without parsing. Other labels must start with a number followed
                // by a space, so a label such as "30 minutes" gives 30; a non-numeric first word
                // would make parseInt throw.
                String[] sleepValues = items[optionId].split(" ");
                progress = Integer.parseInt(sleepValues[0]);
            }
            DTVPreference.setSleepTimerOption(context, optionId);
            DTVPreference.setSleepTimer(context, progress);
            DTVCheckinHelper.addSleepTimer();
            onChanged();
        } else {
            SettingsCustomInterface listener = new SettingsCustomInterface() {
                @Override
                public void onConfirmed(int value) {
                    // The dialog value is kept so the next custom dialog opens at it.
                    mProgress = value;
                    DTVPreference.setSleepTimerOption(context, optionId);
                    DTVPreference.setSleepTimer(context, mProgress);
                    DTVCheckinHelper.addSleepTimer();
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
            customDialog.setTextResId(R.string.settings_after);
            customDialog.setValueResId(R.string.settings_custom_sleep);
            customDialog.setValueSingularResId(R.string.settings_custom_sleep_singular);
            customDialog.show(fragmentManager, this.getClass().getSimpleName());
        }
    }

    @Override
    protected int getCheckedItem(Context context) {
        return DTVPreference.getSleepTimerOption(context);
    }

    @Override
    public void initialize(Context context) {

    }
}
