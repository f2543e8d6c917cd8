package com.almefen.change.voicechanger2.recordsound;

/**
 * The effect rows' time texts, by RecordUtils' rule.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    public static String formatMillis(long millis) {
        return RecordUtils.formatDuration(millis);
    }

    public static String formatSeconds(long seconds) {
        return RecordUtils.formatElapsed(seconds);
    }
}
