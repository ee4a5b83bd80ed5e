/*
 * Checks how NormalizeProcessor rewrites properties for each event type. The helper builds an
 * entry through FormatProcessorTest.inited, fixes its nginx log time and requires process to
 * return true. It then returns the properties as JSON text with single quotes, so the expectations
 * need no escaping.
 */
package com.sensorsdata.analytics.extractor.processor;

import static org.junit.jupiter.api.Assertions.*;

import com.sensorsdata.analytics.extractor.common.LogEntry;
import com.sensorsdata.platform.common.utils.DateTimeUtil;

import org.junit.jupiter.api.Test;

class NormalizeProcessorTest {
    static String normalized(String type, String properties) throws Exception {
        LogEntry e = FormatProcessorTest.inited(type, properties);
        // This fixed time is what a js-lib profile_set gets as $first_visit_time, while a Java-lib
        // one keeps its own value.
        e.setNginxLogTime(1500000000000L);
        assertTrue(NormalizeProcessor.process(e));
        return e.getProperties().toString().replace('"', '\'');
    }

    @Test
    void fixesOsOnEventsDropsProfileOnlyFieldsAndRenamesDuration() throws Exception {
        assertEquals("{'$os':'iOS'}", normalized("track", "{'$os':'iPhone OS'}"));
        assertEquals("{'$os':'android','$os_version':'8.0.0'}", normalized("track", "{'$os':'android','$os_version':'8.0'}"));
        assertEquals("{'$os':'Android','$os_version':'8.1.1'}", normalized("track", "{'$os':'Android','$os_version':'8.1.1'}"));
        assertEquals("{'$os':'iPhone OS'}", normalized("profile_set", "{'$os':'iPhone OS','$device_id_list':'a','$is_deleted':true}"));
        // The unprefixed event_duration wins: its 3 replaces the existing $event_duration of 1 and
        // the old key disappears.
        assertEquals("{'$event_duration':3}", normalized("item_set", "{'event_duration':3,'$event_duration':1}"));
        assertEquals("{'$first_visit_time':'" + DateTimeUtil.msTimestampToFullDatetimeString(1500000000000L) + "','$lib':'js'}",
                normalized("profile_set", "{'$first_visit_time':'x','$lib':'js'}"));
        assertEquals("{'$first_visit_time':'x','$lib':'Java'}", normalized("profile_set", "{'$first_visit_time':'x','$lib':'Java'}"));
    }
}
