/*
 * The overload is chosen by the static type of the default, so a null default needs a cast to pick
 * one. Numbers go through Number's conversion methods: a Double 2.9 gives the Integer 2, dropping
 * the fraction.
 */
package com.talsanix.best.util;

import java.util.Map;

/**
 * Converts a stored or received value to the type of the default. Numbers convert between their
 * types (a Long read from the database becomes an Integer where an Integer is wanted); anything
 * else, null included, gives the default.
 */
public class ValueConverter {

    public static Integer convert(Object value, Integer defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return defaultValue;
    }

    public static Long convert(Object value, Long defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return defaultValue;
    }

    public static Double convert(Object value, Double defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return defaultValue;
    }

    /**
     * A map is passed through as is.
     */
    public static <K, V> Map<K, V> convert(Object value, Map<K, V> defaultValue) {
        if (value instanceof Map) {
            // Any Map is accepted and handed back as the same object, without copying.
            return (Map<K, V>) value;
        }
        return defaultValue;
    }
}
