/*
 * Decryption only: a Base64 text is decoded, DES-decrypted with a fixed built-in key and read back
 * as UTF-8.
 */
package com.dallario.wifi;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 门户帐号和密码在DKF应答中以DES加密（DES/ECB/PKCS5Padding，Base64）传送
 */
public class DES {
    /**
     * Eight ASCII bytes, the 64-bit key length that DES requires.
     */
    private static final byte[] KEY = "Dkf8Wifi".getBytes(StandardCharsets.US_ASCII);

    /**
     * @return 明文；无法解密时返回null
     */
    public static String decrypt(String cipherText) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "DES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
