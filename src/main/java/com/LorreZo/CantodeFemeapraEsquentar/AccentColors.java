/*
 * Fetches the accent colour from the current theme and writes any colour as hex text.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

import android.content.Context;

/**
 * The theme's accent colour and the name it is shown under.
 */
final class AccentColors {
    private AccentColors() {
    }

    static int getAccentColor(Context context) {
        return ThemeUtils.getThemeColor(context, R.attr.colorAccent);
    }

    /**
     * The colour as "#RRGGBB".
     */
    static String getAccentName(Context context, int color) {
        // The mask drops the alpha byte, so 0xFF3366CC gives "#3366CC", and %06X pads 0x0000FF to
        // "#0000FF".
        return String.format("#%06X", color & 0xFFFFFF);
    }
}
