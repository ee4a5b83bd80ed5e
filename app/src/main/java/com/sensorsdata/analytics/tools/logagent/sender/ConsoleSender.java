/*
 * Prints records instead of posting them. send renders each record with HttpSender.toJson and
 * prints it through CliUtils.printToScreen, while flush and close only flush standard output. It
 * holds no state and no client, so configure has nothing to set up and every call returns true.
 */
package com.sensorsdata.analytics.tools.logagent.sender;

import com.sensorsdata.analytics.extractor.progress.LogAgentContext;
import com.sensorsdata.platform.common.utils.CliUtils;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Writes each record as one JSON line to standard output, with no network; for checking what the
 * agent would send.
 */
public class ConsoleSender implements Sender {
    private static final Logger logger = LoggerFactory.getLogger(ConsoleSender.class);

    @Override
    public void configure(LogAgentContext context) {
    }

    @Override
    public boolean send(ObjectNode record, LogAgentContext context) throws Exception {
        CliUtils.printToScreen(HttpSender.toJson(record));
        return true;
    }

    @Override
    public boolean flush(LogAgentContext context) {
        System.out.flush();
        return true;
    }

    @Override
    public boolean updateProgressFile() {
        // Nothing is buffered or left unconfirmed, so the progress of printed records may be
        // written at once.
        return true;
    }

    @Override
    public void sendContext(LogAgentContext context) {
        // The context only reaches the log.
        logger.info("ConsoleSender does not send the context. [context={}]", context);
    }

    @Override
    public void close(LogAgentContext context) throws IOException {
        System.out.flush();
    }
}
