package com.sensorsdata.analytics.batchloader.metadata;

import org.apache.parquet.schema.MessageType;

/**
 * One project's event table metadata, as MetaFacadeManager loaded it.
 */
public class MetaFacade {
    private final MessageType eventSchema;

    MetaFacade(MessageType eventSchema) {
        this.eventSchema = eventSchema;
    }

    /**
     * The Parquet schema of the event table's files. Every bucket of the table has the same
     * columns, so each bucket gets the same schema.
     */
    public MessageType getEventSchemaByBucketId(int bucketId) {
        return eventSchema;
    }
}
