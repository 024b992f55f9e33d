/*
 * Hashes the string's bytes in the platform default charset with MD5 and returns the 16-byte
 * digest as 32 lowercase hex characters. If MD5 is unavailable it prints the stack trace and
 * returns the input unchanged.
 */
package com.brivatia.peanuthull.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    public static String getMd5(String message) {
        String md5str = message;
        try {
            MessageDigest m = null;
            m= MessageDigest.getInstance("MD5");
            m.update(message.getBytes());
            byte b[] = m.digest();

            int i;

            StringBuilder buf = new StringBuilder("");
            for (int offset = 0; offset < b.length; offset++) {
                i = b[offset];
                // Java bytes are signed, so -1 becomes 255 here. Values below 16 get a leading
                // zero, so 10 becomes "0a" and every byte stays two hex digits wide.
                if (i < 0)
                    i += 256;
                if (i < 16)
                    buf.append("0");
                buf.append(Integer.toHexString(i));
            }

            md5str = buf.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5str;
    }
}
