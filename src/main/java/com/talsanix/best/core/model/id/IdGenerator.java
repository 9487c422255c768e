/*
 * All state is static and encode is synchronized, so calls from any thread share one sequence. The
 * caller supplies the time. The previous time and random digits are kept between calls to decide
 * whether to draw fresh digits or count up.
 */
package com.talsanix.best.core.model.id;

import java.security.SecureRandom;

/**
 * Makes record ids that are also database keys: 8 characters of the time, then 12 random ones,
 * all from an alphabet in ASCII order, so ids sort as strings in the order they were made. Within
 * one millisecond the random part of the last id is counted up by one instead of drawn again, so
 * those ids stay unique and in order too.
 */
public class IdGenerator {

    private static final String ALPHABET =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private static final SecureRandom random = new SecureRandom();

    private static long lastTime = -1;

    private static final int[] lastRandom = new int[12];

    public static synchronized String encode(long time) {
        boolean sameTime = time == lastTime;
        lastTime = time;

        char[] id = new char[20];
        long t = time;
        // Writes the base-64 digits of the time, most significant at index 0. For example, time 65
        // = 1*64 + 1 gives "------00". Eight characters cover times below 64^8.
        for (int i = 7; i >= 0; i--) {
            id[i] = ALPHABET.charAt((int) (t % 64));
            t = t / 64;
        }

        if (!sameTime) {
            for (int i = 0; i < 12; i++) {
                lastRandom[i] = random.nextInt(64);
            }
        } else {
            // Count up, carrying from the last digit.
            int i = 11;
            // Digits at 63 roll over to 0 and carry left; e.g. a tail of 5,63 becomes 6,0.
            while (i >= 0 && lastRandom[i] == 63) {
                lastRandom[i] = 0;
                i--;
            }
            if (i >= 0) {
                lastRandom[i]++;
            }
        }
        for (int i = 0; i < 12; i++) {
            id[8 + i] = ALPHABET.charAt(lastRandom[i]);
        }
        return new String(id);
    }
}
