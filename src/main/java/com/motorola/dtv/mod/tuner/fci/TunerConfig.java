package com.motorola.dtv.mod.tuner.fci;

/**
 * Wraps the fcituner native library, which is loaded once when the class initializes.
 */
public class TunerConfig {

    public TunerConfig() {

    }
    // native API
    public native byte[] getTunerConfig(byte[] in);

    // Load fcituner native library
    static {
        System.loadLibrary("fcituner");
    }
}
