/*
 * Holds the tunable settings of the data pipeline modules as one mutable bean. Per-instance fields
 * carry defaults in their initializers and are read and written through getter and setter pairs,
 * while the module name and extractor id are static and so shared by every instance in the JVM. A
 * configuration is built from JSON text by parseFromJson through the shared object mapper, written
 * back out by toJsonString or toString, deep-copied by publicClone through Java serialization, and
 * wiped by clearFields, which nulls every instance field by reflection. Serialization, Jackson and
 * clearFields all work on instance state only, so the two static values never travel with a copy
 * or a JSON document and must be set separately.
 */
package com.sensorsdata.analytics.extractor.common;

import com.sensorsdata.platform.common.Constants;
import com.sensorsdata.platform.common.config.KafkaClientConfig;
import com.sensorsdata.platform.common.utils.EnvUtils;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.fasterxml.jackson.core.JsonProcessingException;
import shaded.com.fasterxml.jackson.databind.DeserializationFeature;

/**
 * Implements Serializable because publicClone relies on serialization to copy it, so every
 * instance field, including the values inside its maps, lists and the Kafka client config object,
 * must also be serializable or cloning fails at run time. No serialVersionUID is declared, so the
 * JVM derives one from the class shape.
 */
public class Configuration implements Serializable {
    /**
     * Static, so it is neither serialized nor nulled by clearFields; getStaticFields skips it by
     * name so that it does not show up in toString output.
     */
    private static final Logger logger = LoggerFactory.getLogger(Configuration.class);

    /**
     * Names which program is running; the value lives in the static moduleName field, so a JVM
     * holds one module name shared by every Configuration instance.
     */
    public static enum ModuleNameEnum {
        EXTRACTOR, BATCH_IMPORTER, LOG_AGENT, HDFS_IMPORTER, CLOUD_EXTRACTOR
    }

    /**
     * Defaults to EXTRACTOR until setModuleName is called; being static it is skipped by
     * serialization, Jackson and clearFields, so a clone or a parsed copy sees whatever value the
     * JVM currently holds.
     */
    private static ModuleNameEnum moduleName = ModuleNameEnum.EXTRACTOR;
    /**
     * Filled lazily by getExtractorId; null means either not resolved yet or resolution failed,
     * and in both cases the next getter call tries the host name again.
     */
    private static String extractorId = null;

    // 要读取的日志文件/文件夹位置。
    private String readerSourcePath;

    // 匹配文件的正则表达式。为空为不匹配，同时读取全部文件。
    private String readerFileMatchPattern;

    // 开始的文件名。
    private String readerStartFileName;

    /**
     * Returns the boxed flag, false by default, but a JSON key set to null or a call to
     * clearFields leaves it null, and unboxing null throws NullPointerException in callers.
     */
    public Boolean getReaderReverseFileList() {
        return readerReverseFileList;
    }

    /**
     * Starts as false; its setter sits further down with the other reader accessors rather than
     * beside this getter.
     */
    private Boolean readerReverseFileList = false;

    public Boolean getReaderEnableSourceFileUpdatePath() {
        return readerEnableSourceFileUpdatePath;
    }

    public void setReaderEnableSourceFileUpdatePath(Boolean readerEnableSourceFileUpdatePath) {
        this.readerEnableSourceFileUpdatePath = readerEnableSourceFileUpdatePath;
    }

    /**
     * Starts as false, so callers reading it see the flag off unless the configuration or the
     * setter above turns it on.
     */
    private Boolean readerEnableSourceFileUpdatePath = false;

    // 常规实时文件名。
    private String readerRealTimeFileName;

    // 是否先处理密文。
    private Boolean processEncryptedRecord = false;

    /**
     * Default of 8192, that is 2^13; its getter and setter sit with the reader accessors near the
     * end of the class.
     */
    private Integer symmetricKeyCacheSize = 8192;

    // 定时更新Extractor进度至Redis/Zk的时间间隔。
    private Integer timerUpdateRemoteProgressSec = 20;

    // 定时刷新Kafka的时间间隔。
    private Integer timerFlushKafkaIntervalSec = 10;

    // 读取到EOF时，线程暂停的时间。
    private Integer timerSleepWhenReadNullMilliSec = 700;

    // 定时将 Kafka 进度更新至最新的时间间隔。
    private Integer timerUpdateKafkaProgressToLatestSec = 120;

    // 计数达到该值时刷新 store。
    private Integer counterFlushStoreMaxCount = 160000;

    // 已读取日志文件速度限制，即限制extractor读取文件速度。
    // 为 0 时，无限制。
    private Integer filterSendingSpeedLimit = 0;

    // 有效记录在当前时间之前的最大小时数。
    private Integer maxBeforeDeviationHour = 240;

    // 有效记录在当前时间之后的最大小时数。
    private Integer maxAfterDeviationHour = 1;

    /**
     * Cluster variant of the backward time window; its default of 240 hours (10 days) equals that
     * of maxBeforeDeviationHour, and which of the two applies is decided by the code that reads
     * them.
     */
    public Integer getMaxBeforeDeviationHourCluster() {
        return maxBeforeDeviationHourCluster;
    }

    public void setMaxBeforeDeviationHourCluster(Integer maxBeforeDeviationHourCluster) {
        this.maxBeforeDeviationHourCluster = maxBeforeDeviationHourCluster;
    }

    /**
     * Cluster forward window, 1 hour by default, so with the default a record stamped 90 minutes
     * ahead of now lies outside it.
     */
    public Integer getMaxAfterDeviationHourCluster() {
        return maxAfterDeviationHourCluster;
    }

    public void setMaxAfterDeviationHourCluster(Integer maxAfterDeviationHourCluster) {
        this.maxAfterDeviationHourCluster = maxAfterDeviationHourCluster;
    }

    // 有效记录在当前时间之前的最大小时数 for cluster。
    private Integer maxBeforeDeviationHourCluster = 240;

    // 有效记录在当前时间之后的最大小时数 for cluster。
    private Integer maxAfterDeviationHourCluster = 1;

    /**
     * The importer backward window is far wider than the others: 365 * 24 * 2 = 17520 hours, about
     * 730 days, against 240 hours for the extractor and cluster variants.
     */
    public Integer getMaxBeforeDeviationHourImporter() {
        return maxBeforeDeviationHourImporter;
    }

    public void setMaxBeforeDeviationHourImporter(Integer maxBeforeDeviationHourImporter) {
        this.maxBeforeDeviationHourImporter = maxBeforeDeviationHourImporter;
    }

    /**
     * The importer forward window keeps the same 1 hour default as the extractor and cluster
     * variants; only the backward window differs.
     */
    public Integer getMaxAfterDeviationHourImporter() {
        return maxAfterDeviationHourImporter;
    }

    public void setMaxAfterDeviationHourImporter(Integer maxAfterDeviationHourImporter) {
        this.maxAfterDeviationHourImporter = maxAfterDeviationHourImporter;
    }

    // 有效记录在当前时间之前的最大小时数 for importer。
    private Integer maxBeforeDeviationHourImporter = 365 * 24 * 2;

    // 有效记录在当前时间之后的最大小时数 for importer。
    private Integer maxAfterDeviationHourImporter = 1;

    /**
     * The extractor timeout defaults to 30 while the log agent variant defaults to 8; both are
     * covered by one field comment but hold separate values.
     */
    public Integer getKafkaTelescopePartitionProcessTimeoutExtractor() {
        return kafkaTelescopePartitionProcessTimeoutExtractor;
    }

    public void setKafkaTelescopePartitionProcessTimeoutExtractor(Integer kafkaTelescopePartitionProcessTimeoutExtractor) {
        this.kafkaTelescopePartitionProcessTimeoutExtractor = kafkaTelescopePartitionProcessTimeoutExtractor;
    }

    public Integer getKafkaTelescopePartitionProcessTimeoutLogAgent() {
        return kafkaTelescopePartitionProcessTimeoutLogAgent;
    }

    public void setKafkaTelescopePartitionProcessTimeoutLogAgent(Integer kafkaTelescopePartitionProcessTimeoutLogAgent) {
        this.kafkaTelescopePartitionProcessTimeoutLogAgent = kafkaTelescopePartitionProcessTimeoutLogAgent;
    }

    // Kafka 数据拉取进度检查超时时间，超过这个范围，会抛出异常。
    private Integer kafkaTelescopePartitionProcessTimeoutExtractor = 30;
    /**
     * Log agent counterpart of the extractor timeout above, with the smaller default of 8 against
     * 30, in the same unit as that field.
     */
    private Integer kafkaTelescopePartitionProcessTimeoutLogAgent = 8;

    // 预置事件属性过滤定义。
    private String filterPresetEventPropertiesPattern = ".*";

    // 预置Profile属性过滤定义。
    private String filterPresetProfilePropertiesPattern = ".*";

    /**
     * No initializer, so this returns null until a definition file path is configured.
     */
    public String getFilterPropertiesValueTypeDefineFilePath() {
        return filterPropertiesValueTypeDefineFilePath;
    }

    public void setFilterPropertiesValueTypeDefineFilePath(String filterPropertiesValueTypeDefineFilePath) {
        this.filterPropertiesValueTypeDefineFilePath = filterPropertiesValueTypeDefineFilePath;
    }

