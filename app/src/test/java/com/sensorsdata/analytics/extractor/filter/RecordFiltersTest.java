/*
 * Tests the record filters in the LogAgent setup: duplicate dropping after a resume, expiry by
 * event time, checks on event and property names, and sending speed limits. Each filter is
 * configured and recovered from a Progress, then asked about single entries through doFilter; true
 * means the entry is filtered. Module name and the invalid-record collector are static, so they
 * are set before each test and reset after it. Helpers build entries either fully initialised or
 * carrying only a SourceProgress.
 */
package com.sensorsdata.analytics.extractor.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sensorsdata.analytics.extractor.common.Configuration;
import com.sensorsdata.analytics.extractor.common.InvalidLogCollector;
import com.sensorsdata.analytics.extractor.common.LogEntry;
import com.sensorsdata.analytics.extractor.processor.JsonLogParser;
import com.sensorsdata.analytics.extractor.progress.Progress;
import com.sensorsdata.analytics.extractor.progress.SourceProgress;
import com.sensorsdata.analytics.extractor.reader.ReaderLogEntry;
import com.sensorsdata.platform.common.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import shaded.com.fasterxml.jackson.databind.node.ObjectNode;

class RecordFiltersTest {
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600 * 1000L;
    /**
     * Receives every invalid record the collector reports during a test.
     */
    private final List<String> collected = new ArrayList<>();

    @BeforeEach
    void setUp() {
        // Module name decides which rules some filters pick, so each test starts as LogAgent.
        Configuration.setModuleName(Configuration.ModuleNameEnum.LOG_AGENT);
        InvalidLogCollector.setExtraCollector(collected::add);
    }

    @AfterEach
    void tearDown() {
        Configuration.setModuleName(Configuration.ModuleNameEnum.EXTRACTOR);
        InvalidLogCollector.setExtraCollector(null);
        // The invalid-filter test turns collection off through configure, so it is turned back on
        // here for the next test.
        InvalidLogCollector.setDisableCollector(false);
    }

    /**
     * Builds an initialised entry: adds a distinct id and the event time, and uses receiveTime as
     * the log time the expiry filter compares against.
     */
    private static LogEntry entry(String json, long time, long receiveTime) throws Exception {
        ObjectNode data = (ObjectNode) Constants.DEFAULT_OBJECT_MAPPER.readTree(json);
        data.put("distinct_id", "d1");
        data.put("time", time);
        LogEntry entry = new LogEntry(data);
        entry.setNginxLogTime(receiveTime);
        assertTrue(entry.init());
        return entry;
    }


    /** Resumes as LogAgent does: the service acknowledged the 2nd record of a 3-record line. */
    @Test
    void duplicateFilterDropsOnlyTheAcknowledgedPartOfTheResumedLine() throws Exception {
        // Acknowledged position: file key-a, line offset 100, line number 7, last record number 8.
        SourceProgress acked = new SourceProgress();
        acked.setFileKey("key-a");
        acked.setOffset(100);
        acked.setSourceCount(7);
        acked.setCount(8);
        Progress progress = new Progress();
        progress.setSyncedSourceProgress(acked);
        JsonLogParser parser = new JsonLogParser();
        // Parser and filter recover from the same progress, so the parser numbers records from the
        // acknowledged line.
        parser.recover(progress);
        ReaderDuplicateRecordFilter filter = new ReaderDuplicateRecordFilter();
        filter.recover(progress);

        String line = "[{\"type\":\"track\",\"event\":\"e\"},{\"type\":\"track\",\"event\":\"e\"},{\"type\":\"track\",\"event\":\"e\"}]";
        ReaderLogEntry read = new ReaderLogEntry();
        read.setData(line);
        read.getSourceProgress().setFileKey("key-a");
        read.getSourceProgress().setOffset(100);
        List<LogEntry> entries = parser.parseToEntries(read);
        // The resumed line gets record counts 7, 8 and 9, one for each record in its array.
        assertEquals(List.of(7L, 8L, 9L), entries.stream().map(e -> e.getSourceProgress().getCount()).collect(Collectors.toList()));
        // Counts 7 and 8 are not beyond the acknowledged count 8, so they are dropped; 9 is new
        // and kept.
        assertEquals(List.of(true, true, false), entries.stream().map(filter::doFilter).collect(Collectors.toList()));
        // A later line at offset 150 passes even though its count is higher.
        assertFalse(filter.doFilter(at("key-a", 150, 10)));
        // same numbers from another file, or from the start of a truncated file, are not duplicates
        assertFalse(filter.doFilter(at("key-b", 100, 7)));
        // Offset 0 in the same file does not match offset 100, so this record is not treated as
        // sent.
        assertFalse(filter.doFilter(at("key-a", 0, 7)));

        // a manual start position (no file key) or a first run filters nothing
        progress.setSyncedSourceProgress(new SourceProgress());
        filter.recover(progress);
        assertFalse(filter.doFilter(at(null, 0, 0)));
    }

    /**
     * Builds an entry with empty data and a chosen position, without init, for filters that read
     * only the position.
     */
    private static LogEntry at(String fileKey, long offset, long count) throws Exception {
        SourceProgress progress = new SourceProgress();
        progress.setFileKey(fileKey);
        progress.setOffset(offset);
        progress.setCount(count);
        LogEntry entry = new LogEntry(Constants.DEFAULT_OBJECT_MAPPER.createObjectNode());
        entry.setSourceProgress(progress);
        return entry;
    }

