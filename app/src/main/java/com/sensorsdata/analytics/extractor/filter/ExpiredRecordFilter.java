package com.sensorsdata.analytics.extractor.filter;

import com.sensorsdata.analytics.extractor.common.Configurable;
import com.sensorsdata.analytics.extractor.common.Configuration;
import com.sensorsdata.analytics.extractor.common.LogEntry;
import com.sensorsdata.analytics.extractor.common.Recoverable;
import com.sensorsdata.analytics.extractor.progress.Progress;
import com.sensorsdata.analytics.extractor.progress.Status;

/**
 * Filters event records whose time lies too far before or after the time they were received.
 */
public class ExpiredRecordFilter implements Configurable, Recoverable {
    private static final long HOUR_MILLIS = 3600 * 1000L;

    private long maxBeforeMillis;
    private long maxAfterMillis;
    private Status status;

    /**
     * The importers (log agent, batch and HDFS importer) take the importer pair of hours, which
     * allows much older data; the other modules take the plain pair.
     */
    @Override
    public boolean configure(Configuration configuration) {
        switch (Configuration.getModuleName()) {
            case LOG_AGENT:
            case BATCH_IMPORTER:
            case HDFS_IMPORTER:
                maxBeforeMillis = configuration.getMaxBeforeDeviationHourImporter() * HOUR_MILLIS;
                maxAfterMillis = configuration.getMaxAfterDeviationHourImporter() * HOUR_MILLIS;
                break;
            default:
                maxBeforeMillis = configuration.getMaxBeforeDeviationHour() * HOUR_MILLIS;
                maxAfterMillis = configuration.getMaxAfterDeviationHour() * HOUR_MILLIS;
        }
        return true;
    }

    @Override
    public boolean recover(Progress progress) {
        status = progress.getStatus();
        return true;
    }

    /**
     * True when the record is an event whose time is more than the allowed hours before or after
     * its receive time; a time exactly at a limit passes.
     */
    public boolean doFilter(LogEntry entry) {
        if (!entry.isEventRecord()) {
            return false;
        }
        long deviation = entry.getLogTime() - entry.getNginxLogTime();
        if (deviation < -maxBeforeMillis || deviation > maxAfterMillis) {
            status.increaseCounterFilteredByExpiredTime();
            return true;
        }
        return false;
    }
}