    // 指定事件属性字段类型定义的文件路径
    private String filterPropertiesValueTypeDefineFilePath;

    // 是否为Profile属性解析IP信息。
    private Boolean processorParseIpInProfileProperties = false;

    /**
     * Defaults to false; read through getProcessorMetaDoNotCreate, which sits with the processor
     * accessors near the end of the class.
     */
    private Boolean processorMetaDoNotCreate = false;

    public Boolean getSignupProcessorDoQueryRedis() {
        return signupProcessorDoQueryRedis;
    }

    public void setSignupProcessorDoQueryRedis(Boolean signupProcessorDoQueryRedis) {
        this.signupProcessorDoQueryRedis = signupProcessorDoQueryRedis;
    }

    /**
     * Unlike most Boolean flags here this starts as null rather than false, so it holds three
     * states, unset, true and false; unboxing the unset value to boolean throws
     * NullPointerException.
     */
    private Boolean signupProcessorDoQueryRedis = null;

    public KafkaClientConfig getStoreKafkaConfigInfo() {
        return storeKafkaConfigInfo;
    }

    public void setStoreKafkaConfigInfo(KafkaClientConfig storeKafkaConfigInfo) {
        this.storeKafkaConfigInfo = storeKafkaConfigInfo;
    }

    /**
     * A structured KafkaClientConfig object, while the cloud and temporary Kafka settings beside
     * it are plain strings; as a field of a Serializable class its type must be serializable for
     * publicClone to succeed. No default, so it is null until set.
     */
    private KafkaClientConfig storeKafkaConfigInfo;

    public String getCloudKafkaConfigInfo() {
        return cloudKafkaConfigInfo;
    }

    public void setCloudKafkaConfigInfo(String cloudKafkaConfigInfo) {
        this.cloudKafkaConfigInfo = cloudKafkaConfigInfo;
    }

    public String getTempKafkaConfigInfo() {
        return tempKafkaConfigInfo;
    }

    public void setTempKafkaConfigInfo(String tempKafkaConfigInfo) {
        this.tempKafkaConfigInfo = tempKafkaConfigInfo;
    }

    /**
     * Kept as raw strings with no initializer, so both are null until configured; parsing them is
     * left to whoever reads them.
     */
    private String cloudKafkaConfigInfo;
    private String tempKafkaConfigInfo;

    /**
     * Returns the port, which defaults to 8001 and is declared further down beside
     * logAgentSendTarget.
     */
    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    /**
     * Null unless configured; following its field comment, a value such as a:b names two targets
     * separated by a colon.
     */
    public String getLogAgentSendTarget() {
        return logAgentSendTarget;
    }

    public void setLogAgentSendTarget(String logAgentSendTarget) {
        this.logAgentSendTarget = logAgentSendTarget;
    }

    // 更新project信息map的间隔
    private Integer updateProjectMapIntervalSec = 30;

    /**
     * Defaults to 1 second, while updateProjectMapIntervalSec defaults to 30 seconds; the two are
     * separate settings.
     */
    public Integer getQueryProjectByNameMinIntervalSec() {
        return queryProjectByNameMinIntervalSec;
    }

    public void setQueryProjectByNameMinIntervalSec(Integer queryProjectByNameMinIntervalSec) {
        this.queryProjectByNameMinIntervalSec = queryProjectByNameMinIntervalSec;
    }

    // 更新 project error map 时，最小时间间隔，用来保证一个被禁用的 project 重建之后，一定能获取到。 要大于扫描的间隔。
    private Integer queryProjectByNameMinIntervalSec = 1;

    // 字符串字段内容阈值，当超过该值时，进行截断。
    private Integer stringByteSizeTruncateThreshold = 255;

    /**
     * Defaults to 1024 * 1024 = 1048576 bytes, far above the 255-byte general threshold and the
     * 1024-byte cluster threshold.
     */
    public Integer getItemStringByteSizeTruncateThreshold() {
        return itemStringByteSizeTruncateThreshold;
    }

    public void setItemStringByteSizeTruncateThreshold(Integer itemStringByteSizeTruncateThreshold) {
        this.itemStringByteSizeTruncateThreshold = itemStringByteSizeTruncateThreshold;
    }

    // item 字符串字段内容阈值，当超过该值时，进行截断。
    private Integer itemStringByteSizeTruncateThreshold = 1024 * 1024;

    // 更新 project disabled src map 时，时间间隔。
    private Integer updateDataSourceDisabledSrc = 60;

    /**
     * Defaults to 6000 entries.
     */
    public Integer getUserAgentParseCache() {
        return userAgentParseCache;
    }

    public void setUserAgentParseCache(Integer userAgentParseCache) {
        this.userAgentParseCache = userAgentParseCache;
    }

    // 解析 user agent 时，cache 里面最大的 entry 数目。
    private Integer userAgentParseCache = 6000;

    /**
     * With redisBatchProcessPackTimeoutSec this sets two bounds on a Redis batch: a size of 5000
     * by default and a time of 1 second.
     */
    public Integer getRedisBatchProcessPackMaxSize() {
        return redisBatchProcessPackMaxSize;
    }

    public void setRedisBatchProcessPackMaxSize(Integer redisBatchProcessPackMaxSize) {
        this.redisBatchProcessPackMaxSize = redisBatchProcessPackMaxSize;
    }

    // 进行 redis batch request 的最大字符串总大小。
    private Integer redisBatchProcessPackMaxSize = 5000;

    public Integer getRedisBatchProcessPackTimeoutSec() {
        return redisBatchProcessPackTimeoutSec;
    }

    public void setRedisBatchProcessPackTimeoutSec(Integer redisBatchProcessPackTimeoutSec) {
        this.redisBatchProcessPackTimeoutSec = redisBatchProcessPackTimeoutSec;
    }

    // 进行 redis batch request 的最大秒数。
    private Integer redisBatchProcessPackTimeoutSec = 1;

    /**
     * Default 262144, that is 256 * 1024.
     */
    public Integer getKafkaStoreBatchSize() {
        return kafkaStoreBatchSize;
    }

    public void setKafkaStoreBatchSize(Integer kafkaStoreBatchSize) {
        this.kafkaStoreBatchSize = kafkaStoreBatchSize;
    }

    /**
     * Default 1000; if passed to a Kafka producer as linger.ms, a larger value lets it wait longer
     * to fill a batch before sending.
     */
    public Integer getKafkaLingerMsConfig() {
        return kafkaLingerMsConfig;
    }

    public void setKafkaLingerMsConfig(Integer kafkaLingerMsConfig) {
        this.kafkaLingerMsConfig = kafkaLingerMsConfig;
    }

    /**
     * Default 1081344, that is 1056 * 1024, or 1 MiB plus 32 KiB.
     */
    public Integer getKafkaProducerMaxRequestSize() {
        return kafkaProducerMaxRequestSize;
    }

    public void setKafkaProducerMaxRequestSize(Integer kafkaProducerMaxRequestSize) {
        this.kafkaProducerMaxRequestSize = kafkaProducerMaxRequestSize;
    }

    /**
     * Default 60000 milliseconds, one minute.
     */
    public Integer getKafkaProducerRequestTimeoutMs() {
        return kafkaProducerRequestTimeoutMs;
    }

    public void setKafkaProducerRequestTimeoutMs(Integer kafkaProducerRequestTimeoutMs) {
        this.kafkaProducerRequestTimeoutMs = kafkaProducerRequestTimeoutMs;
    }

    // kafka storer 的 batch 大小。. default: 262144.
    private Integer kafkaStoreBatchSize = 262144;

    // kafka producer 的 linger ms config. default: 1000.
    private Integer kafkaLingerMsConfig = 1000;

    // kafka producer 的 max request size. default: 1081344.
    private Integer kafkaProducerMaxRequestSize = 1081344;

    // kafka producer 的 request timeout.
    private Integer kafkaProducerRequestTimeoutMs = 60000;

    // 生产者（消息发布者）将产生的消息发布到Kafka集群中之前，“acks”的配置参数控制着生产者（消息发布者）客户端认为已经完成消息发布时，必须参与到恢复所有的服务器数量
    private Integer kafkaClusterAcksConfig = -1;

    // kafka callback 完成后，多久刷新一次数据。
    private Integer kafkaCallbackAsFlushMaxGapMs = 5000;

    // 新建一个字段的历史记录时，延后的时间毫秒数，默认 10 秒钟。
    private Integer postponeImportMillSec = 10 * 1000;

    // 如果进度长时间处于 mark idle ，则移出。默认 2 分钟。
    private Integer logAgentProgressMarkIdleMillSec = 120 * 1000;

    // 如果进度长时间处于 in map idle ，则移出。此时间比上方较长。；避免网络短暂中断直接删除进度的情况。默认 3 分钟。
    private Integer logAgentProgressInMapIdleMillSec = 180 * 1000;

    /**
     * Defaults to 8000 record ids.
     */
    public Integer getLogAgentRecentRecordIdPoolMaxSize() {
        return logAgentRecentRecordIdPoolMaxSize;
    }

    public void setLogAgentRecentRecordIdPoolMaxSize(Integer logAgentRecentRecordIdPoolMaxSize) {
        this.logAgentRecentRecordIdPoolMaxSize = logAgentRecentRecordIdPoolMaxSize;
    }

