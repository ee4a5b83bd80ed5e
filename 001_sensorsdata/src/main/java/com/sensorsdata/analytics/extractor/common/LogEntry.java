package com.sensorsdata.analytics.extractor.common;

import com.sensorsdata.analytics.extractor.model.ItemJoinFilter;
import com.sensorsdata.analytics.extractor.model.UserAgent;
import com.sensorsdata.analytics.extractor.processor.DataSourceProcessor;
import com.sensorsdata.analytics.extractor.progress.SourceProgress;
import com.sensorsdata.platform.common.Constants;
import com.sensorsdata.platform.common.ErrorCode;
import com.sensorsdata.platform.common.enums.DataSourceEndType;
import com.sensorsdata.platform.common.enums.LibType;
import com.sensorsdata.platform.common.utils.PartitionUtil;
import com.sensorsdata.platform.common.utils.StrBuilderPool;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.fasterxml.jackson.core.JsonProcessingException;
import shaded.com.fasterxml.jackson.databind.JsonNode;
import shaded.com.fasterxml.jackson.databind.node.LongNode;
import shaded.com.fasterxml.jackson.databind.node.ObjectNode;

public class LogEntry {
    private final ObjectNode data;

    // 业务数据，来自于data.properties，在init中填充
    private ObjectNode properties;

    // 与数据无关的Extractor字段
    private SourceProgress sourceProgress;

    private String nginxIp;
    private String extIp;

    private String nginxUserAgent;
    private String extUserAgent;

    // 接收记录的时间
    private long nginxLogTime;

    // 记录最终logTime，在init中填充， 可能来源于nginxLogTime，也可能来源于data
    private long logTime;

    // 事件名称，从data.event上拿，在init会填充
    private String event = "unknown";

    // 记录类型
    private RecordType type;

    // lib node
    private JsonNode libNode;
    private String lib = "unknown";
    private String libVersion = "unknown";
    private String appVersion = "unknown";
    private String libMethod = "unknown";
    private String libDetail = "unknown";

    // projectId和project名称
    private int projectId = 1;
    private String project = "default";

    public static final int DEBUG_FLAG = 1;
    public static final int DRY_RUN_FLAG = 1 << 1;
    public static final int DO_NOT_COUNT_BAD_RECORD = 1 << 2;
    public static final int EXT_NEED_DEBUG_LOG = 1 << 4;
    public static final int DO_NOT_SEND_FLAG = 1 << 5;

    // 包含DEBUG_FLAG表示这是条debug数据，包含DRY_RUN_FLAG表示dry run
    // 默认为0，不是debug数据
    private int debugFlag = 0;

    // debug错误的类型
    private String debugErrorType;

    // debug日志，记录一些详细错误
    private String debugLog;

    // 当前数据对应的token和token_type
    private String token;
    private TokenTypeEnum tokenType = TokenTypeEnum.SUPER;

    // 是否登录ID
    private boolean loginId = false;

    // 序列化后的最终数据，在generateFinalData中生成
    private String finalData;
    // 是否是plain数据
    private boolean plainData = false;

    // 当data中存在_flush_time时，会计算时间偏差，并在处理后覆盖data中的time字段，老的time保存在otime中
    private final static long TIME_SKEW_MILLIS = 60 * 1000;

    private final static Logger logger = LoggerFactory.getLogger(LogEntry.class);

    public boolean init() {
        if (!initFields()) {
            logger.warn("Init LogEntry failed, reason: {}, record: {}", debugLog, this);
            return false;
        }
        return true;
    }

