package com.sensorsdata.analytics.extractor.processor;

import static org.junit.jupiter.api.Assertions.*;

import com.sensorsdata.analytics.extractor.common.Configuration;
import com.sensorsdata.analytics.extractor.common.LogEntry;
import com.sensorsdata.analytics.extractor.common.LogEntryTest;

import org.junit.jupiter.api.Test;

import shaded.com.fasterxml.jackson.databind.node.ObjectNode;

class FormatProcessorTest {
    static LogEntry inited(String type, String properties) throws Exception {
        LogEntry e = LogEntryTest.entry("{'type':'" + type + "','event':'e','distinct_id':'u','time':1600000000000,"
                + "'properties':" + properties + "}");
        assertTrue(e.init());
        return e;
    }

    @Test
    void cutsLongStringsReplacesHiveDelimitersAndDropsOverflowingNumbers() throws Exception {
        Configuration conf = new Configuration();
        conf.setStringByteSizeTruncateThreshold(10);
        conf.setStringByteSizeTruncateThresholdCluster(8);
        conf.setItemStringByteSizeTruncateThreshold(12);
        FormatProcessor fp = new FormatProcessor();
        fp.configure(conf);

        LogEntry e = inited("track", "{'s':'abcdefghijklmn','t':'a\\nb\\u0001c','$element_selector':'x\\ny',"
                + "'l':['ok','p\\nq'],'big':9000000000000001,'neg':-1e16,'huge':12345678901234567890,'n':9000000000000000}");
        assertTrue(fp.process(e));
        ObjectNode p = e.getProperties();
        assertEquals("abcdefghi$", p.get("s").asText());
        assertEquals("a b c", p.get("t").asText());
        assertEquals("x\ny", p.get("$element_selector").asText());
        assertEquals("[\"ok\",\"p q\"]", p.get("l").toString());
        assertFalse(p.has("big") || p.has("neg") || p.has("huge"));
        assertEquals(9000000000000000L, p.get("n").asLong());
        assertEquals("NUMBER_PROPERTY_OVERFLOW", e.getDebugErrorType());
        assertEquals(3, e.getDebugLog().split("; ").length);

        LogEntry item = inited("item_set", "{'s':'abcdefghijklmn'}");
        assertTrue(fp.process(item));
        assertEquals("abcdefghijk$", item.getProperties().get("s").asText());
    }

    @Test
    void truncationCountsUtf8BytesAndNeverExceedsTheLimit() {
        assertEquals("中文中$", FormatProcessor.truncateStringByBytesLimit("中文中文", 10));
        assertEquals("中文$", FormatProcessor.truncateStringByBytesLimit("中文中文", 9));
        // a pair of surrogates (4 bytes) is kept or cut whole
        assertEquals("ab\uD83D\uDE00$", FormatProcessor.truncateStringByBytesLimit("ab\uD83D\uDE00中", 7));
        assertEquals("ab$", FormatProcessor.truncateStringByBytesLimit("ab\uD83D\uDE00中", 6));
        assertNull(FormatProcessor.dealWithHiveDelimiter("clean"));
    }

    @Test
    void rejectsWronglyTypedPropertiesPerRecordType() throws Exception {
        String many = "['x'" + ",'x'".repeat(500) + "]";
        String[][] cases = {
                {"profile_append", "{'a':['x'],'b':'y'}", "PROPERTY_IN_PROFILE_APPEND_MUST_BE_LIST"},
                {"profile_increment", "{'a':'1'}", "PROPERTY_IN_PROFILE_INCREMENT_MUST_BE_NUMBER"},
                {"track", "{'a':" + many + "}", "LIST_ELEMENT_SIZE_EXCEED"},
                {"profile_set", "{'a':['x',1]}", "VALUE_IN_LIST_MUST_BE_STRING"},
        };
        for (String[] c : cases) {
            LogEntry e = inited(c[0], c[1]);
            assertFalse(new FormatProcessor().process(e), c[0]);
            assertEquals(c[2], e.getData().get("error_type").asText(), c[0]);
        }
        assertTrue(new FormatProcessor().process(inited("profile_unset", "{'a':true}")));
        assertTrue(new FormatProcessor().process(inited("profile_increment", "{'a':-2}")));
    }
}
