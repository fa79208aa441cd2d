/*
 * Renders milliseconds as minutes and seconds for display.
 */
package com.mivorio.dev710560.app760568;

import java.util.Locale;

/**
 * Formats a position or duration for the music controls.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Gives "m:ss", for example 75000 ms gives "1:15"; zero or less gives "0:00".
     */
    public static String format(int ms) {
        // Integer division drops leftover milliseconds, so 1999 ms shows "0:01", and minutes never
        // roll into hours, so 3723000 ms gives "62:03".
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
