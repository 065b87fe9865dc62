// Stand-in for the Moto Mods SDK (com.motorola.mod): only the members the app calls.
package com.motorola.mod;

/** Protocols a mod may declare; the DTV mod is driven over RAW. */
public class ModProtocol {
    public enum Protocol {
        RAW
    }
}
