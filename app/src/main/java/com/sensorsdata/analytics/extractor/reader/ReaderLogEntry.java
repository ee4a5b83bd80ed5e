/*
 * Pairs one line of text with the position it was read from. Each entry starts with its own empty
 * SourceProgress, which SourceFileReader fills with file key, offset and file name.
 */
package com.sensorsdata.analytics.extractor.reader;

import com.sensorsdata.analytics.extractor.progress.SourceProgress;

public class ReaderLogEntry {
    private SourceProgress sourceProgress;
    private String data;

    public ReaderLogEntry(){
        sourceProgress = new SourceProgress();
    }

    public SourceProgress getSourceProgress() {
        return sourceProgress;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setSourceProgress(SourceProgress sourceProgress) {
        this.sourceProgress = sourceProgress;
    }

    @Override
    public String toString() {
        return "[ sourceProgress: " + sourceProgress + ", data: " + data + " ]";
    }
}
