/*
 * Unbuffered sender: each send makes one POST through HttpSender.postData, so the inherited flush
 * has nothing left to send and returns true.
 */
package com.sensorsdata.analytics.tools.logagent.sender;

import com.sensorsdata.analytics.extractor.progress.LogAgentContext;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.fasterxml.jackson.databind.node.ObjectNode;
import shaded.org.apache.http.HttpStatus;

/**
 * Posts each record to the target as it comes (form field data).
 */
public class DefaultSender extends HttpSender {
    private static final Logger logger = LoggerFactory.getLogger(DefaultSender.class);

    @Override
    public boolean send(ObjectNode record, LogAgentContext context) throws Exception {
        Pair<Integer, String> answer = postData(context.getTargetUri(), "data", toJson(record), context);
        // Any status other than 200 returns false, so the record counts as not taken; an
        // IOException from postData propagates to the caller.
        if (answer.getLeft() != HttpStatus.SC_OK) {
            logger.warn("Send record failed. [status={}, answer={}]", answer.getLeft(), answer.getRight());
            return false;
        }
        return true;
    }
}
