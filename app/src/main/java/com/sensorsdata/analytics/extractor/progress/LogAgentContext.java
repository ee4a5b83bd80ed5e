package com.sensorsdata.analytics.extractor.progress;

import com.sensorsdata.platform.common.Constants;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import shaded.com.fasterxml.jackson.core.JsonProcessingException;

/**
 * The log agent's context: its settings, its identity at the service and the progress of the last
 * record the service acknowledged. Written as JSON to the context file next to the pid file and
 * sent to the service.
 */
@Getter
@Setter
public class LogAgentContext {
    // 配置与命令行
    private String configFile;
    private String cmdArgs;
    private String contextFile;
    private String logAgentId;
    private String sourcePath;
    private String fileMatchPattern;
    private Boolean reverseFileList = false;
    private String realTimeFileName;
    private URI serviceUri;
    private URI targetUri;
    private String senderType;
    private String processorClassName;
    private String project;
    private Integer sendingSpeedLimit = 0;
    private Integer batchSenderBuffer = 50;
    /**
     * Seconds between two flushes of the sender.
     */
    private Integer flushSenderInterval = 3;
    private String manualStartFileName;
    private long manualStartFileOffset;
    private Boolean needDealWithManualStart = false;

    // 运行环境
    private String version;
    private String hostKey;
    private int pid;
    private long startLogAgentTime;

    // 服务端
    private String instanceId;
    private String clientIp;
    private Long serviceRequestTime;
    private String serverId;
    private String serviceVersion;
    private Map<String, String> cookieStore;

    // 进度与状态
    private SourceProgress sourceProgress;
    private double speed;
    private Integer latencyDataFiles;
    private Long latencyDataSizeInByte;
    private long sendContextTime;

    public static LogAgentContext fromJsonString(String json) throws IOException {
        return Constants.DEFAULT_OBJECT_MAPPER.readValue(json, LogAgentContext.class);
    }

    /**
     * A saved context belongs to the current agent only when the agent id, the source path and the
     * file pattern are all the same.
     */
    public static boolean checkContextValid(LogAgentContext current, LogAgentContext saved) {
        return Objects.equals(current.getLogAgentId(), saved.getLogAgentId())
                && Objects.equals(current.getSourcePath(), saved.getSourcePath())
                && Objects.equals(current.getFileMatchPattern(), saved.getFileMatchPattern());
    }

    /**
     * Stable for one agent reading one path and pattern, so it always picks the same host.
     */
    public String generateExtractorId() {
        return logAgentId + "##" + sourcePath + "##" + fileMatchPattern;
    }

    public void updateBySourceProgress(SourceProgress progress) {
        this.sourceProgress = progress == null ? null : new SourceProgress(progress);
    }

    public String toStringPretty() {
        try {
            return Constants.DEFAULT_OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        try {
            return Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            return super.toString();
        }
    }
}
