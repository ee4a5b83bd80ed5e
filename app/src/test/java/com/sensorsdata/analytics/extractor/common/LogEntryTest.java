/*
 * Tests how LogEntry.init validates and normalizes a JSON record. It also tests how log time,
 * flush-time correction and partition ids depend on the module and the record type. The entry
 * helper is shared with InvalidLogCollectorTest, which builds failed entries with it. Tests that
 * switch the module get EXTRACTOR restored after each run.
 */
package com.sensorsdata.analytics.extractor.common;

import static org.junit.jupiter.api.Assertions.*;

import com.sensorsdata.platform.common.Constants;

import java.io.IOException;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import shaded.com.fasterxml.jackson.databind.node.ObjectNode;

public class LogEntryTest {
    public static LogEntry entry(String json) throws IOException {
        // Single quotes become double quotes to keep the cases readable, so a case string cannot
        // hold a literal single quote.
        return new LogEntry((ObjectNode) Constants.DEFAULT_OBJECT_MAPPER.readTree(json.replace('\'', '"')));
    }

    @AfterEach
    void resetModule() {
        Configuration.setModuleName(Configuration.ModuleNameEnum.EXTRACTOR);
    }

    @Test
    void initRejectsEachMissingOrInvalidFieldWithItsErrorType() throws IOException {
        // Each pair is a record and the error_type its data must carry. A numeric type counts as
        // null. A time given as a string, a three-digit number or a fourteen-digit number is
        // invalid. Properties given as an array make init fail as a whole.
        String[][] cases = {
                {"{'distinct_id':'u'}", "TYPE_IS_NULL"},
                {"{'type':1,'distinct_id':'u'}", "TYPE_IS_NULL"},
                {"{'type':'unknown','distinct_id':'u'}", "TYPE_IS_INVALID"},
                {"{'type':'track','distinct_id':'u'}", "TRACK_WITHOUT_EVENT"},
                {"{'type':'profile_set','distinct_id':null}", "DISTINCT_ID_IS_NULL"},
                {"{'type':'track_signup','event':'$SignUp','distinct_id':'u'}", "TRACK_SIGNUP_WITHOUT_ORIGINAL_ID"},
                {"{'type':'track','event':'e','distinct_id':'u','time':'16e11'}", "TIME_IS_INVALID"},
                {"{'type':'track','event':'e','distinct_id':'u','time':123}", "TIME_IS_INVALID"},
                {"{'type':'track','event':'e','distinct_id':'u','time':99999999999999}", "TIME_IS_INVALID"},
                {"{'type':'profile_set','distinct_id':'u','properties':[]}", "INIT_FAILED"},
        };
        for (String[] c : cases) {
            LogEntry e = entry(c[0]);
            assertFalse(e.init(), c[0]);
            assertEquals(c[1], e.getData().get("error_type").asText(), c[0]);
            assertNotNull(e.getDebugLog(), c[0]);
        }
        // done returns false on an entry that was never initialised and has no event.
        assertFalse(entry("{'type':'track'}").done());
    }

