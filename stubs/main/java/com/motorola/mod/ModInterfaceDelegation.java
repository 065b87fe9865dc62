// Stand-in for the Moto Mods SDK (com.motorola.mod): only the members the app calls.
package com.motorola.mod;

/** Handle of one protocol interface of a mod, opened with ModManager.openModInterface. */
public class ModInterfaceDelegation {
    private final ModDevice mDevice;
    private final ModProtocol.Protocol mProtocol;

    public ModInterfaceDelegation(ModDevice device, ModProtocol.Protocol protocol) {
        mDevice = device;
        mProtocol = protocol;
    }

    public ModDevice getModDevice() {
        return mDevice;
    }

    public ModProtocol.Protocol getProtocol() {
        return mProtocol;
    }
}
