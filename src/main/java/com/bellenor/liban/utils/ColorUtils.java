/*
 * Turns an ARGB int into a "#RRGGBB" string, dropping alpha, and checks for non-zero alpha.
 */
package com.bellenor.liban.utils;

import android.graphics.Color;

public class ColorUtils {
    public static String getHtmlColor(int argbColor) {
        return "#" + String.format("%06X", (0xFFFFFF & argbColor));
    }

    public static boolean isColorVisible(int argbColor) {
        return Color.alpha(argbColor) > 0;
    }
}
