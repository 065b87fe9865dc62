/*
 * Computes the answer to a device challenge. The challenge is decrypted with AES in ECB mode with
 * PKCS5 padding, every bit of the plaintext is inverted, and the result is encrypted again with
 * the same key. The key comes from getKey, which XORs the first half of a tuner configuration
 * array with its second half. The config and the key are both zero-filled once used. Any cipher
 * failure is logged and makes decodeChallenge return null.
 */
package com.motorola.dtv.mod.control.raw;

import android.annotation.SuppressLint;

import com.motorola.dtv.mod.tuner.fci.TunerConfig;
import com.motorola.dtv.mod.util.Logger;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

class Challenge {
    private static final String TAG = "Challenge";

    @SuppressLint("GetInstance")
    private byte[] encrypt(byte[] data, byte[] key) {
        byte[] encrypted = null;
        SecretKeySpec aesKey = new SecretKeySpec(key, "AES");

        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

            cipher.init(Cipher.ENCRYPT_MODE, aesKey);
            encrypted = cipher.doFinal(data);

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException
                | IllegalBlockSizeException | InvalidKeyException e) {
            Logger.e(TAG, "Error encrypting challenge: " + e.getMessage());
        }

        return encrypted;
    }

    @SuppressLint("GetInstance")
    private byte[] decrypt(byte[] data, byte[] key) {
        byte[] decrypted = null;
        SecretKeySpec aesKey = new SecretKeySpec(key, "AES");

        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

            cipher.init(Cipher.DECRYPT_MODE, aesKey);
            decrypted = cipher.doFinal(data);

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException
                | IllegalBlockSizeException | InvalidKeyException e) {
            Logger.e(TAG, "Error decrypting challenge: " + e.getMessage());
        }

        return decrypted;
    }

    byte[] decodeChallenge(byte[] res) {
        byte[] challenge = null;
        byte[] key = getKey();

        byte[] decrypted = decrypt(res, key);

        if (decrypted != null) {
            for(int i = 0; i < decrypted.length; i++){
                // The byte is widened to int and XORed with all ones, then cast back to its low 8
                // bits, so every bit flips: 0x0F becomes 0xF0.
                decrypted[i] = (byte) (decrypted[i] ^ 0xFFFFFFFF);
            }

            challenge = encrypt(decrypted, key);
        }

        // The key is cleared whether or not the cipher steps succeeded.
        Arrays.fill(key, (byte) 0);

        return challenge;
    }

    private byte[] getKey() {
        TunerConfig tc = new TunerConfig();
        byte[] config = tc.getTunerConfig(Logger.CONFIG_ARRAY);

        // With an odd config length the middle byte is ignored: length 33 gives a 16-byte key from
        // bytes 0-15 XOR bytes 16-31, and byte 32 is unused.
        byte[] key = new byte[config.length/2];

        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) (config[i] ^ config[i + config.length/2]);
        }
        Arrays.fill(config, (byte) 0);

        return key;
    }
}
