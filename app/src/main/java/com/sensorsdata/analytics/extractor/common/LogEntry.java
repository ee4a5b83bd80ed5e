/*
 * Holds one incoming JSON record and normalizes it in place before it is routed. init validates
 * and fills the record in a fixed order (lib info, type, event, distinct_id, identity ids, time,
 * IP and login flag), and each failed check reports through BadRecordProcessor, appends a reason
 * to debugLog and returns false. Callers then set mapId and userId, call done to stamp routing and
 * bookkeeping fields, and call generateFinalData to serialize the mutated node. The data node is
 * shared by reference with the caller and changed by every step, and properties stays null until
 * init runs.
 */
package com.sensorsdata.analytics.extractor.common;

import com.sensorsdata.analytics.extractor.common.exception.ExitException;
import com.sensorsdata.analytics.extractor.model.ItemJoinFilter;
import com.sensorsdata.analytics.extractor.model.UserAgent;
import com.sensorsdata.analytics.extractor.processor.DataSourceProcessor;
import com.sensorsdata.analytics.extractor.progress.SourceProgress;
import com.sensorsdata.analytics.extractor.service.BadRecordProcessor;
import com.sensorsdata.platform.common.Constants;
import com.sensorsdata.platform.common.ErrorCode;
import com.sensorsdata.platform.common.utils.PartitionUtil;
import com.sensorsdata.platform.common.utils.StrBuilderPool;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.fasterxml.jackson.core.JsonProcessingException;
import shaded.com.fasterxml.jackson.databind.JsonNode;
import shaded.com.fasterxml.jackson.databind.node.LongNode;
import shaded.com.fasterxml.jackson.databind.node.ObjectNode;

public class LogEntry {
    /**
     * The raw record; every normalization in init and done writes straight into this node, and it
     * is never reassigned.
     */
    private final ObjectNode data;

    // 业务数据，来自于data.properties，在init中填充
    private ObjectNode properties;

    // 与数据无关的Extractor字段
    private SourceProgress sourceProgress;

    /**
     * Client IP supplied by the caller; init copies it into properties.$ip only for track records
     * that lack one.
     */
    private String nginxIp;

    /**
     * Set from properties.$ip by init and takes priority over nginxIp.
     */
    private String extIp;

    private String nginxUserAgent;

    private String extUserAgent;

    // 接收记录的时间
    private long nginxLogTime; // time recorded by nginx, milli second

    // 记录最终logTime，在init中填充， 可能来源于nginxLogTime，也可能来源于data
    private long logTime;

    // 事件名称，从data.event上拿，在init会填充
    private String event = "unknown";

    // 记录类型
    private RecordType type;

    /**
     * distinct_id as text, filled by init; non-text ids are stored in their JSON form.
     */
    private String rawDistinctId;

    //数据对应的mapId
    private String mapId;

    //数据对应的userId
    private long userId;

    // 数据对应的所有trackKey
    private List<String> trackKeys;

    /**
     * Bits of debugFlag, combined with OR, e.g. 1 | 2 | 32 = 35 for the fake entry.
     */
    public static final int DEBUG_FLAG = 1;
    public static final int DRY_RUN_FLAG = 2;
    // 不计入坏数据统计
    public static final int DO_NOT_COUNT_BAD_RECORD = 4;
    public static final int EXT_NEED_DEBUG_LOG = 16;
    // 表示不要发送给队列
    public static final int DO_NOT_SEND_FLAG = 32;
    // 包含DEBUG_FLAG表示这是条debug数据，包含DRY_RUN_FLAG表示dry run
    // 默认为0，不是debug数据
    private int debugFlag = 0;
    // debug错误的类型
    private String debugErrorType;
    // debug日志，记录一些详细错误
    private String debugLog;
    // projectId和project名称
    private int projectId = Constants.DEFAULT_PROJECT_ID;
    private String project = "default";

    private String lib = "unknown";
    private String libVersion = "unknown";
    private String appVersion = "unknown";
    private String libMethod = "unknown";
    private String libDetail = "unknown";

