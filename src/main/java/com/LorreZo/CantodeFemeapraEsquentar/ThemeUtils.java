/*
 * Static theme lookups: the resource an attribute points at, whether a theme is light or dark, and
 * the bar colours derived from that style.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from the activity's theme.
 */
final class ThemeUtils {
    static final int STYLE_DARK = 0;
    static final int STYLE_LIGHT = 1;

    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the theme points at, or 0 when the theme doesn't set it.
     */
    static int getThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * Whether a theme overlay is light or dark.
     */
    static int getThemeStyle(Context context, int themeResId) {
        TypedArray array = context.obtainStyledAttributes(themeResId, new int[]{R.attr.isLightTheme});
        // A theme without isLightTheme counts as dark; the array is recycled after reading, as
        // TypedArray requires.
        boolean light = array.getBoolean(0, false);
        array.recycle();
        return light ? STYLE_LIGHT : STYLE_DARK;
    }

    /**
     * Text and icons on a dark bar are white, on a light bar black, each slightly transparent.
     */
    static int getDefaultColor(int style) {
        return style == STYLE_LIGHT ? 0xDE000000 : 0xDFFFFFFF;
    }

    /**
     * An inactive icon: the default colour at half its opacity.
     */
    static int getIconColor(int style, int defaultColor) {
        // Halves the alpha and keeps the RGB: 0xDE000000 has alpha 222, which the shifts turn into
        // 111, giving 0x6F000000.
        return ((defaultColor >>> 25) << 24) | (defaultColor & 0xFFFFFF);
    }

    static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // When the attribute doesn't resolve, data keeps the new TypedValue's default of 0.
        return value.data;
    }
}
