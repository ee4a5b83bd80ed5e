/*
 * Base for parsers that turn reader lines into LogEntry records while keeping a running entry
 * count. recover restores logCount from the synced source progress and picks up the shared Status,
 * which subclasses update, so it must run before parseToEntries.
 */
package com.sensorsdata.analytics.extractor.processor;

import com.sensorsdata.analytics.extractor.common.LogEntry;
import com.sensorsdata.analytics.extractor.common.Recoverable;
import com.sensorsdata.analytics.extractor.progress.Progress;
import com.sensorsdata.analytics.extractor.progress.SourceProgress;
import com.sensorsdata.analytics.extractor.progress.Status;
import com.sensorsdata.analytics.extractor.reader.ReaderLogEntry;

import java.util.List;

public abstract class LogParser implements Recoverable {
    protected long logCount;
    protected Status status;

    @Override
    public boolean recover(Progress progress) throws Exception {
        SourceProgress needRecoverProgress = progress.getSyncedSourceProgress();
        // The source count is the count of a line's first entry, so counting resumes from the
        // start of that line.
        logCount = needRecoverProgress.getSourceCount();
        status = progress.getStatus();
        return true;
    }

    public abstract List<LogEntry> parseToEntries(ReaderLogEntry readerLogEntry);

    public long getLogCount() {
        return logCount;
    }
}