    // lib node
    private JsonNode libNode;
    private String sourceKey;
    /**
     * Stays OTHER until init resolves lib; OTHER counts as front-end in isFromFrontEndSdk.
     */
    private LibType libType = LibType.OTHER;

    private UserAgent userAgent;

    // 当前数据对应的token和token_type
    private String token;

    // 是否登录ID
    private boolean loginId = false;
    // 序列化后的最终数据，在generateFinalData中生成
    private String finalData;

    // 是否是plain数据
    private boolean plainData = false;

    //item自定义
    private String itemInfoRedisKey;
    private List<ItemJoinFilter> itemJoinFilterList;

    private TokenTypeEnum tokenType = TokenTypeEnum.SUPER;

    private ObjectNode extraProperties;
    private ObjectNode identities;

    /**
     * Runs doInit and logs the reason and the record on failure; returns false for any rejected
     * record, including one whose checks threw.
     */
    public boolean init() {
        boolean res = doInit();
        if (!res) {
            LOG.warn("Init LogEntry failed, reason: {}, record: {}", debugLog, this);
        }
        return res;
    }

    private boolean doInit() {
        try {
            // A lib node set beforehand through setLibNode is kept; otherwise it is read from
            // data, and a non-object value is dropped so a fresh one is built below.
            if (libNode == null) {
                libNode = data.get("lib");
                if (libNode == null) {
                    // Without a lib object the default name becomes NoLib, though properties.$lib
                    // can still replace it.
                    lib = LibType.NO_LIB.getCname();
                } else if (!libNode.isObject()) {
                    libNode = null;
                }
            }

            // A non-object properties value makes this cast throw, which ends in the generic catch
            // as INIT_FAILED.
            properties = (ObjectNode) data.get("properties");
            if (properties == null) {
                properties = Constants.DEFAULT_OBJECT_MAPPER.createObjectNode();
                data.set("properties", properties);
            }
            // Values in properties are read first and those in the lib object are applied after,
            // so the lib object wins when both carry a key.
            lib = getStringOrDefault(properties, "$lib", lib);
            libVersion = getStringOrDefault(properties, "$lib_version", libVersion);
            appVersion = getStringOrDefault(properties, "$app_version", appVersion);

            if (libNode != null) {
                lib = getStringOrDefault(libNode, "$lib", lib);
                libVersion = getStringOrDefault(libNode, "$lib_version", libVersion);
                appVersion = getStringOrDefault(libNode, "$app_version", appVersion);
                libMethod = getStringOrDefault(libNode, "$lib_method", libMethod);
                libDetail = getStringOrDefault(libNode, "$lib_detail", libDetail);
            } else {
                // Rebuilds a lib object from the resolved values and stores it in data, so later
                // readers always find one.
                libNode = Constants.DEFAULT_OBJECT_MAPPER.createObjectNode();
                ((ObjectNode) libNode).put("$lib", lib);
                ((ObjectNode) libNode).put("$lib_version", libVersion);
                ((ObjectNode) libNode).put("$lib_method", libMethod);
                ((ObjectNode) libNode).put("$lib_detail", libDetail);
                ((ObjectNode) libNode).put("$app_version", appVersion);
                data.set("lib", libNode);
            }

            // 从字符串初始化LibType得到的结果可能是OTHER
            libType = LibType.instanceOf(lib);
            // Unknown names are folded into Other while keeping the original: lib "Flutter" with
            // version "2.0" becomes lib "Other" and version "Flutter#2.0", written back to the lib
            // node too.
            if (libType == LibType.OTHER) {
                // 保存真实的名称和版本号
                libVersion = lib + "#" + libVersion;
                lib = LibType.OTHER.getCname();

                // 保存覆盖的lib属性
                ((ObjectNode) libNode).put("$lib", lib);
                ((ObjectNode) libNode).put("$lib_version", libVersion);
            }

            JsonNode recordType = data.get("type");
            if (recordType != null && recordType.isTextual()) {
                // Lower-cased with a fixed locale so "Track_Signup" matches TRACK_SIGNUP whatever
                // the JVM default locale is.
                type = RecordType.instanceOf(recordType.asText().toLowerCase(Locale.ROOT));
                if (type == RecordType.UNKNOWN) {
                    BadRecordProcessor.dealWithBadRecord(this, ErrorCode.TYPE_IS_INVALID);
                    setDebugLog("Type '" + recordType.asText() + "' is invalid");
                    return false;
                }
            } else {
                // 无法获取到 type 字段的数据，记录为坏数据
                BadRecordProcessor.dealWithBadRecord(this, ErrorCode.TYPE_IS_NULL);
                setDebugLog("Can't get 'type' from LogEntry.");
                return false;
            }

            // Sets event: track records must carry a text event, while profile and item records
            // get fixed markers; the ITEM case then reaches the empty default.
            switch (type.getOperationType()) {
                case TRACK:
                    JsonNode event = data.get("event");
                    if (event == null || !event.isTextual()) {
                        // Placeholder name is assigned before the entry is handed to
                        // BadRecordProcessor.
                        this.event = "{UNKNOWN_EVENT}";
                        BadRecordProcessor.dealWithBadRecord(this, ErrorCode.TRACK_WITHOUT_EVENT);
                        setDebugLog("Type 'track' required 'event'.");
                        return false;
                    }
                    this.event = event.asText();
                    break;
                case PROFILE:
                    this.event = "{PROFILE}";
                    break;
                case ITEM:
                    this.event = "{ITEM}";
                default:
            }
            // Counted as read only once type and event have passed, so records rejected above are
            // not counted; the log agent module skips counting.
            if (Configuration.getModuleName() != Configuration.ModuleNameEnum.LOG_AGENT) {
                DataSourceProcessor.getInstance().countRead(this);
            }

            // 删除空属性
            removeNullValues(properties);
            removeNullValues(data);

            // distinct_id必须有
            JsonNode distinctId;
            if (type.getOperationType() != OperationType.ITEM) {
                distinctId = data.get("distinct_id");
                if (distinctId == null) {
                    BadRecordProcessor.dealWithBadRecord(this, ErrorCode.DISTINCT_ID_IS_NULL);
                    setDebugLog("Record without distinct_id");
                    return false;
                }
            } else {
                // Item records carry no distinct id, so a shared placeholder node is inserted to
                // let the code below run unchanged; done removes it again.
                distinctId = ExtractorConstants.FAKE_DISTINCT_ID_NODE;
                data.set("distinct_id", distinctId);
            }
            // Non-text ids are replaced by their JSON text, e.g. the number 123 becomes "123".
            if (!distinctId.isTextual()) {
                rawDistinctId = distinctId.toString();
                data.put("distinct_id", rawDistinctId);
            } else {
                rawDistinctId = distinctId.asText();
            }


            // track_signup also needs original_id, stored as text like the other ids.
            if (type == RecordType.TRACK_SIGNUP) {
                if (data.get("original_id") == null) {
                    BadRecordProcessor.dealWithBadRecord(this, ErrorCode.TRACK_SIGNUP_WITHOUT_ORIGINAL_ID);
                    setDebugLog("track_signup without original_id");
                    return false;
                }

                convertNonTextJsonNodeToString(data, "original_id");
            }

            // login_id如果不是字符串就直接转成字符串
            convertNonTextJsonNodeToString(data, "login_id");
            // anonymous_id如果不是字符串就直接转成字符串
            convertNonTextJsonNodeToString(data, "anonymous_id");

            // Receive time defaults to now when the caller set none; it later fills a missing time
            // and recv_time.
            if (nginxLogTime == 0) {
                nginxLogTime = System.currentTimeMillis();
            }
            // time可以为null，用nginxLogTime补充
            JsonNode time = data.get("time");
            // A missing time is rejected only for plain track records from the HDFS or batch
            // importers; every other record takes the receive time.
            if (time == null) {
                if (type == RecordType.TRACK) {
                    switch (Configuration.getModuleName()) {
                        case HDFS_IMPORTER:
                        case BATCH_IMPORTER:
                            BadRecordProcessor.dealWithBadRecord(this, ErrorCode.TIME_IS_NULL);
                            setDebugLog("Importer record without time.");
                            return false;
                        default:
                    }
                }

                time = new LongNode(nginxLogTime);
                data.set("time", time);
            }
            // TODO 是否需要支持日期格式的time
            long timestamp = 0;
            /*
             * 兼容 String 类型的 time 属性值
             */
            if (time.isNumber()) {
                timestamp = time.asLong();
            } else {
                // Textual time must be all digits: "1700000000000" passes, while "-1", "1.7e12" or
                // "" are rejected; a digit string too long for a long makes parseLong throw,
                // ending in the generic catch.
                String timeStr = time.asText();
                if (!NumberUtils.isDigits(timeStr)) {
                    BadRecordProcessor.dealWithBadRecord(this, ErrorCode.TIME_IS_INVALID);
                    setDebugLog("Time can't be cast to long value.");
                    return false;
                }
                timestamp = Long.parseLong(timeStr);
                data.put("time", timestamp);
            }

            // 兼容十位数的时间
            if (timestamp > 1000000000L && timestamp < 10000000000L) {
                timestamp = timestamp * 1000;
                data.put("time", timestamp);
            }

            // 补发数据特殊处理：接收时间 与 数据中 _flush_time 差值是否大于阈值。
            if (Configuration.getModuleName() == Configuration.ModuleNameEnum.EXTRACTOR && isEventRecord()) {
                // 修正补发时间后记录原始时间，便于问题排查。
                if (this.isFromFrontEndSdk()) {
                    // Front-end track records in the extractor module are shifted by the
                    // receive-minus-flush gap: received at 1700000300000 with _flush_time
                    // 1700000000000, the gap of 300000 exceeds one minute, so time grows by 300000
                    // and otime keeps the sent value.
                    long flushTimeDiff = this.calcFlushTimeDiff();
                    if (flushTimeDiff != 0) {
                        // otime keeps the time as sent (in milliseconds), before the correction.
                        data.put("otime", timestamp);
                        timestamp = timestamp + flushTimeDiff;
                        data.put("time", timestamp);
                    }
                }
            }

            // 13位的时间戳
            if (timestamp < 1000000000000L || timestamp > 10000000000000L) {
                // Accepted range is 1000000000000 to 10000000000000 inclusive, checked after the
                // seconds conversion and the flush shift, so a shift can also push a value out.
                BadRecordProcessor.dealWithBadRecord(this, ErrorCode.TIME_IS_INVALID);
                setDebugLog(StrBuilderPool.getInstance().append("LogEntry with invalid time: ").append(timestamp).toString());
                return false;
            }
            // logTime is set only for records that pass every time check.
            logTime = timestamp;


            // A client-sent $ip always wins and is kept as extIp; non-track records lose the
            // property, and track records without it get nginxIp when one was given.
            if (properties.has("$ip")) {
                setExtIp(properties.get("$ip").asText());
                // extIp 优先
                if (!isEventRecord()) {
                    // 为了保证之后的逻辑中 properties.get("$ip") 是空
                    // 非 track 数据 $ip 应该是空
                    properties.remove("$ip");
                }

            } else if (isEventRecord() && nginxIp != null) {
                // 没有 $ip 时使用 nginx 记录的 ip
                properties.put("$ip", nginxIp);
            }

            // Only recorded as extUserAgent; the property itself stays in place.
            if (properties.has("$user_agent")) {
                setExtUserAgent(properties.get("$user_agent").asText());
            }

            // $is_login_id in properties is read first and dropped from profile records; when it
            // is absent or false, a top-level is_login_id is consulted.
            JsonNode isLoginId = properties.get("$is_login_id");
            if (isLoginId != null) {
                loginId = isLoginId.asBoolean();
                // Remove '$is_login_id' property here.
                if (isProfileRecord()) {
                    properties.remove("$is_login_id");
                }
            }

            if (!loginId) {
                JsonNode dataLoginId = data.get("is_login_id");
                if (dataLoginId != null) {
                    this.loginId = dataLoginId.asBoolean();
                }
            }
        } catch (ExitException e) {
            // Exit mode: a bad record stops the program instead of being tagged here.
            throw e;
        } catch (Exception e) {
            // Any other exception marks the entry INIT_FAILED unless an error type was already
            // set, and fills bad-record fields; BadRecordProcessor is not called on this path.
            if (debugErrorType == null) {
                debugErrorType = "INIT_FAILED";
            }
            setDebugLog(e.toString());
            LOG.warn("init LogEntry with exception", e);
            addMoreInfoIntoBadRecord();
            return false;
        }
        return true;
    }

