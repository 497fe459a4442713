/*
 * Turns milliseconds and byte counts into display text: times in a fixed US locale, sizes through
 * the platform's short size formatter.
 */
package com.galbevel.sholala;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats playing times and download sizes.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** A time in milliseconds as "m:ss"; a negative time as "0:00". */
    public static String format(int ms) {
        // Negative input is clamped first, and integer division drops the remainder: 65432 ms
        // gives 65 s, printed "1:05"; minutes are not folded into hours, so 3600000 gives "60:00".
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatSeconds(int s) {
        // The product is an int, so s must stay at or below 2147483 for it to fit.
        return format(s * 1000);
    }

    /** fmt with the bytes done and the total, each as a short size such as "1.2 MB". */
    public static String formatDownloadProgress(Context context, long done, long total, String fmt) {
        return String.format(fmt, Formatter.formatShortFileSize(context, done), Formatter.formatShortFileSize(context, total));
    }

    public static String formatDownloadSize(Context context, long bytes, String fmt) {
        return String.format(fmt, Formatter.formatShortFileSize(context, bytes));
    }

    /** Bytes in the kilobytes that a progress bar counts in, so that large files fit an int. */
    public static int toProgressUnits(long bytes) {
        // Division truncates: 65536 bytes give 64, and anything under 1024 gives 0.
        return (int) (bytes / 1024);
    }
}