    // log agent 运行过程中的最大 record id 集合的大小，默认 8000。
    private Integer logAgentRecentRecordIdPoolMaxSize = 8000;

    // data source 刷新的时间间隔，默认 60 ，即 1 分钟，即 table 级别最大 1 分钟的延后。
    private Integer dataSourceWriteIntervalSec = 60;

    // data source nginx 中因为网络延迟产生的时间误差。默认 10 分钟。
    private Integer dataSourceNginxTimeIntervalSec = 600;

    // Kudu Master 地址列表，多个地址用逗号隔开
    private String trackStatisticKuduMasterAddress = "";

    // track statistic 结果写入的 Kudu 表名
    private String trackStatisticKuduTableName = "";

    // track statistic 写入缓冲区大小，默认 1024。
    private Integer trackStatisticKuduBufferSize = 1024;

    // redis processor 的查询缓存大小。
    private Integer redisProcessorRawQueryCache = 5000;

    // redis processor 的查询缓存大小 for importer。
    private Integer redisProcessorRawQueryCacheImporter = 15000;

    // 是否使用备份的 kafka 来存储 first time 记录。
    private Boolean useFirstTimeProcessor = false;

    // 强制关闭首次事件处理，优先级最高
    private Boolean forceDisableFirstTimeProcessor = false;

    // first_time 需要的指纹 key mapping 配置。key 是事件名，value 是需要的指纹 key 的 json 字符串列表。
    private String firstTimeFingerprintKeyMap;

    // 测试场景下的延后经过的时间。
    private Integer alarmThresholdLatencyTimeSec = 10 * 60;

    // 测试场景下的延后处理的数量。
    private Integer alarmThresholdLatencyCount = 800000;

    // short url processor 的缓存大小，默认 1000.
    private Integer shortUrlProcessorLruSize = 1000;

    // utm key cache size.
    private Integer utmKeyCacheLruSize = 1000;

    // 接管指定端口输入日志。
    private Integer port = 8001;

    // 发布数据至指定 掺入格式的名字，多个 logAgent 用冒号分割。 用来指定特定 logagent 到特定 importer 进行导入。
    private String logAgentSendTarget;

    // 安装类型，支持 cloud / standalone。
    // cloud 表示云上部署。
    // standalone 表示单机部署。
    private String installType = "standalone";

    // 指定扩展的自定义 processor 的名字。
    private String extProcessorClass;

    // 是否可以在 signup worker 使用扩展 processor。
    private Boolean enableExtProcessorForTrackSignupWorker = false;

    /**
     * Defaults to false, so no worker is converted into a signup worker unless the setting is
     * switched on.
     */
    public Boolean getEnableChangeToSignupWorker() {
        return enableChangeToSignupWorker;
    }

    public void setEnableChangeToSignupWorker(Boolean enableChangeToSignupWorker) {
        this.enableChangeToSignupWorker = enableChangeToSignupWorker;
    }

    // 是否可以由其他 worker 转化为 signup worker。
    private Boolean enableChangeToSignupWorker = false;

    /**
     * The only Long setting in the class and, with no initializer, null by default, so callers
     * must treat null as not configured.
     */
    public Long getKafkaProducerRetryBackoffMs() {
        return kafkaProducerRetryBackoffMs;
    }

    public void setKafkaProducerRetryBackoffMs(Long kafkaProducerRetryBackoffMs) {
        this.kafkaProducerRetryBackoffMs = kafkaProducerRetryBackoffMs;
    }

    // kafka client 系列的 retry_backoff_ms。
    private Long kafkaProducerRetryBackoffMs;

    /**
     * The cluster threshold defaults to 1024 bytes against 255 bytes for
     * stringByteSizeTruncateThreshold.
     */
    public Integer getStringByteSizeTruncateThresholdCluster() {
        return stringByteSizeTruncateThresholdCluster;
    }

    public void setStringByteSizeTruncateThresholdCluster(
            Integer stringByteSizeTruncateThresholdCluster) {
        this.stringByteSizeTruncateThresholdCluster = stringByteSizeTruncateThresholdCluster;
    }

    // 字符串字段内容阈值。for cluster
    private Integer stringByteSizeTruncateThresholdCluster = 1024;

    /**
     * Default 5000 entries; the importer variant below defaults to 15000, three times as many.
     */
    public Integer getRedisProcessorRawQueryCache() {
        return redisProcessorRawQueryCache;
    }

    public void setRedisProcessorRawQueryCache(Integer redisProcessorRawQueryCache) {
        this.redisProcessorRawQueryCache = redisProcessorRawQueryCache;
    }

    public Integer getRedisProcessorRawQueryCacheImporter() {
        return redisProcessorRawQueryCacheImporter;
    }

    public void setRedisProcessorRawQueryCacheImporter(Integer redisProcessorRawQueryCacheImporter) {
        this.redisProcessorRawQueryCacheImporter = redisProcessorRawQueryCacheImporter;
    }

    /**
     * Default -1; in the Kafka producer client acks=-1 is the same as acks=all, waiting for every
     * in-sync replica before a send counts as done.
     */
    public Integer getKafkaClusterAcksConfig() {
        return kafkaClusterAcksConfig;
    }

    public void setKafkaClusterAcksConfig(Integer kafkaClusterAcksConfig) {
        this.kafkaClusterAcksConfig = kafkaClusterAcksConfig;
    }

    /**
     * Defaults to false; forceDisableFirstTimeProcessor is a separate flag that, per its field
     * comment, takes precedence over this one.
     */
    public Boolean getUseFirstTimeProcessor() {
        return useFirstTimeProcessor;
    }

    public void setUseFirstTimeProcessor(Boolean useFirstTimeProcessor) {
        this.useFirstTimeProcessor = useFirstTimeProcessor;
    }

    /**
     * Defaults to 10 * 60 = 600 seconds.
     */
    public Integer getAlarmThresholdLatencyTimeSec() {
        return alarmThresholdLatencyTimeSec;
    }

    public void setAlarmThresholdLatencyTimeSec(Integer alarmThresholdLatencyTimeSec) {
        this.alarmThresholdLatencyTimeSec = alarmThresholdLatencyTimeSec;
    }

    /**
     * Defaults to 800000 records.
     */
    public Integer getAlarmThresholdLatencyCount() {
        return alarmThresholdLatencyCount;
    }

    public void setAlarmThresholdLatencyCount(Integer alarmThresholdLatencyCount) {
        this.alarmThresholdLatencyCount = alarmThresholdLatencyCount;
    }

    /**
     * Defaults to 8000; the field itself is declared after the channel settings below.
     */
    public Integer getContentDuplicateRecordFilterPerProjectLruMaxSize() {
        return contentDuplicateRecordFilterPerProjectLruMaxSize;
    }

    public void setContentDuplicateRecordFilterPerProjectLruMaxSize(Integer contentDuplicateRecordFilterPerProjectLruMaxSize) {
        this.contentDuplicateRecordFilterPerProjectLruMaxSize = contentDuplicateRecordFilterPerProjectLruMaxSize;
    }

    public Integer getShortUrlProcessorLruSize() {
        return shortUrlProcessorLruSize;
    }

    public void setShortUrlProcessorLruSize(Integer shortUrlProcessorLruSize) {
        this.shortUrlProcessorLruSize = shortUrlProcessorLruSize;
    }

    // base64 解密所需要的 key。
    private String channelGdtEncryptKey = "AAAAAAAAAAAAAAAA";

    public String getChannelGdtSignKey() {
        return channelGdtSignKey;
    }

    public void setChannelGdtSignKey(String channelGdtSignKey) {
        this.channelGdtSignKey = channelGdtSignKey;
    }

    // 广点通点击链接账户所需要加签用到的 key。
    private String channelGdtSignKey = "aaaaaaaaaaaaaaaa";

    /**
     * Stored as JSON text whose default is an empty object, so any reader parses it itself; the
     * field comment shows the expected project-to-token shape.
     */
    public String getChannelGdtKeyMap() {
        return channelGdtKeyMap;
    }

    public void setChannelGdtKeyMap(String channelGdtKeyMap) {
        this.channelGdtKeyMap = channelGdtKeyMap;
    }

    // 解密 gdt 日志的 token 配置，按照 projectName to token 的方式进行配置的。如：{"project":"xxxxxxxxxxxxxxxx"}
    private String channelGdtKeyMap = "{}";

    /**
     * Defaults to advertiser_id, the field name used for signing.
     */
    public String getChannelGdtAdvertiserFieldName() {
        return channelGdtAdvertiserFieldName;
    }

    public void setChannelGdtAdvertiserFieldName(String channelGdtAdvertiserFieldName) {
        this.channelGdtAdvertiserFieldName = channelGdtAdvertiserFieldName;
    }

    // 广点通渠道加签所用的字段名字，即用哪个字段进行加签。
    private String channelGdtAdvertiserFieldName = "advertiser_id";

    // 微博关联的公司名字配置，用于控制台展示。
    private String channelWeiboCompanyMap = "{}";

    /**
     * JSON text again, an empty object by default, parsed by whoever reads it.
     */
    public String getChannelWeiboCompanyMap() {
        return channelWeiboCompanyMap;
    }

