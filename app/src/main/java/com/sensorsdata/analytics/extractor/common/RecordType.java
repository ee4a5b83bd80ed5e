/*
 * Lists the values a record's type field may hold, matched by lowercase constant name, and ties
 * each to an operation type taken from the part of the name before the first underscore. A static
 * map built at class load serves instanceOf, and anything it lacks resolves to UNKNOWN.
 */
package com.sensorsdata.analytics.extractor.common;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum RecordType {
    /*
     * NOTE: do NOT change the names of these enums since their lowercase names are matched against the record's type
     */
    TRACK,
    TRACK_ID_BIND,
    TRACK_ID_UNBIND,
    TRACK_SIGNUP,
    TRACK_INSTALLATION,

    PROFILE_SET,
    PROFILE_SET_ONCE,
    PROFILE_APPEND,
    PROFILE_INCREMENT,
    PROFILE_DELETE,
    PROFILE_UNSET,

    ITEM_SET,
    ITEM_DELETE,

    UNKNOWN,
    ;

    OperationType operationType;

    private static final Map<String, RecordType> RECORD_TYPE_MAP;

    static {
        RECORD_TYPE_MAP = new HashMap<>(256, 0.1f);
        for (RecordType type : values()) {
            // UNKNOWN is left out so the text "unknown" resolves through the fallback like any
            // other unmatched value.
            if (type != UNKNOWN)
                RECORD_TYPE_MAP.put(type.name().toLowerCase(Locale.ROOT), type);
        }
    }

    RecordType() {
        if ("unknown".equals(name())) {
            operationType = OperationType.UNKNOWN;
        } else {
            // PROFILE_SET_ONCE splits to "PROFILE" and TRACK_ID_BIND to "TRACK"; a prefix with no
            // OperationType constant would make valueOf throw during class loading.
            operationType = OperationType.valueOf(name().split("_")[0]);
        }
    }

    /**
     * Exact lowercase match; init lower-cases the text before calling.
     */
    public static RecordType instanceOf(String type) {
        return RECORD_TYPE_MAP.getOrDefault(type, UNKNOWN);
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public String getName() {
        return this.name().toLowerCase(Locale.ROOT);
    }
}
