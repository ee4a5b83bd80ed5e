package com.sensorsdata.analytics.extractor.filter;

import com.sensorsdata.analytics.extractor.common.LogEntry;
import com.sensorsdata.analytics.extractor.common.Recoverable;
import com.sensorsdata.analytics.extractor.progress.Progress;
import com.sensorsdata.analytics.extractor.progress.SourceProgress;

/**
 * After a restart the reader resumes at the start of the line that holds the last acknowledged
 * record, and the parser numbers that line's records again from its sourceCount. The records of
 * that line up to the acknowledged count were sent already; this filter drops them.
 */
public class ReaderDuplicateRecordFilter implements Recoverable {
    /**
     * Null when nothing was acknowledged in a known file (first run, or a manual start position).
     */
    private SourceProgress acknowledged;

    @Override
    public boolean recover(Progress progress) {
        SourceProgress synced = progress.getSyncedSourceProgress();
        acknowledged = synced.getFileKey() == null ? null : new SourceProgress(synced);
        return true;
    }

    /**
     * True for a record of the acknowledged line (same file key and line offset) numbered at or
     * before the acknowledged record.
     */
    public boolean doFilter(LogEntry entry) {
        if (acknowledged == null) {
            return false;
        }
        SourceProgress progress = entry.getSourceProgress();
        return acknowledged.getFileKey().equals(progress.getFileKey())
                && acknowledged.getOffset() == progress.getOffset()
                && progress.getCount() <= acknowledged.getCount();
    }
}
