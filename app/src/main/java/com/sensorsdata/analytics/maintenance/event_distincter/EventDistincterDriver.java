package com.sensorsdata.analytics.maintenance.event_distincter;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Output;
import com.sensorsdata.analytics.common.data.EventData;
import com.sensorsdata.platform.common.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TimeZone;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.LazyOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Runs EventDistincterBigScaleReducer as a MapReduce job over SequenceFiles of
 * (EventDistincterKey, Kryo-serialised EventData in a BytesWritable), through the identity mapper.
 * <pre>
 * EventDistincterDriver [-D key=value ... | -conf job.xml] input output
 * EventDistincterDriver --make-input events.jsonl events.seq
 * </pre>
 * The second form makes such a SequenceFile from JSON lines like
 * {"user_id": 1, "event_id": 2, "time": 1500000000000, "os": "iOS"}: user_id is the user, the
 * other fields are the stored values, and user_id, event_id and time make the key.
 */
public class EventDistincterDriver extends Configured implements Tool {

    public static void main(String[] args) throws Exception {
        if (args.length == 3 && "--make-input".equals(args[0])) {
            makeInput(new Configuration(), args[1], new Path(args[2]));
            return;
        }
        System.exit(ToolRunner.run(new EventDistincterDriver(), args));
    }

    @Override
    public int run(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: EventDistincterDriver [-D key=value ...] <input> <output>");
            return 2;
        }
        Job job = createJob(getConf(), new Path(args[0]), new Path(args[1]));
        boolean ok = job.waitForCompletion(true);
        System.out.println("total_output_count="
                + job.getCounters().findCounter("EVENT_DISTINCTER", "total_output_count").getValue());
        return ok ? 0 : 1;
    }

    /**
     * The job; "sa.properties" defaults to "{}" (no Kerberos) and "DEFAULT_TIME_ZONE_ID" to this
     * JVM's time zone. The reducer writes its own files, so no empty part files are made.
     */
    static Job createJob(Configuration conf, Path input, Path output) throws IOException {
        Job job = Job.getInstance(conf, "event distincter");
        Configuration jobConf = job.getConfiguration();
        jobConf.setIfUnset("sa.properties", "{}");
        jobConf.setIfUnset("DEFAULT_TIME_ZONE_ID", TimeZone.getDefault().getID());
        job.setJarByClass(EventDistincterDriver.class);
        job.setInputFormatClass(SequenceFileInputFormat.class);
        job.setMapperClass(Mapper.class);
        job.setMapOutputKeyClass(EventDistincterKey.class);
        job.setMapOutputValueClass(BytesWritable.class);
        job.setReducerClass(EventDistincterBigScaleReducer.class);
        job.setOutputKeyClass(Void.class);
        job.setOutputValueClass(Text.class);
        LazyOutputFormat.setOutputFormatClass(job, TextOutputFormat.class);
        FileInputFormat.addInputPath(job, input);
        FileOutputFormat.setOutputPath(job, output);
        return job;
    }

    static void makeInput(Configuration conf, String jsonLines, Path output) throws IOException {
        Kryo kryo = new Kryo();
        kryo.register(EventData.class);
        try (BufferedReader reader = Files.newBufferedReader(Paths.get(jsonLines));
             SequenceFile.Writer writer = SequenceFile.createWriter(conf, SequenceFile.Writer.file(output),
                     SequenceFile.Writer.keyClass(EventDistincterKey.class),
                     SequenceFile.Writer.valueClass(BytesWritable.class))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                Map<String, Object> values = Constants.DEFAULT_OBJECT_MAPPER.readValue(line, Map.class);
                long userId = ((Number) values.remove("user_id")).longValue();
                EventDistincterKey key = new EventDistincterKey(userId,
                        ((Number) values.get("event_id")).intValue(), ((Number) values.get("time")).longValue());
                Output out = new Output(256, -1);
                kryo.writeObject(out, new EventData(userId, values));
                writer.append(key, new BytesWritable(out.toBytes()));
            }
        }
    }
}
