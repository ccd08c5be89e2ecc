/*
 * Decrypts the output of encryptParam independently and checks that it holds appId, a bar and the
 * parameter. For this to pass, the URL encoding, Base64, Triple DES settings and UTF-8 text must
 * all agree.
 */
package com.fenbetec.callwebservice;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AdvCryptoTest {
    @Test
    public void aParameterIsTripleDesOverAppIdAndParamInUrlEncodedBase64() throws Exception {
        // The plus, the slash and the accented letter exercise the URL encoding and the UTF-8
        // handling.
        String encrypted = AdvCrypto.encryptParam("device+1/é");

        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS7Padding");
        // The key is the 16-byte MD5 digest of secretKey's UTF-8 bytes.
        byte[] key = MessageDigest.getInstance("MD5").digest(AdvCrypto.secretKey.getBytes("UTF-8"));
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"));
        // The Base64 text can hold plus, slash and equals signs, so it is URL-decoded before it is
        // Base64-decoded.
        byte[] plain = cipher.doFinal(Base64.decode(URLDecoder.decode(encrypted, "UTF-8"), Base64.DEFAULT));
        assertEquals(AdvCrypto.appId + "|device+1/é", new String(plain, "UTF-8"));
    }
}
