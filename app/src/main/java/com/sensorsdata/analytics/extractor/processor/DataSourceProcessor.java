/*
 * Process-wide monitor of data sources that counts read, sent and bad log entries per project.
 * Counts are grouped by a source key made of event, app version, SDK library fields and a time
 * bucket of the nginx log time. The count methods and drain methods synchronize on the single
 * instance. generateCountEntryList hands over and clears the per-source counts once the timer
 * window expires, and generateRecord shapes that result for output. A second per-project tally of
 * event records is drained separately through getRecordCountMap; configure sets the window length,
 * bucket size and detail limit.
 */
package com.sensorsdata.analytics.extractor.processor;

import com.sensorsdata.analytics.extractor.common.Configurable;
import com.sensorsdata.analytics.extractor.common.Configuration;
import com.sensorsdata.analytics.extractor.common.LogEntry;
import com.sensorsdata.platform.common.ErrorCode;
import com.sensorsdata.platform.common.model.DataSourceCountBean;
import com.sensorsdata.platform.common.project.container.ProjectMapContainer;
import com.sensorsdata.platform.common.utils.StrBuilderPool;
import com.sensorsdata.platform.common.utils.Timer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 数据源监控
 */
public class DataSourceProcessor implements Configurable {
    private static final Logger logger = LoggerFactory.getLogger(DataSourceProcessor.class);

    /**
     * Keyed by project id then source key; emptied on every successful drain in
     * generateCountEntryList.
     */
    private ProjectMapContainer<String, DataSourceCountBean.CountEntry> entryContainer = new ProjectMapContainer<>();
    private Timer timer = new Timer(60);
    /**
     * Bucket width for nginx log times, ten minutes by default; configure replaces it with a value
     * given in seconds.
     */
    private long nginxTimeIntervalMs = 10 * 60 * 1000;
    private int detailRecordPerLib = 200;
    private static DataSourceProcessor instance = new DataSourceProcessor();
    /**
     * Counts only entries flagged as event records, per project, and is swapped out on each
     * getRecordCountMap call.
     */
    private Map<Integer, DataSourceCountBean.CountEntry> recordCountMap = new HashMap<>();

    public static DataSourceProcessor getInstance() {
        return instance;
    }

    /**
     * The key is cached on the LogEntry, so countRead, countSend and countBad for one entry hit
     * the same counter even if the bucket width changes between calls. With interval 600000 and
     * nginx time 1,234,567 the appended bucket is 2.
     */
    private String buildSourceKey(LogEntry logEntry) {
        if (logEntry.getSourceKey() != null) {
            return logEntry.getSourceKey();
        }
        String sourceKey = StrBuilderPool.getInstance()
                .append(logEntry.getEvent())
                .append(logEntry.getAppVersion())
                .append(logEntry.getLib())
                .append(logEntry.getLibVersion())
                .append(logEntry.getLibMethod())
                .append(logEntry.getLibDetail())
                .append(logEntry.getNginxLogTime() / nginxTimeIntervalMs)
                .toString();
        logEntry.setSourceKey(sourceKey);
        return sourceKey;
    }

    protected DataSourceCountBean.CountEntry generateCountEntry(LogEntry logEntry) {
        DataSourceCountBean.CountEntry countEntry = new DataSourceCountBean.CountEntry();
        countEntry.setEvent(logEntry.getEvent());
        countEntry.setAppVersion(logEntry.getAppVersion());
        countEntry.setLib(logEntry.getLib());
        countEntry.setLibVersion(logEntry.getLibVersion());
        countEntry.setLibMethod(logEntry.getLibMethod());
        countEntry.setLibDetail(logEntry.getLibDetail());
        // Rounds the nginx time down to its bucket start: 1,234,567 minus 1,234,567 % 600,000
        // gives 1,200,000, matching the bucket number used in the key.
        countEntry.setNginxTimeOrigin(logEntry.getNginxLogTime() - logEntry.getNginxLogTime() % nginxTimeIntervalMs);
        return countEntry;
    }

    public synchronized void countRead(LogEntry logEntry) {
        // Only reads skip dry runs; countSend and countBad count every entry they receive.
        if (logEntry.isDryRun()) {
            return;
        }
        String sourceKey = buildSourceKey(logEntry);
        DataSourceCountBean.CountEntry countEntry = entryContainer.get(logEntry.getProjectId(), sourceKey);
        if (countEntry == null) {
            countEntry = generateCountEntry(logEntry);
            entryContainer.put(logEntry.getProjectId(), sourceKey, countEntry);
        }
        countEntry.incRead();
        if (logEntry.isEventRecord()) {
            DataSourceCountBean.CountEntry eventCountEntry = recordCountMap.get(logEntry.getProjectId());
            if (eventCountEntry == null) {
                eventCountEntry = new DataSourceCountBean.CountEntry();
                recordCountMap.put(logEntry.getProjectId(), eventCountEntry);
            }
            eventCountEntry.incRead();
        }
    }

