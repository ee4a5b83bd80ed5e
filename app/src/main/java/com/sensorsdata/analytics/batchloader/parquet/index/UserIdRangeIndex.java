package com.sensorsdata.analytics.batchloader.parquet.index;

import com.sensorsdata.analytics.batchloader.utils.SamplingGroupUtil;

/**
 * The user ids and sampling groups added since the last reset. The reducer adds the user of each
 * row it writes and resets when a file closes, so at that moment it describes that file.
 */
public class UserIdRangeIndex {
    private Range userIdRange = new Range();
    private Range samplingGroupRange = new Range();

    public void addUserId(long userId) {
        userIdRange.add(userId);
        samplingGroupRange.add(SamplingGroupUtil.getSamplingGroup(userId));
    }

    public Range getUserIdRange() {
        return userIdRange;
    }

    public Range getSamplingGroupRange() {
        return samplingGroupRange;
    }

    public void reset() {
        userIdRange = new Range();
        samplingGroupRange = new Range();
    }

    /** Smallest and largest value added; while empty, min is Long.MAX_VALUE and max Long.MIN_VALUE. */
    public static class Range {
        private long min = Long.MAX_VALUE;
        private long max = Long.MIN_VALUE;

        void add(long value) {
            min = Math.min(min, value);
            max = Math.max(max, value);
        }

        public long getMin() {
            return min;
        }

        public long getMax() {
            return max;
        }
    }
}
