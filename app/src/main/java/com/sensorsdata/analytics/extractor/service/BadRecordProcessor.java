/*
 * Handles records that failed processing. Each record is tagged with an error type and extra
 * diagnostic info, and the run can abort when exit-on-bad-record is set. Otherwise the record goes
 * to DataSourceProcessor for counting, unless one of the skip rules applies. The static
 * exitWithBadRecord flag is shared by every call, so setExitWithBadRecord must run before records
 * arrive for an abort to happen.
 */
package com.sensorsdata.analytics.extractor.service;

import com.sensorsdata.analytics.extractor.common.Configuration;
import com.sensorsdata.analytics.extractor.common.LogEntry;
import com.sensorsdata.analytics.extractor.common.exception.ExitException;
import com.sensorsdata.analytics.extractor.processor.DataSourceProcessor;
import com.sensorsdata.platform.common.ErrorCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BadRecordProcessor {

    private BadRecordProcessor() {
    }

    private static final Logger logger = LoggerFactory.getLogger(BadRecordProcessor.class);

    /**
     * Process-wide switch read by exitOnBadRecord; while false, bad records are tagged and counted
     * but never stop the run.
     */
    private static boolean exitWithBadRecord = false;

    /**
     * Throws ExitException after logging when the switch is on, so callers must let it propagate
     * to stop the run; when off it does nothing.
     */
    private static void exitOnBadRecord(String badRecord) {
        if (exitWithBadRecord) {
            logger.warn("Bad record: {}", badRecord);
            throw new ExitException("Exit because of bad record.");
        }
    }

    /**
     * Tags the entry like dealWithBadRecord but skips both the exit check and counting.
     */
    public static void dealWithBadRecordWithoutCount(LogEntry logEntry, ErrorCode errorCode) {
        logEntry.setDebugErrorType(errorCode.toString());
        logEntry.addMoreInfoIntoBadRecord();
    }

    public static void dealWithBadRecordWithoutCount(LogEntry logEntry, String errorCode) {
        logEntry.setDebugErrorType(errorCode);
        logEntry.addMoreInfoIntoBadRecord();
    }

    /**
     * The exit check runs first, so with the switch on the record is logged as given and the entry
     * is never tagged or counted.
     */
    public static void dealWithBadRecord(LogEntry logEntry, ErrorCode errorCode) {
        exitOnBadRecord(logEntry.toString());
        logEntry.setDebugErrorType(errorCode.toString());
        logEntry.addMoreInfoIntoBadRecord();
        //试运行阶段的调试记录不计数坏记录
        if (logEntry.isDebugRecord() && logEntry.isDryRun()) {
            return;
        }
        //标记为不计数的记录不计数坏记录
        if (logEntry.isDoNotCountBad()) {
            return;
        }
        //LogAgent 模块不计数坏记录
        if (Configuration.getModuleName() == Configuration.ModuleNameEnum.LOG_AGENT) {
            return;
        }
        //对坏记录进行记数
        countBadRecord(logEntry, errorCode);
    }

    /**
     * Raw-string variant: only the exit check applies, and nothing is tagged or counted.
     */
    public static void dealWithBadRecord(String badRecord) {
        exitOnBadRecord(badRecord);
    }

    /**
     * A null token leaves the data untouched; otherwise the token is written into the map returned
     * by getData before it is handed to countBad.
     */
    private static void countBadRecord(LogEntry logEntry, ErrorCode errorCode) {
        //手动添加token字段，用于区分一个项目中的不同工程的坏记录
        if (logEntry.getToken() != null) {
            logEntry.getData().put("token", logEntry.getToken());
        }
        DataSourceProcessor.getInstance().countBad(logEntry, errorCode);
    }

    public static void setExitWithBadRecord(boolean exitWithBadRecord) {
        BadRecordProcessor.exitWithBadRecord = exitWithBadRecord;
    }
}