    public void setChannelWeiboCompanyMap(String channelWeiboCompanyMap) {
        this.channelWeiboCompanyMap = channelWeiboCompanyMap;
    }

    // 网易云音乐渠道回传的地址
    private String channelS2sPostUrl;

    /**
     * No initializer, so null until a callback URL is configured.
     */
    public String getChannelS2sPostUrl() {
        return channelS2sPostUrl;
    }

    public void setChannelS2sPostUrl(String channelS2sPostUrl) {
        this.channelS2sPostUrl = channelS2sPostUrl;
    }

    // 网易云音乐 渠道解密的配对字段和key map
    private String channelNtesMusicKeyMap = "{}";

    /**
     * JSON text, an empty object by default.
     */
    public String getChannelNtesMusicKeyMap() {
        return channelNtesMusicKeyMap;
    }

    public void setChannelNtesMusicKeyMap(String channelNtesMusicKeyMap) {
        this.channelNtesMusicKeyMap = channelNtesMusicKeyMap;
    }

    // 新版本的（根据 gdt wechat 里面的字段进行区分的）广点通配置。
    private Map<String, TencentChannelConfig> channelNewGdtConfig = new HashMap<>();

    /**
     * Unlike the string-encoded channel maps above this is a typed map that starts empty; the
     * getter hands out the live map, so a caller's changes show up in this configuration, and
     * TencentChannelConfig values must be serializable for publicClone.
     */
    public Map<String, TencentChannelConfig> getChannelNewGdtConfig() {
        return channelNewGdtConfig;
    }

    public void setChannelNewGdtConfig(Map<String, TencentChannelConfig> channelNewGdtConfig) {
        this.channelNewGdtConfig = channelNewGdtConfig;
    }

    // 对于每一个 project，单个渠道的 content 去重的最大 lru 数目，默认 8000。
    private Integer contentDuplicateRecordFilterPerProjectLruMaxSize = 8000;

    /**
     * Defaults to 2048.
     */
    public Integer getWorkerQueueSize() {
        return workerQueueSize;
    }

    public void setWorkerQueueSize(Integer workerQueueSize) {
        this.workerQueueSize = workerQueueSize;
    }

    // worker 间双缓冲队列的大小，默认 2048。
    private Integer workerQueueSize = 2048;

    /**
     * Defaults to 200, while the output-full counterpart below defaults to 120.
     */
    public Integer getWorkerWaitWhenInputQueueEmptyMs() {
        return workerWaitWhenInputQueueEmptyMs;
    }

    public void setWorkerWaitWhenInputQueueEmptyMs(Integer workerWaitWhenInputQueueEmptyMs) {
        this.workerWaitWhenInputQueueEmptyMs = workerWaitWhenInputQueueEmptyMs;
    }

    // worker 在 input queue 为空后，等待新的数据轮数，默认 200。（超过该轮数切除该 worker 的 cpu）
    private Integer workerWaitWhenInputQueueEmptyMs = 200;

    public Integer getWorkerWaitWhenOutputQueueFullMs() {
        return workerWaitWhenOutputQueueFullMs;
    }

    public void setWorkerWaitWhenOutputQueueFullMs(Integer workerWaitWhenOutputQueueFullMs) {
        this.workerWaitWhenOutputQueueFullMs = workerWaitWhenOutputQueueFullMs;
    }

    // worker 在 output queue 为满后，等待新的数据轮数，默认 120。（超过该轮数切除该 worker 的 cpu）
    private Integer workerWaitWhenOutputQueueFullMs = 120;

    /**
     * Defaults to false; its setter is placed further down, after the ext processor accessors.
     */
    public Boolean getWorkerEnableNanoStopWatch() {
        return workerEnableNanoStopWatch;
    }

    // worker 是否启用纳秒计时功能，默认 false。
    private Boolean workerEnableNanoStopWatch = false;

    /**
     * Defaults to false.
     */
    public Boolean getExtProcessorWhenExceptionUseOriginal() {
        return extProcessorWhenExceptionUseOriginal;
    }

    public void setExtProcessorWhenExceptionUseOriginal(Boolean extProcessorWhenExceptionUseOriginal) {
        this.extProcessorWhenExceptionUseOriginal = extProcessorWhenExceptionUseOriginal;
    }

    // 扩展processor 在处理数据异常时，是否使用原始数据代替
    private Boolean extProcessorWhenExceptionUseOriginal = false;

    public void setWorkerEnableNanoStopWatch(Boolean workerEnableNanoStopWatch) {
        this.workerEnableNanoStopWatch = workerEnableNanoStopWatch;
    }

    /**
     * Defaults to 10 records per second; the distinct IP threshold below defaults to 20.
     */
    public Integer getDebugServiceCheckUsingAlarmTpsThreshold() {
        return debugServiceCheckUsingAlarmTpsThreshold;
    }

    public void setDebugServiceCheckUsingAlarmTpsThreshold(Integer debugServiceCheckUsingAlarmTpsThreshold) {
        this.debugServiceCheckUsingAlarmTpsThreshold = debugServiceCheckUsingAlarmTpsThreshold;
    }

    // 检测数据源是否可用的条件，数据源每秒处理记录数量的阈值
    private Integer debugServiceCheckUsingAlarmTpsThreshold = 10;

    public Integer getDebugServiceCheckUsingDistinctIpThreshold() {
        return debugServiceCheckUsingDistinctIpThreshold;
    }

    public void setDebugServiceCheckUsingDistinctIpThreshold(Integer debugServiceCheckUsingDistinctIpThreshold) {
        this.debugServiceCheckUsingDistinctIpThreshold = debugServiceCheckUsingDistinctIpThreshold;
    }

    // 检测数据源是否可用的条件，数据源同一时间内不同 IP 数量的阈值
    private Integer debugServiceCheckUsingDistinctIpThreshold = 20;

    /**
     * Defaults to 100 * 1024 * 1024 = 104857600 bytes, 100 MiB per file.
     */
    public Integer getLogAgentLatencyAlarmSizeInByteThreshold() {
        return logAgentLatencyAlarmSizeInByteThreshold;
    }

    public void setLogAgentLatencyAlarmSizeInByteThreshold(Integer logAgentLatencyAlarmSizeInByteThreshold) {
        this.logAgentLatencyAlarmSizeInByteThreshold = logAgentLatencyAlarmSizeInByteThreshold;
    }

    // log agent 延后检测时，每个文件还没有处理的字节数的阈值
    private Integer logAgentLatencyAlarmSizeInByteThreshold = 100 * 1024 * 1024;

    /**
     * The only Double setting in the class, defaulting to 2000.0 records per second.
     */
    public Double getLogAgentLatencyAlarmSpeedThreshold() {
        return logAgentLatencyAlarmSpeedThreshold;
    }

    public void setLogAgentLatencyAlarmSpeedThreshold(Double logAgentLatencyAlarmSpeedThreshold) {
        this.logAgentLatencyAlarmSpeedThreshold = logAgentLatencyAlarmSpeedThreshold;
    }

    // log agent 延后检测时，每秒处理记录条数的阈值
    private Double logAgentLatencyAlarmSpeedThreshold = 2000D;

    /**
     * Defaults to false.
     */
    public Boolean getUserAgentFilterBotRecord() {
        return userAgentFilterBotRecord;
    }

    public void setUserAgentFilterBotRecord(Boolean userAgentFilterBotRecord) {
        this.userAgentFilterBotRecord = userAgentFilterBotRecord;
    }

    // 是否在处理 user agent 时过滤爬虫；默认 false。
    private Boolean userAgentFilterBotRecord = false;

    /**
     * Defaults to the string lz4; the field comment lists gzip, lz4 and none as the supported
     * values.
     */
    public String getKafkaStoreCompressionType() {
        return kafkaStoreCompressionType;
    }

    public void setKafkaStoreCompressionType(String kafkaStoreCompressionType) {
        this.kafkaStoreCompressionType = kafkaStoreCompressionType;
    }

    /**
     * Defaults to false.
     */
    public Boolean getKafkaStoreNewClient() {
        return kafkaStoreNewClient;
    }

    public void setKafkaStoreNewClient(Boolean kafkaStoreNewClient) {
        this.kafkaStoreNewClient = kafkaStoreNewClient;
    }

    // kafka store 的数据压缩方式，支持 gzip / lz4 / none，默认 lz4。
    private String kafkaStoreCompressionType = "lz4";

    // kafka storer 是否启动新的 client 发送数据，当多个 storer 同时发送数据至相同的 cluster 时，才需要开启。
    // 默认false。
    private Boolean kafkaStoreNewClient = false;

    /**
     * Defaults to 600 seconds, ten minutes.
     */
    public Integer getKafkaFutureGetTimeoutSec() {
        return kafkaFutureGetTimeoutSec;
    }

    public void setKafkaFutureGetTimeoutSec(Integer kafkaFutureGetTimeoutSec) {
        this.kafkaFutureGetTimeoutSec = kafkaFutureGetTimeoutSec;
    }

    // kafka 同步时，get 的超时时间，默认 600 秒。
    private Integer kafkaFutureGetTimeoutSec = 600;

    /**
     * Defaults to true, whereas the cloud variant below defaults to false; installType, which
     * defaults to standalone, is stored separately and which flag applies is decided by the
     * reader.
     */
    public Boolean getTrackSignupWorkerEnabled() {
        return trackSignupWorkerEnabled;
    }

