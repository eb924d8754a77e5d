/*
 * Formats bytes as uppercase two-digit hex separated by single spaces; {0x0A, -1} gives "0A FF".
 */
package com.cyrelio.sdk.utils;

public class ByteUtils {
    public static String formatData(byte[] data) {
        StringBuilder s = new StringBuilder();
        for (byte b : data) {
            s.append(String.format("%02X ", b));
        }
        return s.toString().trim();
    }
}
