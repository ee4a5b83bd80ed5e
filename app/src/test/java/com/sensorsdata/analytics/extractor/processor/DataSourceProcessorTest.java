/*
 * Tests how DataSourceProcessor, a shared singleton, counts records read, sent and bad per
 * project, data source and 10-minute log-time bucket. LogEntry.init counts reads and bad records,
 * BadRecordProcessor adds the error type and may count or exit, and generateCountEntryList drains
 * the counts into a batch. Because the singleton and the BadRecordProcessor exit switch are
 * static, reset runs before and after each test. Entries come from LogEntryTest.entry with single
 * quotes.
 */
package com.sensorsdata.analytics.extractor.processor;

import static org.junit.jupiter.api.Assertions.*;

import com.sensorsdata.analytics.extractor.common.Configuration;
import com.sensorsdata.analytics.extractor.common.LogEntry;
import com.sensorsdata.analytics.extractor.common.LogEntryTest;
import com.sensorsdata.analytics.extractor.common.exception.ExitException;
import com.sensorsdata.analytics.extractor.progress.Progress;
import com.sensorsdata.analytics.extractor.service.BadRecordProcessor;
import com.sensorsdata.platform.common.ErrorCode;
import com.sensorsdata.platform.common.model.DataSourceCountBean.CountEntry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Read, sent and bad counts: BadRecordProcessor and LogEntry.init feed DataSourceProcessor. */
class DataSourceProcessorTest {
    /**
     * Log time for read(); it falls inside one 10-minute bucket.
     */
    static final long T = 1600000123456L;
    static final String NO_ID = "{'type':'track','event':'buy','time':1600000000000}";
    private final DataSourceProcessor dsp = DataSourceProcessor.getInstance();

    /**
     * Runs before and after each test so counts from one test never leak into another.
     */
    @BeforeEach
    @AfterEach
    void reset() throws Exception {
        Configuration.setModuleName(Configuration.ModuleNameEnum.EXTRACTOR);
        BadRecordProcessor.setExitWithBadRecord(false);
        dsp.configure(new Configuration());
        // A forced call drains any counts left in the singleton.
        dsp.generateCountEntryList(true);
        dsp.getRecordCountMap();
    }

    /**
     * Builds and initialises an entry; a null event gives a profile_set. init counts the read
     * under the given project.
     */
    static LogEntry read(String event, int projectId, int debugFlag) throws Exception {
        LogEntry e = LogEntryTest.entry(event == null ? "{'type':'profile_set','distinct_id':'u'}"
                : "{'type':'track','event':'" + event + "','distinct_id':'u','time':1600000000000}");
        e.setProjectId(projectId);
        e.setNginxLogTime(T);
        e.setDebugFlag(debugFlag);
        assertTrue(e.init());
        return e;
    }

    @Test
    void countsPerProjectAndSourceAndHandsEachBatchOverOnce() throws Exception {
        LogEntry track = read("buy", 1, 0);
        // One read under project 2, so the batch holds two projects.
        read(null, 2, 0);
        dsp.countSend(track);
        for (int i = 0; i < 4; i++) {
            // Changing the data each time makes each bad-record sample different.
            track.getData().put("n", i);
            dsp.countBad(track, ErrorCode.TIME_IS_INVALID);
        }
        // Without forcing, nothing is handed over here; a forced call returns the batch.
        assertNull(dsp.generateCountEntryList(false));
        Pair<Long, Map<Integer, List<CountEntry>>> batch = dsp.generateCountEntryList(true);
        assertEquals(Set.of(1, 2), batch.getRight().keySet());
        CountEntry e = batch.getRight().get(1).get(0);
        assertEquals("buy", e.getEvent());
        // The log time is floored to 10 minutes: T mod 600000 is 123456, so the bucket starts at
        // 1600000000000.
        assertEquals(T - T % 600000, e.getNginxTimeOrigin());
        assertEquals(List.of(1L, 1L, 4L), List.of(e.getRead(), e.getSend(), e.getErr()));
        CountEntry err = e.getErrMap().get(ErrorCode.TIME_IS_INVALID);
        assertEquals(4, err.getErr());
        // Four errors but only three samples are kept; the first kept sample is n=1, so the
        // earliest was dropped.
        assertEquals(3, err.getSample().size());
        assertTrue(err.getSample().getFirst().contains("\"n\":1"));

        // generateRecord puts the same list under the source key src.
        assertSame(batch.getRight().get(1), DataSourceProcessor.generateRecord(batch).getRight().get(1).get("src"));
        // A drained batch is not handed over a second time.
        assertNull(dsp.generateCountEntryList(true));
        assertNull(DataSourceProcessor.generateRecord(null));
        assertNull(DataSourceProcessor.generateRecord(Pair.of(1L, new HashMap<>())));
        // The record count map holds send counts by project; project 2 had no send.
        Map<Integer, CountEntry> events = dsp.getRecordCountMap();
        assertEquals(Set.of(1), events.keySet());
        assertEquals(1, events.get(1).getSend());
    }

