// Stand-in for the Moto Mods SDK (com.motorola.mod): only the members the app calls.
package com.motorola.mod;

import java.util.EnumSet;
import java.util.Set;

/** An attached mod as the mod service reports it: its ids and the protocols it declares. */
public class ModDevice {
    private final int mVendorId;
    private final int mProductId;
    private final Set<ModProtocol.Protocol> mProtocols;

    public ModDevice(int vendorId, int productId, Set<ModProtocol.Protocol> protocols) {
        mVendorId = vendorId;
        mProductId = productId;
        mProtocols = protocols.isEmpty() ? EnumSet.noneOf(ModProtocol.Protocol.class)
                : EnumSet.copyOf(protocols);
    }

    public int getVendorId() {
        return mVendorId;
    }

    public int getProductId() {
        return mProductId;
    }

    public boolean hasDeclaredProtocol(ModProtocol.Protocol protocol) {
        return mProtocols.contains(protocol);
    }
}
