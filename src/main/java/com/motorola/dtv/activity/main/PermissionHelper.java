/*
 * Static checks telling which runtime and scoped-directory permissions the app still lacks.
 * WRITE_EXTERNAL_STORAGE counts only outside StorageController's media-scoped mode, and
 * RAW_PROTOCOL only on devices ModApi reports as a mod variant. getNeededPermission builds the
 * list the permission activity requests, and the rationale helper checks the same storage
 * permission that the list would hold in each mode.
 */
package com.motorola.dtv.activity.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.motorola.dtv.activity.player.customsettings.model.base.StorageSettings;
import com.motorola.dtv.modapi.ModApi;
import com.motorola.dtv.storage.StorageController;
import com.motorola.dtv.util.DTVPreference;

import java.util.ArrayList;
import java.util.List;

import static androidx.core.content.ContextCompat.checkSelfPermission;

/**
 * Wrapper class guarantees the right permission are used for these utils.
 */
public class PermissionHelper {
    /**
     * True when READ is missing, or when WRITE is missing outside media-scoped mode.
     */
    public static boolean needStoragePermission(Context context) {
        return checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED ||
                (!StorageController.getInstance().useMediaScoped() &&
                        checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED);
    }

    /**
     * True only when scoped directories are in use, external memory is the chosen store location,
     * an SD card is mounted and no external recording URI is saved yet. Storage paths are
     * refreshed before these checks.
     */
    public static boolean needScopedPermission(Context context) {
        if (StorageController.getInstance().useScopedDirectory()) {
            StorageController.getInstance().checkForAvailableStoragePaths(context);
            if (DTVPreference.getStoreLocation(context) == StorageSettings.EXTERNAL_MEMORY.intValue() &&
                    StorageController.getInstance().isSDCardMounted(context) &&
                    StorageController.getInstance().getExternalRecordingUri() == null) {
                return true;
            }
        }

        return false;
    }

    public static boolean needModPermission(Context context) {
        return ModApi.get().isModVariant(context) &&
                checkSelfPermission(context, "com.motorola.mod.permission.RAW_PROTOCOL") != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Gets a list of the permissions the app still needs
     *
     * @return list of strings with all needed permissions
     */
    static List<String> getNeededPermission(Context context) {
        // Order is READ, WRITE, then RAW_PROTOCOL, and the activity checks explanations in this
        // order. Example: with nothing granted, outside media-scoped mode and on a non-mod device,
        // the list is [READ, WRITE].
        List<String> mRequestPermissions = new ArrayList<>();

        if (checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            mRequestPermissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (!StorageController.getInstance().useMediaScoped() &&
                checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            mRequestPermissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (needModPermission(context)) {
            mRequestPermissions.add("com.motorola.mod.permission.RAW_PROTOCOL");
        }

        return mRequestPermissions;
    }

    /**
     * Tells if the storage permission should show rationale in this activity.
     */
    static boolean shouldShowRequestPermissionRationaleStorage(Activity activity) {
        // Media-scoped mode requests only READ, so its rationale is checked; otherwise WRITE is.
        return activity.shouldShowRequestPermissionRationale
                (StorageController.getInstance().useMediaScoped() ?
                        Manifest.permission.READ_EXTERNAL_STORAGE :
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Tells if the mod permission should show rationale in this activity.
     */
    static boolean shouldShowRequestPermissionRationaleMod(Activity activity) {
        return activity.shouldShowRequestPermissionRationale("com.motorola.mod.permission.RAW_PROTOCOL");
    }
}