    @Test
    void initNormalizesTypeIdsTimeLibAndLoginFlag() throws IOException {
        // A non-text distinct_id is kept as its JSON text, numeric original_id and login_id become
        // strings, and a ten-digit time string in seconds becomes milliseconds.
        LogEntry e = entry("{'type':'Track_Signup','event':'$SignUp','distinct_id':{'a':1},'original_id':5,"
                + "'login_id':7,'time':'1600000000','lib':{'$lib':'abc','$lib_version':'1.2'},"
                + "'properties':{'$ip':'127.0.0.1','x':null,'$is_login_id':true}}");
        assertTrue(e.init());
        assertEquals(RecordType.TRACK_SIGNUP, e.getType());
        assertEquals("{\"a\":1}", e.getRawDistinctId());
        assertEquals("5", e.getData().get("original_id").textValue());
        assertEquals("7", e.getLoginId());
        assertEquals(1600000000000L, e.getData().get("time").longValue());
        // An unrecognised $lib becomes "Other", while getLibVersion keeps the original lib and
        // version joined by '#'.
        assertEquals("Other", e.getLibNode().get("$lib").asText());
        assertEquals("abc#1.2", e.getLibVersion());
        assertEquals("127.0.0.1", e.getProperties().get("$ip").asText());
        // Null-valued properties are dropped, and $is_login_id true in the properties sets the
        // login flag.
        assertFalse(e.getProperties().has("x"));
        assertTrue(e.isLoginId());

        // type names match whatever the default locale (Turkish lower-cases 'I' to a dotless i)
        Locale locale = Locale.getDefault();
        try {
            // Both spellings must map to the same type under this locale, so type matching cannot
            // rely on the default locale; finally restores it for later tests.
            Locale.setDefault(new Locale("tr", "TR"));
            for (String type : new String[]{"profile_set", "PROFILE_SET"}) {
                LogEntry typed = entry("{'type':'" + type + "','distinct_id':'u','properties':{}}");
                assertTrue(typed.init(), type);
                assertEquals(type.toLowerCase(Locale.ROOT), typed.getType().getName());
            }
        } finally {
            Locale.setDefault(locale);
        }

        // For a profile, $ip leaves the properties for getExtIp and $is_login_id is removed, with
        // the top-level is_login_id true giving the flag. A lib that is not an object is replaced
        // by one whose $lib_version is "unknown#unknown".
        LogEntry profile = entry("{'type':'profile_set','distinct_id':'u','lib':'bad','is_login_id':true,"
                + "'properties':{'$ip':'127.0.0.1','$is_login_id':false}}");
        assertTrue(profile.init());
        assertEquals("127.0.0.1", profile.getExtIp());
        assertFalse(profile.getProperties().has("$ip") || profile.getProperties().has("$is_login_id"));
        assertTrue(profile.isLoginId());
        assertEquals("unknown#unknown", profile.getData().get("lib").get("$lib_version").asText());

        LogEntry item = entry("{'type':'item_set','item_id':'i','properties':{}}");
        assertTrue(item.init());
        // An item record needs no distinct_id and gets the event "{ITEM}"; once done, with a
        // source progress set, its data has neither distinct_id nor map_id.
        assertEquals("{ITEM}", item.getEvent());
        item.setSourceProgress(new com.sensorsdata.analytics.extractor.progress.SourceProgress());
        assertTrue(item.done());
        assertFalse(item.getData().has("distinct_id") || item.getData().has("map_id"));
    }

    @Test
    void missingTimeFlushTimeAndPartitionDependOnModuleAndType() throws IOException {
        String noTime = "{'type':'track','event':'e','distinct_id':'u'}";
        LogEntry e = entry(noTime);
        e.setNginxLogTime(1600000000123L);
        assertTrue(e.init());
        // Without a time field, the extractor module takes the nginx log time.
        assertEquals(1600000000123L, e.getLogTime());
        e.setUserId(13);
        // With user id 13, partitionId(10, 4) gives 5 for this track record, but 1 for a
        // profile_set under the batch importer below.
        assertEquals(5, e.partitionId(10, 4));

        // Each row holds time, _flush_time, lib and the expected log time, with the nginx time
        // 1600000200000. For js, a flush 80 s after the time moves the time by nginx minus flush,
        // 120 s. A Java lib, or a js flush 170 s after the time (a 30 s gap), leaves it unchanged.
        String flushed = "{'type':'track','event':'e','distinct_id':'u','time':%s,'_flush_time':%s,'lib':{'$lib':'%s'}}";
        // a time in ten-digit seconds is moved as one in milliseconds
        String[][] cases = {{"1600000000000", "1600000080000", "js", "1600000120000"},
                {"1600000000", "1600000080000", "js", "1600000120000"},
                {"1600000000000", "1600000080000", "Java", "1600000000000"},
                {"1600000000000", "1600000170000", "js", "1600000000000"}};
        for (String[] c : cases) {
            LogEntry f = entry(String.format(flushed, c[0], c[1], c[2]));
            f.setNginxLogTime(1600000200000L);
            assertTrue(f.init());
            assertEquals(Long.parseLong(c[3]), f.getLogTime(), c[0] + c[2] + c[1]);
            // otime is added exactly when the log time differs from 1600000000000.
            assertEquals(f.getLogTime() != 1600000000000L, f.getData().has("otime"));
        }

        // Under the batch importer, a track record without a time fails with TIME_IS_NULL, while a
        // profile_set without a time still passes.
        Configuration.setModuleName(Configuration.ModuleNameEnum.BATCH_IMPORTER);
        LogEntry imported = entry(noTime);
        assertFalse(imported.init());
        assertEquals("TIME_IS_NULL", imported.getDebugErrorType());
        LogEntry profile = entry("{'type':'profile_set','distinct_id':'u'}");
        assertTrue(profile.init());
        profile.setUserId(13);
        assertEquals(1, profile.partitionId(10, 4));
    }
}
