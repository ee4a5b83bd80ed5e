package com.sensorsdata.analytics.batchloader.metadata;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.parquet.schema.MessageTypeParser;

/**
 * The projects' metadata inside a task, read from the job configuration: the event table schema
 * of project N stands in key "META_EVENT_SCHEMA_N" as a Parquet message type, e.g.
 * "message event { required int64 user_id; required int32 event_id; required int64 time; }".
 */
public class MetaFacadeManager {
    public static final String EVENT_SCHEMA_KEY_PREFIX = "META_EVENT_SCHEMA_";
    private static final MetaFacadeManager INSTANCE = new MetaFacadeManager();

    private volatile Map<Integer, MetaFacade> metaFacades = new HashMap<>();

    private MetaFacadeManager() {
    }

    public static MetaFacadeManager getInstance() {
        return INSTANCE;
    }

    /**
     * Replaces whatever an earlier job in this JVM loaded. A schema that does not parse throws
     * IllegalArgumentException.
     */
    public void initFromConf(Configuration conf) {
        Map<Integer, MetaFacade> loaded = new HashMap<>();
        for (Map.Entry<String, String> e : conf.getValByRegex("^" + EVENT_SCHEMA_KEY_PREFIX + "\\d+$").entrySet()) {
            int projectId = Integer.parseInt(e.getKey().substring(EVENT_SCHEMA_KEY_PREFIX.length()));
            loaded.put(projectId, new MetaFacade(MessageTypeParser.parseMessageType(e.getValue())));
        }
        metaFacades = loaded;
    }

    /** Null for a project the configuration does not describe. */
    public MetaFacade get(int projectId) {
        return metaFacades.get(projectId);
    }
}
