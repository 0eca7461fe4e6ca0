package com.fenmeria.anychat.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts what the lock must receive secret (its new passwords) with the key the lock holds.
 */
public class AES {
    private static final byte[] KEY = "LockP2PAesKey_16".getBytes();

    /** AES/ECB/PKCS5 of the bytes, in Base64 without line breaks; null if the cipher fails. */
    public String encrypt(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            return Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
