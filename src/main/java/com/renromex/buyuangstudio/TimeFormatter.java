package com.renromex.buyuangstudio;

import java.util.Locale;

/**
 * Formats playback times for the player controls.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * "0:00" for zero or negative times, "m:ss" under an hour and "h:mm:ss" from an hour on.
     * Partial seconds are dropped.
     */
    public static String format(int ms) {
        if (ms <= 0) {
            return "0:00";
        }
        int totalSeconds = ms / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