    @Test
    void expiredFilterUsesImporterHoursForLogAgentAndPlainHoursOtherwise() throws Exception {
        Progress progress = new Progress();
        Configuration conf = new Configuration();
        ExpiredRecordFilter filter = new ExpiredRecordFilter();
        filter.configure(conf);
        filter.recover(progress);
        long now = System.currentTimeMillis();
        // Under LogAgent, the expiry window comes from the importer hour settings.
        long before = conf.getMaxBeforeDeviationHourImporter() * HOUR;
        long after = conf.getMaxAfterDeviationHourImporter() * HOUR;
        String track = "{\"type\":\"track\",\"event\":\"e\"}";

        // Exactly the allowed number of hours old is kept; one millisecond more is filtered, so
        // the bound is inclusive.
        assertFalse(filter.doFilter(entry(track, now - before, now)));
        assertTrue(filter.doFilter(entry(track, now - before - 1, now)));
        assertFalse(filter.doFilter(entry(track, now + after, now)));
        assertTrue(filter.doFilter(entry(track, now + after + 1, now)));
        // A profile_set far outside the window is kept, so only track records are checked for
        // time.
        assertFalse(filter.doFilter(entry("{\"type\":\"profile_set\"}", now - before - HOUR, now)));
        // Only the two filtered track records are counted.
        assertEquals(2, progress.getStatus().getCounterFilteredByExpiredTime());

        // One hour beyond the plain before-deviation setting; under LogAgent's importer window
        // this is still kept.
        LogEntry tenDaysOld = entry(track, now - (conf.getMaxBeforeDeviationHour() + 1) * HOUR, now);
        assertFalse(filter.doFilter(tenDaysOld));
        // The module is read when configure runs, so the filter must be configured again after the
        // change.
        Configuration.setModuleName(Configuration.ModuleNameEnum.EXTRACTOR);
        filter.configure(conf);
        assertTrue(filter.doFilter(tenDaysOld));
    }

    @Test
    void invalidFilterChecksNamesAndCollectsWhatItFilters() throws Exception {
        Configuration conf = new Configuration();
        // Allowed preset names: $os and $ip for event properties, $name for profile properties.
        conf.setFilterPresetEventPropertiesPattern("\\$(os|ip)");
        conf.setFilterPresetProfilePropertiesPattern("\\$name");
        Progress progress = new Progress();
        InvalidLogFilter filter = new InvalidLogFilter();
        filter.configure(conf);
        filter.recover(progress);
        long now = System.currentTimeMillis();

        // $os is allowed by the event pattern and Price_1 is a plain name, so this event passes.
        assertFalse(filter.doFilter(entry("{\"type\":\"track\",\"event\":\"$pageview\",\"properties\":{\"$os\":\"a\",\"Price_1\":1}}", now, now)));
        assertFalse(filter.doFilter(entry("{\"type\":\"profile_set\",\"properties\":{\"$name\":\"n\"}}", now, now)));
        assertTrue(collected.isEmpty());

        // Invalid cases in order: event name starts with a digit, property name has a hyphen,
        // $city is not in the event pattern, $os is not in the profile pattern.
        String[] invalid = {
            "{\"type\":\"track\",\"event\":\"1buy\"}",
            "{\"type\":\"track\",\"event\":\"buy\",\"properties\":{\"a-b\":1}}",
            "{\"type\":\"track\",\"event\":\"buy\",\"properties\":{\"$city\":\"c\"}}",
            "{\"type\":\"profile_set\",\"properties\":{\"$os\":\"a\"}}",
        };
        for (String json : invalid) {
            assertTrue(filter.doFilter(entry(json, now, now)), json);
        }
        // Each filtered record is collected exactly once.
        assertEquals(4, collected.size());
        // The second record's collected text names its bad property.
        assertTrue(collected.get(1).contains("a-b"));
        assertEquals(4, progress.getStatus().getCounterInvalidLogEntry());

        // With collection turned off, records are still filtered but no longer collected.
        conf.setDisableInvalidRecordCollector(true);
        filter.configure(conf);
        assertTrue(filter.doFilter(entry(invalid[0], now, now)));
        assertEquals(4, collected.size());
    }

    @Test
    void speedLimiterHoldsRecordsBeyondTheLimitWithoutDroppingThem() throws Exception {
        Configuration conf = new Configuration();
        SendingSpeedLimiterFilter filter = new SendingSpeedLimiterFilter();
        // A new Configuration leaves the limit at 0, which lets every record through at once.
        filter.configure(conf);
        long start = System.currentTimeMillis();
        for (int i = 0; i < 1000; i++) {
            // The limiter does not read the entry, so null is enough.
            assertFalse(filter.doFilter(null));
        }
        assertTrue(System.currentTimeMillis() - start < 500, "0 means no limit");

        // A limit of 3 lets three records through at once; the fourth waits until a second has
        // passed from the start, and none is dropped.
        conf.setFilterSendingSpeedLimit(3);
        filter.configure(conf);
        start = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            assertFalse(filter.doFilter(null));
        }
        assertTrue(System.currentTimeMillis() - start < 500);
        assertFalse(filter.doFilter(null));
        assertTrue(System.currentTimeMillis() - start >= 1000);
    }
}