    /**
     * Returns false with debugErrorType and debugLog set. Only the exception path also calls
     * addMoreInfoIntoBadRecord.
     */
    private boolean initFields() {
        try {
            // A libNode set beforehand is reused. A missing lib marks the record NO_LIB, and a
            // non-object lib is discarded and replaced by a rebuilt node below.
            if (libNode == null) {
                libNode = data.get("lib");
                if (libNode == null) {
                    lib = LibType.NO_LIB.getCname();
                } else if (!libNode.isObject()) {
                    libNode = null;
                }
            }

            // A non-object properties value throws ClassCastException and ends as INIT_FAILED.
            properties = (ObjectNode) data.get("properties");
            if (properties == null) {
                properties = Constants.DEFAULT_OBJECT_MAPPER.createObjectNode();
                data.set("properties", properties);
            }

            // 先从properties里取出$lib/$lib_version/$app_version，lib节点中的值会覆盖它们
            lib = getTextOrDefault(properties, "$lib", lib);
            libVersion = getTextOrDefault(properties, "$lib_version", libVersion);
            appVersion = getTextOrDefault(properties, "$app_version", appVersion);

            if (libNode != null) {
                lib = getTextOrDefault(libNode, "$lib", lib);
                libVersion = getTextOrDefault(libNode, "$lib_version", libVersion);
                appVersion = getTextOrDefault(libNode, "$app_version", appVersion);
                libMethod = getTextOrDefault(libNode, "$lib_method", libMethod);
                libDetail = getTextOrDefault(libNode, "$lib_detail", libDetail);
            } else {
                ObjectNode node = Constants.DEFAULT_OBJECT_MAPPER.createObjectNode();
                node.put("$lib", lib);
                node.put("$lib_version", libVersion);
                node.put("$lib_method", libMethod);
                node.put("$lib_detail", libDetail);
                node.put("$app_version", appVersion);
                data.set("lib", node);
                libNode = node;
            }

            libType = LibType.instanceOf(lib);

            // 未识别的lib类型，将原lib名并入版本号
            if (libType == LibType.OTHER) {
                libVersion = lib + "#" + libVersion;
                lib = LibType.OTHER.getCname();
                ((ObjectNode) libNode).put("$lib", lib);
                ((ObjectNode) libNode).put("$lib_version", libVersion);
            }

            JsonNode typeNode = data.get("type");
            if (typeNode == null || !typeNode.isTextual()) {
                setDebugErrorType(ErrorCode.TYPE_IS_NULL.name());
                setDebugLog("Can't get 'type' from LogEntry.");
                return false;
            }

            // Lower-cased first because the lookup map holds lower-case names only, so "TRACK" and
            // "track" both match.
            type = RecordType.instanceOf(typeNode.asText().toLowerCase());
            if (type == RecordType.UNKNOWN) {
                setDebugErrorType(ErrorCode.TYPE_IS_INVALID.name());
                setDebugLog("Type '" + typeNode.asText() + "' is invalid");
                return false;
            }

            // 填充event
            switch (type.getOperationType()) {
                case TRACK: {
                    JsonNode eventNode = data.get("event");
                    if (eventNode == null || !eventNode.isTextual()) {
                        event = "{UNKNOWN_EVENT}";
                        setDebugErrorType(ErrorCode.TRACK_WITHOUT_EVENT.name());
                        setDebugLog("Type 'track' required 'event'.");
                        return false;
                    }
                    event = eventNode.asText();
                    break;
                }
                case PROFILE:
                    event = "{PROFILE}";
                    break;
                case ITEM:
                    event = "{ITEM}";
                    break;
                default:
                    break;
            }

            // Counting happens after the type/event checks but before the distinct_id/time checks,
            // so only records failing later are counted as read.
            if (Configuration.getModuleName() != Configuration.ModuleNameEnum.LOG_AGENT) {
                DataSourceProcessor.getInstance().countRead(this);
            }

            // 清除为null的字段
            removeNullProperties(properties);
            removeNullProperties(data);


            // distinct_id必须有
            JsonNode distinctIdNode;
            if (type.getOperationType() != OperationType.ITEM) {
                distinctIdNode = data.get("distinct_id");
                if (distinctIdNode == null) {
                    setDebugErrorType(ErrorCode.DISTINCT_ID_IS_NULL.name());
                    setDebugLog("Record without distinct_id");
                    return false;
                }
            } else {
                // ITEM records carry a placeholder distinct_id during processing; done() removes
                // it again.
                distinctIdNode = ExtractorConstants.FAKE_DISTINCT_ID_NODE;
                data.set("distinct_id", distinctIdNode);
            }

            // Non-text ids are stored as their JSON text, e.g. 123 becomes "123" and an object
            // becomes its serialized form.
            if (!distinctIdNode.isTextual()) {
                rawDistinctId = distinctIdNode.toString();
                data.put("distinct_id", rawDistinctId);
            } else {
                rawDistinctId = distinctIdNode.asText();
            }


            if (type == RecordType.TRACK_SIGNUP) {
                JsonNode originalIdNode = data.get("original_id");
                if (originalIdNode == null) {
                    setDebugErrorType(ErrorCode.TRACK_SIGNUP_WITHOUT_ORIGINAL_ID.name());
                    setDebugLog("track_signup without original_id");
                    return false;
                }

                if (!originalIdNode.isTextual()) {
                    data.put("original_id", originalIdNode.toString());
                }
            }

            // login_id如果不是字符串就直接转成字符串
            JsonNode loginIdNode = data.get("login_id");
            if (loginIdNode != null && !loginIdNode.isTextual()) {
                data.put("login_id", loginIdNode.toString());
            }

            // anonymous_id如果不是字符串就直接转成字符串
            JsonNode anonymousIdNode = data.get("anonymous_id");
            if (anonymousIdNode != null && !anonymousIdNode.isTextual()) {
                data.put("anonymous_id", anonymousIdNode.toString());
            }

            // time可以为null，用nginxLogTime补充
            if (nginxLogTime == 0) {
                nginxLogTime = System.currentTimeMillis();
            }

            JsonNode timeNode = data.get("time");
            if (timeNode == null) {
                // Only type TRACK is rejected here, and only in importer modules. Other types, or
                // TRACK elsewhere, get the receive time.
                if (type == RecordType.TRACK) {
                    switch (Configuration.getModuleName()) {
                        case HDFS_IMPORTER:
                        case BATCH_IMPORTER:
                            setDebugErrorType(ErrorCode.TIME_IS_NULL.name());
                            setDebugLog("Importer record without time.");
                            return false;
                        default:
                            break;
                    }
                }

                timeNode = new LongNode(nginxLogTime);
                data.set("time", timeNode);
            }

            // TODO 是否需要支持日期格式的time
            long timeMillis;
            if (timeNode.isNumber()) {
                timeMillis = timeNode.asLong();
            } else {
                String timeStr = timeNode.asText();
                // Accepts only plain digit strings. Signs, decimals and exponents are rejected
                // here, and a digit string too long for a long throws and ends in the catch below.
                if (!NumberUtils.isDigits(timeStr)) {
                    setDebugErrorType(ErrorCode.TIME_IS_NULL.name());
                    setDebugLog("Time can't be cast to long value.");
                    return false;
                }

                timeMillis = Long.parseLong(timeStr);
                data.put("time", timeMillis);
            }

            // 来自前端的数据有可能需要重新矫正时间戳
            if (Configuration.getModuleName() == Configuration.ModuleNameEnum.EXTRACTOR && isFromFrontEndSdk()) {
                long skew = computeFlushTimeDelta();
                if (skew != 0) {
                    data.put("otime", timeMillis);
                    timeMillis += skew;
                    data.put("time", timeMillis);
                }
            }

            // 兼容单位为秒的情况
            if (timeMillis > 1000000000L && timeMillis < 10000000000L) {
                timeMillis *= 1000L;
                data.put("time", timeMillis);
            }

            // 时间只支持到2286年
            if (timeMillis < 1000000000000L || timeMillis > 10000000000000L) {
                setDebugErrorType(ErrorCode.TIME_IS_INVALID.name());
                setDebugLog(StrBuilderPool.getInstance().
                        append("LogEntry with invalid time: ").append(timeMillis).toString());
                return false;
            }

            logTime = timeMillis;

            // extIp is recorded for every type, but $ip stays in properties only for event
            // records. nginxIp fills it only for events.
            if (properties.has("$ip")) {
                setExtIp(properties.get("$ip").asText());

                // 如果不是事件数据，就将$ip从properties中移除
                if (!isEventRecord()) {
                    properties.remove("$ip");
                }
            } else if (isEventRecord() && nginxIp != null) {
                // properties中没有$ip，用nginxIp填充
                properties.put("$ip", nginxIp);
            }

            if (properties.has("$user_agent")) {
                setExtUserAgent(properties.get("$user_agent").asText());
            }

            JsonNode isLoginIdNode = properties.get("$is_login_id");
            if (isLoginIdNode != null) {
                // 先读取$is_login_id，为false时再读取is_login_id
                loginId = isLoginIdNode.asBoolean();
                if (isProfileRecord()) {
                    properties.remove("$is_login_id");
                }
            }

            if (!loginId) {
                isLoginIdNode = data.get("is_login_id");
                if (isLoginIdNode != null) {
                    loginId = isLoginIdNode.asBoolean();
                }
            }

            return true;
        } catch (Exception e) {
            // Keeps a more specific error type set before the exception; setDebugLog appends
            // rather than replaces.
            if (debugErrorType == null) {
                debugErrorType = "INIT_FAILED";
            }
            setDebugLog(e.toString());
            logger.warn("init LogEntry with exception", e);
            addMoreInfoIntoBadRecord();
            return false;
        }
    }

