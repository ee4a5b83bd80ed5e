/*
 * Turns EventData rows into a Parquet file and reports where the file's row groups lie.
 * ParquetWriter.Builder's build() asks Builder for an EventDataWriteSupport holding the table
 * schema. The Parquet writer then calls init, then prepareForWrite, then write once for each row.
 * close() finishes the file and then runs the onClose callback. Because that callback runs after
 * the file is closed, it can call createRowGroupIndex, which reads the written footer.
 */
package com.sensorsdata.analytics.batchloader.writer;

import com.sensorsdata.analytics.batchloader.multiplewriter.MultipleWriterWrapper;
import com.sensorsdata.analytics.batchloader.parquet.common.WriterContext;
import com.sensorsdata.analytics.batchloader.parquet.index.RowGroupIndex;
import com.sensorsdata.analytics.batchloader.parquet.index.UserIdRangeIndex;
import com.sensorsdata.analytics.common.data.EventData;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.column.statistics.Statistics;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.api.WriteSupport;
import org.apache.parquet.hadoop.metadata.BlockMetaData;
import org.apache.parquet.hadoop.metadata.ColumnChunkMetaData;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.io.api.Binary;
import org.apache.parquet.io.api.RecordConsumer;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.Type;

/**
 * Writes EventData rows to one Snappy-compressed Parquet file by the table schema of its
 * WriterContext. Column "user_id" takes getUserId(), every other column the value of its name
 * (none when absent). Numbers are converted to the column's type; BINARY columns take the value's
 * text.
 */
public class EventDataParquetWriter implements MultipleWriterWrapper.Writer<EventData> {
    private static final String USER_ID = "user_id";

    private final ParquetWriter<EventData> writer;
    /**
     * Null unless setOnClose was called; close() then only closes the file.
     */
    private Callable<?> onClose;

    public EventDataParquetWriter(Path path, WriterContext writerContext) throws IOException {
        writer = new Builder(path, writerContext.getTableSchema())
                .withConf(writerContext.getMapReduceContext().getConfiguration())
                .withCompressionCodec(CompressionCodecName.SNAPPY)
                .build();
    }

    /** Runs once the file has been closed; a failure there fails close(). */
    public void setOnClose(Callable<?> onClose) {
        this.onClose = onClose;
    }

    @Override
    public void write(EventData eventData) throws IOException {
        writer.write(eventData);
    }

    @Override
    public long getDataSize() {
        return writer.getDataSize();
    }

    @Override
    public void close() throws IOException {
        // The file is closed first so its footer is complete before onClose runs. If this close
        // throws, onClose is skipped.
        writer.close();
        if (onClose != null) {
            try {
                onClose.call();
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * The closed file's index: its ranges from the given UserIdRangeIndex, its row groups from the
     * file footer (the user-id range of each from the user_id column statistics).
     */
    public RowGroupIndex createRowGroupIndex(UserIdRangeIndex userIdRangeIndex) {
        RowGroupIndex index = new RowGroupIndex();
        // A UserIdRangeIndex with nothing added since its last reset yields min Long.MAX_VALUE and
        // max Long.MIN_VALUE, and these are stored as they are.
        index.setMinUserId(userIdRangeIndex.getUserIdRange().getMin());
        index.setMaxUserId(userIdRangeIndex.getUserIdRange().getMax());
        index.setMinSamplingGroup(userIdRangeIndex.getSamplingGroupRange().getMin());
        index.setMaxSamplingGroup(userIdRangeIndex.getSamplingGroupRange().getMax());
        // Footer blocks are the file's row groups in write order, and the file row count is their
        // sum, e.g. blocks of 1000 and 500 rows give 1500.
        for (BlockMetaData block : writer.getFooter().getBlocks()) {
            RowGroupIndex.RowGroup rowGroup = new RowGroupIndex.RowGroup();
            rowGroup.setOffset(block.getStartingPos());
            rowGroup.setRowCount(block.getRowCount());
            for (ColumnChunkMetaData column : block.getColumns()) {
                // The dotted path of a top-level column is just its name. A file without a user_id
                // column keeps 0 as each row group's user-id bounds.
                if (column.getPath().toDotString().equals(USER_ID)) {
                    Statistics<?> statistics = column.getStatistics();
                    // The cast needs user_id to be an INT64 column, whose statistics hold Long
                    // values.
                    rowGroup.setMinUserId((Long) statistics.genericGetMin());
                    rowGroup.setMaxUserId((Long) statistics.genericGetMax());
                }
            }
            index.getRowGroups().add(rowGroup);
            index.setRowCount(index.getRowCount() + block.getRowCount());
        }
        return index;
    }

    private static class Builder extends ParquetWriter.Builder<EventData, Builder> {
        private final MessageType schema;

        Builder(Path path, MessageType schema) {
            super(path);
            this.schema = schema;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        protected WriteSupport<EventData> getWriteSupport(Configuration conf) {
            // build() calls this, so each writer gets a write support bound to its own schema.
            return new EventDataWriteSupport(schema);
        }
    }

    private static class EventDataWriteSupport extends WriteSupport<EventData> {
        private final MessageType schema;
        private RecordConsumer consumer;

        EventDataWriteSupport(MessageType schema) {
            this.schema = schema;
        }

        @Override
        public WriteContext init(Configuration configuration) {
            // No extra key-value metadata is added to the file footer.
            return new WriteContext(schema, Collections.emptyMap());
        }

        @Override
        public void prepareForWrite(RecordConsumer recordConsumer) {
            this.consumer = recordConsumer;
        }

        @Override
        public void write(EventData eventData) {
            consumer.startMessage();
            List<Type> fields = schema.getFields();
            for (int i = 0; i < fields.size(); i++) {
                String name = fields.get(i).getName();
                // user_id is always a boxed long and so is always written. A column whose name is
                // absent from the values map is left unset in this row.
                Object value = USER_ID.equals(name) ? eventData.getUserId() : eventData.getValues().get(name);
                if (value == null) {
                    continue;
                }
                // The index i must be the field's position in the schema, which is why the loop
                // walks fields by position.
                consumer.startField(name, i);
                // asPrimitiveType throws for a group field, so the schema must hold only primitive
                // columns.
                switch (fields.get(i).asPrimitiveType().getPrimitiveTypeName()) {
                    case INT32:
                        // Narrowing keeps the low 32 bits, e.g. a Long of 4294967297 is stored as
                        // 1.
                        consumer.addInteger(((Number) value).intValue());
                        break;
                    case INT64:
                        consumer.addLong(((Number) value).longValue());
                        break;
                    case FLOAT:
                        consumer.addFloat(((Number) value).floatValue());
                        break;
                    case DOUBLE:
                        consumer.addDouble(((Number) value).doubleValue());
                        break;
                    case BOOLEAN:
                        consumer.addBoolean((Boolean) value);
                        break;
                    default:
                        // Every other type, BINARY included, gets the UTF-8 bytes of toString(),
                        // e.g. an Integer 42 becomes "42".
                        consumer.addBinary(Binary.fromString(value.toString()));
                }
                consumer.endField(name, i);
            }
            consumer.endMessage();
        }
    }
}