    @Test
    void keepsTheConfiguredNumberOfSourcesPerLibAndSumsTheRest() throws Exception {
        Configuration conf = new Configuration();
        // Keeps one detailed source per lib and sums the rest.
        conf.setDataSourceDetailRecordPerLib(1);
        dsp.configure(conf);
        for (String event : new String[]{"a", "b", "b", "c"}) {
            read(event, 1, 0);
        }
        // A dry-run read is not counted: a and c add up to 2, not 3.
        read("c", 1, LogEntry.DRY_RUN_FLAG);
        List<CountEntry> list = dsp.generateCountEntryList(true).getRight().get(1);
        assertEquals(2, list.size());
        // b has the most reads, 2, so it is the one kept in detail.
        assertEquals("b", list.get(0).getEvent());
        assertEquals(2, list.get(0).getRead());
        // The summed row has no event and the lib NoLib.
        assertNull(list.get(1).getEvent());
        assertEquals("NoLib", list.get(1).getLib());
        assertEquals(2, list.get(1).getRead());
    }

    @Test
    void badRecordsAreCountedForTheExtractorOnly() throws Exception {
        // Without a distinct id, init fails and counts both a read and an error.
        LogEntry bad = LogEntryTest.entry(NO_ID);
        bad.setToken("tk");
        assertFalse(bad.init());
        CountEntry counted = dsp.generateCountEntryList(true).getRight().get(1).get(0);
        assertEquals(List.of(1L, 1L), List.of(counted.getRead(), counted.getErr()));
        String sample = counted.getErrMap().get(ErrorCode.DISTINCT_ID_IS_NULL).getSample().get(0);
        // The bad-record sample carries the token and the error type.
        assertTrue(sample.contains("\"token\":\"tk\"") && sample.contains("\"error_type\":\"DISTINCT_ID_IS_NULL\""));

        // Debug with dry run, or DO_NOT_COUNT_BAD_RECORD: the error type is still set but nothing
        // is counted.
        for (int flag : new int[]{LogEntry.DEBUG_FLAG | LogEntry.DRY_RUN_FLAG, LogEntry.DO_NOT_COUNT_BAD_RECORD}) {
            LogEntry e = LogEntryTest.entry(NO_ID);
            e.setDebugFlag(flag);
            BadRecordProcessor.dealWithBadRecord(e, ErrorCode.TIME_IS_INVALID);
            assertEquals("TIME_IS_INVALID", e.getData().get("error_type").asText());
        }
        BadRecordProcessor.dealWithBadRecordWithoutCount(LogEntryTest.entry(NO_ID), ErrorCode.TIME_IS_NULL);
        // Under LogAgent a bad record gets its error type but is not counted.
        Configuration.setModuleName(Configuration.ModuleNameEnum.LOG_AGENT);
        LogEntry agentBad = LogEntryTest.entry(NO_ID);
        assertFalse(agentBad.init());
        assertEquals("DISTINCT_ID_IS_NULL", agentBad.getData().get("error_type").asText());
        // Only the first bad record was counted and that batch was already drained, so nothing
        // remains.
        assertNull(dsp.generateCountEntryList(true));
    }

    @Test
    void exitModeStopsOnTheFirstBadRecordWithoutCountingIt() throws Exception {
        // Exit mode turns the first bad record into an ExitException.
        BadRecordProcessor.setExitWithBadRecord(true);
        JsonLogParser parser = new JsonLogParser();
        parser.recover(new Progress());
        assertThrows(ExitException.class, () -> parser.parseToEntries(JsonLogParserTest.line("{oops", 0)));
        LogEntry bad = LogEntryTest.entry(NO_ID);
        assertThrows(ExitException.class, () -> BadRecordProcessor.dealWithBadRecord(bad, ErrorCode.DISTINCT_ID_IS_NULL));
        // The exception comes before the error type is recorded, and nothing is counted.
        assertNull(bad.getDebugErrorType());
        assertNull(dsp.generateCountEntryList(true));
        assertThrows(ExitException.class, bad::init);
    }
}
