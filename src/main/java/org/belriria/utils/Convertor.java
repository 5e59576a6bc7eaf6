package org.belriria.utils;

import android.graphics.Color;

public class Convertor {

    public static int toInt32(String value) {
        return toInt32(value, 0);
    }

    /**
     * Parses a decimal integer, with Persian digits allowed; anything else gives defaultValue.
     */
    public static int toInt32(String value, int defaultValue) {
        try {
            return Integer.parseInt(StringUtils.getOrgNumber(value).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * "#RRGGBB", "#AARRGGBB" or the same without the '#'.
     */
    public static int getColor(String hex) {
        return Color.parseColor(hex.startsWith("#") ? hex : "#" + hex);
    }
}
