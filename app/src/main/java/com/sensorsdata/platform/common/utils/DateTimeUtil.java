package com.sensorsdata.platform.common.utils;

import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.Date;
import java.util.TimeZone;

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

    /**
     * Sets the default time zone of the task's JVM, e.g. "Asia/Shanghai". An unknown or missing
     * id throws instead of silently becoming GMT as TimeZone.getTimeZone(String) would.
     */
    public static void setDefaultTimeZoneInMapReduce(String timeZoneId) {
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneId.of(timeZoneId)));
    }
}
