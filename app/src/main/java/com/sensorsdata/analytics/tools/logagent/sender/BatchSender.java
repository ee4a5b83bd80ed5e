package com.sensorsdata.analytics.tools.logagent.sender;

import com.sensorsdata.analytics.extractor.progress.LogAgentContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.fasterxml.jackson.databind.node.ObjectNode;
import shaded.org.apache.http.HttpStatus;

/**
 * The default sender: buffers up to batch_sender_buffer records and posts them to the target as
 * one gzip-compressed JSON array (form field data_list), when the buffer is full or on flush.
 */
public class BatchSender extends HttpSender {
    private static final Logger logger = LoggerFactory.getLogger(BatchSender.class);

    private final List<String> buffer = new ArrayList<>();

    @Override
    public boolean send(ObjectNode record, LogAgentContext context) throws Exception {
        buffer.add(toJson(record));
        if (buffer.size() >= context.getBatchSenderBuffer()) {
            return flush(context);
        }
        return true;
    }

    /**
     * The buffer is emptied only when the service accepted the batch.
     */
    @Override
    public boolean flush(LogAgentContext context) throws Exception {
        if (buffer.isEmpty()) {
            return true;
        }
        String batch = "[" + String.join(",", buffer) + "]";
        Pair<Integer, String> answer = postData(context.getTargetUri(), "data_list", batch, context);
        if (answer.getLeft() != HttpStatus.SC_OK) {
            logger.warn("Send batch of {} records failed. [status={}, answer={}]", buffer.size(), answer.getLeft(),
                    answer.getRight());
            return false;
        }
        buffer.clear();
        return true;
    }
}
