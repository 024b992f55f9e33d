/*
 * Encrypts short text with the embedded RSA public key, so only the holder of the matching private
 * key can read it. On each call the key text is base64-decoded into an X.509 key spec, and one
 * block of PKCS#1 encryption runs on the UTF-8 bytes.
 */
package com.brivatia.peanuthull.utils;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA encryption of passwords sent to the server, which holds the private key of this pair
 * (stubs/server/rsa_private_key.pem for the server stand-in).
 */
public class RSAUtils {
    /**
     * Base64 body of an X.509 public key without PEM header lines. Base64.DEFAULT ignores the
     * embedded line breaks when decoding.
     */
    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAslaGHYIuKa0PbtytayuG\n" +
            "0aDeDFPOp+d2D0zEpc8KH8UV3kU0euJ8QjMmD+1LpJRFF4Ylp6oO/sa5dZ/f5WC2\n" +
            "6V65YtZxSiXRCrbUYSq84KLz5cIp1v0SW+OcVrg/9KIJ8ypZdMXsIqav/n3X1pn8\n" +
            "NiIeTb8tw4Bun/tuN0ucSBoCcCAyeLpuCnIX8LgRv6LIsY+KEuPKFZ/wAmlb4uzS\n" +
            "0I1Tx/gzNZMaIp6rQJDQwmtmxUzWeG47COkIMkRdn/PNDAtkzB7qEZw5to1GZpBy\n" +
            "5+r+Qi4+db3sOwW1AMQUdZpnYv3O4XuB+IVNYw3B5VmaluprjM+lqSTyXv+dHzlK\n" +
            "AQIDAQAB\n";

    /**
     * RSA/ECB/PKCS1Padding with the public key, as base64 without line breaks; "" if it fails.
     */
    public static String encryptByPublic(Context context, String data) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT))));
            // PKCS#1 v1.5 padding limits the input to the key length in bytes minus 11. Longer
            // data makes doFinal throw, which ends in the empty result.
            return Base64.encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
