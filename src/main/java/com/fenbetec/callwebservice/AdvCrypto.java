/*
 * Turns a parameter into an encrypted token that can be placed in a URL. encryptParam prefixes the
 * static appId and a bar to the parameter and encrypts the UTF-8 bytes with Triple DES, keyed by
 * the MD5 digest of secretKey. It then Base64-encodes the ciphertext on one line and URL-encodes
 * the result, and every call shares both static values.
 */
package com.fenbetec.callwebservice;

import android.util.Base64;

import java.net.URLEncoder;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AdvCrypto {
    static String secretKey = "YOUR_SECRET_KEY";
    static String appId = "YOUR_APP_ID";

    /**
     * Returns the empty string when any step throws, for example when the platform has no provider
     * for this cipher transformation.
     */
    public static String encryptParam(String param){
        String base64EncryptedString = "";
        try {
            // For param "42" the plaintext is the appId followed by "|42".
            byte[] message = (appId + "|" + param).getBytes("UTF-8");
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The 16-byte MD5 digest is used directly as the key material.
            byte[] digestOfPassword = md.digest(secretKey.getBytes("UTF-8"));


            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS7Padding");
            SecretKey key = new SecretKeySpec(digestOfPassword, "DESede");
            cipher.init(Cipher.ENCRYPT_MODE, key);

            byte[] plainTextBytes = cipher.doFinal(message);
            base64EncryptedString = Base64.encodeToString(plainTextBytes, Base64.NO_WRAP);
            // Base64 output can contain '+', '/' and '=', which this step turns into %2B, %2F and
            // %3D for use in a query string; the one-argument encode uses the platform default
            // charset.
            base64EncryptedString = URLEncoder.encode(base64EncryptedString);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return base64EncryptedString;
    }

}