    /**
     * Requires a successful init, since properties is only set there. A missing sourceProgress
     * throws, and the method returns false.
     */
    public boolean done() {
        if (properties == null) {
            return false;
        }

        try {
            if (type.getOperationType() != OperationType.ITEM) {
                data.put("map_id", mapId);
                data.put("user_id", userId);
            } else {
                data.remove("distinct_id");
            }
            data.put("recv_time", nginxLogTime);
            data.set("extractor", sourceProgress.toJsonNode());
            data.put("project_id", projectId);
            data.put("project", project);
            data.put("ver", 2);
            return true;
        } catch (Exception e) {
            logger.warn("Serialize to json failed. log: " + this.toString(), e);
            return false;
        }
    }

    /**
     * project and token never overwrite existing fields. extractor, recv_time and process_time are
     * always overwritten.
     */
    public void addMoreInfoIntoBadRecord() {
        if (data != null) {
            if (project != null && !data.has("project")) {
                data.put("project", project);
            }
            if (token != null && !data.has("token")) {
                data.put("token", token);
            }
            if (sourceProgress != null) {
                data.set("extractor", sourceProgress.toJsonNode());
            }

            data.put("recv_time", nginxLogTime);

            if (nginxIp != null) {
                data.put("ngx_ip", nginxIp);
            }

            if (debugErrorType != null) {
                data.put("error_type", debugErrorType);
            }

            if (debugLog != null) {
                data.put("error_reason", debugLog);
            }

            if (loginId && isProfileRecord()) {
                data.put("raw_is_login_id", true);
            }

            data.put("process_time", System.currentTimeMillis());
        }
    }

