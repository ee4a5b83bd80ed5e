package com.sensorsdata.analytics.common.data;

import java.util.HashMap;
import java.util.Map;

/**
 * One event row: the user id and the values the writer stores, keyed by the event table's column
 * names (for example "event_id", "time", "os"). Kryo serialises it field by field, so it keeps a
 * no-arg constructor.
 */
public class EventData {
    private long userId;
    private Map<String, Object> values = new HashMap<>();

    public EventData() {
    }

    public EventData(long userId, Map<String, Object> values) {
        this.userId = userId;
        this.values = values;
    }

    public long getUserId() {
        return userId;
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
