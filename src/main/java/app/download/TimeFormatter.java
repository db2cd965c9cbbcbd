/*
 * Mixed static helpers: clock-style formatting of microsecond and millisecond durations, a
 * package-name check that sets a shared flag on SelfApplication, and small utilities for closing
 * resources, testing lists and unboxing id sets.
 */
package app.download;

import com.drasavik.videocutter.SelfApplication;

import java.io.Closeable;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class TimeFormatter {
    /**
     * Hours are taken modulo 24, so a day or more loses its days. E.g. 3_725_000_000 µs gives
     * "01:02:05.000000", and 65_500_000 µs, with zero hours, gives "01:05.500000".
     */
    public static String formatMicrosTime(long microSeconds) {
        final long hour = TimeUnit.MICROSECONDS.toHours(microSeconds) % 24;
        final long minutes = TimeUnit.MICROSECONDS.toMinutes(microSeconds) % 60;
        final long seconds = TimeUnit.MICROSECONDS.toSeconds(microSeconds) % 60;
        final long micros = microSeconds % 1_000_000;

        if (hour == 0) {
            return String.format(Locale.US,"%02d:%02d.%06d", minutes, seconds, micros);
        } else {
            return String.format(Locale.US,"%02d:%02d:%02d.%06d", hour, minutes, seconds, micros);
        }
    }

    /**
     * Same layout without a fraction, truncated to whole seconds: 65_999 ms gives "01:05" and
     * 3_725_000 ms gives "01:02:05".
     */
    public static String formatMillisTime(long milliSeconds) {
        final int hour = (int) (milliSeconds / 3_600_000L % 24);
        final int minutes = (int) (milliSeconds / 60_000L % 60);
        final int seconds = (int) (milliSeconds / 1_000 % 60);

        if (hour == 0) {
            return String.format(Locale.US,"%02d:%02d", minutes, seconds);
        } else {
            return String.format(Locale.US,"%02d:%02d:%02d", hour, minutes, seconds);
        }
    }

    /**
     * Splits the package name on dots, requires "com" as the first segment, and compares the
     * reversed second and third segments with the stored strings. Once matched,
     * SelfApplication.enabled stays true and later calls return it without checking again.
     */
    public static boolean isGenuinePackage() {
        String packageName = SelfApplication.instance.getPackageName();
        String[] separated = packageName.split("\\.");
        if (!SelfApplication.enabled && "com".equals(separated[0])) {
            StringBuilder secondPart = new StringBuilder(separated[1]);
            String expectedSecond = "redaolnwodoediv";
            secondPart = secondPart.reverse();
            if (expectedSecond.equals(secondPart.toString())) {
                StringBuilder thirdPart = new StringBuilder(separated[2]);
                String expectedThird = "rettucoediv";
                thirdPart = thirdPart.reverse();
                if (expectedThird.equals(thirdPart.toString())) {
                    SelfApplication.enabled = true;
                }
            }
        }
        return SelfApplication.enabled;
    }

    /**
     * Null is ignored and checked exceptions from close are dropped, but a RuntimeException is
     * rethrown.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (RuntimeException rethrown) {
            throw rethrown;
        } catch (Exception ignored) {
        }
    }

    public static <T> boolean isNotEmpty(List<T> list) {
        return list != null && !list.isEmpty();
    }

    /**
     * Fills the array in the set's iteration order.
     */
    public static long[] toLongArray(Set<Long> ids) {
        long[] ret = new long[ids.size()];
        int order = 0;
        for(final Long id: ids) {
            ret[order++] = id;
        }
        return ret;
    }
}
