package com.lorroto.suara.knalpot.motor;

/** The player bar's time texts. */
public final class TimeFormat {
    private TimeFormat() {
    }

    /** Milliseconds as minutes and two-digit seconds, e.g. 75000 as "1:15". */
    public static String format(long millis) {
        long seconds = millis / 1000L;
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60L, seconds % 60L);
    }
}