    /**
     * Skew is receive time minus _flush_time, returned only when it exceeds 60 s. For example, a
     * record received 90000 ms after its flush time gives +90000, while 30000 gives 0. A
     * non-numeric _flush_time falls back to nginxLogTime and yields 0.
     */
    private long computeFlushTimeDelta() {
        JsonNode flushTimeNode = data.get("_flush_time");
        if (flushTimeNode != null) {
            long flushTimeValue = nginxLogTime - flushTimeNode.asLong(nginxLogTime);
            if (Math.abs(flushTimeValue) > TIME_SKEW_MILLIS) {
                return flushTimeValue;
            }
        }
        return 0;
    }

    /**
     * Anonymous unless both the parsed flag is true and data itself has is_login_id. A true
     * $is_login_id alone still counts as anonymous.
     */
    private boolean isAnonymousTrack() {
        return type == RecordType.TRACK && (!loginId || !data.has("is_login_id"));
    }

    public int partitionId(int partitionNum, int partitionIndex) {
        return PartitionUtil.partitionOfRecord(isAnonymousTrack(), partitionNum, partitionIndex, userId);
    }

    @Override
    public String toString() {
        return StrBuilderPool.getInstance().append("[ sourceProgress: ").append(sourceProgress)
                .append(", data: ").append(getDataString()).append(" ]").toString();
    }

    private void removeNullProperties(ObjectNode instance) {
        Iterator<JsonNode> iterator = instance.iterator();
        while (iterator.hasNext()) {
            JsonNode node = iterator.next();
            if (node.isNull()) {
                iterator.remove();
            }
        }
    }

    private String getTextOrDefault(JsonNode parent, String key, String defaultValue) {
        if (parent.has(key)) {
            return parent.get(key).asText();
        } else {
            return defaultValue;
        }
    }

    /**
     * Allowed only before init. data and sourceProgress are deep-copied; only receipt metadata is
     * copied, and parsed fields and debug flags are not.
     */
    public LogEntry(LogEntry etoBaseLog) {
        if (etoBaseLog.properties != null) {
            throw new RuntimeException("can not duplicate initialized LogEntry");
        }

        this.data = etoBaseLog.data.deepCopy();
        this.sourceProgress = new SourceProgress(etoBaseLog.sourceProgress);
        copyFrom(etoBaseLog);
    }