    /**
     * Rewrites a present non-text value as its JSON text, e.g. 42 becomes "42"; absent or text
     * values are left alone.
     */
    public void convertNonTextJsonNodeToString(ObjectNode root, String key) {
        JsonNode valueNode = root.get(key);
        if (valueNode != null && !valueNode.isTextual()) {
            root.put(key, valueNode.toString());
        }
    }

    /**
     * Stamps routing and bookkeeping fields once init has run and mapId and userId are set;
     * returns false when properties is still null, as before init, or when a step throws, such as
     * on a null sourceProgress.
     */
    public boolean done() {
        if (properties == null) {
            return false;
        }
        try {
            // Item records get no map_id or user_id and lose the placeholder distinct_id inserted
            // by init.
            if (type.getOperationType() != OperationType.ITEM) {
                data.put("map_id", mapId);
                data.put("user_id", userId);
            } else {
                // item类型去掉伪distinctId
                data.remove("distinct_id");
            }
            data.put("recv_time", this.nginxLogTime);
            data.set("extractor", sourceProgress.toJsonNode());

            data.put("project_id", projectId);
            data.put("project", project);
            data.put("ver", 2);
        } catch (Exception e) {
            LOG.warn("Serialize to json failed. log: " + this.toString(), e);
            return false;
        }
        return true;
    }