    public void setTrackSignupWorkerEnabled(Boolean trackSignupWorkerEnabled) {
        this.trackSignupWorkerEnabled = trackSignupWorkerEnabled;
    }

    // TrackSignupWorker 是否启用，默认 true。
    private Boolean trackSignupWorkerEnabled = true;

    public Boolean getTrackSignupWorkerEnabledForCloud() {
        return trackSignupWorkerEnabledForCloud;
    }

    public void setTrackSignupWorkerEnabledForCloud(Boolean trackSignupWorkerEnabledForCloud) {
        this.trackSignupWorkerEnabledForCloud = trackSignupWorkerEnabledForCloud;
    }

    // 云上部署时 TrackSignupWorker 是否启用，默认 false。
    private Boolean trackSignupWorkerEnabledForCloud = false;

    /**
     * Defaults to false, so duplicate filtering stays on unless disabled.
     */
    public Boolean getLogAgentDuplicateLogFilterDisabled() {
        return logAgentDuplicateLogFilterDisabled;
    }

    public void setLogAgentDuplicateLogFilterDisabled(Boolean logAgentDuplicateLogFilterDisabled) {
        this.logAgentDuplicateLogFilterDisabled = logAgentDuplicateLogFilterDisabled;
    }

    // LogAgent 是否禁用重复数据过滤，默认 false。
    private Boolean logAgentDuplicateLogFilterDisabled = false;

    /**
     * Defaults to 2000000 records.
     */
    public Integer getTrackSignupWorkerSuspendLatencyCountBase() {
        return trackSignupWorkerSuspendLatencyCountBase;
    }

    public void setTrackSignupWorkerSuspendLatencyCountBase(Integer trackSignupWorkerSuspendLatencyCountBase) {
        this.trackSignupWorkerSuspendLatencyCountBase = trackSignupWorkerSuspendLatencyCountBase;
    }

    // signup worker 延后报警的条数阈值，默认 2000000。
    private Integer trackSignupWorkerSuspendLatencyCountBase = 2000000;

    /**
     * Defaults to 5000 milliseconds.
     */
    public Integer getKafkaCallbackAsFlushMaxGapMs() {
        return kafkaCallbackAsFlushMaxGapMs;
    }

    public void setKafkaCallbackAsFlushMaxGapMs(Integer kafkaCallbackAsFlushMaxGapMs) {
        this.kafkaCallbackAsFlushMaxGapMs = kafkaCallbackAsFlushMaxGapMs;
    }

    /**
     * Per the field comment this overrides useFirstTimeProcessor; both values are only stored
     * here, so the precedence is applied by the code that reads them.
     */
    public Boolean getForceDisableFirstTimeProcessor() {
        return forceDisableFirstTimeProcessor;
    }

    public void setForceDisableFirstTimeProcessor(Boolean forceDisableFirstTimeProcessor) {
        this.forceDisableFirstTimeProcessor = forceDisableFirstTimeProcessor;
    }

    /**
     * Defaults to 30 seconds.
     */
    public Integer getUpdatePropertyHistoryTimerSec() {
        return updatePropertyHistoryTimerSec;
    }

    public void setUpdatePropertyHistoryTimerSec(Integer updatePropertyHistoryTimerSec) {
        this.updatePropertyHistoryTimerSec = updatePropertyHistoryTimerSec;
    }

    // 更新类型历史记录的间隔，默认 30 秒。
    private Integer updatePropertyHistoryTimerSec = 30;

    /**
     * Defaults to 2000 properties per project.
     */
    public Integer getMaxNumberOfPropertiesEachProject() {
        return maxNumberOfPropertiesEachProject;
    }

    public void setMaxNumberOfPropertiesEachProject(Integer maxNumberOfPropertiesEachProject) {
        this.maxNumberOfPropertiesEachProject = maxNumberOfPropertiesEachProject;
    }

    // 每个 project 支持的最大属性数。
    private Integer maxNumberOfPropertiesEachProject = 2000;

    /**
     * Defaults to 300 * 10 = 3000 seconds, that is 50 minutes.
     */
    public Integer getSendNullLogEntryTimeoutSec() {
        return sendNullLogEntryTimeoutSec;
    }

    public void setSendNullLogEntryTimeoutSec(Integer sendNullLogEntryTimeoutSec) {
        this.sendNullLogEntryTimeoutSec = sendNullLogEntryTimeoutSec;
    }

    // kafka impoter 在读取 null log entry 后，不再发送给本地 client 的超时时间（秒）
    private Integer sendNullLogEntryTimeoutSec = 300 * 10;

    /**
     * JSON text with no initializer, so null until configured.
     */
    public String getFirstTimeFingerprintKeyMap() {
        return firstTimeFingerprintKeyMap;
    }

    public void setFirstTimeFingerprintKeyMap(String firstTimeFingerprintKeyMap) {
        this.firstTimeFingerprintKeyMap = firstTimeFingerprintKeyMap;
    }

    /**
     * JSON text with no initializer, so null until configured; the field comment describes a
     * project-keyed object.
     */
    public String getPrivateEventBuckets() {
        return privateEventBuckets;
    }

    public void setPrivateEventBuckets(String privateEventBuckets) {
        this.privateEventBuckets = privateEventBuckets;
    }

    // 支持私有化的属性，是一个json字符串，key是project，value是对应的属性列表。
    private String privateEventBuckets;

    /**
     * Defaults to 10000 milliseconds, ten seconds.
     */
    public Integer getTrackInstallationCallbackTimeoutMs() {
        return trackInstallationCallbackTimeoutMs;
    }

    public void setTrackInstallationCallbackTimeoutMs(Integer trackInstallationCallbackTimeoutMs) {
        this.trackInstallationCallbackTimeoutMs = trackInstallationCallbackTimeoutMs;
    }

    // 回调的请求超时时间，毫秒数。
    private Integer trackInstallationCallbackTimeoutMs = 10000;

    /**
     * Null by default, which the field comment describes as using no proxy.
     */
    public String getTrackInstallationProxy() {
        return trackInstallationProxy;
    }

    public void setTrackInstallationProxy(String trackInstallationProxy) {
        this.trackInstallationProxy = trackInstallationProxy;
    }

    // 设置代理，如http://127.0.0.1:8888，不设置表示不使用代理
    private String trackInstallationProxy;

    /**
     * Defaults to false, so invalid records are collected unless disabled.
     */
    public Boolean getDisableInvalidRecordCollector() {
        return disableInvalidRecordCollector;
    }

    public void setDisableInvalidRecordCollector(Boolean disableInvalidRecordCollector) {
        this.disableInvalidRecordCollector = disableInvalidRecordCollector;
    }

    // 是否禁用无效记录收集。
    private Boolean disableInvalidRecordCollector = false;

    /**
     * Defaults to 100 backups.
     */
    public Integer getInvalidRecordMaxBackupIndex() {
        return invalidRecordMaxBackupIndex;
    }

    public void setInvalidRecordMaxBackupIndex(Integer invalidRecordMaxBackupIndex) {
        this.invalidRecordMaxBackupIndex = invalidRecordMaxBackupIndex;
    }

    // 无效记录的最大备份数量
    private Integer invalidRecordMaxBackupIndex = 100;

    /**
     * Defaults to 86400 seconds, one day.
     */
    public Integer getExpiredTimeForTrackInstallation() {
        return expiredTimeForTrackInstallation;
    }

    public void setExpiredTimeForTrackInstallation(Integer expiredTimeForTrackInstallation) {
        this.expiredTimeForTrackInstallation = expiredTimeForTrackInstallation;
    }

    // track_installation_record存入redis的ttl
    private Integer expiredTimeForTrackInstallation = 86400;

    /**
     * Defaults to 30 days.
     */
    public Integer getExpiredDayForLeadEvent() {
        return expiredDayForLeadEvent;
    }

    public void setExpiredDayForLeadEvent(Integer expiredDayForLeadEvent) {
        this.expiredDayForLeadEvent = expiredDayForLeadEvent;
    }

    // lead event 的过期天数。
    private Integer expiredDayForLeadEvent = 30;

    /**
     * Defaults to 86400 seconds, one day.
     */
    public Integer getExpiredSecForChannelFuzzyMatch() {
        return expiredSecForChannelFuzzyMatch;
    }

    public void setExpiredSecForChannelFuzzyMatch(Integer expiredSecForChannelFuzzyMatch) {
        this.expiredSecForChannelFuzzyMatch = expiredSecForChannelFuzzyMatch;
    }

    // 渠道模糊匹配的过期秒数。
    private Integer expiredSecForChannelFuzzyMatch = 86400;

    /**
     * Defaults to 172800 seconds, two days, twice the Redis TTL for the same records.
     */
    public Integer getSsdbExpiredSecForTrackInstallation() {
        return ssdbExpiredSecForTrackInstallation;
    }

    public void setSsdbExpiredSecForTrackInstallation(Integer ssdbExpiredSecForTrackInstallation) {
        this.ssdbExpiredSecForTrackInstallation = ssdbExpiredSecForTrackInstallation;
    }

    // track_installation 记录存入 ssdb 的过期秒数。
    private Integer ssdbExpiredSecForTrackInstallation = 172800;

