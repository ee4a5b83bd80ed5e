/*
 * Runs EventDistincterDriver's MapReduce job locally on JSON event lines. It inspects the Parquet
 * files left under 19000/3/data/merged, each with an "_<name>.index" JSON file, and the
 * total_output_count counter. run fills the Hadoop Configuration, writes the events, has makeInput
 * convert them into the job's input and waits for the job from createJob. Rows are read back with
 * Parquet's example Group API.
 */
package com.sensorsdata.analytics.maintenance.event_distincter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sensorsdata.analytics.batchloader.utils.SamplingGroupUtil;
import com.sensorsdata.platform.common.Constants;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Job;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.hadoop.example.GroupReadSupport;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EventDistincterBigScaleReducerTest {
    /**
     * Captures the two numbers before ".parquet", which the size test compares with the smallest
     * and largest sampling group of the file's rows.
     */
    private static final Pattern DATA_FILE = Pattern.compile(".+-\\d+_sg(\\d+)-(\\d+)\\.parquet");

    @TempDir
    Path tmp;

    /**
     * Gives each run its own run<N> folder, so outputs of several runs in one test never collide.
     */
    private int runs = 0;

    /** Runs the driver's job over the JSON lines, with DAY_ID 19000, bucket 3 and project 1 unless overridden. */
    private Job run(String[] settings, String... events) throws Exception {
        Configuration conf = new Configuration();
        conf.set("hadoop.tmp.dir", tmp.resolve("hadoop").toString());
        conf.set("mapreduce.jobtracker.staging.root.dir", tmp.resolve("staging").toString());
        conf.set("DAY_ID", "19000");
        conf.set("EVENT_BUCKET_ID", "3");
        conf.set("CURRENT_PROJECT_ID", "1");
        // The key ends in the project id set just above. The last test changes that id to 2, for
        // which no such key is set, and expects the job to fail.
        conf.set("META_EVENT_SCHEMA_1", "message event { required int64 user_id; required int32 event_id;"
                + " required int64 time; optional binary os (UTF8); optional double price; }");
        // settings holds name/value pairs; a null value unsets the name, which is how DAY_ID is
        // removed.
        for (int i = 0; i < settings.length; i += 2) {
            if (settings[i + 1] == null) {
                conf.unset(settings[i]);
            } else {
                conf.set(settings[i], settings[i + 1]);
            }
        }
        Path dir = tmp.resolve("run" + ++runs);
        Files.createDirectories(dir.resolve("in"));
        Files.write(dir.resolve("events.jsonl"), Arrays.asList(events));
        EventDistincterDriver.makeInput(conf, dir.resolve("events.jsonl").toString(),
                new org.apache.hadoop.fs.Path(dir.resolve("in/events.seq").toString()));
        Job job = EventDistincterDriver.createJob(conf, new org.apache.hadoop.fs.Path(dir.resolve("in").toString()),
                new org.apache.hadoop.fs.Path(dir.resolve("out").toString()));
        // The result is not checked here; each test reads isSuccessful or the counters itself.
        job.waitForCompletion(false);
        return job;
    }

    private static String event(long userId, int eventId, String os, Object price) {
        return "{\"user_id\":" + userId + ",\"event_id\":" + eventId + ",\"time\":1500000000000,\"os\":\"" + os
                + "\",\"price\":" + price + "}";
    }

    private static long outputCount(Job job) throws Exception {
        return job.getCounters().findCounter("EVENT_DISTINCTER", "total_output_count").getValue();
    }

    private File[] dataFiles(Job job) {
        File merged = new File(job.getConfiguration().get("mapreduce.output.fileoutputformat.outputdir")
                .replace("file:", ""), "19000/3/data/merged");
        File[] files = merged.listFiles((d, name) -> name.endsWith(".parquet"));
        // listFiles gives null when the folder is missing, as after a failed job, so callers count
        // zero files instead.
        return files == null ? new File[0] : files;
    }

    private static List<Group> rows(File file) throws Exception {
        List<Group> rows = new ArrayList<>();
        try (ParquetReader<Group> reader = ParquetReader.builder(new GroupReadSupport(),
                new org.apache.hadoop.fs.Path(file.getPath())).build()) {
            for (Group row = reader.read(); row != null; row = reader.read()) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static Map<?, ?> index(File file) throws Exception {
        return Constants.DEFAULT_OBJECT_MAPPER.readValue(new File(file.getParentFile(), "_" + file.getName() + ".index"),
                Map.class);
    }

    @Test
    void duplicatesAreWrittenOnceIntoOneRenamedParquetFileWithItsIndex() throws Exception {
        // User 1 sends event 1 three times, and only four distinct rows remain: 1/1, 1/2, 65/1 and
        // 2/1.
        Job job = run(new String[0], event(1, 1, "iOS", 3), event(1, 1, "Android", 3), event(1, 1, "iOS", 3),
                event(1, 2, "iOS", 1.5), event(65, 1, "Mac", 2), event(2, 1, "Linux", 4));
        assertTrue(job.isSuccessful());
        assertEquals(4, outputCount(job));
        File[] files = dataFiles(job);
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith("_sg1-2.parquet"), files[0].getName());

        List<Group> rows = rows(files[0]);
        List<String> seen = new ArrayList<>();
        for (Group row : rows) {
            seen.add(row.getLong("user_id", 0) + "/" + row.getInteger("event_id", 0) + "/" + row.getDouble("price", 0));
        }
        seen.sort(null);
        assertEquals(Arrays.asList("1/1/3.0", "1/2/1.5", "2/1/4.0", "65/1/2.0"), seen);
        for (Group row : rows) {
            if (row.getLong("user_id", 0) == 1 && row.getInteger("event_id", 0) == 1) {
                // The test does not fix which duplicate survives, so os may come from the iOS or
                // the Android record.
                assertTrue(Arrays.asList("iOS", "Android").contains(row.getString("os", 0)));
            }
        }

        Map<?, ?> index = index(files[0]);
        assertEquals(4, index.get("row_count"));
        // User ids run from 1 to 65 and sampling groups from 1 to 2, matching the "_sg1-2" file
        // name. The single row group repeats the count and user-id range.
        assertEquals(Arrays.asList(1, 65, 1, 2), Arrays.asList(index.get("min_user_id"), index.get("max_user_id"),
                index.get("min_sampling_group"), index.get("max_sampling_group")));
        Map<?, ?> rowGroup = (Map<?, ?>) ((List<?>) index.get("row_groups")).get(0);
        assertEquals(Arrays.asList(4, 1, 65), Arrays.asList(rowGroup.get("row_count"), rowGroup.get("min_user_id"),
                rowGroup.get("max_user_id")));
    }

    @Test
    void withoutDistinctEveryValueIsWritten() throws Exception {
        // With isEventDistinct false, the three identical events are all written, giving four
        // rows.
        Job job = run(new String[] {"isEventDistinct", "false"}, event(1, 1, "iOS", 3), event(1, 1, "iOS", 3),
                event(1, 1, "iOS", 3), event(2, 1, "iOS", 3));
        assertEquals(4, outputCount(job));
        assertEquals(4, rows(dataFiles(job)[0]).size());
    }

    @Test
    void smallMaxSizeStartsNewFilesEachNamedByItsOwnSamplingGroups() throws Exception {
        String[] events = new String[8];
        for (int i = 0; i < events.length; i++) {
            // User ids 0, 33, …, 231 spread over several sampling groups. With a maximum file size
            // of 1, the test expects more than one file.
            events[i] = event(i * 33L, 1, "iOS", i);
        }
        Job job = run(new String[] {"parquet.file.max.size", "1"}, events);
        File[] files = dataFiles(job);
        assertTrue(files.length > 1, "files: " + files.length);
        int total = 0;
        for (File file : files) {
            Matcher name = DATA_FILE.matcher(file.getName());
            assertTrue(name.matches(), file.getName());
            long min = Long.MAX_VALUE;
            long max = Long.MIN_VALUE;
            List<Group> rows = rows(file);
            for (Group row : rows) {
                long group = SamplingGroupUtil.getSamplingGroup(row.getLong("user_id", 0));
                min = Math.min(min, group);
                max = Math.max(max, group);
            }
            // Each file name must carry exactly the min and max sampling group of its own rows.
            assertEquals(name.group(1) + "-" + name.group(2), min + "-" + max, file.getName());
            assertEquals(rows.size(), index(file).get("row_count"));
            total += rows.size();
        }
        assertEquals(8, total);
    }

    @Test
    void missingDayIdOrUnknownProjectFailsTheTask() throws Exception {
        Job noDay = run(new String[] {"DAY_ID", null}, event(1, 1, "iOS", 3));
        assertFalse(noDay.isSuccessful());
        Job unknownProject = run(new String[] {"CURRENT_PROJECT_ID", "2"}, event(1, 1, "iOS", 3));
        assertFalse(unknownProject.isSuccessful());
        // A failed task leaves no Parquet file in the merged folder.
        assertEquals(0, dataFiles(unknownProject).length);
    }
}
