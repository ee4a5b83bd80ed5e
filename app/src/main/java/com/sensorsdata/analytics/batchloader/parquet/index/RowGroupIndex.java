package com.sensorsdata.analytics.batchloader.parquet.index;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * What one Parquet file holds, so readers can skip files and row groups by user: the file's
 * user-id and sampling-group range, its row count and, per row group, where it starts in the file,
 * its row count and its user-id range.
 */
@Data
public class RowGroupIndex {
    private long minUserId;
    private long maxUserId;
    private long minSamplingGroup;
    private long maxSamplingGroup;
    private long rowCount;
    private List<RowGroup> rowGroups = new ArrayList<>();

    @Data
    public static class RowGroup {
        private long offset;
        private long rowCount;
        private long minUserId;
        private long maxUserId;
    }
}
