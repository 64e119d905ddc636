package com.ZenlaVex;

import java.util.Formatter;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Turns millisecond counts into clock strings, one method through a Formatter and the other
 * through TimeUnit conversions.
 */
public class TimeFormat {
    public static String formatClock(int mSec) {
        // Total time of func: ms
        if (mSec <= 0 || mSec >= 24 * 60 * 60 * 1000) {
            // Zero, negative values and times of a whole day or more all show as 00:00.
            return "00:00";
        }

        // formatted clock
        int totalSeconds = mSec / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        // Hours are not wrapped, e.g. 3,725,000 ms gives 3725 s, so 1 h, 2 min, 5 s, shown as
        // 1:02:05.
        int hours = totalSeconds / 3600;

        StringBuilder stringBuilder = new StringBuilder();
        Formatter mFormatter = new Formatter(stringBuilder, Locale.getDefault());

        return hours > 0 ? mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : mFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * backList puts a minus sign in front. minutes and seconds are totals, so each lower unit
     * comes from subtracting the higher, e.g. 125,000 ms gives 2 min and 125 - 120 = 5 s, shown as
     * 02:05.
     */
    public static String formatDuration(long duration, boolean backList) {
        long hours = TimeUnit.MILLISECONDS.toHours(duration);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(duration);

        return hours > 0
                ? String.format(Locale.getDefault(),
                "%s%02d:%02d:%02d",
                backList ? "-" : "",
                hours,
                minutes - TimeUnit.HOURS.toMinutes(hours),
                seconds - TimeUnit.MINUTES.toSeconds(minutes)
        )
                : String.format(Locale.getDefault(),
                "%s%02d:%02d",
                backList ? "-" : "",
                minutes,
                seconds - TimeUnit.MINUTES.toSeconds(minutes)
        );
    }
}
