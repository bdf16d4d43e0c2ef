/*
 * Counts whole days between two instants, given as epoch milliseconds or Dates. The one-argument
 * form measures from the current time.
 */
package ru.mellelia.android.client.api.utils;

import java.util.Date;

public class DateUtils {
    private static final int MILLISECOND_IN_DAY = 86400 * 1000;

    public static int getDaysDiff(long endMillis, long startMillis) {
        // Integer division truncates toward zero, so 36 hours gives 1 and minus 36 hours gives -1.
        return (int) ((endMillis - startMillis) / MILLISECOND_IN_DAY);
    }

    public static int getDaysDiff(Date endTime, Date startTime) {
        return getDaysDiff(endTime.getTime(), startTime.getTime());
    }

    public static int getDaysDiff(Date endTime) {
        return getDaysDiff(endTime.getTime(), System.currentTimeMillis());
    }
}
