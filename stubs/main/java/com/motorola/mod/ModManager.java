// Stand-in for the Moto Mods SDK (com.motorola.mod): only the members the app calls. The calls go
// to the mod manager service (IModManager) the app binds with action
// com.motorola.mod.action.BIND_MANAGER at MOD_SERVICE_NAME.
package com.motorola.mod;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.util.List;

public class ModManager {
    public static final String MOD_SERVICE_PACKAGE = "com.motorola.modservice";

    public static final ComponentName MOD_SERVICE_NAME = new ComponentName(MOD_SERVICE_PACKAGE,
            "com.motorola.modservice.ModManagerService");

    /** Results of isModServicesAvailable. */
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final IModManager mService;

    public ModManager(Context context, IModManager service) {
        mService = service;
    }

    /** SUCCESS when the mod service package is installed on the device. */
    public static int isModServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(MOD_SERVICE_PACKAGE, 0);
            return SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return SERVICE_MISSING;
        }
    }

    public List<ModDevice> getModList(boolean includeHidden) throws RemoteException {
        return mService.getModList(includeHidden);
    }

    public void reset(ModDevice device) throws RemoteException {
        mService.reset(device);
    }

    public List<ModInterfaceDelegation> getModInterfaceDelegationsByProtocol(ModDevice device,
            ModProtocol.Protocol protocol) throws RemoteException {
        return mService.getModInterfaceDelegationsByProtocol(device, protocol);
    }

    public ParcelFileDescriptor openModInterface(ModInterfaceDelegation delegation, int mode)
            throws RemoteException {
        return mService.openModInterface(delegation, mode);
    }
}
