package com.sensorsdata.platform.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeUtil {

    private static final String FULL_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private DateTimeUtil() {
    }

    /**
     * 1500000000000 gives "2017-07-14 02:40:00.000" in UTC, in the default time zone.
     */
    public static String msTimestampToFullDatetimeString(long timestamp) {
        return new SimpleDateFormat(FULL_DATETIME_FORMAT).format(new Date(timestamp));
    }
}
