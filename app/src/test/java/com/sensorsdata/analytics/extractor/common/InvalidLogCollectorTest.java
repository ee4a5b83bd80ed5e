/*
 * Tests where InvalidLogCollector writes rejected records. They go to invalid_records in the
 * folder of the root logger's file appender, after an existing file is rolled to
 * invalid_records.1. Otherwise they go to an extra collector when one is set, nowhere when
 * collection is disabled, and to a console appender when no file appender is left. Each test swaps
 * the root logger's appenders for one temp-folder file and restores them afterwards.
 */
package com.sensorsdata.analytics.extractor.common;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InvalidLogCollectorTest {
    @TempDir
    Path dir;
    private FileAppender logFile;
    private final List<Appender> configured = new ArrayList<>();

    @BeforeEach
    void addFileAppender() throws Exception {
        // log4j.properties may put its own file appender first on the root logger
        Collections.list(Logger.getRootLogger().getAllAppenders()).forEach(a -> configured.add((Appender) a));
        // Removing the configured appenders makes the temp file the only file appender, so
        // invalid_records lands in the temp folder.
        Logger.getRootLogger().removeAllAppenders();
        logFile = new FileAppender(new PatternLayout("%m%n"), dir.resolve("app.log").toString());
        Logger.getRootLogger().addAppender(logFile);
        // Clearing the cached appender makes the next collect build one from the current loggers,
        // not reuse one left by an earlier test.
        InvalidLogCollector.appender = null;
    }

    @AfterEach
    void reset() {
        Logger.getRootLogger().removeAppender(logFile);
        logFile.close();
        configured.forEach(Logger.getRootLogger()::addAppender);
        // Closing the collector's appender releases its file before the temp folder is deleted.
        if (InvalidLogCollector.appender != null) {
            InvalidLogCollector.appender.close();
            InvalidLogCollector.appender = null;
        }
        // The static switches are reset so a later test starts with file output again.
        InvalidLogCollector.setExtraCollector(null);
        InvalidLogCollector.setDisableCollector(false);
    }

    @Test
    void writesInvalidRecordsBesideTheLogAfterRollingAnOldFileAside() throws Exception {
        // This file must end up as invalid_records.1 with its content intact.
        Files.writeString(dir.resolve("invalid_records"), "old\n");
        LogEntry bad = LogEntryTest.entry("{'type':'nope','distinct_id':'u'}");
        assertFalse(bad.init());
        // A raw string is written as it is, while a failed LogEntry is written as JSON carrying
        // its error_type.
        InvalidLogCollector.collect("{broken");
        InvalidLogCollector.collect(bad);
        List<String> lines = Files.readAllLines(dir.resolve("invalid_records"));
        assertEquals(2, lines.size());
        assertEquals("{broken", lines.get(0));
        assertTrue(lines.get(1).contains("\"error_type\":\"TYPE_IS_INVALID\""));
        assertEquals(List.of("old"), Files.readAllLines(dir.resolve("invalid_records.1")));
    }

    @Test
    void anExtraCollectorOrTheDisableSwitchReplacesTheFileAndNoFileMeansConsole() {
        List<String> got = new ArrayList<>();
        InvalidLogCollector.setExtraCollector(got::add);
        InvalidLogCollector.collect("x");
        // Set again together with the disable switch: disabling wins, so "z" reaches neither the
        // list nor a file.
        InvalidLogCollector.setExtraCollector(got::add);
        InvalidLogCollector.setDisableCollector(true);
        InvalidLogCollector.collect("z");
        assertEquals(List.of("x"), got);
        // The extra collector replaced the file, since "x" did not create it.
        assertFalse(Files.exists(dir.resolve("invalid_records")));

        InvalidLogCollector.setExtraCollector(null);
        InvalidLogCollector.setDisableCollector(false);
        // With no file appender left on the root logger, the collector falls back to a console
        // appender.
        Logger.getRootLogger().removeAppender(logFile);
        InvalidLogCollector.collect("to console");
        assertTrue(InvalidLogCollector.appender instanceof ConsoleAppender);
    }
}
