package com.sensorsdata.analytics.extractor.common;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import shaded.com.fasterxml.jackson.annotation.JsonAnyGetter;
import shaded.com.fasterxml.jackson.annotation.JsonAnySetter;

/**
 * One channel's settings of the new ad-channel config, kept as they come from the JSON.
 * Serializable, since Configuration.publicClone serializes it.
 */
public class TencentChannelConfig implements Serializable {
    private final LinkedHashMap<String, Object> settings = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getSettings() {
        return settings;
    }

    @JsonAnySetter
    public void setSetting(String name, Object value) {
        settings.put(name, value);
    }
}
