/*
 * Turns a millisecond count into total minutes and zero-padded seconds, dropping leftover
 * milliseconds.
 */
package com.TalmeMex.goodapp;

/**
 * Formats playback times as "m:ss" with unpadded total minutes.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** "0:00", "3:07", "75:03"; negative values give "0:00". */
    public static String format(int millis) {
        int seconds = millis > 0 ? millis / 1000 : 0;
        int s = seconds % 60;
        // E.g. 59,999 ms gives 59 s, which is 0 minutes and 59 seconds: "0:59".
        return (seconds / 60) + (s < 10 ? ":0" : ":") + s;
    }
}
