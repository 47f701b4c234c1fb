/*
 * Builds strings of a fixed length from 62 letters and digits, drawing each character with
 * SecureRandom.
 */
package com.pelbera.easytec.Extra;

import java.security.SecureRandom;

/**
 * Random letters and digits of a given length.
 */
public class RandomString {
    private static final String SYMBOLS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private final SecureRandom random = new SecureRandom();
    private final int length;

    public RandomString(int length) {
        this.length = length;
    }

    public String nextString() {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is one of 62 equally likely symbols; a length of 0 gives "", and a
            // negative length makes the StringBuilder constructor throw.
            sb.append(SYMBOLS.charAt(random.nextInt(SYMBOLS.length())));
        }
        return sb.toString();
    }
}
