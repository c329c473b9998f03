/*
 * Converts between text and hex digit strings, two lowercase digits per byte; the hex-to-text path
 * returns an empty string when a digit pair fails to parse.
 */
package com.pax.poslink.proxy;

import com.pax.poslink.Log;

import java.io.UnsupportedEncodingException;

public class FormatUtil {
    public static String convertHexToAscii(String data) {
        try {
            StringBuilder byteData = new StringBuilder();
            // Stepping by two while i < length - 1 drops an unpaired last digit, so a five-digit
            // input yields two characters.
            for (int i = 0; i < data.length() - 1; i += 2) {
                byteData.append((char) Integer.parseInt(data.substring(i, i + 2), 16));
            }
            return byteData.toString();
        } catch (Exception e) {
            Log.exceptionLog(e);

            return "";
        }
    }

    public static String convertDspToHex(String data) {
        try {
            // ISO-8859-1 maps each char from 0 to 255 to one byte, so each char gives exactly two
            // digits.
            byte[] bytes = data.getBytes("iso-8859-1");
            StringBuilder ret = new StringBuilder();

            try {

                for (int i = 0; i < bytes.length; i++) {
                    ret.append(String.format("%02x", bytes[i]));
                }
                return ret.toString();

            } catch (Exception e) {
                Log.exceptionLog(e);

                return "";
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String toByteToStr(String str) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            // The cast keeps only the low 8 bits, and digits are not zero-padded: a char of value
            // 10 prints as "0xa ".
            byte b = (byte) str.charAt(i);
            hex.append(String.format("0x%x ", b));
        }
        return hex.toString();
    }
}
