package com.sensorsdata.analytics.extractor.progress;

/**
 * The progress a run resumes from: the synced progress (where reading starts again), the progress
 * of the last record sent, and the run's counters.
 */
public class Progress {
    private SourceProgress syncedSourceProgress = new SourceProgress();
    private SourceProgress sendedSourceProgress = new SourceProgress();
    private Status status = new Status();

    public SourceProgress getSyncedSourceProgress() {
        return syncedSourceProgress;
    }

    public void setSyncedSourceProgress(SourceProgress syncedSourceProgress) {
        this.syncedSourceProgress = syncedSourceProgress;
    }

    public SourceProgress getSendedSourceProgress() {
        return sendedSourceProgress;
    }

    public void setSendedSourceProgress(SourceProgress sendedSourceProgress) {
        this.sendedSourceProgress = sendedSourceProgress;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
