/*
 * Joins a text and an int by plain string concatenation; a negative number keeps its sign, e.g.
 * ("k", -1) gives "k-1".
 */
package com.talsanix.best.core.common;

public class StringUtils {

    /**
     * Appends the number to the text, e.g. ("selection", 12) gives "selection12". Used to build
     * per-widget preference keys.
     */
    public static String concat(String text, int number) {
        return text + number;
    }
}
