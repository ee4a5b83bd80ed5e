package com.sensorsdata.analytics.extractor.common;

import java.util.HashMap;
import java.util.Map;

public enum RecordType {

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

    UNKNOWN;

    OperationType operationType;

    private static final Map<String, RecordType> RECORD_TYPE_MAP = new HashMap<>(256, 0.1f);

    RecordType() {
        if ("unknown".equals(this.name())) {
            this.operationType = OperationType.UNKNOWN;
        } else {
            // The operation type is the prefix before the first underscore: TRACK_SIGNUP maps to
            // TRACK, and PROFILE_SET_ONCE maps to PROFILE.
            String[] names = this.name().split("_");
            this.operationType = OperationType.valueOf(names[0]);
        }
    }

    static {
        // Keys are lower-case names. UNKNOWN is left out, yet instanceOf("unknown") still returns
        // it through the default.
        for (RecordType rpt : values()) {
            if (rpt == UNKNOWN) {
                continue;
            }
            RECORD_TYPE_MAP.put(rpt.name().toLowerCase(), rpt);
        }
    }

    public static RecordType instanceOf(String name) {
        return RECORD_TYPE_MAP.getOrDefault(name, UNKNOWN);
    }

    public OperationType getOperationType() {
        return this.operationType;
    }

    public String getName() {
        return this.name().toLowerCase();
    }
}
