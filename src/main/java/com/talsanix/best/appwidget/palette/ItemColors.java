/*
 * Fixed table of 24 colour ints that the widget list indexes by theme id for due-date text and
 * selected-row backgrounds.
 */
package com.talsanix.best.appwidget.palette;

public class ItemColors {
    public static final int[] COLORS = {
            -15105844, -12553217, -15422731, -9777987, -7618561,
            -15364179, -14052296, -8467383, -5261253, -7844353,
            -5293845, -2076268, -1337621, -4709025, -4710897,
            -2473932, -29307, -26317, -339968, -3363693,
            -11842448, -11508360, -8355712, -4671304
    };
}
