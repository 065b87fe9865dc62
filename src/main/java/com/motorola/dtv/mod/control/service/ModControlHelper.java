/*
 * Holds the tuner mod's state in static fields and sends requests to ModControlService. The
 * request methods each build an explicit Intent carrying a different integer "command" extra and
 * call startService. An IllegalStateException from startService, which Android throws when the app
 * may not start a service at that moment, is logged rather than passed on. State is written
 * through package-private setters, so only classes in this package change it, while any caller can
 * read it through the public getters.
 */
package com.motorola.dtv.mod.control.service;

import android.content.Context;
import android.content.Intent;

import com.motorola.dtv.mod.util.Logger;
import com.motorola.mod.ModDevice;
import com.motorola.mod.ModManager;

public class ModControlHelper {
    /**
     * Action strings for intents about tuner and mod events; receivers must match these exact
     * values.
     */
    public static final String ACTION_TUNER_USB_CONFLICT_ON = "tuner_conflict_on";
    public static final String ACTION_TUNER_USB_CONFLICT_OFF = "tuner_conflict_off";
    public static final String ACTION_TUNER_OFF = "tuner_off";
    public static final String ACTION_MOD_DISCONNECTED = "mod_disconnected";
    public static final String ACTION_MOD_CONNECTED = "mod_connected";
    public static final String ACTION_MOD_RAW_PERMISSION_REVOKED = "raw_permission_revoked";
    public static final String ACTION_MOD_SERVICE_SHUTDOWN = "mod_service_shutdown";
    public static final String ACTION_TUNER_ON_FAILED = "tuner_on_failed";
    public static final String ACTION_TUNER_ON_FAILED_PERMISSION = "tuner_on_failed_permission";
    public static final String ACTION_TUNER_ON_SUCCESS = "tuner_on_success";
    /**
     * Name of the permission for the raw protocol, kept alongside the flag set by
     * setHasRawPermission.
     */
    public static final String PERMISSION_MOD_RAW = "com.motorola.mod.permission.RAW_PROTOCOL";
    public static final String TAG = "ModControlHelper";

    /**
     * Process-wide static state, null or false until a setter runs, and shared by every caller of
     * the getters.
     */
    private static ModDevice sModDevice;
    private static ModManager sModManager;
    private static boolean sIsReady;
    private static boolean sIsAttached;
    private static boolean sUsbAttached;
    private static boolean sHasUsbPermission;
    private static boolean sHasRawPermission;
    private static boolean sHasUsbConflict;

    //Asks the mod control service to initialise
    public static void init(Context context) {
        Intent intent = new Intent(context, ModControlService.class);
        // Each request method sets a different value here, and that value is the only thing that
        // tells the requests apart.
        intent.putExtra("command", 1);
        try {
            // The call may throw IllegalStateException when the app is not allowed to start a
            // service; that case is only logged.
            context.startService(intent);
        } catch (IllegalStateException e) {
            Logger.e(TAG, "Attempt to start ModService while DTV is not running");
        }
    }

    //Asks the mod control service to shut down
    public static void shutdown(Context context) {
        Intent intent = new Intent(context, ModControlService.class);
        intent.putExtra("command", 2);
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            Logger.e(TAG, "Attempt to start ModService while DTV is not running");
        }
    }

    //Turn tuner power on
    public static void tunerPowerOn(Context context) {
        Intent intent = new Intent(context, ModControlService.class);
        intent.putExtra("command", 3);
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            Logger.e(TAG, "Attempt to start ModService while DTV is not running");
        }
    }

    //Turn tuner power off
    public static void tunerPowerOff(Context context) {
        Intent intent = new Intent(context, ModControlService.class);
        intent.putExtra("command", 4);
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            Logger.e(TAG, "Attempt to start ModService while DTV is not running");
        }
    }

    //Check if the device supports mod services
    public static boolean isModSupported(Context context) {
        // Only a result of zero counts as supported; any other code returns false.
        int ret = ModManager.isModServicesAvailable(context);
        return (ret == 0);
    }

    //Check if the tuner mod is attached
    public static boolean isAttached() {
        return sIsAttached;
    }

    /**
     * Package-private, so state changes come only from code in this package.
     */
    static void setAttached(boolean b) {
        sIsAttached = b;
    }

    //Check if the tuner mod is ready
    public static boolean isReady() {
        return sIsReady;
    }
    /**
     * Kept separate from the attached flag, so a mod can be attached without being ready.
     */
    static void setReady(boolean b) {
        sIsReady = b;
    }

    static void setModDevice(ModDevice device) {
        sModDevice = device;
    }

    public static ModDevice getModDevice() {
        return sModDevice;
    }

    static void setModManager(ModManager manager) {
        sModManager = manager;
    }

    public static ModManager getModManager() {
        return sModManager;
    }

    static void setUsbAttached(boolean b) {
        sUsbAttached = b;
    }

    public static boolean isUsbAttached() {
        return sUsbAttached;
    }

    static void setHasUsbPermission(boolean b) {
        sHasUsbPermission = b;
    }

    public static boolean hasUsbPermission() {
        return sHasUsbPermission;
    }

    public static boolean hasRawPermission() {
        return sHasRawPermission;
    }

    static void setHasRawPermission(boolean b) {
        sHasRawPermission = b;
    }

    public static boolean hasUsbConflict() {
        return sHasUsbConflict;
    }

    static void setHasUsbConflict(boolean b) {
        sHasUsbConflict = b;
    }

}