    /**
     * Adds context to a rejected record: project and token only when data lacks them, while
     * extractor, recv_time, ngx_ip, error_type and error_reason overwrite existing keys when set;
     * process_time is always the current clock.
     */
    public void addMoreInfoIntoBadRecord() {
        if (data != null) {
            if (this.project != null && !data.has("project")) {
                data.put("project", this.project);
            }

            if (this.token != null && !data.has("token")) {
                data.put("token", this.token);
            }

            if (this.sourceProgress != null) {
                data.set("extractor", this.sourceProgress.toJsonNode());
            }
            data.put("recv_time", this.nginxLogTime);

            if (this.nginxIp != null) {
                data.put("ngx_ip", this.nginxIp);
            }

            if (this.debugErrorType != null) {
                data.put("error_type", debugErrorType);
            }

            if (this.debugLog != null) {
                data.put("error_reason", debugLog);
            }

            if (loginId && isProfileRecord()) {
                data.put("raw_is_login_id", true);
            }
            data.put("process_time", System.currentTimeMillis());
        }
    }

    // 当data中存在_flush_time时，会计算时间偏差，并在处理后覆盖data中的time字段，老的time保存在otime中
    private final static long FLUSH_TIME_THRESHOLD_MS = 60000;

    /**
     * 接收时间 与 数据中 _flush_time 的差值，绝对值大于1min时返回该差值，否则返回0。
     */
    private long calcFlushTimeDiff() {
        // Gap is receive time minus _flush_time; a value asLong cannot read falls back to the
        // receive time, giving 0, and gaps of up to 60000 ms either way also return 0.
        JsonNode flushTimeNode = data.get("_flush_time");
        if (flushTimeNode != null) {
            long flushTimeDiff = this.nginxLogTime - flushTimeNode.asLong(this.nginxLogTime);

            if (Math.abs(flushTimeDiff) > FLUSH_TIME_THRESHOLD_MS) {
                return flushTimeDiff;
            }
        }
        return 0;
    }

