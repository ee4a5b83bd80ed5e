package com.sensorsdata.analytics.extractor.common;

import com.sensorsdata.analytics.extractor.progress.LogAgentContext;
import com.sensorsdata.analytics.extractor.progress.SourceProgress;

import lombok.Getter;
import lombok.Setter;

/**
 * The service's answer to a log agent's progress request: the agent's instance id there, the
 * progress of the last record it accepted, its view of the agent's context, the extractor
 * configuration to use and, optionally, the target addresses to send to.
 */
@Getter
@Setter
public class LogAgentServiceInfoEntry {
    private String id;
    private SourceProgress sourceProgress;
    private LogAgentContext context;
    private Configuration extractorConfiguration;
    private String target;
}
