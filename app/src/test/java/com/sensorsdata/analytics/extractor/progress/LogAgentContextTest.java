/*
 * Checks LogAgentContext's JSON round trip and the rule for accepting a saved context. The first
 * test fills a context, records a source progress in it and prints it with toStringPretty. It
 * reads the text back both through fromJsonString and through the shared object mapper, and
 * requires identical text each time. The second test shows which fields checkContextValid
 * compares.
 */
package com.sensorsdata.analytics.extractor.progress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sensorsdata.platform.common.Constants;

import java.net.URI;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LogAgentContextTest {

    /**
     * Sets only the agent id, source path and file pattern, the three fields the validity check
     * compares.
     */
    private static LogAgentContext context(String id, String path, String pattern) {
        LogAgentContext context = new LogAgentContext();
        context.setLogAgentId(id);
        context.setSourcePath(path);
        context.setFileMatchPattern(pattern);
        return context;
    }

    @Test
    void prettyJsonReadsBackAsTheSameContext() throws Exception {
        LogAgentContext context = context("agent-1", "/data/logs", "service.log.*");
        context.setServiceUri(URI.create("http://localhost:8106/log_agent"));
        context.setInstanceId("i-1");
        context.setCookieStore(Map.of("sid", "s1"));
        SourceProgress progress = new SourceProgress();
        progress.setFileKey("key-a");
        progress.setOffset(120);
        progress.setCount(9);
        context.updateBySourceProgress(progress);
        // The test expects this later change not to reach the context: the count read back stays
        // 9.
        progress.setCount(10);

        String json = context.toStringPretty();
        LogAgentContext read = LogAgentContext.fromJsonString(json);

        assertEquals(json, read.toStringPretty());
        assertEquals(9, read.getSourceProgress().getCount());
        // The interval is never set here, so 3 is the value a new context carries and keeps
        // through the round trip.
        assertEquals(3, read.getFlushSenderInterval());
        // FileListTool reads the file with the mapper directly
        assertEquals(json, Constants.DEFAULT_OBJECT_MAPPER.readValue(json, LogAgentContext.class).toStringPretty());
    }

    @Test
    void savedContextIsValidOnlyForSameIdPathAndPattern() {
        LogAgentContext current = context("agent-1", "/data/logs", "*.log");
        LogAgentContext saved = context("agent-1", "/data/logs", "*.log");
        // Pid and progress differ from the current context, yet the check still passes, so neither
        // takes part in it.
        saved.setPid(42);
        saved.setSourceProgress(new SourceProgress());
        assertTrue(LogAgentContext.checkContextValid(current, saved));
        assertFalse(LogAgentContext.checkContextValid(current, context("agent-2", "/data/logs", "*.log")));
        assertFalse(LogAgentContext.checkContextValid(current, context("agent-1", "/data/other", "*.log")));
        assertFalse(LogAgentContext.checkContextValid(current, context("agent-1", "/data/logs", "*.txt")));
    }
}
