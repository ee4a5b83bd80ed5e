/*
 * Classifies tables as event, user or item, looking them up either by a name prefix or by numeric
 * id, with UNKNOWN as the fallback.
 */
package com.sensorsdata.platform.common;

import java.util.Locale;

public enum TableType {
    EVENT(0), USER(1), ITEM(2), USER_TAG(3), UNKNOWN(-1);

    private int index;

    TableType(int index) {
        this.index = index;
    }

    /**
     * Prefix test on the upper-cased name, so "profile_x" gives USER and "Events2" gives EVENT;
     * null gives UNKNOWN. Neither lookup ever returns USER_TAG.
     */
    public static TableType of(String name) {
        if (name == null) {
            return UNKNOWN;
        }
        String nameUpperCase = name.toUpperCase(Locale.ROOT);
        if (nameUpperCase.startsWith("EVENT")) {
            return EVENT;
        }
        if (nameUpperCase.startsWith("USER") || nameUpperCase.startsWith("PROFILE")) {
            return USER;
        }
        if (nameUpperCase.startsWith("ITEM")) {
            return ITEM;
        }
        return UNKNOWN;
    }

    /**
     * Only ids 0–2 are mapped; any other id, including 3, gives UNKNOWN.
     */
    public static TableType of(int id) {
        switch (id) {
            case 0:
                return EVENT;
            case 1:
                return USER;
            case 2:
                return ITEM;
            default:
                return UNKNOWN;
        }
    }

    public int id() {
        return index;
    }
}
