/*
 * Runs a log-shipping agent that reads source files, turns each line into records and sends them
 * to a remote target, resuming from saved progress. Startup happens in a set order. It loads an
 * optional custom pre-processor, reconciles the local context file with the progress fetched from
 * the server, then restores the file reader, the JSON parser and the filters from that progress.
 * After that it resolves the target URI and creates the sender. Three chained workers (reader,
 * processor, sender) then run under a WorkerManager. The static LogAgentContext carries settings
 * and state through every step, and it is written back to the context file during flushes and at
 * shutdown.
 */
package com.sensorsdata.analytics.tools.logagent;

import com.sensorsdata.analytics.extractor.common.Configuration;
import com.sensorsdata.analytics.extractor.common.Executor;
import com.sensorsdata.analytics.extractor.common.ExecutorFactory;
import com.sensorsdata.analytics.extractor.common.ExtractorConstants;
import com.sensorsdata.analytics.extractor.common.InvalidLogCollector;
import com.sensorsdata.analytics.extractor.common.LogAgentServiceInfoEntry;
import com.sensorsdata.analytics.extractor.common.LogEntry;
import com.sensorsdata.analytics.extractor.common.Supervisor;
import com.sensorsdata.analytics.extractor.common.exception.ExitException;
import com.sensorsdata.analytics.extractor.common.workflow.Worker;
import com.sensorsdata.analytics.extractor.common.workflow.WorkerManager;
import com.sensorsdata.analytics.extractor.filter.ExpiredRecordFilter;
import com.sensorsdata.analytics.extractor.filter.InvalidLogFilter;
import com.sensorsdata.analytics.extractor.filter.ReaderDuplicateRecordFilter;
import com.sensorsdata.analytics.extractor.filter.SendingSpeedLimiterFilter;
import com.sensorsdata.analytics.extractor.processor.FormatProcessor;
import com.sensorsdata.analytics.extractor.processor.JsonLogParser;
import com.sensorsdata.analytics.extractor.processor.NormalizeProcessor;
import com.sensorsdata.analytics.extractor.progress.LogAgentContext;
import com.sensorsdata.analytics.extractor.progress.Progress;
import com.sensorsdata.analytics.extractor.progress.SourceProgress;
import com.sensorsdata.analytics.extractor.reader.ReaderLogEntry;
import com.sensorsdata.analytics.extractor.reader.SourceFile;
import com.sensorsdata.analytics.tools.logagent.sender.Sender;
import com.sensorsdata.platform.common.Constants;
import com.sensorsdata.platform.common.utils.StrBuilderPool;
import com.sensorsdata.platform.common.utils.Timer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Properties;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.fasterxml.jackson.databind.node.ObjectNode;
import shaded.org.apache.http.client.utils.URIBuilder;

public class LogAgent extends Executor {
    /**
     * Captured once when the class loads and later stored in the context as the agent start time.
     */
    private static final long startTime = System.currentTimeMillis();
    private static final int SECOND_MILLIS = 1000;
    // 向服务端发送上下文的间隔
    private static final int SEND_PROGRESS_INTERVAL = 180;
    private static final String LIB_NAME = "SensorsAnalytics LogAgent";
    /**
     * Set only by the static block; falls back to "0" when the build time can't be read.
     */
    private static final String BUILD_DATE;
    public static final String FULL_NAME_VERSION;
    /**
     * Shared static context. Other code fills it before run() starts, and getContext() exposes it
     * to the rest of the package.
     */
    private static LogAgentContext agentContext = new LogAgentContext();
    private Processor preProcessor;
    private Sender sender;
    private LogAgentSourceFileReader sourceFileReader;

    private static final Logger logger = LoggerFactory.getLogger(LogAgent.class);

    static {
        // Any failure reading git.properties is swallowed, including a missing resource, so class
        // loading never fails here.
        String buildDate = "0";
        try {
            try (InputStream fis = ClassLoader.getSystemResourceAsStream("git.properties")) {
                Properties props = new Properties();
                props.load(fis);
                String buildTime = props.getProperty("git.build.time");
                if (buildTime != null) {
                    // Keeps only the first whitespace-separated token of the build time and strips
                    // every '-' from it.
                    buildDate = StringUtils.remove(StringUtils.split(buildTime)[0], '-');
                }
            }
        } catch (Exception ignored) {
        }
        BUILD_DATE = buildDate;
        // Joins the library name and build date with an underscore. With no build info, the
        // version therefore ends in "_0".
        FULL_NAME_VERSION = LIB_NAME + "_" + BUILD_DATE;
        agentContext.setVersion(FULL_NAME_VERSION);
    }

