/*
 * Checks PartitionUtil's path and statement formats, parsing a day and bucket back out of a longer
 * path, and choosing a record's partition.
 */
package com.sensorsdata.platform.common.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

class PartitionUtilTest {
    @Test
    void statementsRoundTripAndRecordsSpreadByTheHistoryFlag() {
        assertEquals("/data/20001/7", PartitionUtil.getPathByPartition("/data", 20001, 7));
        String statement = PartitionUtil.getStatementByPartition(20001, 7);
        assertEquals("day=20001,event_bucket=7", statement);
        assertEquals(Pair.of(20001, 7), PartitionUtil.getDayBucketPairByPartitionStatement("/w/" + statement + "/f"));
        // Parsing gives null when the bucket is missing or when the day does not fit in an int.
        assertNull(PartitionUtil.getDayBucketPairByPartitionStatement("day=1"));
        assertNull(PartitionUtil.getDayBucketPairByPartitionStatement("day=99999999999,event_bucket=1"));

        // In the first pair, 13 and -13 give the same partition.
        assertEquals(5, PartitionUtil.partitionOfRecord(true, 10, 4, 13));
        assertEquals(5, PartitionUtil.partitionOfRecord(true, 10, 4, -13));
        assertEquals(1, PartitionUtil.partitionOfRecord(false, 10, 4, 13));
        assertEquals(3, PartitionUtil.partitionOfRecord(false, 10, 0, -13));
    }
}