    private boolean shouldPartitionByDistinctId() {
        // Only plain track records qualify, and only unless the entry is a login id and data also
        // carries is_login_id; e.g. loginId true from $is_login_id alone still partitions by
        // distinct id.
        return type == RecordType.TRACK && (!loginId || !data.has("is_login_id"));
    }

    public int partitionId(int totalPartitionNum, int maxPartitionId) {
        // Uses userId, so setUserId must have been called first.
        return PartitionUtil.partitionOfRecord(shouldPartitionByDistinctId(), totalPartitionNum, maxPartitionId, userId);
    }

    @Override
    public String toString() {
        // Built from sourceProgress and the serialized data; the failure logs in init and done
        // print this.
        return StrBuilderPool.getInstance()
                .append("[ sourceProgress: ").append(this.sourceProgress)
                .append(", data: ").append(getDataString()).append(" ]")
                .toString();
    }

    private void removeNullValues(ObjectNode root) {
        // Walks the values of the top-level entries only and removes each JSON null through the
        // iterator, leaving nested nulls.
        Iterator<JsonNode> nodes = root.iterator();
        while (nodes.hasNext()) {
            JsonNode v = nodes.next();
            if (v.isNull()) {
                nodes.remove();
            }
        }
    }

    private String getStringOrDefault(JsonNode root, String key, String defaultValue) {
        // A present key wins even when its value is not text, converted with asText.
        if (root.has(key)) {
            return root.get(key).asText();
        } else {
            return defaultValue;
        }
    }

