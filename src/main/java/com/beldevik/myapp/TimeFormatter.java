package com.beldevik.myapp;

import java.util.Locale;

/**
 * Playback times as m:ss, or h:mm:ss from an hour on.
 */
class TimeFormatter {

    static String format(int ms) {
        int seconds = ms > 0 ? ms / 1000 : 0;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
