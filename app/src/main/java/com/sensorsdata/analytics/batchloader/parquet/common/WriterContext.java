package com.sensorsdata.analytics.batchloader.parquet.common;

import com.sensorsdata.analytics.batchloader.metadata.MetaFacade;

import lombok.Getter;
import lombok.Setter;
import org.apache.hadoop.mapreduce.TaskInputOutputContext;
import org.apache.parquet.schema.MessageType;

/**
 * What a Parquet writer needs to open its file: the table schema to write by, the task it writes
 * for (its configuration) and the project's metadata.
 */
@Getter
@Setter
public class WriterContext {
    private MessageType tableSchema;
    private TaskInputOutputContext<?, ?, ?, ?> mapReduceContext;
    private MetaFacade metaFacade;
}
