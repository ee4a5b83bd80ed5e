package com.sensorsdata.analytics.batchloader.utils;

/**
 * Sampling groups split the users into 64 parts for sampled queries. A user's group is its user
 * id modulo 64 (0 to 63, negative ids included).
 */
public class SamplingGroupUtil {
    public static final int SAMPLING_GROUP_COUNT = 64;
    private static final String PARQUET_SUFFIX = ".parquet";

    private SamplingGroupUtil() {
    }

    public static int getSamplingGroup(long userId) {
        return Math.floorMod(userId, SAMPLING_GROUP_COUNT);
    }

    /**
     * Puts a file's sampling-group range into its name, before ".parquet" when it has that suffix:
     * ("a/x.parquet", 3, 7) gives "a/x_sg3-7.parquet".
     */
    public static String getFileNameWithSGRange(String path, long min, long max) {
        String base = path.endsWith(PARQUET_SUFFIX) ? path.substring(0, path.length() - PARQUET_SUFFIX.length()) : path;
        return base + "_sg" + min + "-" + max + (base.equals(path) ? "" : PARQUET_SUFFIX);
    }
}
