/*
 * Turns Kryo-serialized EventData values, grouped by EventDistincterKey, into Parquet files under
 * a day and bucket output path. When the isEventDistinct setting is true, which is the default,
 * only the first value of each key is kept. setup reads the job configuration, performs the
 * Kerberos login, sets the time zone and metadata, and builds a per-file writer factory. reduce
 * decodes each value, writes it, and adds its user id to a UserIdRangeIndex shared by all writers.
 * Each writer's close callback builds a row-group index, renames the file by sampling-group range
 * and records the index, and cleanup turns these records into index files.
 */
package com.sensorsdata.analytics.maintenance.event_distincter;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.sensorsdata.analytics.batchloader.metadata.MetaFacade;
import com.sensorsdata.analytics.batchloader.metadata.MetaFacadeManager;
import com.sensorsdata.analytics.batchloader.multiplewriter.MultipleWriterWrapper;
import com.sensorsdata.analytics.batchloader.parquet.common.WriterContext;
import com.sensorsdata.analytics.batchloader.parquet.index.RowGroupIndex;
import com.sensorsdata.analytics.batchloader.parquet.index.UserIdRangeIndex;
import com.sensorsdata.analytics.batchloader.utils.IndexUtil;
import com.sensorsdata.analytics.batchloader.utils.SamplingGroupUtil;
import com.sensorsdata.analytics.batchloader.writer.EventDataParquetWriter;
import com.sensorsdata.platform.common.Constants;
import com.sensorsdata.analytics.common.data.EventData;
import com.sensorsdata.platform.common.utils.DateTimeUtil;
import com.sensorsdata.platform.common.utils.KerberosUtils;
import com.sensorsdata.platform.common.utils.SensorsAnalyticsUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventDistincterBigScaleReducer extends Reducer<EventDistincterKey, BytesWritable, Void, Text> {
    private static final Logger logger = LoggerFactory.getLogger(EventDistincterBigScaleReducer.class);

    private MultipleWriterWrapper<EventData> eventWriter;
    /**
     * Holds only the user ids added since the last writer closed, because each close callback
     * resets it after building its index.
     */
    private UserIdRangeIndex userIdRangeIndex = new UserIdRangeIndex();
    /**
     * Keys are the renamed file paths. Close callbacks fill this map, and cleanup reads it.
     */
    private Map<String, RowGroupIndex> rowGroupIndexMap = new HashMap<>();
    private Boolean isDistinct = null;
    /**
     * Counts the records passed to the writer. In distinct mode that is one per key.
     */
    private Long writeCount = 0L;
    private Kryo kryo;
    private String outputBasePath;

    protected long parquetFileMaxSize;


    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
        Configuration conf = context.getConfiguration();

        // The job properties arrive as a JSON string and are installed globally before any
        // metadata or writer work.
        Properties properties = Constants.DEFAULT_OBJECT_MAPPER.readValue(
                conf.get("sa.properties"), Properties.class);
        SensorsAnalyticsUtils.setProperties(properties);

        String timezoneID = conf
                .get("DEFAULT_TIME_ZONE_ID");

        FileSystem fs = FileSystem.get(conf);
        try {
            KerberosUtils.autoLogin();
        } catch (Exception e) {
            throw new IOException("fail to login kerberos.", e);
        }
        try {
            DateTimeUtil.setDefaultTimeZoneInMapReduce(timezoneID);
        } catch (Exception e) {
            logger.error("fail to set default timezone id.", e);
            // A time zone failure ends the JVM instead of throwing like the other setup errors.
            System.exit(1);
        }
        MetaFacadeManager.getInstance().initFromConf(conf);

        // -1 marks a missing setting. The day, bucket and project ids each throw an IOException
        // when absent.
        int dayId = conf.getInt("DAY_ID", -1);
        if (dayId == -1) {
            throw new IOException("fail to get day id");
        }

        int bucketId = conf.getInt("EVENT_BUCKET_ID", -1);
        int projectId = conf.getInt("CURRENT_PROJECT_ID", -1);

        if (bucketId == -1) {
            throw new IOException("fail to get event bucket id");
        }

        // For example, day 18000 and bucket 3 give "18000/3/", to which reduce appends
        // "/data/merged/".
        outputBasePath = dayId+ "/" + bucketId + "/";
        if (projectId == -1) {
            throw new IOException("fail to get event project id");
        }

        isDistinct = conf.getBoolean("isEventDistinct", true);
        MetaFacade metaFacade = MetaFacadeManager.getInstance().get(projectId);

        if (null == metaFacade) {
            throw new IOException("fail to get meta facade for projectId=" + projectId);
        }

        // Stays -1 when unset and is passed unchanged to every write call.
        parquetFileMaxSize = conf.getLong("parquet.file.max.size", -1L);
        // The wrapper calls this lambda with a file path and context, and it returns a Parquet
        // writer using the bucket's event schema.
        eventWriter = new MultipleWriterWrapper<>(context, UUID.randomUUID().toString(), (filePath, mapReduceContext) -> {
            WriterContext writerContext = new WriterContext();
            writerContext.setTableSchema(metaFacade.getEventSchemaByBucketId(bucketId));
            writerContext.setMapReduceContext(mapReduceContext);
            writerContext.setMetaFacade(metaFacade);
                EventDataParquetWriter eventParquetFileWriter = new EventDataParquetWriter(
                        new Path(filePath), writerContext);
                // The order matters inside this callback. The index is built from the range index
                // before reset clears it, and the map entry is stored under the renamed path so
                // index files match the final file names.
                eventParquetFileWriter.setOnClose(() -> {
                    RowGroupIndex rowGroupIndex = eventParquetFileWriter.createRowGroupIndex(userIdRangeIndex);

                    String newName = SamplingGroupUtil.getFileNameWithSGRange(filePath,
                            userIdRangeIndex.getSamplingGroupRange().getMin(), userIdRangeIndex.getSamplingGroupRange().getMax());

                    // rename file by sampling group range
                    renameWithSamplingGroup(fs, filePath, newName);

                    rowGroupIndexMap.put(newName, rowGroupIndex);
                    // Clearing here lets the next file's range start empty.
                    userIdRangeIndex.reset();
                    return null;
                });
                return eventParquetFileWriter;
            }
        );

        kryo = new Kryo();
        kryo.register(EventData.class);
    }

    @Override
    protected void reduce(EventDistincterKey key, Iterable<BytesWritable> values, Context context) throws IOException, InterruptedException {
        for (BytesWritable value : values) {
            ++writeCount;
            Input input = new Input(value.getBytes());
            EventData eventData = kryo.readObject(input, EventData.class);
            // The record is written before its user id is added, so the id counts toward the file
            // that was open when the write happened.
            eventWriter.write(this.outputBasePath + "/data/merged/", eventData,  parquetFileMaxSize);
            userIdRangeIndex.addUserId(eventData.getUserId());
            // only the first record of each key is written when distinct
            if (isDistinct) {
                break;
            }
        }
    }

    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException {
        // The counter is incremented once with the total, not per record.
        context.getCounter("EVENT_DISTINCTER", "total_output_count").increment(writeCount);
        super.cleanup(context);
        // Closing must come before index creation, because the close callbacks are what fill
        // rowGroupIndexMap.
        eventWriter.close();
        IndexUtil.createIndexFiles(rowGroupIndexMap, context);
    }

    private void renameWithSamplingGroup(FileSystem fs, String oldName, String newName) throws IOException {
        Path newPath = new Path(newName);
        // Refuses to overwrite an existing file, so a name clash fails the writer's close with an
        // IOException.
        if (fs.exists(newPath)) {
            throw new IOException(newName + " is  exist!, fail to rename with Sampling Group ");
        }
        fs.rename(new Path(oldName), newPath);
        logger.info("file rename from {} to {}.", oldName, newName);
    }
}
