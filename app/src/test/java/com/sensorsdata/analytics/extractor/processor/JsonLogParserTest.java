/*
 * Tests JsonLogParser, which turns one read line holding a JSON object or an array of objects into
 * LogEntry objects numbered from the recovered progress. The line helper builds reader lines with
 * a fixed file key, file name and offset, with single quotes turned into double quotes. The first
 * test checks record numbering, counters, fields added by init and done, and distinct id handling.
 * The second checks that malformed or blank lines give no entries.
 */
package com.sensorsdata.analytics.extractor.processor;

import static org.junit.jupiter.api.Assertions.*;

import com.sensorsdata.analytics.extractor.common.LogEntry;
import com.sensorsdata.analytics.extractor.progress.Progress;
import com.sensorsdata.analytics.extractor.progress.SourceProgress;
import com.sensorsdata.analytics.extractor.reader.ReaderLogEntry;

import java.util.List;

import org.junit.jupiter.api.Test;

import shaded.com.fasterxml.jackson.databind.node.ObjectNode;

class JsonLogParserTest {
    /**
     * Single quotes are turned into double quotes so the JSON can be written inside Java strings.
     */
    static ReaderLogEntry line(String data, long offset) {
        ReaderLogEntry e = new ReaderLogEntry();
        e.setData(data.replace('\'', '"'));
        e.getSourceProgress().setFileKey("key1");
        e.getSourceProgress().setLogFileName("a.log");
        e.getSourceProgress().setOffset(offset);
        return e;
    }

    @Test
    void objectAndArrayLinesBecomeEntriesThatInitAndDone() throws Exception {
        Progress progress = new Progress();
        // Numbering resumes from 10.
        progress.getSyncedSourceProgress().setSourceCount(10);
        JsonLogParser parser = new JsonLogParser();
        parser.recover(progress);

        List<LogEntry> one = parser.parseToEntries(line(
                "{'type':'track','event':'buy','distinct_id':'u1','time':1600000000000,'properties':{'price':3}}", 0));
        List<LogEntry> arr = parser.parseToEntries(line(
                "[{'type':'profile_set','distinct_id':'u1'},{'type':'track','event':'e','distinct_id':2}]", 120));
        assertEquals(2, arr.size());
        // Three records parsed from a start of 10 leave the log count at 13.
        assertEquals(13, parser.getLogCount());
        assertEquals(3, progress.getStatus().getRawReadCount());
        SourceProgress second = arr.get(1).getSourceProgress();
        // The array line is the second line, so its line number is 11; its second record is the
        // third record overall, number 12.
        assertEquals(11, second.getSourceCount());
        assertEquals(12, second.getCount());
        // Each record keeps the offset of the line it came from.
        assertEquals(120, second.getOffset());

        LogEntry track = one.get(0);
        assertTrue(track.init());
        assertEquals("buy", track.getEvent());
        assertEquals("NoLib", track.getLib());
        assertTrue(track.done());
        ObjectNode d = track.getData();
        // The first record's count, 10, is written under extractor together with its file name.
        assertEquals(10, d.get("extractor").get("count").asLong());
        assertEquals("a.log", d.get("extractor").get("log_file_name").asText());
        assertEquals(2, d.get("ver").asInt());
        // done() adds ver 2, map_id, user_id and recv_time to the data.
        assertTrue(d.has("map_id") && d.has("user_id") && d.has("recv_time"));

        assertTrue(arr.get(1).init());
        // A numeric distinct id is read back as the text "2".
        assertEquals("2", arr.get(1).getRawDistinctId());
    }

    @Test
    void badOrBlankLinesGiveNoEntries() throws Exception {
        JsonLogParser parser = new JsonLogParser();
        parser.recover(new Progress());
        // Rejected cases: broken object, array with a non-object element, unclosed array, bare
        // string, and a blank line.
        for (String bad : new String[]{"{not json", "[{'a':1},2]", "[1", "'text'", "   "}) {
            assertTrue(parser.parseToEntries(line(bad, 0)).isEmpty(), bad);
        }
    }
}
