// Stand-in for the Moto Mods SDK (com.motorola.mod): the mod manager service's binder interface,
// only the calls ModManager makes. The service side (the mod service with its mods) is host state:
// a test binds an implementation of Stub under ModManager.MOD_SERVICE_NAME.
package com.motorola.mod;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.util.List;

public interface IModManager extends IInterface {
    /**
     * Local binder of the mod service. Only in-process binders are served: the stand-in has no
     * Proxy, so asInterface returns null for any other binder.
     */
    public static abstract class Stub extends Binder implements IModManager {
        private static final String DESCRIPTOR = "com.motorola.mod.IModManager";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IModManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof IModManager) ? (IModManager) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    List<ModDevice> getModList(boolean includeHidden) throws RemoteException;

    void reset(ModDevice device) throws RemoteException;

    List<ModInterfaceDelegation> getModInterfaceDelegationsByProtocol(ModDevice device,
            ModProtocol.Protocol protocol) throws RemoteException;

    ParcelFileDescriptor openModInterface(ModInterfaceDelegation delegation, int mode)
            throws RemoteException;
}
