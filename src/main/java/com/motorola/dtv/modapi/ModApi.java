package com.motorola.dtv.modapi;

import android.content.Context;

import com.motorola.dtv.mod.control.service.ModControlHelper;

/**
 * The app's access to the mod: a single instance reading the state ModControlService keeps in
 * ModControlHelper.
 */
public class ModApi {
    private static final ModApi sInstance = new ModApi();

    private ModApi() {
    }

    public static ModApi get() {
        return sInstance;
    }

    // True when the device runs the mod services, so the tuner is a mod
    public boolean isModVariant(Context context) {
        return ModControlHelper.isModSupported(context);
    }

    // Asks the mod control service to find, power and authenticate the mod
    public void init(Context context) {
        ModControlHelper.init(context);
    }

    public boolean isReady() {
        return ModControlHelper.isReady();
    }

    public boolean isAttached() {
        return ModControlHelper.isAttached();
    }

    // The mod is attached and its USB tuner is enumerated and usable
    public boolean isModTunerReady() {
        return ModControlHelper.isAttached() && ModControlHelper.isUsbAttached()
                && ModControlHelper.hasUsbPermission();
    }

    public boolean hasUsbConflict() {
        return ModControlHelper.hasUsbConflict();
    }

    public boolean hasRawPermission() {
        return ModControlHelper.hasRawPermission();
    }
}