    @Override
    public void run() {
        // The processor class is loaded by reflection and needs a public no-arg constructor.
        // LinkageError is caught as well, so a missing or broken class also ends in exit code 1.
        if (agentContext.getProcessorClassName() != null) {
            try {
                logger.info("Create Pre-processing processor. [processorClassName={}]", agentContext.getProcessorClassName());
                preProcessor = (Processor) Class.forName(agentContext.getProcessorClassName()).newInstance();
            } catch (LinkageError | Exception e) {
                FailCollector.collect("创建自定义的 Processor 失败. [processorClassName={}]",
                        "Fail to create custom processor. [processorClassName={}]", agentContext.getProcessorClassName());
                doneStop();
                System.exit(1);
                return;
            }
        }

        // 获取上下文文件，解析上下文文件
        File contextFile = new File(agentContext.getContextFile());
        LogAgentContext saveContext = null;
        if (contextFile.exists()) {
            try {
                // Any IOException while reading or parsing the saved context stops the process
                // before the server is contacted.
                saveContext = LogAgentContext.fromJsonString(FileUtils.readFileToString(contextFile));
                // 旧的记录冲突
                if (!LogAgentContext.checkContextValid(agentContext, saveContext)) {
                    logger.debug("LogAgent OLD context from file. [oldContext={}]", saveContext);
                    FailCollector.collect(
                            "上下文文件与当前 LogAgent 实例不匹配",
                            "The context file does not match the current LogAgent instance");
                    System.exit(1);
                    return;
                }
            } catch (IOException e) {
                FailCollector.collect("解析上下文文件失败。[filePath={}]",
                        "Fail to parse context file. [filePath={}]", e, agentContext.getContextFile());
                System.exit(1);
                return;
            }

            // 未指定读取进度时使用上下文文件中的进度
            if (agentContext.getSourceProgress() == null) {
                agentContext.setSourceProgress(saveContext.getSourceProgress());
            }
            // The cookie store is taken from the saved context even when that context is later
            // treated as broken.
            agentContext.setCookieStore(saveContext.getCookieStore());
            // 没有 instanceId 的上下文视为损坏，不再使用
            if (saveContext.getInstanceId() == null) {
                // Dropping the saved context here means the instance id check against the server
                // below is skipped.
                saveContext = null;
                logger.info("Old context file is broken, use new local context.");
            }
        } else {
            logger.info("Use new local context file.");
        }
        agentContext.setStartLogAgentTime(startTime);

        // 初始化读取 source 日志地址
        Configuration config = new Configuration();
        config.setFilterSendingSpeedLimit(agentContext.getSendingSpeedLimit());
        config.setReaderSourcePath(agentContext.getSourcePath());
        config.setReaderFileMatchPattern(agentContext.getFileMatchPattern());
        config.setReaderReverseFileList(agentContext.getReverseFileList());
        config.setReaderRealTimeFileName(agentContext.getRealTimeFileName());
        // Source-file path updates are always turned on for this agent, whatever the context says.
        config.setReaderEnableSourceFileUpdatePath(true);
        sourceFileReader = new LogAgentSourceFileReader();
        try {
            sourceFileReader.configure(config);
        } catch (Exception e) {
            FailCollector.collect("文件读取失败，详情请见前几条日志信息。 [path={}, pattern={}]",
                    "Fail to read file, please refer to previous log information for details. [path={}, pattern={}]",
                    agentContext.getSourcePath(), agentContext.getFileMatchPattern());
            doneStop();
            System.exit(1);
            return;
        }

        // This one Progress object is shared. The reader, parser and filters recover from it, and
        // the sender worker later advances its sent position.
        Progress progress = new Progress();
        LogAgentServiceInfoEntry serviceInfo;

        // 获取服务端的 progress 记录
        try {
            // 本地上下文的 instanceId 与服务端不一致时退出
            serviceInfo = ServiceClient.getProgress(agentContext);
            // This check only runs when a valid saved context exists. With no saved context, any
            // instance id from the server is accepted.
            if (saveContext != null && !saveContext.getInstanceId().equals(serviceInfo.getId())) {
                FailCollector.collect(
                        "服务端的 LogAgent 上下文与本地不符。若在服务端删除了进度，请相应的删除本地进度文件，再重试。[contextPath={}]",
                        "The server LogAgent context does not match the local file. If the progress is deleted at the server, please delete the local progress file and try again. [contextPath={}]",
                        agentContext.getContextFile());
                System.exit(1);
                return;
            }
            if (serviceInfo.getContext() != null) {
                LogAgentContext serviceContext = serviceInfo.getContext();
                agentContext.setClientIp(serviceContext.getClientIp());
                agentContext.setServiceRequestTime(serviceContext.getServiceRequestTime());
                agentContext.setServerId(serviceContext.getServerId());
                agentContext.setServiceVersion(serviceContext.getServiceVersion());
            }

            // 写入服务端的 instance id
            agentContext.setInstanceId(serviceInfo.getId());
            // The server-assigned id also becomes the static extractor id used by Configuration.
            Configuration.setExtractorId(serviceInfo.getId());

            // Synced and sent progress both start at the server position. A flush before any
            // record is sent therefore reports the server's position.
            progress.setSyncedSourceProgress(serviceInfo.getSourceProgress());
            progress.setSendedSourceProgress(serviceInfo.getSourceProgress());
        } catch (ExitException e) {
            FailCollector.collect("从服务端获取进度遇到配置问题，请修改配置后再重试，错误原因：",
                    "Getting progress from the server has a configuration problem, " +
                            "try changing the configuration and then try again, error status: ", e);
            System.exit(1);
            return;
        } catch (Exception e) {
            FailCollector.collect("从服务端获取 LogAgent 进度失败, 失败原因：",
                    "Fail to get LogAgent progress from server, error status: ", e);
            // Other failures leave run() without calling System.exit.
            return;
        }

        logger.info("Service progress. [progress={}]", serviceInfo.getSourceProgress());

        // 处理手动启动时的参数
        if (agentContext.getNeedDealWithManualStart()) {
            SourceProgress syncedSourceProgress = progress.getSyncedSourceProgress();
            long sourceCount = syncedSourceProgress.getSourceCount();
            if (sourceCount > 0) {
                syncedSourceProgress.setSourceCount(sourceCount + 1);
            }
            syncedSourceProgress.setFileKey(null);
            syncedSourceProgress.setLogFileName(agentContext.getManualStartFileName());
            syncedSourceProgress.setOffset(agentContext.getManualStartFileOffset());
            agentContext.setNeedDealWithManualStart(false);
        }

        // 根据进度恢复读取位置
        if (!sourceFileReader.recover(progress)) {
            FailCollector.collect("已取得读取进度，但尝试恢复读取进度失败，详情请见前几条日志输出",
                    "Progress has been obtained, but attempts to resume read progress failed, please refer to previous log information for details.");
            outputDeleteProgressRestartInfo();
            System.exit(1);
        }

        // Show-progress mode stops right after the progress has been resolved and the reader
        // restored, and it exits with status 0.
        if (LogAgentMain.isShowProgress()) {
            doneStop();
            System.exit(0);
            return;
        }

        JsonLogParser jsonLogParser = new JsonLogParser();
        try {
            jsonLogParser.recover(progress);
        } catch (Exception e) {
            logger.warn("Recovery JsonLogParser failed status: ", e);
            return;
        }

        // The invalid-log, format and expired-record stages take their settings from the server's
        // extractor configuration. The speed limiter uses the local configuration built above.
        ReaderDuplicateRecordFilter readerDuplicateRecordFilter = new ReaderDuplicateRecordFilter();
        InvalidLogFilter invalidLogFilter = new InvalidLogFilter();
        SendingSpeedLimiterFilter sendingSpeedLimiterFilter = new SendingSpeedLimiterFilter();
        FormatProcessor formatProcessor = new FormatProcessor();
        ExpiredRecordFilter expiredRecordFilter = new ExpiredRecordFilter();

        try {
            readerDuplicateRecordFilter.recover(progress);
            invalidLogFilter.configure(serviceInfo.getExtractorConfiguration());
            invalidLogFilter.recover(progress);
            sendingSpeedLimiterFilter.configure(config);
            formatProcessor.configure(serviceInfo.getExtractorConfiguration());
            expiredRecordFilter.configure(serviceInfo.getExtractorConfiguration());
            expiredRecordFilter.recover(progress);
        } catch (Exception e) {
            logger.warn("Recovery filters failed status: ", e);
            return;
        }

        try {
            // A target URI given in the context is used as is. Otherwise one is picked from the
            // server's targets using the extractor id as seed, and the service URI is rebuilt on
            // that host with path /log_agent. With no server targets, the target becomes the
            // service URI with path /sa.
            if (agentContext.getTargetUri() == null) {
                if (serviceInfo.getTarget() != null) {
                    // 从服务端返回的 target 中按种子选择一个
                    String url = ExtractorConstants.chooseOneBySeed(serviceInfo.getTarget(), agentContext.generateExtractorId());
                    agentContext.setTargetUri(URI.create(url));
                    agentContext.setServiceUri(new URIBuilder(agentContext.getTargetUri()).setPath("/log_agent").build());
                } else {
                    agentContext.setTargetUri(new URIBuilder(agentContext.getServiceUri()).setPath("/sa").build());
                }
            }
        } catch (URISyntaxException e) {
            logger.error("Can't setup server url status: ", e);
            doneStop();
            System.exit(1);
            return;
        }

        // 读取配置中的 senderType
        try {
            // The sender type is a class name, instantiated by reflection like the pre-processor.
            // Configuration errors surface here and exit with status 1.
            sender = (Sender) Class.forName(agentContext.getSenderType()).newInstance();
            logger.info("Send Target. [targetUri={}]", agentContext.getTargetUri());
            sender.configure(agentContext);
        } catch (LinkageError | Exception e) {
            FailCollector.collect("无法获取指定的 Sender [SenderType={}] ",
                    "Can't get the specified Sender [SenderType={}]", e, agentContext.getSenderType());
            doneStop();
            System.exit(1);
            return;
        }

        // 标记数据发送类型
        ObjectNode libNode = Constants.DEFAULT_OBJECT_MAPPER.createObjectNode();
        libNode.put("$lib", "LogAgent");
        // The library version sent with each record is the build date alone, not the full name.
        libNode.put("$lib_version", BUILD_DATE);
        libNode.put("$lib_method", "tools");

        // setup timers
        Timer flushSenderTimer = new Timer(agentContext.getFlushSenderInterval());
        Timer sendProgressTimer = new Timer(SEND_PROGRESS_INTERVAL);

        logger.info("Current context. [contextInfo={}]", agentContext.toStringPretty());

        // First stage, with no upstream worker. When readLine has nothing, it sleeps one second so
        // an idle file isn't polled in a tight loop.
        Worker<Object, LogEntry> readerWorker = new Worker<Object, LogEntry>(null) {
            private String agentId = agentContext.getLogAgentId();

            @Override
            public void work() throws Exception {
                ReaderLogEntry readerLogEntry = sourceFileReader.readLine();
                if (readerLogEntry == null) {
                    Timer.sleepMillisecond(SECOND_MILLIS);
                    return;
                }

                // Pre-processor output replaces the raw line. A thrown exception sends the
                // original line to the invalid-log collector, while an empty result drops the line
                // without recording it.
                if (preProcessor != null) {
                    String originLog = readerLogEntry.getData();
                    try {
                        String processedLog = preProcessor.process(originLog);
                        readerLogEntry.setData(processedLog);
                    } catch (Exception e) {
                        logger.warn("Pre-processing with exception. [data={}]", originLog);
                        logger.warn("exception detail:", e);
                        InvalidLogCollector.collect(originLog);
                        return;
                    }

                    if (StringUtils.isEmpty(readerLogEntry.getData())) {
                        return;
                    }
                }

                // One line may yield several entries. A line that parses to none is recorded as
                // invalid.
                List<LogEntry> entries = jsonLogParser.parseToEntries(readerLogEntry);
                if (CollectionUtils.isEmpty(entries)) {
                    InvalidLogCollector.collect(readerLogEntry.getData());
                    return;
                }

                // The template is deep-copied so the detail added below doesn't leak into later
                // lines. All entries from this line share the copy.
                ObjectNode lib = libNode.deepCopy();
                // The detail is the agent id and the full name of the file being read, joined by
                // "##".
                String libDetail = StrBuilderPool.getInstance().append(agentId)
                        .append("##").append(sourceFileReader.getReadingFile().getFullName()).toString();
                lib.put("$lib_detail", libDetail);

                for (LogEntry log : entries) {
                    log.getData().set("lib", lib);
                    output(log);
                }
            }
        };

        // Processing order matters. Entries failing init are recorded with extra info, duplicates
        // are dropped silently, and expired records are recorded and logged. Normalisation runs
        // before the invalid-log and format checks, and the source progress is attached just
        // before output.
        Worker<LogEntry, LogEntry> processorWorker = new Worker<LogEntry, LogEntry>(readerWorker) {
            private String project = agentContext.getProject();

            @Override
            public void work(LogEntry unit) throws Exception {
                if (!unit.init()) {
                    unit.addMoreInfoIntoBadRecord();
                    InvalidLogCollector.collect(unit);
                    return;
                }

                if (readerDuplicateRecordFilter.doFilter(unit)) {
                    return;
                }

                if (expiredRecordFilter.doFilter(unit)) {
                    InvalidLogCollector.collect(unit);
                    logger.warn("Expired Record. [record={}, now={}, log={}]",
                            unit.getLogTime(), unit.getNginxLogTime(), unit);
                    return;
                }

                if (project != null) {
                    // When a project is configured, it overwrites any "project" field the record
                    // already has.
                    unit.getData().put("project", project);
                }

                NormalizeProcessor.process(unit);

                if (invalidLogFilter.doFilter(unit)) {
                    return;
                }

                if (!formatProcessor.process(unit)) {
                    InvalidLogCollector.collect(unit);
                    return;
                }

                // The limiter's return value is not checked, so the record always continues to the
                // next step.
                sendingSpeedLimiterFilter.doFilter(unit);

                enrichEntry(unit);

                output(unit);
            }
        };

        // Last stage. Clearing outputQueue in the initializer means this worker passes nothing
        // further down.
        Worker<LogEntry, LogEntry> senderWorker = new Worker<LogEntry, LogEntry>(processorWorker) {
            private long sentCount = 0;

            {
                outputQueue = null;
            }

            @Override
            public void work(LogEntry unit) throws Exception {
                // Sent progress advances only after a successful send, so it never gets ahead of
                // what the sender accepted. A failed send throws instead of retrying here.
                if (sender.send(unit.getData(), agentContext)) {
                    progress.setSendedSourceProgress(unit.getSourceProgress());
                    sentCount++;
                } else {
                    logger.warn("Send to remote failed! [record={}]", unit);
                    throw new Exception("Send to remote failed");
                }
            }

            @Override
            public void checkAfterWork() throws Exception {
                // Runs after each unit of work. Nothing happens until the flush interval has
                // passed.
                if (flushSenderTimer.isTimeout()) {
                    if (sender.flush(agentContext)) {
                        // Records per second since the timer's last reset. For example, 500
                        // records in 2000 ms gives 500 × 1000 / 2000 = 250.0.
                        double speed = sentCount * 1000.0 / flushSenderTimer.elapsedMillisecond();
                        SourceFile sourceFile = sourceFileReader.getReadingFile();
                        String readingFile = "no reading file info";
                        if (sourceFile != null) {
                            readingFile = String.format("reading file: %s (key: %s, offset: %d / %d)",
                                    sourceFile.getFullName(),
                                    sourceFile.getFileKey(),
                                    sourceFile.tell(),
                                    sourceFile.getSize());
                        }
                        String lastPostRecordCount = "";
                        if (progress.getSendedSourceProgress() != null && progress.getSendedSourceProgress().getFileKey() != null) {
                            lastPostRecordCount = String.format(
                                    "Last send record count: %d (key: %s, offset: %d).", progress.getSendedSourceProgress().getCount(),
                                    progress.getSendedSourceProgress().getFileKey(),
                                    progress.getSendedSourceProgress().getOffset());
                        }
                        logger.info("LogAgent send speed: {} records/sec, {}. {}",
                                String.format("%.2f", speed), readingFile, lastPostRecordCount);
                        sentCount = 0;

                        // 更新上下文及上下文文件、更新服务端上下文
                        agentContext.setSpeed(speed);
                        // The context is updated from sent progress, not read progress, so a
                        // restart resumes after the last record handed to the sender.
                        agentContext.updateBySourceProgress(progress.getSendedSourceProgress());
                        // The context file is rewritten only when the sender asks for it. The
                        // server copy is also gated by the slower progress timer.
                        if (sender.updateProgressFile()) {
                            String contextText = agentContext.toStringPretty();
                            boolean sendContextToService = sendProgressTimer.isTimeout();
                            if (sendContextToService) {
                                // Latency figures are computed only on the rounds that push the
                                // context to the server, because only those rounds need them.
                                Pair<Integer, Long> latencyData = sourceFileReader.calculateLatencyData();
                                agentContext.setLatencyDataFiles(latencyData.getLeft());
                                agentContext.setLatencyDataSizeInByte(latencyData.getRight());
                            }
                            if (contextText != null) {
                                FileUtils.writeStringToFile(contextFile, contextText);
                            }
                            // 将上下文信息发送到服务端
                            if (sendContextToService) {
                                agentContext.setSendContextTime(System.currentTimeMillis());
                                sender.sendContext(agentContext);
                                sendProgressTimer.reset();
                            }
                        }
                    } else {
                        // A failed flush throws before the timer is reset, and the context is not
                        // updated for that round.
                        throw new Exception("Flush to remote failed!");
                    }

                    flushSenderTimer.reset();
                }
            }
        };

        // The shared executorRunning flag from Executor is handed to the manager.
        WorkerManager manager = new WorkerManager(executorRunning);
        manager.addWorker(readerWorker);
        manager.addWorker(processorWorker);
        manager.addWorker(senderWorker);

        try {
            manager.work();
            // A worker failure is rethrown here so the catch blocks below report it. Otherwise,
            // one last flush decides whether the final sent position is recorded in the context.
            if (manager.getWorkerException() != null) {
                throw manager.getWorkerException();
            }
            // Try to update context acknowledged records when flush success.
            if (sender.flush(agentContext)) {
                agentContext.updateBySourceProgress(progress.getSendedSourceProgress());
            }
            doneStop();
        } catch (ExitException e) {
            // A runtime ExitException also stops the supervisor, if one exists, before the error
            // is reported.
            Supervisor supervisor = LogAgentMain.getSupervisor();
            if (supervisor != null) {
                supervisor.stopSupervisor();
            }
            logger.info("LogAgent will exit.");

            FailCollector.collect("LogAgent 运行时出错，错误原因：",
                    "Error at LogAgent runtime, error status: ", e);
        } catch (Exception e) {
            FailCollector.collect("LogAgent 运行时出错，错误原因：",
                    "Error at LogAgent runtime, error status: ", e);
        } finally {
            logger.info("Current context. [contextInfo={}]", agentContext);
            // Runs on every path out of the worker loop, so the context is saved and the reader
            // and sender are closed.
            closeResources();
        }
    }

