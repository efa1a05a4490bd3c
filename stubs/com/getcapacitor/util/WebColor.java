// Stand-in for Capacitor's Android library: only what this project calls, written from its callers.
package com.getcapacitor.util;

import android.graphics.Color;

public final class WebColor {
    private WebColor() {}

    /** A CSS hex colour, #RRGGBB or #RRGGBBAA (alpha last), as an Android colour int. */
    public static int parseColor(String color) {
        if (color == null || !color.matches("#[0-9A-Fa-f]{6}([0-9A-Fa-f]{2})?")) {
            throw new IllegalArgumentException("Invalid color: " + color);
        }
        return Color.parseColor(color.length() == 9 ? "#" + color.substring(7) + color.substring(1, 7) : color);
    }
}