    public synchronized void countSend(LogEntry logEntry) {
        String sourceKey = buildSourceKey(logEntry);
        DataSourceCountBean.CountEntry countEntry = entryContainer.get(logEntry.getProjectId(), sourceKey);

        if (countEntry == null) {
            countEntry = generateCountEntry(logEntry);
            entryContainer.put(logEntry.getProjectId(), sourceKey, countEntry);
        }
        countEntry.incSend();
        if (logEntry.isEventRecord()) {
            DataSourceCountBean.CountEntry eventCountEntry = recordCountMap.get(logEntry.getProjectId());
            if (eventCountEntry == null) {
                eventCountEntry = new DataSourceCountBean.CountEntry();
                recordCountMap.put(logEntry.getProjectId(), eventCountEntry);
            }
            eventCountEntry.incSend();
        }
    }

    public synchronized void countBad(LogEntry logEntry, ErrorCode errorCode) {
        String sourceKey = buildSourceKey(logEntry);
        DataSourceCountBean.CountEntry countEntry = entryContainer.get(logEntry.getProjectId(), sourceKey);
        if (countEntry == null) {
            countEntry = generateCountEntry(logEntry);
            entryContainer.put(logEntry.getProjectId(), sourceKey, countEntry);
        }
        countEntry.incErr();

        // Per-error breakdown is created lazily with an EnumMap keyed by the error code, so each
        // code has one sub-entry under the source.
        Map<ErrorCode, DataSourceCountBean.CountEntry> errMap = countEntry.getErrMap();
        if (errMap == null) {
            errMap = new EnumMap<>(ErrorCode.class);
            countEntry.setErrMap(errMap);
        }

        DataSourceCountBean.CountEntry errEntry = errMap.computeIfAbsent(errorCode, k -> new DataSourceCountBean.CountEntry());
        errEntry.incErrWithoutUpdateLast();

        LinkedList<String> sample = errEntry.getSample();
        if (sample == null) {
            sample = new LinkedList<>();
            errEntry.setSample(sample);
        }
        // Trimming to two before adding caps the sample at three data strings, dropping the oldest
        // first, so the most recent failures are kept.
        while (sample.size() > 2) {
            sample.poll();
        }
        sample.add(logEntry.getDataString());
    }

    /**
     * Wraps each project's entry list under the key "src"; returns null when the input, its map,
     * or the map's contents are empty, so callers must handle null.
     */
    public static Pair<Long, Map<Integer, Map<String, Object>>> generateRecord(Pair<Long, Map<Integer, List<DataSourceCountBean.CountEntry>>> countEntryList) {
        if (countEntryList == null || countEntryList.getRight() == null) {
            return null;
        }
        Map<Integer, Map<String, Object>> result = new HashMap<>();
        for (Map.Entry<Integer, List<DataSourceCountBean.CountEntry>> entry : countEntryList.getRight().entrySet()) {
            Map<String, Object> projectMap = result.computeIfAbsent(entry.getKey(), k -> new HashMap<>());
            projectMap.put("src", entry.getValue());
        }
        if (result.isEmpty()) {
            return null;
        } else {
            return Pair.of(countEntryList.getLeft(), result);
        }
    }

    public synchronized Pair<Long, Map<Integer, List<DataSourceCountBean.CountEntry>>> generateCountEntryList(boolean force) {
        // Without force this returns null until the timer window has passed, so frequent calls are
        // cheap and drain at most once per interval.
        if (!force && !timer.isTimeout()) {
            return null;
        }
        final long fromTime = System.currentTimeMillis();
        // The timer restarts before the snapshot and regardless of the result, so an empty window
        // still starts a new interval at fromTime.
        timer.reset();
        logger.debug("force {}. fromTime {}. generateCountEntryList start", force, fromTime);

        // Copying the entries and then clearing hands the current counts to the caller and starts
        // the next window from zero.
        ArrayList entryList = new ArrayList<>(entryContainer.entrySet());
        entryContainer.clear();

        // Per-source counts are reduced by simplifyCountEntry, which receives the configured
        // detail limit and the read-count comparator.
        Map<Integer, List<DataSourceCountBean.CountEntry>> result = DataSourceCountBean.CountEntry.simplifyCountEntry(
                entryList, detailRecordPerLib, DataSourceCountBean.CountEntry.comparatorByRead
        );

        if (result.isEmpty()) {
            logger.debug("generateCountEntryList() return null");
            return null;
        }
        return Pair.of(fromTime, result);
    }

    public synchronized Map<Integer, DataSourceCountBean.CountEntry> getRecordCountMap() {
        // Returns the accumulated map and installs a fresh one, so each counted event record is
        // handed out by exactly one call.
        Map<Integer, DataSourceCountBean.CountEntry> oldMap = this.recordCountMap;
        this.recordCountMap = new ConcurrentHashMap<>();
        return oldMap;
    }

    @Override
    public boolean configure(Configuration configuration) throws Exception {
        int timerInterval = configuration.getDataSourceWriteIntervalSec();
        // Intervals below sixty seconds are raised to sixty, so a configured 30 yields a 60-second
        // window.
        if (timerInterval < 60) {
            timerInterval = 60;
        }
        // Replacing the timer restarts the current window.
        timer = new Timer(timerInterval);
        // Multiplying by 1000L makes the product a long, so large second values cannot overflow
        // int before being stored as milliseconds.
        nginxTimeIntervalMs = configuration.getDataSourceNginxTimeIntervalSec() * 1000L;
        detailRecordPerLib = configuration.getDataSourceDetailRecordPerLib();

        return true;
    }
}
