/*
 * Maps time granularities between integer indexes, lower-case names and java.time ChronoUnit
 * values. Index order is not size order: MINUTE is 4 and SECOND is 7.
 */
package com.sensorsdata.platform.common;

import java.time.temporal.ChronoUnit;
import java.util.Locale;

public enum DateUnit {

    /**
     * fromIndex and toChronoUnit both switch on these literal indexes, so renumbering one means
     * updating both.
     */
    HOUR(0), DAY(1), WEEK(2), MONTH(3), MINUTE(4), YEAR(5), QUARTER(6), SECOND(7);

    private int index;

    DateUnit(int index) {
        this.index = index;
    }

    /**
     * Unknown indexes fall back to DAY instead of failing; for example, fromIndex(9) returns DAY.
     */
    public static DateUnit fromIndex(int i) {
        switch (i) {
            case 0: return DateUnit.HOUR;
            case 1: return DateUnit.DAY;
            case 2: return DateUnit.WEEK;
            case 3: return DateUnit.MONTH;
            case 4: return DateUnit.MINUTE;
            case 5: return DateUnit.YEAR;
            case 6: return DateUnit.QUARTER;
            case 7: return DateUnit.SECOND;
            default: return DAY;
        }
    }

    /**
     * QUARTER (index 6) has no case, so it throws a checked Exception that callers must handle.
     */
    public ChronoUnit toChronoUnit() throws Exception {
        switch (index) {
            case 0: return ChronoUnit.HOURS;
            case 1: return ChronoUnit.DAYS;
            case 2: return ChronoUnit.WEEKS;
            case 3: return ChronoUnit.MONTHS;
            case 4: return ChronoUnit.MINUTES;
            case 5: return ChronoUnit.YEARS;
            case 7: return ChronoUnit.SECONDS;
            default:
                throw new Exception("unsupported conversion from DateUnit(" + index + ") to ChronoUnit");
        }
    }

    /**
     * True for HOUR, MINUTE and SECOND, so hour itself counts as well as finer units.
     */
    public boolean isLessThenHourLevel() {
        return this.equals(HOUR) || this.equals(MINUTE) || this.equals(SECOND);
    }

    public int getIndex() {
        return index;
    }

    /**
     * Matches case-insensitively via Locale.ROOT, so "Day" gives DAY; unlike fromIndex, an unknown
     * name returns null, and a null argument throws NullPointerException.
     */
    public static DateUnit stringToDateUnit(String type) {
        switch (type.toLowerCase(Locale.ROOT)) {
            case "year":    return DateUnit.YEAR;
            case "month":   return DateUnit.MONTH;
            case "week":    return DateUnit.WEEK;
            case "day":     return DateUnit.DAY;
            case "hour":    return DateUnit.HOUR;
            case "minute":  return DateUnit.MINUTE;
            case "quarter": return DateUnit.QUARTER;
            case "second":  return DateUnit.SECOND;
            default:        return null;
        }
    }
}
