/*
 * sign and decode are inverses: sign encrypts the UTF-8 bytes and Base64-encodes the result,
 * decode reverses both steps, so decode(sign(s)) returns s.
 */
package com.ralvodex.sdk.purchase.sign;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The verification protocol's encoding: AES (ECB, PKCS5Padding) under the key that the server
 * shares, then Base64 without line breaks.
 */
public class SignUtil {
    /**
     * Sixteen ASCII characters, so 16 key bytes and AES-128.
     */
    private static final byte[] KEY = "rv8Q2mXc7LpT4wZn".getBytes(StandardCharsets.UTF_8);

    public static String sign(String content) throws GeneralSecurityException {
        byte[] data = cipher(Cipher.ENCRYPT_MODE).doFinal(content.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String decode(String content) throws GeneralSecurityException {
        // Throws GeneralSecurityException when the padding does not check out, for example when
        // the input was encrypted under another key.
        byte[] data = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(content, Base64.NO_WRAP));
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * A new Cipher for every call, since a JCA Cipher keeps state between init and doFinal.
     */
    private static Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"));
        return cipher;
    }
}