    /**
     * Duplicates an entry before init only: data is deep-copied and a new SourceProgress is built
     * from the original's, so both entries can be initialized on their own; fields init derives
     * start at defaults and are refilled by init.
     */
    public LogEntry(LogEntry logEntry) {
        if (logEntry.properties != null) {
            throw new RuntimeException("can not duplicate initialized LogEntry");
        }
        this.data = logEntry.data.deepCopy();
        this.sourceProgress = new SourceProgress(logEntry.sourceProgress);
        copyFields(logEntry);
    }

    /**
     * Keeps the caller's node by reference, so init and done change it in place; a null node is
     * rejected with IOException.
     */
    public LogEntry(ObjectNode data) throws IOException {
        if (data == null) {
            throw new IOException("LogEntry data can't be null");
        }
        this.data = data;
    }

    /**
     * These type checks need type set by init or setType; they throw on a null type.
     */
    public boolean isProfileRecord() {
        return type.getOperationType() == OperationType.PROFILE;
    }

    public boolean isEventRecord() {
        return type.getOperationType() == OperationType.TRACK;
    }

    public boolean isItemRecord() {
        return type.getOperationType() == OperationType.ITEM;
    }

    /**
     * True for OTHER and NO_LIB as well, since both are front-end kinds.
     */
    public boolean isFromFrontEndSdk() {
        return libType.getEndType() == EndType.FRONT;
    }

    public String getDataString() {
        return ExtractorConstants.objectNodeToString(this.data);
    }

    /**
     * Serializes data as it stands, so fields stamped by done appear only if done ran first.
     */
    public void generateFinalData() throws JsonProcessingException {
        this.finalData = ExtractorConstants.DEFAULT_OBJECT_NODE_WRITER.writeValueAsString(this.data);
    }