    /**
     * Unlike the track installation counterpart it has no initializer, so it is null until
     * configured.
     */
    public Integer getSsdbExpiredSecForLeadEventInfo() {
        return ssdbExpiredSecForLeadEventInfo;
    }

    public void setSsdbExpiredSecForLeadEventInfo(Integer ssdbExpiredSecForLeadEventInfo) {
        this.ssdbExpiredSecForLeadEventInfo = ssdbExpiredSecForLeadEventInfo;
    }

    // lead event 信息存入 ssdb 的过期秒数。
    private Integer ssdbExpiredSecForLeadEventInfo;

    /**
     * Defaults to 15000 entries per project; the field is declared a few lines below.
     */
    public Integer getDistinctIdProcessCacheSizePerProject() {
        return distinctIdProcessCacheSizePerProject;
    }

    public void setDistinctIdProcessCacheSizePerProject(Integer distinctIdProcessCacheSizePerProject) {
        this.distinctIdProcessCacheSizePerProject = distinctIdProcessCacheSizePerProject;
    }

    /**
     * Lower bound of the meta update delay, 45 seconds by default; the upper bound defaults to 80
     * seconds.
     */
    public Integer getUpdateMetaProcessDataMaxGapLowerSec() {
        return updateMetaProcessDataMaxGapLowerSec;
    }

    public void setUpdateMetaProcessDataMaxGapLowerSec(Integer updateMetaProcessDataMaxGapLowerSec) {
        this.updateMetaProcessDataMaxGapLowerSec = updateMetaProcessDataMaxGapLowerSec;
    }

    public Integer getUpdateMetaProcessDataMaxGapUpperSec() {
        return updateMetaProcessDataMaxGapUpperSec;
    }

    public void setUpdateMetaProcessDataMaxGapUpperSec(Integer updateMetaProcessDataMaxGapUpperSec) {
        this.updateMetaProcessDataMaxGapUpperSec = updateMetaProcessDataMaxGapUpperSec;
    }

    // UpdateMetaProcessor 延时更新 meta 信息的最大间隔下限和上限（秒）。
    private Integer updateMetaProcessDataMaxGapLowerSec = 45;
    /**
     * Upper bound, 80 seconds, paired with the 45-second lower bound above; the pair keeps lower
     * at or below upper only if both are set that way.
     */
    private Integer updateMetaProcessDataMaxGapUpperSec = 80;

    // duplicate ci property name 的白名单。
    private String duplicateCiPropertyNameWhiteList;

    /**
     * No initializer, so null until configured.
     */
    public String getDuplicateCiPropertyNameWhiteList() {
        return duplicateCiPropertyNameWhiteList;
    }

    public void setDuplicateCiPropertyNameWhiteList(String duplicateCiPropertyNameWhiteList) {
        this.duplicateCiPropertyNameWhiteList = duplicateCiPropertyNameWhiteList;
    }

    // distinct id 处理器对于每个项目的 cache。
    private Integer distinctIdProcessCacheSizePerProject = 15000;

    // 渠道模块中数据源每个库最大保留条数。
    private Integer dataSourceDetailRecordPerLib = 200;

    /**
     * Defaults to 200 records per library.
     */
    public Integer getDataSourceDetailRecordPerLib() {
        return dataSourceDetailRecordPerLib;
    }

    public void setDataSourceDetailRecordPerLib(Integer dataSourceDetailRecordPerLib) {
        this.dataSourceDetailRecordPerLib = dataSourceDetailRecordPerLib;
    }

    /**
     * Defaults to false.
     */
    public Boolean getChannelDisableFuzzyCallback() {
        return channelDisableFuzzyCallback;
    }

    public void setChannelDisableFuzzyCallback(Boolean channelDisableFuzzyCallback) {
        this.channelDisableFuzzyCallback = channelDisableFuzzyCallback;
    }

    // 是否禁用渠道模糊匹配回调。
    private Boolean channelDisableFuzzyCallback = false;

    /**
     * One of the few flags whose default is true.
     */
    public Boolean getDisableFuzzyDoubleCheck() {
        return disableFuzzyDoubleCheck;
    }

    public void setDisableFuzzyDoubleCheck(Boolean disableFuzzyDoubleCheck) {
        this.disableFuzzyDoubleCheck = disableFuzzyDoubleCheck;
    }

    // 是否禁用模糊匹配的二次校验，默认 true。
    private Boolean disableFuzzyDoubleCheck = true;

    /**
     * No initializer, so null until set; its accessors follow further down in setter-then-getter
     * order.
     */
    private String channelInmobiId;

    /**
     * No initializer, so null until configured.
     */
    public String getChannelBaiduAkeyMap() {
        return channelBaiduAkeyMap;
    }

    public void setChannelBaiduAkeyMap(String channelBaiduAkeyMap) {
        this.channelBaiduAkeyMap = channelBaiduAkeyMap;
    }

    // 百度的amount的akey map，用来做回传校验。
    private String channelBaiduAkeyMap;

    /**
     * No initializer, so null until configured; the field comment marks it as outdated beside the
     * map form above.
     */
    public String getChannelBaiduAkey() {
        return channelBaiduAkey;
    }

    public void setChannelBaiduAkey(String channelBaiduAkey) {
        this.channelBaiduAkey = channelBaiduAkey;
    }

    // 百度的amount的akey，用来做回传校验，已过时。
    private String channelBaiduAkey;

    public void setChannelInmobiId(String channelInmobiId) {
        this.channelInmobiId = channelInmobiId;
    }

    public String getChannelInmobiId() {
        return channelInmobiId;
    }

    /**
     * No default, so this returns null rather than an empty list until set; callers that iterate
     * need a null check, and the concrete list must be serializable for publicClone.
     */
    public List<String> getChannelCallbackWorkers() {
        return channelCallbackWorkers;
    }

    public void setChannelCallbackWorkers(List<String> channelCallbackWorkers) {
        this.channelCallbackWorkers = channelCallbackWorkers;
    }

    // 渠道回调的 worker id list。
    private List<String> channelCallbackWorkers;

    /**
     * Defaults to false.
     */
    public Boolean getDisableChannelLog() {
        return disableChannelLog;
    }

    public void setDisableChannelLog(Boolean disableChannelLog) {
        this.disableChannelLog = disableChannelLog;
    }

    // 禁用对渠道的日志。
    private Boolean disableChannelLog = false;

    /**
     * Defaults to true, unlike the ISP flag below which defaults to false.
     */
    public Boolean getQueryCompleteIpInfo() {
        return queryCompleteIpInfo;
    }

    public void setQueryCompleteIpInfo(Boolean queryCompleteIpInfo) {
        this.queryCompleteIpInfo = queryCompleteIpInfo;
    }

    // true：获取更为详细的解析ip信息
    private Boolean queryCompleteIpInfo = true;

    public Boolean getParseIpIsp() {
        return parseIpIsp;
    }

    public void setParseIpIsp(Boolean parseIpIsp) {
        this.parseIpIsp = parseIpIsp;
    }

    // true：获取ip解析的运营商信息
    private Boolean parseIpIsp = false;

    /**
     * Defaults to false.
     */
    public Boolean getOnlyAllowEncryptDataFromAndroidAndIos() {
        return onlyAllowEncryptDataFromAndroidAndIos;
    }

    public void setOnlyAllowEncryptDataFromAndroidAndIos(Boolean onlyAllowEncryptDataFromAndroidAndIos) {
        this.onlyAllowEncryptDataFromAndroidAndIos = onlyAllowEncryptDataFromAndroidAndIos;
    }

    // true：只允许android和ios的数据携带加密标记
    private Boolean onlyAllowEncryptDataFromAndroidAndIos = false;

    /**
     * Defaults to 200000 entries.
     */
    public Integer getRedisLocalCacheMaxSize() {
        return redisLocalCacheMaxSize;
    }

    public void setRedisLocalCacheMaxSize(Integer redisLocalCacheMaxSize) {
        this.redisLocalCacheMaxSize = redisLocalCacheMaxSize;
    }

    // redis local cache的最大值，默认20w
    private Integer redisLocalCacheMaxSize = 200000;

    /**
     * Setter placed before its getter; the field defaults to 8000.
     */
    public void setReMappingCacheMaxSize(Integer reMappingCacheMaxSize) {
        this.reMappingCacheMaxSize = reMappingCacheMaxSize;
    }

    public Integer getReMappingCacheMaxSize() {
        return reMappingCacheMaxSize;
    }

    // re-mapping cache 的最大值，默认 8000。
    private Integer reMappingCacheMaxSize = 8000;

    /**
     * Defaults to 1000, the same as the short URL cache.
     */
    public Integer getUtmKeyCacheLruSize() {
        return utmKeyCacheLruSize;
    }

    public void setUtmKeyCacheLruSize(Integer utmKeyCacheLruSize) {
        this.utmKeyCacheLruSize = utmKeyCacheLruSize;
    }

    /**
     * Starts as an empty map; the getter returns the live map, so entries a caller adds are stored
     * in this configuration.
     */
    public Map<String, String> getChannelXinlangTokenMap() {
        return channelXinlangTokenMap;
    }

    public void setChannelXinlangTokenMap(Map<String, String> channelXinlangTokenMap) {
        this.channelXinlangTokenMap = channelXinlangTokenMap;
    }

