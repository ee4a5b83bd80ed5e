/*
 * Holds where one record came from and is passed between readers, filters and contexts as a copy
 * rather than a shared object. Jackson turns it into JSON through its getters, both for toString
 * and for toJsonNode.
 */
package com.sensorsdata.analytics.extractor.progress;

import com.sensorsdata.platform.common.Constants;

import java.io.Serializable;

import shaded.com.fasterxml.jackson.core.JsonProcessingException;
import shaded.com.fasterxml.jackson.databind.JsonNode;

/**
 * Where a record came from: the file (by file key and name), the byte offset of its line, its
 * number among all records read (count) and the number of the first record of its line
 * (sourceCount).
 */
public class SourceProgress implements Serializable {
    private String fileKey;
    private String logFileName;
    private long offset;
    private long count;
    private long sourceCount;

    /**
     * Fields start as null and zero. A null fileKey is read by ReaderDuplicateRecordFilter as
     * nothing acknowledged yet.
     */
    public SourceProgress() {
    }

    /**
     * Copies all five fields, so setter calls on the source afterwards do not change the copy.
     * LogAgentContext and ReaderDuplicateRecordFilter rely on this.
     */
    public SourceProgress(SourceProgress other) {
        this.fileKey = other.fileKey;
        this.logFileName = other.logFileName;
        this.offset = other.offset;
        this.count = other.count;
        this.sourceCount = other.sourceCount;
    }

    /**
     * Produces the same fields as toString, as a tree that can be edited or embedded.
     */
    public JsonNode toJsonNode() {
        return Constants.DEFAULT_OBJECT_MAPPER.valueToTree(this);
    }

    @Override
    public String toString() {
        try {
            return Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // Gives an empty JSON object instead of throwing, so logging a progress never fails.
            return "{}";
        }
    }

    public String getFileKey() {
        return fileKey;
    }

    public void setFileKey(String fileKey) {
        this.fileKey = fileKey;
    }

    public String getLogFileName() {
        return logFileName;
    }

    public void setLogFileName(String logFileName) {
        this.logFileName = logFileName;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public long getSourceCount() {
        return sourceCount;
    }

    public void setSourceCount(long sourceCount) {
        this.sourceCount = sourceCount;
    }
}
