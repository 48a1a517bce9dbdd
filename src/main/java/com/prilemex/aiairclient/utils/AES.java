package com.prilemex.aiairclient.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 in ECB mode without padding: data must be whole 16-byte blocks, such as the device's
 * 16-byte random.
 */
public class AES {

    public static byte[] Encrypt(byte[] data, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        // Throws unless data is a whole number of 16-byte blocks, since nothing pads it.
        return cipher.doFinal(data);
    }
}