    /**
     * Attaches the record's source progress as the "la" field and marks login-id records in their
     * properties.
     */
    private static void enrichEntry(LogEntry unit) {
        unit.getData().set("la", unit.getSourceProgress().toJsonNode());
        // 标记登录 ID
        if (unit.isLoginId()) {
            unit.getProperties().put("$is_login_id", true);
        }
    }

    /**
     * Synchronized because both run()'s finally block and exit() call it. The fields are nulled
     * after closing, so a second call skips the reader and sender. The context is saved only once
     * an instance id has been received from the server.
     */
    private synchronized void closeResources() {
        // 将上下文信息保存到文件
        if (agentContext.getInstanceId() != null) {
            String contextText = agentContext.toStringPretty();
            if (contextText != null) {
                try {
                    FileUtils.writeStringToFile(new File(agentContext.getContextFile()), contextText);
                } catch (IOException e) {
                    FailCollector.collect("在结束时写入上下文文件失败，[contextInfo={}]",
                            "Failed to write the context file at the end. [contextInfo={}]", agentContext, e);
                }
            }
        }
        if (sourceFileReader != null) {
            sourceFileReader.close();
            sourceFileReader = null;
        }
        if (sender != null) {
            try {
                sender.close(agentContext);
            } catch (IOException e) {
                logger.warn("Close sender with exception status:", e);
            }
            sender = null;
        }
    }

    @Override
    public void exit() {
        closeResources();
    }

    @Override
    public void cleanUp() {

    }

    public static class LogAgentFactory implements ExecutorFactory {
        @Override
        public Executor getInstance() {
            return new LogAgent();
        }

    }

    /**
     * Logs the restart_info resource as a message template. Its placeholders are filled with the
     * context file path and, twice, the instance id. A missing or unreadable resource is logged as
     * an error instead.
     */
    public static void outputDeleteProgressRestartInfo() {
        try (InputStream inputStream = LogAgent.class.getClassLoader().getResourceAsStream("restart_info")) {
            String text = IOUtils.toString(inputStream);
            logger.error(text, getContext().getContextFile(), getContext().getInstanceId(), getContext().getInstanceId());
        } catch (Exception e) {
            logger.error("load restart_info failed", e);
        }
    }

    static LogAgentContext getContext() {
        return agentContext;
    }
}
