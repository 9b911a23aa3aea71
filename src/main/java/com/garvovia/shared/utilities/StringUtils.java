package com.garvovia.shared.utilities;

/**
 * String helpers.
 */
public class StringUtils {
    /**
     * writes the low byte of the value as two hex digits.
     *
     * @param value value whose low byte is written.
     * @return two lower-case hex digits.
     */
    public static String byte2hexString(int value) {
        return String.format("%02x", value & 0xFF);
    }
}
