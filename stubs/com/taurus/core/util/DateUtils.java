// Stand-in for the com.taurus framework (not available): date helpers.
package com.taurus.core.util;

import java.time.LocalDate;
import java.time.ZoneId;

public final class DateUtils {
    private DateUtils() {
    }

    /** Unix seconds of today's 00:00, local time. */
    public static int getBeginDay() {
        return (int) LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }
}
