/*
 * Builds random nonces by drawing each character uniformly from 62 letters and digits, using one
 * shared SecureRandom.
 */
package com.sysaren.linkme.immutable.utils;

import java.security.SecureRandom;

public class RSAUtils {

    private static final String NONCE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    /**
     * A random string of the given length, of letters and digits.
     */
    public static String nonce(int length) {
        StringBuilder nonce = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // nextInt(62) gives an index from 0 to 61. A length of 0 gives an empty string, and a
            // negative length throws in the StringBuilder constructor.
            nonce.append(NONCE_CHARS.charAt(random.nextInt(NONCE_CHARS.length())));
        }
        return nonce.toString();
    }
}