    // 新浪需要的token, key-projectName, value-token
    private Map<String, String> channelXinlangTokenMap = new HashMap<>();

    /**
     * Starts as an empty map and, like the token map above, is handed out live by the getter.
     */
    public Map<String, String> getChannelWifiKeySecretMap() {
        return channelWifiKeySecretMap;
    }

    public void setChannelWifiKeySecretMap(Map<String, String> channelWifiKeySecretMap) {
        this.channelWifiKeySecretMap = channelWifiKeySecretMap;
    }

    // wifi需要的key和secret, <project, projectName-secretKey>
    private Map<String, String> channelWifiKeySecretMap = new HashMap<>();

    /**
     * Defaults to the event name AppInstall.
     */
    public String getChannelDefaultCallbackEvent() {
        return channelDefaultCallbackEvent;
    }

    public void setChannelDefaultCallbackEvent(String channelDefaultCallbackEvent) {
        this.channelDefaultCallbackEvent = channelDefaultCallbackEvent;
    }

    // 默认的回调事件
    private String channelDefaultCallbackEvent = "AppInstall";

    /**
     * Starts empty; each outer key is a channel name whose value is that channel's own string map,
     * and both levels are returned live.
     */
    public Map<String, Map<String, String>> getChannelCallbackInfoConfig() {
        return channelCallbackInfoConfig;
    }

    public void setChannelCallbackInfoConfig(Map<String, Map<String, String>> channelCallbackInfoConfig) {
        this.channelCallbackInfoConfig = channelCallbackInfoConfig;
    }

    // 回调渠道的所有回调源配置,key-channelName，value-{callback的配置}
    private Map<String, Map<String, String>> channelCallbackInfoConfig = new HashMap<>();

    /**
     * Defaults to 30 seconds.
     */
    public Integer getChannelCallbackRequestTimeoutSec() {
        return channelCallbackRequestTimeoutSec;
    }

    public void setChannelCallbackRequestTimeoutSec(Integer channelCallbackRequestTimeoutSec) {
        this.channelCallbackRequestTimeoutSec = channelCallbackRequestTimeoutSec;
    }

    // 渠道回调请求的超时时间，默认30秒
    private Integer channelCallbackRequestTimeoutSec = 30;

    /**
     * No initializer, so null until configured.
     */
    public String getSimulateProjectToken() {
        return simulateProjectToken;
    }

    public void setSimulateProjectToken(String simulateProjectToken) {
        this.simulateProjectToken = simulateProjectToken;
    }

    // 模拟 project 使用的 token。
    private String simulateProjectToken;

    /**
     * Defaults to false, so the debug service stays on unless disabled.
     */
    public Boolean getDisableDebugService() {
        return disableDebugService;
    }

    public void setDisableDebugService(Boolean disableDebugService) {
        this.disableDebugService = disableDebugService;
    }

    // 是否禁用 debug service。
    private Boolean disableDebugService = false;

    /**
     * Serializes the instance through the shared object mapper; Jackson skips static members, so
     * moduleName and extractorId are absent. On a failure it logs a warning and returns null
     * instead of throwing, so callers must handle null.
     */
    public String toJsonString() {
        try {
            return Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(this);
        } catch (IOException e) {
            logger.warn("Configuration to json failed, e: ", e);
        }
        return null;
    }

    /**
     * Builds a configuration from JSON: Jackson first runs the implicit no-argument constructor,
     * so keys missing from the text keep their initializer defaults, while keys present set the
     * value, null included. For example {"port":9000} yields port 9000 with workerQueueSize still
     * 2048.
     */
    public static Configuration parseFromJson(String str) throws IOException {
        // Turns off the failure on unknown keys so that JSON carrying settings this class does not
        // declare still parses; the setting is made on the shared mapper itself, so it stays in
        // effect for every later use of that mapper.
        Constants.DEFAULT_OBJECT_MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return Constants.DEFAULT_OBJECT_MAPPER.readValue(str, Configuration.class);
    }

    /**
     * Prints the static fields first and then the instance as pretty-printed JSON; because each
     * static line ends with a newline, the JSON begins on its own line. If serialization fails the
     * exception is swallowed and only the static part is returned.
     */
    public String toString() {
        // Read before the try so that even a failed JSON write still returns the static values.
        String staticFields = getStaticFields();
        try {
            return staticFields +
                    Constants.DEFAULT_OBJECT_MAPPER.writerWithDefaultPrettyPrinter()
                            .writeValueAsString(this);
        } catch (JsonProcessingException e) {
        }
        return staticFields;
    }

