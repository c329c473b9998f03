package com.pax.poslink;

import java.util.Base64;

/**
 * Base64 text of bytes, on one line.
 */
public class BASE64Encoder {
    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
