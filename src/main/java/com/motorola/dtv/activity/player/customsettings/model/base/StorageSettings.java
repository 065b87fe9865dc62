package com.motorola.dtv.activity.player.customsettings.model.base;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.motorola.dtv.R;
import com.motorola.dtv.activity.player.customsettings.model.settings.SpinnerSettingsItem;
import com.motorola.dtv.storage.StorageController;
import com.motorola.dtv.util.DTVPreference;

/**
 * A spinner choosing the store location between phone (0) and external memory (1). External memory
 * is saved only when the SD card is found mounted after storage paths are refreshed. updateView
 * falls back to phone when external is saved but no card is mounted. The spinner is enabled only
 * while a card is mounted.
 */
public class StorageSettings extends SpinnerSettingsItem {
    public static final Integer PHONE = 0;
    public static final Integer EXTERNAL_MEMORY = 1;

    public StorageSettings() {
        super(R.string.settings_storage, R.array.settings_storage_options);
    }

    @Override
    protected void setAction(final Context context, FragmentManager fragmentManager, final int location) {
        // PHONE is unboxed here, so the comparison is by value.
        if (location == PHONE) {
            DTVPreference.setStoreLocation(context, location);
            updateView(context);
        } else {
            // Storage paths are refreshed before the mount check. With no card mounted, the choice
            // is dropped without saving or refreshing the view.
            StorageController.getInstance().checkForAvailableStoragePaths(context);
            if (StorageController.getInstance().isSDCardMounted(context)) {
                DTVPreference.setStoreLocation(context, location);
                updateView(context);
            }
        }
    }

    @Override
    protected int getCheckedItem(Context context) {
        return DTVPreference.getStoreLocation(context);
    }

    @Override
    public void updateView(Context context) {
        if (DTVPreference.getStoreLocation(context) == EXTERNAL_MEMORY && !StorageController.getInstance().isSDCardMounted(context)) {
            // Resetting before super.updateView makes the spinner show phone rather than a card
            // that is not mounted.
            DTVPreference.setStoreLocation(context, PHONE);
        }
        super.updateView(context);
    }

    @Override
    protected boolean isEnabled(Context context) {
        return StorageController.getInstance().isSDCardMounted(context);
    }

    @Override
    public void initialize(Context context) {
    }
}
