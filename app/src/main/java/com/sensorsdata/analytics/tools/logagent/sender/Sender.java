package com.sensorsdata.analytics.tools.logagent.sender;

import com.sensorsdata.analytics.extractor.progress.LogAgentContext;

import java.io.IOException;

import shaded.com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Delivers the agent's records. Implementations are named in the config (sender=...) and created
 * through their public no-arg constructor, then configured with the agent's context.
 */
public interface Sender {
    void configure(LogAgentContext context) throws Exception;

    /**
     * True when the record was taken (sent, or buffered for the next flush).
     */
    boolean send(ObjectNode record, LogAgentContext context) throws Exception;

    /**
     * Sends what is buffered; false when the service did not accept it.
     */
    boolean flush(LogAgentContext context) throws Exception;

    /**
     * Whether the progress of the records sent so far may now be written to the context file.
     */
    boolean updateProgressFile();

    /**
     * Posts the agent's context to the service.
     */
    void sendContext(LogAgentContext context) throws Exception;

    void close(LogAgentContext context) throws IOException;
}
