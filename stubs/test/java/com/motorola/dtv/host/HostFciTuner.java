/*
 * STAND-IN (Robolectric host) for the vendor native library libfcituner behind
 * dtv/mod/tuner/fci/TunerConfig (getTunerConfig), which this machine does not have. Robolectric
 * instruments that package (instrumentedPackages in robolectric.properties), so the library load
 * is a no-op and this shadow implements the native call.
 *
 * The real library derives the tuner configuration (and, from it, the mod authentication key)
 * from the bytes it is given. This stand-in derives 32 bytes from them with SHA-256 under its own
 * label: it is not the vendor's function and yields no real key. The simulated mod (HostMod) is
 * provisioned with the key the app derives through it, see mod.control.raw.Challenge.
 */
package com.motorola.dtv.host;

import com.motorola.dtv.mod.tuner.fci.TunerConfig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@Implements(TunerConfig.class)
public class HostFciTuner {
    private static final byte[] LABEL = "fcituner stand-in".getBytes(StandardCharsets.US_ASCII);

    @Implementation
    protected byte[] getTunerConfig(byte[] in) {
        return config(in);
    }

    static byte[] config(byte[] in) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(LABEL);
            sha.update(in);
            return sha.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The AES key a mod pairs with for this config: first half XOR second half. */
    static byte[] modKey(byte[] in) {
        byte[] config = config(in);
        byte[] key = new byte[config.length / 2];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) (config[i] ^ config[i + key.length]);
        }
        return key;
    }
}
