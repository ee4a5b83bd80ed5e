/*
 * Turns a (day, bucket) partition into a directory path or a day=…,event_bucket=… statement,
 * parses such a statement back, and picks a record's partition from a hash. Parsing returns null
 * when nothing matches or a number cannot be parsed.
 */
package com.sensorsdata.platform.common.utils;

import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 分区工具类
 */
public class PartitionUtil {

    private PartitionUtil() {}

    // 形如 {prefix}/{day}/{bucketId} 的路径

    public static String getPathByPartition(String prefix, int day, int bucketId) {
        // Paths.get joins with the platform separator, so prefix "/data", day 3 and bucket 7 give
        // "/data/3/7" on Unix.
        return Paths.get(prefix, String.valueOf(day), String.valueOf(bucketId)).toString();
    }
    //  形如 day=1,event_bucket=4 的分区语句

    public static String getStatementByPartition(int day, int bucketId) {
        return String.format("day=%d,event_bucket=%d", day, bucketId);
    }

    /**
     *  形如 day=1,event_bucket=4  从中提取day和bucket
     * @param stm 区分语句
     * @return day和bucketId
     */
    public static Pair<Integer, Integer> getDayBucketPairByPartitionStatement(String stm) {
        // find() rather than matches(), so the statement may sit inside longer text:
        // "p/day=3,event_bucket=7/x" yields (3, 7).
        Matcher matcher = Pattern.compile("day=(\\d+),event_bucket=(\\d+)").matcher(stm);
        try {
            if (matcher.find()) {
                int day = Integer.parseInt(matcher.group(1));
                int bucket = Integer.parseInt(matcher.group(2));
                return Pair.of(day, bucket);
            }
        } catch (Exception e) {
            logger.warn("fail to parse partition info", e);
        }
        return null;
    }

    // 根据过滤条件和hash选择分区
    public static int partitionOfRecord(boolean historySatisfy, int eventBucket, int totalBucketCount, long hash) {
        // With eventBucket 10, totalBucketCount 4 and hash -23 (abs 23): history gives 23 % 6 + 4
        // = 9 (range 4..9), otherwise 23 % 4 = 3 (range 0..3).
        int partition = 0;
        if (totalBucketCount < 1) {
            // With no reserved buckets, all eventBucket partitions are shared: 23 % 10 = 3.
            partition = (int) (Math.abs(hash) % eventBucket);
        } else {
            if (historySatisfy) {
                partition = (int) (Math.abs(hash) % (eventBucket - totalBucketCount) + totalBucketCount);
            } else {
                partition = (int) (Math.abs(hash) % totalBucketCount);
            }
        }
        return partition;
    }

    private static final Logger logger = LoggerFactory.getLogger(PartitionUtil.class);
}