    public LogEntry(ObjectNode data) throws IOException {
        if (data == null) {
            throw new IOException("LogEntry data can't be null");
        }

        this.data = data;
    }

    public boolean isProfileRecord() {
        return type.getOperationType() == OperationType.PROFILE;
    }

    public boolean isEventRecord() {
        return type.getOperationType() == OperationType.TRACK;
    }

    public boolean isItemRecord() {
        return type.getOperationType() == OperationType.ITEM;
    }

    public boolean isFromFrontEndSdk() {
        return libType.getDataSourceEndType() == DataSourceEndType.FRONT;
    }

    public String getDataString() {
        return ExtractorConstants.objectNodeToString(data);
    }

    /**
     * Serializes data as it is at call time, so fields added by done() appear only if done() ran
     * first.
     */
    public void generateFinalData() throws JsonProcessingException {
        finalData = ExtractorConstants.DEFAULT_OBJECT_NODE_WRITER.writeValueAsString(data);
    }

    private void copyFrom(LogEntry etoBaseLog) {
        this.nginxIp = etoBaseLog.nginxIp;
        this.nginxUserAgent = etoBaseLog.nginxUserAgent;
        this.project = etoBaseLog.project;
        this.projectId = etoBaseLog.projectId;
        this.nginxLogTime = etoBaseLog.nginxLogTime;
        this.token = etoBaseLog.token;
        this.plainData = etoBaseLog.plainData;
    }

    /**
     * Overwrites la and lib with deep copies only when the source has them; otherwise this entry's
     * own values stay. The local data shadows the field.
     */
    public void copyExtraProperty(LogEntry etoBaseLog) {
        copyFrom(etoBaseLog);

        ObjectNode data = etoBaseLog.getData();
        // copy la
        JsonNode laNode = data.get("la");
        if (laNode != null) {
            this.data.set("la", laNode.deepCopy());
        }

        // copy lib
        JsonNode libNode = data.get("lib");
        if (libNode != null) {
            this.data.set("lib", libNode.deepCopy());
        }
    }

    private String mapId;
    private long userId;
    private String rawDistinctId;
    private List<String> trackKeys;
    private ObjectNode extraProperties;
    private ObjectNode identities;
    private String itemInfoRedisKey;
    private List<ItemJoinFilter> itemJoinFilterList;

    public String getMapId() {
        return mapId;
    }

