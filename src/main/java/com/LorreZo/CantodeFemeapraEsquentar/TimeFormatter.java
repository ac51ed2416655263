/*
 * Turns a millisecond position into minutes and zero-padded seconds, treating negatives as zero;
 * for example, 75500 gives 1:15.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

import java.util.Locale;

/**
 * Formats a play position in milliseconds as minutes and seconds, "m:ss".
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