    /**
     * Lists each static field except the logger as one name : value line, for example moduleName :
     * EXTRACTOR. Values are read straight from the fields, not through getters, so extractorId
     * prints as null until getExtractorId or setExtractorId has stored a value.
     */
    protected String getStaticFields() {
        StringBuilder stringBuilder = new StringBuilder();
        // getDeclaredFields covers private fields as well but makes no promise about order, so the
        // line order of the output is not fixed.
        for (Field field : Configuration.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                try {
                    String fieldName = field.getName();
                    // The logger is static too, but printing it adds nothing to the configuration
                    // dump.
                    if (fieldName.equals("logger")) {
                        continue;
                    }
                    // For a static field the object argument is ignored, so passing the class is
                    // enough; the class reads its own fields here, so the access check passes for
                    // private ones and the catch below only skips a field.
                    Object obj = field.get(Configuration.class);
                    stringBuilder.append(fieldName);
                    stringBuilder.append(" : ");
                    stringBuilder.append(obj);
                    stringBuilder.append('\n');
                } catch (IllegalAccessException e) {
                }
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Sets every instance field to null, leaving the static module name and extractor id
     * untouched; afterwards getters return null even for maps that normally start empty.
     */
    public void clearFields() {
        for (Field field : Configuration.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                try {
                    // Works only because every instance field is an object type; a primitive field
                    // would make set with null throw IllegalArgumentException, which this loop
                    // does not catch.
                    field.set(this, null);
                } catch (IllegalAccessException e) {
                    // Stops at the first failure, so fields later in the loop keep their values.
                    logger.error("Clear configuration fields failed", e);
                    return;
                }
            }
        }
    }

    /**
     * Deep-copies through Java serialization and back, so maps and lists in the copy are separate
     * from the original and changing one does not affect the other. Static values are not copied
     * but stay shared, and a non-serializable field value makes commons-lang3 throw
     * SerializationException.
     */
    public Configuration publicClone() {
        return SerializationUtils.clone(this);
    }

    /**
     * Resolves the id lazily from the canonical host name on first use and caches it, so later
     * calls return the same name even if the host name changes.
     */
    public static String getExtractorId() {
        // Null means no id yet, either never resolved or set to null, so a call to
        // setExtractorId(null) brings the host name lookup back on the next call.
        if (extractorId == null) {
            try {
                extractorId = EnvUtils.getCanonicalHostName();
            } catch (UnknownHostException e) {
                // Leaves the id null so that the next call retries the lookup instead of caching
                // the failure; this call returns null.
                extractorId = null;
                logger.warn("Set default ExtractorId to 'hostname' failed, e:", e);
            }
        }
        return extractorId;
    }

    /**
     * Overrides the cached id for every instance in the JVM because the field is static.
     */
    public static void setExtractorId(String extractorId) {
        Configuration.extractorId = extractorId;
    }

    public static ModuleNameEnum getModuleName() {
        return moduleName;
    }

    /**
     * Static, so the change is seen by every Configuration instance, including ones cloned or
     * parsed earlier.
     */
    public static void setModuleName(ModuleNameEnum moduleName) {
        Configuration.moduleName = moduleName;
    }

    public String getReaderSourcePath() {
        return readerSourcePath;
    }

    public void setReaderSourcePath(String readerSourcePath) {
        this.readerSourcePath = readerSourcePath;
    }

    /**
     * No initializer, so null until configured.
     */
    public String getReaderFileMatchPattern() {
        return readerFileMatchPattern;
    }

    public void setReaderFileMatchPattern(String readerFileMatchPattern) {
        this.readerFileMatchPattern = readerFileMatchPattern;
    }

    public String getReaderStartFileName() {
        return readerStartFileName;
    }

    public void setReaderStartFileName(String readerStartFileName) {
        this.readerStartFileName = readerStartFileName;
    }

    /**
     * Setter for the flag whose getter and field sit near the top of the class.
     */
    public void setReaderReverseFileList(Boolean readerReverseFileList) {
        this.readerReverseFileList = readerReverseFileList;
    }

    public Boolean getProcessEncryptedRecord() {
        return processEncryptedRecord;
    }

    public void setProcessEncryptedRecord(Boolean processEncryptedRecord) {
        this.processEncryptedRecord = processEncryptedRecord;
    }

    public Integer getSymmetricKeyCacheSize() {
        return symmetricKeyCacheSize;
    }

    public void setSymmetricKeyCacheSize(Integer symmetricKeyCacheSize) {
        this.symmetricKeyCacheSize = symmetricKeyCacheSize;
    }

    public String getReaderRealTimeFileName() {
        return readerRealTimeFileName;
    }

    public void setReaderRealTimeFileName(String readerRealTimeFileName) {
        this.readerRealTimeFileName = readerRealTimeFileName;
    }

    /**
     * Defaults to 20 seconds.
     */
    public Integer getTimerUpdateRemoteProgressSec() {
        return timerUpdateRemoteProgressSec;
    }

    public void setTimerUpdateRemoteProgressSec(Integer timerUpdateRemoteProgressSec) {
        this.timerUpdateRemoteProgressSec = timerUpdateRemoteProgressSec;
    }

    /**
     * Defaults to 10 seconds.
     */
    public Integer getTimerFlushKafkaIntervalSec() {
        return timerFlushKafkaIntervalSec;
    }

    public void setTimerFlushKafkaIntervalSec(Integer timerFlushKafkaIntervalSec) {
        this.timerFlushKafkaIntervalSec = timerFlushKafkaIntervalSec;
    }

    /**
     * Defaults to 700 milliseconds.
     */
    public Integer getTimerSleepWhenReadNullMilliSec() {
        return timerSleepWhenReadNullMilliSec;
    }

    public void setTimerSleepWhenReadNullMilliSec(Integer timerSleepWhenReadNullMilliSec) {
        this.timerSleepWhenReadNullMilliSec = timerSleepWhenReadNullMilliSec;
    }

    /**
     * Defaults to 120 seconds, two minutes.
     */
    public Integer getTimerUpdateKafkaProgressToLatestSec() {
        return timerUpdateKafkaProgressToLatestSec;
    }

    public void setTimerUpdateKafkaProgressToLatestSec(Integer timerUpdateKafkaProgressToLatestSec) {
        this.timerUpdateKafkaProgressToLatestSec = timerUpdateKafkaProgressToLatestSec;
    }

    /**
     * Defaults to 160000.
     */
    public Integer getCounterFlushStoreMaxCount() {
        return counterFlushStoreMaxCount;
    }

    public void setCounterFlushStoreMaxCount(Integer counterFlushStoreMaxCount) {
        this.counterFlushStoreMaxCount = counterFlushStoreMaxCount;
    }

    /**
     * Defaults to 0, which the field comment defines as no limit, so any positive value switches
     * limiting on.
     */
    public Integer getFilterSendingSpeedLimit() {
        return filterSendingSpeedLimit;
    }

    public void setFilterSendingSpeedLimit(Integer filterSendingSpeedLimit) {
        this.filterSendingSpeedLimit = filterSendingSpeedLimit;
    }

    /**
     * Defaults to 240 hours, 10 days back from now.
     */
    public Integer getMaxBeforeDeviationHour() {
        return maxBeforeDeviationHour;
    }

    public void setMaxBeforeDeviationHour(Integer maxBeforeDeviationHour) {
        this.maxBeforeDeviationHour = maxBeforeDeviationHour;
    }

    public Integer getMaxAfterDeviationHour() {
        return maxAfterDeviationHour;
    }

    public void setMaxAfterDeviationHour(Integer maxAfterDeviationHour) {
        this.maxAfterDeviationHour = maxAfterDeviationHour;
    }

    /**
     * Defaults to the regular expression .*, which matches every name, including the empty one.
     */
    public String getFilterPresetEventPropertiesPattern() {
        return filterPresetEventPropertiesPattern;
    }

    public void setFilterPresetEventPropertiesPattern(String filterPresetEventPropertiesPattern) {
        this.filterPresetEventPropertiesPattern = filterPresetEventPropertiesPattern;
    }

    /**
     * Defaults to .*, the same match-all pattern as the event properties filter.
     */
    public String getFilterPresetProfilePropertiesPattern() {
        return filterPresetProfilePropertiesPattern;
    }

    public void setFilterPresetProfilePropertiesPattern(String filterPresetProfilePropertiesPattern) {
        this.filterPresetProfilePropertiesPattern = filterPresetProfilePropertiesPattern;
    }

    public Boolean getProcessorParseIpInProfileProperties() {
        return processorParseIpInProfileProperties;
    }

    public void setProcessorParseIpInProfileProperties(Boolean processorParseIpInProfileProperties) {
        this.processorParseIpInProfileProperties = processorParseIpInProfileProperties;
    }

    public Boolean getProcessorMetaDoNotCreate() {
        return processorMetaDoNotCreate;
    }

    public void setProcessorMetaDoNotCreate(Boolean processorMetaDoNotCreate) {
        this.processorMetaDoNotCreate = processorMetaDoNotCreate;
    }

    public Integer getUpdateProjectMapIntervalSec() {
        return updateProjectMapIntervalSec;
    }

    public void setUpdateProjectMapIntervalSec(Integer updateProjectMapIntervalSec) {
        this.updateProjectMapIntervalSec = updateProjectMapIntervalSec;
    }

    public Integer getStringByteSizeTruncateThreshold() {
        return stringByteSizeTruncateThreshold;
    }

    public void setStringByteSizeTruncateThreshold(Integer stringByteSizeTruncateThreshold) {
        this.stringByteSizeTruncateThreshold = stringByteSizeTruncateThreshold;
    }

    public Integer getUpdateDataSourceDisabledSrc() {
        return updateDataSourceDisabledSrc;
    }

    public void setUpdateDataSourceDisabledSrc(Integer updateDataSourceDisabledSrc) {
        this.updateDataSourceDisabledSrc = updateDataSourceDisabledSrc;
    }

    /**
     * Defaults to standalone; the field comment lists cloud as the other supported value.
     */
    public String getInstallType() {
        return installType;
    }

    public void setInstallType(String installType) {
        this.installType = installType;
    }

    /**
     * Defaults to 10 * 1000 = 10000 milliseconds.
     */
    public Integer getPostponeImportMillSec() {
        return postponeImportMillSec;
    }

    public void setPostponeImportMillSec(Integer postponeImportMillSec) {
        this.postponeImportMillSec = postponeImportMillSec;
    }

    /**
     * Defaults to 120 * 1000 = 120000 milliseconds, two minutes.
     */
    public Integer getLogAgentProgressMarkIdleMillSec() {
        return logAgentProgressMarkIdleMillSec;
    }

    public void setLogAgentProgressMarkIdleMillSec(Integer logAgentProgressMarkIdleMillSec) {
        this.logAgentProgressMarkIdleMillSec = logAgentProgressMarkIdleMillSec;
    }

    /**
     * Defaults to 180 * 1000 = 180000 milliseconds, three minutes, one minute longer than the
     * mark-idle timeout.
     */
    public Integer getLogAgentProgressInMapIdleMillSec() {
        return logAgentProgressInMapIdleMillSec;
    }

    public void setLogAgentProgressInMapIdleMillSec(Integer logAgentProgressInMapIdleMillSec) {
        this.logAgentProgressInMapIdleMillSec = logAgentProgressInMapIdleMillSec;
    }

    /**
     * Defaults to 60 seconds.
     */
    public Integer getDataSourceWriteIntervalSec() {
        return dataSourceWriteIntervalSec;
    }

    public void setDataSourceWriteIntervalSec(Integer dataSourceWriteIntervalSec) {
        this.dataSourceWriteIntervalSec = dataSourceWriteIntervalSec;
    }

    /**
     * Defaults to 600 seconds, ten minutes.
     */
    public Integer getDataSourceNginxTimeIntervalSec() {
        return dataSourceNginxTimeIntervalSec;
    }

    public void setDataSourceNginxTimeIntervalSec(Integer dataSourceNginxTimeIntervalSec) {
        this.dataSourceNginxTimeIntervalSec = dataSourceNginxTimeIntervalSec;
    }

    public String getTrackStatisticKuduMasterAddress() {
        return trackStatisticKuduMasterAddress;
    }

    public void setTrackStatisticKuduMasterAddress(String trackStatisticKuduMasterAddress) {
        this.trackStatisticKuduMasterAddress = trackStatisticKuduMasterAddress;
    }

    public String getTrackStatisticKuduTableName() {
        return trackStatisticKuduTableName;
    }

    public void setTrackStatisticKuduTableName(String trackStatisticKuduTableName) {
        this.trackStatisticKuduTableName = trackStatisticKuduTableName;
    }

    /**
     * Defaults to 1024.
     */
    public Integer getTrackStatisticKuduBufferSize() {
        return trackStatisticKuduBufferSize;
    }

    public void setTrackStatisticKuduBufferSize(Integer trackStatisticKuduBufferSize) {
        this.trackStatisticKuduBufferSize = trackStatisticKuduBufferSize;
    }

    /**
     * No initializer, so null until a processor class name is configured.
     */
    public String getExtProcessorClass() {
        return extProcessorClass;
    }

    public void setExtProcessorClass(String extProcessorClass) {
        this.extProcessorClass = extProcessorClass;
    }

    public Boolean getEnableExtProcessorForTrackSignupWorker() {
        return enableExtProcessorForTrackSignupWorker;
    }

    /**
     * Defaults to false.
     */
    public void setEnableExtProcessorForTrackSignupWorker(
            Boolean enableExtProcessorForTrackSignupWorker) {
        this.enableExtProcessorForTrackSignupWorker = enableExtProcessorForTrackSignupWorker;
    }

    public String getChannelGdtEncryptKey() {
        return channelGdtEncryptKey;
    }

    public void setChannelGdtEncryptKey(String channelGdtEncryptKey) {
        this.channelGdtEncryptKey = channelGdtEncryptKey;
    }
}
