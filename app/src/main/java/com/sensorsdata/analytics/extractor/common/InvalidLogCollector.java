/*
 * Sends invalid records to one sink. collect returns at once when disabled and hands data to an
 * installed Collector if one is set. Otherwise it lazily builds a log4j appender on first use: a
 * rolling invalid_records file beside the root logger's output, or the console when no path is
 * found or file creation fails. All state is static, so a setMaxBackupIndex call made before that
 * first use sizes the new file's backups.
 */
package com.sensorsdata.analytics.extractor.common;

import com.sensorsdata.platform.common.utils.EnvUtils;

import java.io.File;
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

/**
 * 非法数据收集类 规则：当日志输出路径存在时，数据将写入 路径 + 日志名（invalid_records）。 否则，数据将输出到控制台。
 * 默认输出的轮滚 index 为 100，每个文件最大为 1000000KB。
 */
public class InvalidLogCollector {
    /**
     * When installed, receives every record instead of the appender, and any exception it throws
     * is swallowed.
     */
    public interface Collector {
        void collect(String msg);
    }

    private static final String FILE_NAME = "invalid_records";
    private static final String MAX_FILE_SIZE = "1000000KB";
    /**
     * Stays null until a collect call finds no extra collector, then holds either the rolling file
     * appender or the console appender.
     */
    static WriterAppender appender;
    private static Logger logger;
    private static Collector extraCollector;
    private static boolean disableCollector = false; // 是否禁用数据收集
    private static int maxBackupIndex = 100;

    private static void initAppender() {
        String filePath = EnvUtils.getLoggerOutputPathFromAllAppenders(Logger.getRootLogger());

        logger = Logger.getLogger(InvalidLogCollector.class);
        if (filePath != null) {
            // The name is appended with no separator, so the resolved logger path must already end
            // with one for the file to land inside that directory.
            filePath = filePath + FILE_NAME;
            PatternLayout layout = new PatternLayout("%m%n");
            File file = Paths.get(filePath).toFile();

            // Existence is checked before the appender opens the file, since opening it in append
            // mode creates the file.
            boolean existed = file.exists();

            try {
                RollingFileAppender rollingFileAppender =
                        new RollingFileAppender(layout, filePath, true);
                rollingFileAppender.setName("InvalidLogCollector");
                rollingFileAppender.setThreshold(Level.ALL);

                rollingFileAppender.setMaxBackupIndex(maxBackupIndex);
                rollingFileAppender.setMaxFileSize(MAX_FILE_SIZE);
                rollingFileAppender.activateOptions();
                // A leftover file from an earlier run is rolled to a backup, so this run starts
                // with an empty file.
                if (existed) {
                    rollingFileAppender.rollOver();
                }

                log.info("InvalidLogCollector output path: {}", rollingFileAppender.getFile());

                // Set the file only when it succeeds.
                appender = rollingFileAppender;
            } catch (IOException e) {
                log.info("Create RollingFileAppender with exception:", e);
            }
        }

        // Also reached when a path was found but creating the rolling appender threw IOException.
        if (appender == null) {
            appender = new ConsoleAppender();
            appender.setLayout(
                    new PatternLayout(
                            "%d{ISO8601} InvalidLogCollector : %m%n"));
            appender.activateOptions();
            appender.setThreshold(Level.ALL);
        }
    }

    public static void collect(String data) {
        if (disableCollector) {
            return;
        }

        if (extraCollector != null) {
            try {
                extraCollector.collect(data);
            } catch (Exception e) {
                // ignored
            }
        } else {
            if (appender == null) {
                initAppender();
            }

            try {
                // Append failures are swallowed, so collecting never throws to the caller.
                appender.append(new LoggingEvent("", logger, null, data, null));
            } catch (Exception e) {
                // ignored
            }
        }
    }

    public static void collect(LogEntry logEntry) {
        if (InvalidLogCollector.disableCollector) {
            return;
        }
        // Entries without data are skipped, so getDataString is called only when data exists.
        if (logEntry.getData() != null) {
            collect(logEntry.getDataString());
        }
    }

    public static void setExtraCollector(Collector extraCollector) {
        InvalidLogCollector.extraCollector = extraCollector;
    }

    public static void setDisableCollector(boolean disableCollector) {
        InvalidLogCollector.disableCollector = disableCollector;
    }

    /**
     * The value is kept for any appender built later and is also applied to a live rolling
     * appender; a console appender ignores it.
     */
    public static void setMaxBackupIndex(int maxBackupIndex) {
        InvalidLogCollector.maxBackupIndex = maxBackupIndex;
        if (appender instanceof RollingFileAppender) {
            ((RollingFileAppender) appender).setMaxBackupIndex(maxBackupIndex);
        }
    }

    private static final org.slf4j.Logger log = LoggerFactory.getLogger(InvalidLogCollector.class);
}