    /**
     * Builds a minimal profile_set_once record marked debug, dry-run and not to be sent; init is
     * not run here.
     */
    public static LogEntry generateFakeLogEntry(SourceProgress sourceProgress) {
        ObjectNode fakeData = Constants.DEFAULT_OBJECT_MAPPER.createObjectNode();
        fakeData.put("distinct_id", "FAKE_ID");
        fakeData.put("time", System.currentTimeMillis());
        fakeData.put("type", "profile_set_once");
        fakeData.set("properties", Constants.DEFAULT_OBJECT_MAPPER.createObjectNode());
        LogEntry fakeLogEntry;
        try {
            fakeLogEntry = new LogEntry(fakeData);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        fakeLogEntry.setPlainData(true);
        fakeLogEntry.setDebugFlag(LogEntry.DO_NOT_SEND_FLAG | LogEntry.DRY_RUN_FLAG | LogEntry.DEBUG_FLAG);
        fakeLogEntry.setNginxIp("127.0.0.1");
        fakeLogEntry.setLogTime(System.currentTimeMillis());
        fakeLogEntry.setSourceProgress(sourceProgress);
        fakeLogEntry.setProject("default");
        return fakeLogEntry;
    }

    /**
     * Copies only caller-supplied transport and project fields, nothing init derives.
     */
    private void copyFields(LogEntry other) {
        this.nginxIp = other.nginxIp;
        this.nginxUserAgent = other.nginxUserAgent;
        this.project = other.project;
        this.projectId = other.projectId;
        this.nginxLogTime = other.nginxLogTime;
        this.token = other.token;
        this.plainData = other.plainData;
    }

    /**
     * Also deep-copies the la and lib nodes from the other entry's data, overwriting this entry's;
     * the libNode field itself is not changed.
     */
    public void copyExtraProperty(LogEntry other) {
        this.copyFields(other);
        ObjectNode otherData = other.getData();
        // copy la
        JsonNode laNode = otherData.get("la");
        if (laNode != null) {
            this.data.set("la", laNode.deepCopy());
        }

        // copy lib
        JsonNode libNode = otherData.get("lib");
        if (libNode != null) {
            this.data.set("lib", libNode.deepCopy());
        }
    }

    /**
     * Read from data on each call; null when the key is absent.
     */
    public String getLoginId() {
        JsonNode loginId = getData().get("login_id");
        return loginId == null ? null : loginId.asText();
    }

    public String getAnonymousId() {
        JsonNode anonymousId = getData().get("anonymous_id");
        return anonymousId == null ? null : anonymousId.asText();
    }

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
        return this.nginxIp;
    }

    public void setNginxIp(String nginxIp) {
        this.nginxIp = nginxIp;
    }

    public SourceProgress getSourceProgress() {
        return this.sourceProgress;
    }

    public void setSourceProgress(SourceProgress sourceProgress) {
        this.sourceProgress = sourceProgress;
    }

    public long getNginxLogTime() {
        return this.nginxLogTime;
    }

    public void setNginxLogTime(long nginxLogTime) {
        this.nginxLogTime = nginxLogTime;
    }

    public ObjectNode getData() {
        return this.data;
    }

    public ObjectNode getProperties() {
        return this.properties;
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

    /**
     * Each flag check tests one bit of debugFlag.
     */
    public boolean isDebugRecord() {
        return (debugFlag & DEBUG_FLAG) != 0;
    }

    public boolean isDryRun() {
        return (debugFlag & DRY_RUN_FLAG) != 0;
    }

    /**
     * Sending is the default; only DO_NOT_SEND_FLAG turns it off.
     */
    public boolean isSendToKafka() {
        return (debugFlag & DO_NOT_SEND_FLAG) == 0;
    }

    /**
     * Replaces all bits at once; addExtNeedDebugLogFlag is the additive setter.
     */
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

    public void setDebugLog(String debugLog) {
        // Appends instead of replacing: setting "a" then "b" leaves "a; b", so every failure
        // reason along the way is kept.
        if (this.debugLog != null) {
            this.debugLog = this.debugLog + "; " + debugLog;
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

    // 一般不要调用这个函数
    public void resetDebugLog(String debugLog) {
        // Replaces the accumulated messages outright.
        this.debugLog = debugLog;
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
        return this.userAgent;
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

    /**
     * Entries default to SUPER.
     */
    public enum TokenTypeEnum {
        SUPER, NORMAL
    }

    private static final Logger LOG = LoggerFactory.getLogger(LogEntry.class);
}
