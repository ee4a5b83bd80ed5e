/*
 * Reports a fatal LogAgent error. The reason and status messages are logged at error level and
 * then written to a last_error.<yyyy-MM-dd-HH-mm> file. That file sits beside the log file of the
 * first DailyRollingFileRecentAppender and also holds the pretty-printed LogAgent context and the
 * appender's buffered recent log lines. Messages use slf4j {} placeholders filled from args.
 * Writing a report drains the appender's buffer, so a recent line appears in only one report.
 */
package com.sensorsdata.analytics.tools.logagent;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import org.apache.log4j.Appender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;

public final class FailCollector {

    private static final Logger logger = LoggerFactory.getLogger(FailCollector.class);

    private static final String LAST_ERROR_PREFIX = "/last_error.";

    public static void collect(String errorReason, String errorStatus, Object... args) {
        logger.error(errorReason, args);
        logger.error(errorStatus, args);
        writeLastError(errorReason, errorStatus, args);
    }

    public static void collect(String errorReason, String errorStatus, Throwable e, Object... args) {
        logger.error(errorReason, args);
        logger.error(errorStatus, args);
        logger.error("Exception detail: ", e);
        writeLastError(errorReason, errorStatus, args);
    }

    /**
     * No args reach writeLastError here, so any {} stays literal in the file, and the stack trace
     * reaches the file only through the buffered recent logs.
     */
    public static void collect(String errorReason, String errorStatus, Throwable e) {
        logger.error(errorReason);
        logger.error(errorStatus, e);
        writeLastError(errorReason + "详情请见前几条日志输出。",
                errorStatus + "please refer to previous log information for details.");
    }

    private static void writeLastError(String errMsg, String errStatus, Object... args) {
        DailyRollingFileRecentAppender drfa = null;
        // Only root-logger appenders are searched and the first match wins; with none configured,
        // the report is skipped after an error is logged.
        Enumeration<Appender> appenders = org.apache.log4j.Logger.getRootLogger().getAllAppenders();

        while (appenders.hasMoreElements()) {
            Appender appender = appenders.nextElement();
            if (appender instanceof DailyRollingFileRecentAppender) {
                drfa = (DailyRollingFileRecentAppender) appender;
                break;
            }
        }

        if (drfa == null) {
            logger.error("fail to get DRFA appender.");
            return;
        }

        // Minute resolution: two failures in the same minute write the same path and PrintWriter
        // truncates it, so the later report replaces the earlier one.
        String date = new SimpleDateFormat("yyyy-MM-dd-HH-mm").format(new Date());

        // For example, a log file /opt/la/logs/agent.log gives /opt/la/logs/last_error. followed
        // by the minute stamp.
        String path = Paths.get(drfa.getFile()).getParent() + LAST_ERROR_PREFIX + date;

        File coreFile = new File(path);

        // PrintWriter(File) throws FileNotFoundException, an IOException, when the file can't be
        // created; that failure is only logged and the caller carries on.
        try (PrintWriter writer = new PrintWriter(coreFile)) {
            writer.println("错误原因:" + MessageFormatter.arrayFormat(errMsg, args).getMessage());
            writer.println("error status:" + MessageFormatter.arrayFormat(errStatus, args).getMessage());
            writer.println(LogAgent.getContext().toStringPretty());

            for (String recentLog : drfa.getRecentLogs()) {
                writer.print(recentLog);
            }

        } catch (IOException e) {
            logger.error("Write core file failed. [path={}]", coreFile.getAbsoluteFile());
            logger.error("exception detail:", e);
        }
    }

    private FailCollector() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
