package com.mivorio.dev468896.app507958;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Texts for play times and download sizes shown by the audio and podcast screens.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour on; e.g. 125000 gives "2:05". */
    public static String format(int milliseconds) {
        int totalSeconds = Math.max(milliseconds, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;

        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%d:%02d", minutes, seconds);
    }

    /** Seconds (AudioItem.duration) in the same form as format. */
    public static String formatSeconds(int seconds) {
        return format(seconds * 1000);
    }

    /** The format (two %s) filled with the downloaded and the total size, e.g. "1.0 MB of 2.0 MB". */
    public static String formatProgress(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes),
                Formatter.formatFileSize(context, totalBytes));
    }

    /** The format (one %s) filled with the size. */
    public static String formatSize(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /** Bytes as kilobytes, so that a progress bar's int max and progress hold any file size. */
    public static int toProgressUnits(long bytes) {
        return (int) (bytes / 1024L);
    }
}
