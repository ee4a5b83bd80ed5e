/*
 * Static helper that rewrites a few properties of a record in place into standard forms, and
 * always returns true. Event records get their $os spellings unified and Android 8.0/8.1 versions
 * padded; profile records lose two properties, and JS-library profiles get $first_visit_time reset
 * to the log time; every record has event_duration renamed to $event_duration.
 */
package com.sensorsdata.analytics.extractor.processor;

import com.sensorsdata.analytics.extractor.common.LibType;
import com.sensorsdata.analytics.extractor.common.LogEntry;
import com.sensorsdata.platform.common.utils.DateTimeUtil;

import shaded.com.fasterxml.jackson.databind.JsonNode;

public class NormalizeProcessor {
    private NormalizeProcessor() {
    }

    public static boolean process(LogEntry record) {
        if (record.isEventRecord()) {
            JsonNode osJsonNode = record.getProperties().get("$os");
            if (osJsonNode != null) {
                String os = osJsonNode.asText();
                // "iPhone OS" or "IOS" in any letter case becomes "iOS"; the Android check below
                // still reads the original text held in os.
                if ("iPhone OS".equalsIgnoreCase(os) || "IOS".equalsIgnoreCase(os)) {
                    record.getProperties().put("$os", "iOS");
                }

                if ("android".equalsIgnoreCase(os)) {
                    JsonNode osVersionJsonNode = record.getProperties().get("$os_version");
                    if (osVersionJsonNode != null) {
                        String osVersion = osVersionJsonNode.asText();
                        String newValue = null;
                        // Only the exact values "8.0" and "8.1" change, for example "8.0" becomes
                        // "8.0.0"; any other version is left alone.
                        if ("8.0".equals(osVersion)) {
                            newValue = "8.0.0";
                        } else if ("8.1".equals(osVersion)) {
                            newValue = "8.1.0";
                        }
                        if (newValue != null) {
                            record.getProperties().put("$os_version", newValue);
                        }
                    }
                }
            }
        } else if (record.isProfileRecord()) {
            record.getProperties().remove("$device_id_list");
            record.getProperties().remove("$is_deleted");
        }

        if (record.getLibType() == LibType.JS && record.isProfileRecord()) {
            // An existing value is replaced by the record's nginx log time in milliseconds,
            // formatted as a full datetime string; if the key is absent, nothing is added.
            if (record.getProperties().has("$first_visit_time")) {
                record.getProperties().put("$first_visit_time",
                        DateTimeUtil.msTimestampToFullDatetimeString(record.getNginxLogTime()));
            }
        }

        // 将 event_duration 重命名为 $event_duration
        JsonNode duration = record.getProperties().remove("event_duration");
        // When both keys exist, the value of event_duration overwrites the existing
        // $event_duration.
        if (duration != null) {
            record.getProperties().set("$event_duration", duration);
        }
        return true;
    }
}
