package com.sensorsdata.analytics.tools.logagent.sender;

import com.sensorsdata.analytics.extractor.common.exception.ExitException;
import com.sensorsdata.analytics.extractor.progress.LogAgentContext;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.fasterxml.jackson.databind.node.ObjectNode;
import shaded.org.apache.http.HttpStatus;
import shaded.org.apache.http.client.utils.URIBuilder;
import shaded.org.apache.http.message.BasicHeader;

/**
 * For trying a config only: posts each record to the service's debug path (the target with path
 * /debug), which checks it and answers 200 for a good record and 400 with the reason for a bad
 * one. With debug_not_import=true the request carries "Dry-Run: true" and the service imports
 * nothing.
 */
public class DebugSender extends HttpSender {
    private static final Logger logger = LoggerFactory.getLogger(DebugSender.class);

    private static boolean onlyCheck = false;
    private static boolean exitWhenMetBadRecord = false;

    /**
     * False when the service could not check the record; a bad record only returns true after
     * logging, unless debug_exit_with_bad_record is on, which ends the agent.
     */
    @Override
    public boolean send(ObjectNode record, LogAgentContext context) throws Exception {
        String json = toJson(record);
        Pair<Integer, String> answer = postData(new URIBuilder(context.getTargetUri()).setPath("/debug").build(),
                "data", json, context, new BasicHeader("Dry-Run", String.valueOf(onlyCheck)));
        if (answer.getLeft() == HttpStatus.SC_OK) {
            logger.info("Debug: record is good{}. [record={}]", onlyCheck ? " (not imported)" : "", json);
            return true;
        }
        if (answer.getLeft() != HttpStatus.SC_BAD_REQUEST) {
            logger.warn("Debug: service could not check the record. [status={}, answer={}]", answer.getLeft(),
                    answer.getRight());
            return false;
        }
        logger.warn("Debug: bad record. [reason={}, record={}]", answer.getRight(), json);
        if (exitWhenMetBadRecord) {
            throw new ExitException("Exit because of bad record: " + answer.getRight());
        }
        return true;
    }

    /**
     * When nothing is imported, nothing counts as sent.
     */
    @Override
    public boolean updateProgressFile() {
        return !onlyCheck;
    }

    public static void setOnlyCheck(boolean onlyCheck) {
        DebugSender.onlyCheck = onlyCheck;
    }

    public static void setExitWhenMetBadRecord(boolean exitWhenMetBadRecord) {
        DebugSender.exitWhenMetBadRecord = exitWhenMetBadRecord;
    }
}