    public void setMapId(String mapId) {
        this.mapId = mapId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getNginxUserAgent() {
        return nginxUserAgent;
    }

    public void setNginxUserAgent(String nginxUserAgent) {
        this.nginxUserAgent = nginxUserAgent;
    }

    public String getNginxIp() {
        return nginxIp;
    }

    public void setNginxIp(String nginxIp) {
        this.nginxIp = nginxIp;
    }

    public SourceProgress getSourceProgress() {
        return sourceProgress;
    }

    public void setSourceProgress(SourceProgress sourceProgress) {
        this.sourceProgress = sourceProgress;
    }

    public long getNginxLogTime() {
        return nginxLogTime;
    }

    public void setNginxLogTime(long nginxLogTime) {
        this.nginxLogTime = nginxLogTime;
    }

    public ObjectNode getData() {
        return data;
    }

    public ObjectNode getProperties() {
        return properties;
    }

    public void setProperties(ObjectNode properties) {
        this.properties = properties;
    }

    public RecordType getType() {
        return type;
    }

    public OperationType getOperationType() {
        return type.getOperationType();
    }

    public void setType(RecordType type) {
        this.type = type;
    }

    public boolean isDebugRecord() {
        return (debugFlag & DEBUG_FLAG) != 0;
    }

    public boolean isDryRun() {
        return (debugFlag & DRY_RUN_FLAG) != 0;
    }

    /**
     * Sending is the default; only DO_NOT_SEND_FLAG suppresses it.
     */
    public boolean isSendToKafka() {
        return (debugFlag & DO_NOT_SEND_FLAG) == 0;
    }

    public void setDebugFlag(int debugFlag) {
        this.debugFlag = debugFlag;
    }

    public String getDebugErrorType() {
        return debugErrorType;
    }

    public void setDebugErrorType(String debugErrorType) {
        this.debugErrorType = debugErrorType;
    }

    public String getDebugLog() {
        return debugLog;
    }

    /**
     * Messages accumulate, joined by "; ". Use resetDebugLog to replace them.
     */
    public void setDebugLog(String debugLog) {
        if (this.debugLog != null) {
            this.debugLog += ("; " + debugLog);
        } else {
            this.debugLog = debugLog;
        }
    }

    public void addExtNeedDebugLogFlag() {
        this.debugFlag |= EXT_NEED_DEBUG_LOG;
    }

    public boolean isExtNeedDebugLog() {
        return (debugFlag & EXT_NEED_DEBUG_LOG) != 0;
    }

    public void resetDebugLog(String newDebugLog) {
        this.debugLog = newDebugLog;
    }

    public long getLogTime() {
        return logTime;
    }

    public void setLogTime(long logTime) {
        this.logTime = logTime;
    }

    public String getExtIp() {
        return extIp;
    }

    public void setExtIp(String extIp) {
        this.extIp = extIp;
    }

    public String getExtUserAgent() {
        return extUserAgent;
    }

    public void setExtUserAgent(String extUserAgent) {
        this.extUserAgent = extUserAgent;
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public UserAgent getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(UserAgent userAgent) {
        this.userAgent = userAgent;
    }

    public String getLib() {
        return lib;
    }

    public void setLib(String lib) {
        this.lib = lib;
    }

    public String getLibVersion() {
        return libVersion;
    }

    public void setLibVersion(String libVersion) {
        this.libVersion = libVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getLibMethod() {
        return libMethod;
    }

    public void setLibMethod(String libMethod) {
        this.libMethod = libMethod;
    }

    public String getLibDetail() {
        return libDetail;
    }

    public void setLibDetail(String libDetail) {
        this.libDetail = libDetail;
    }

    public JsonNode getLibNode() {
        return libNode;
    }

    public void setLibNode(JsonNode libNode) {
        this.libNode = libNode;
    }

    public LibType getLibType() {
        return libType;
    }

    public void setLibType(LibType libType) {
        this.libType = libType;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public TokenTypeEnum getTokenType() {
        return tokenType;
    }

    public void setTokenType(TokenTypeEnum tokenType) {
        this.tokenType = tokenType;
    }

    public boolean isLoginId() {
        return loginId;
    }

    public void setLoginId(boolean loginId) {
        this.loginId = loginId;
    }

    public int getDebugFlag() {
        return debugFlag;
    }

    public boolean isDoNotCountBad() {
        return (debugFlag & DO_NOT_COUNT_BAD_RECORD) != 0;
    }

    public String getRawDistinctId() {
        return rawDistinctId;
    }

    public enum TokenTypeEnum {SUPER, NORMAL}

    public String getSourceKey() {
        return sourceKey;
    }

    public void setSourceKey(String sourceKey) {
        this.sourceKey = sourceKey;
    }

    public String getFinalData() {
        return finalData;
    }

    public boolean isPlainData() {
        return plainData;
    }

    public void setPlainData(boolean plainData) {
        this.plainData = plainData;
    }

    private String sourceKey;
    private LibType libType = LibType.OTHER;
    private UserAgent userAgent;

    public List<String> getTrackKeys() {
        return trackKeys;
    }

    public void setTrackKeys(List<String> trackKeys) {
        this.trackKeys = trackKeys;
    }

    public ObjectNode getExtraProperties() {
        return extraProperties;
    }

    public void setExtraProperties(ObjectNode extraProperties) {
        this.extraProperties = extraProperties;
    }

    public ObjectNode getIdentities() {
        return identities;
    }

    public void setIdentities(ObjectNode identities) {
        this.identities = identities;
    }

    public String getItemInfoRedisKey() {
        return itemInfoRedisKey;
    }

    public void setItemInfoRedisKey(String itemInfoRedisKey) {
        this.itemInfoRedisKey = itemInfoRedisKey;
    }

    public List<ItemJoinFilter> getItemJoinFilterList() {
        return itemJoinFilterList;
    }

    public void setItemJoinFilterList(List<ItemJoinFilter> itemJoinFilterList) {
        this.itemJoinFilterList = itemJoinFilterList;
    }
}
