package com.sensorsdata.analytics.extractor.common;

import com.sensorsdata.platform.common.utils.EnvUtils;

import java.io.IOException;
import java.nio.file.Paths;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.slf4j.LoggerFactory;

public class InvalidLogCollector {

    private static final String INVALID_RECORDS_FILE_NAME = "invalid_records";
    static WriterAppender appender;
    private static Logger log4jLogger;
    private static Collector extraCollector;
    private static boolean disableCollector = false;

    private final static String MAX_FILE_SIZE = "1000000KB";
    private static int maxBackupIndex = 100;

    /**
     * This tries a rolling file named invalid_records, appended directly to the root logger's
     * output path. Each file is capped at 1000000KB with up to maxBackupIndex backups. If there is
     * no path or the file cannot be opened, it falls back to a timestamped console appender.
     */
    private static void initAppender() {
        String loggerOutputPath = EnvUtils.getLoggerOutputPathFromAllAppenders(Logger.getRootLogger());
        log4jLogger = Logger.getLogger(InvalidLogCollector.class);
        if (loggerOutputPath != null) {
            WriterAppender writerAppender;
            String outputFilePath = loggerOutputPath + INVALID_RECORDS_FILE_NAME;
            PatternLayout patternLayout = new PatternLayout("%m%n");
            // This check must come before the appender is built, because opening the appender
            // creates the file.
            boolean hadCreated = Paths.get(outputFilePath).toFile().exists();
            try {
                RollingFileAppender rollingFileAppender = new RollingFileAppender(patternLayout, outputFilePath, true);
                rollingFileAppender.setName("InvalidLogCollector");
                rollingFileAppender.setThreshold(Level.ALL);
                rollingFileAppender.setMaxBackupIndex(maxBackupIndex);
                rollingFileAppender.setMaxFileSize(MAX_FILE_SIZE);
                rollingFileAppender.activateOptions();
                // A file left from an earlier run is rolled aside, so each start writes to a fresh
                // file.
                if (hadCreated) {
                    rollingFileAppender.rollOver();
                }
                // slf4jLogger is declared further down but is already set, because this code runs
                // only from collect after class initialization.
                slf4jLogger.info("InvalidLogCollector output path: {}", rollingFileAppender.getFile());
                writerAppender = rollingFileAppender;
                InvalidLogCollector.appender = writerAppender;
            } catch (IOException e) {
                slf4jLogger.info("Create RollingFileAppender with exception:", e);
            }
        }

        if (appender == null) {
            ConsoleAppender consoleAppender = new ConsoleAppender();
            consoleAppender.setLayout(new PatternLayout("%d{ISO8601} InvalidLogCollector : %m%n"));
            consoleAppender.activateOptions();
            consoleAppender.setThreshold(Level.ALL);
            appender = consoleAppender;
        }
    }

    /**
     * A set extra collector takes precedence, and then no file appender is ever created. Any sink
     * failure is swallowed so that it cannot reach the caller.
     */
    public static void collect(String dataString) {
        if (InvalidLogCollector.disableCollector) {
            return;
        }
        if (extraCollector != null) {
            try {
                extraCollector.collect(dataString);
            } catch (Exception ignored) {
            }
        } else {
            if (appender == null) {
                initAppender();
            }
            try {
                // Calling append directly rather than doAppend skips the threshold and filter
                // checks, so the null level is never compared. The %m%n layout writes only the raw
                // data.
                appender.append(new LoggingEvent("", log4jLogger, null, dataString, null));
            } catch (Exception ignored) {
            }
        }
    }

    public static void collect(LogEntry logEntry) {
        if (InvalidLogCollector.disableCollector) {
            return;
        }
        if (logEntry.getData() != null) {
            collect(logEntry.getDataString());
        }
    }

    public static void setExtraCollector(Collector collector) {
        InvalidLogCollector.extraCollector = collector;
    }

    public static void setDisableCollector(boolean disable) {
        InvalidLogCollector.disableCollector = disable;
    }

    /**
     * Before the appender exists this only stores the value for later initialization; afterwards
     * it also changes the live file appender.
     */
    public static void setMaxBackupIndex(int maxBackupIndex) {
        InvalidLogCollector.maxBackupIndex = maxBackupIndex;
        // the console fallback appender has no backups to configure
        if (appender instanceof RollingFileAppender) {
            ((RollingFileAppender) appender).setMaxBackupIndex(maxBackupIndex);
        }
    }

    public interface Collector {
        void collect(String dataString);
    }

    private static final org.slf4j.Logger slf4jLogger = LoggerFactory.getLogger(InvalidLogCollector.class);
}
