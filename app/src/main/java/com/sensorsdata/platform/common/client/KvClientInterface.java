/*
 * Contract of a key-value client: key builders plus string, hash, counter, expiry and scan calls
 * named after Redis commands. Every store call declares IOException for failures.
 */
package com.sensorsdata.platform.common.client;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.ScanResult;

/**
 * Key-value calls of a KV store client (RedisClient over Redis, Redis Cluster or SSDB).
 */
public interface KvClientInterface {

    String generateKey(String firstKey, String secondKey, int thirdKey);

    String generateKey(String firstKey, int secondKey);

    /**
     * One expiry in seconds applies to every pair in the map.
     */
    void msetex(Map<String, String> keyValues, int expSec) throws IOException;

    Long del(byte[][] keys) throws IOException;

    Long del(String[] keys) throws IOException;

    Long del(String key) throws IOException;

    /**
     * Binary and string variants of the same calls sit side by side; the binary ones take or
     * return raw bytes instead of strings.
     */
    String setexBinary(String key, byte[] value, int seconds) throws IOException;

    String setex(String key, String value, int seconds) throws IOException;

    /**
     * Returns a primitive long, unlike the Long of msetnx and del, so its result cannot be null.
     */
    long setnx(String key, String value) throws IOException;

    String set(String key, String value) throws IOException;

    String set(String key, byte[] value) throws IOException;

    String get(String key) throws IOException;

    byte[] getBinary(String key) throws IOException;

    List<byte[]> mget(byte[][] keys) throws IOException;

    List<String> mget(List<String> keys) throws IOException;

    List<String> mget(String[] keys) throws IOException;

    /**
     * A single array holds keys and values together, as its parameter name says.
     */
    String mset(String[] keysvalues) throws IOException;

    Long msetnx(String[] keysvalues) throws IOException;

    void expire(String key, int seconds) throws IOException;

    Long ttl(String key) throws IOException;

    boolean exists(String key) throws IOException;

    Long hset(String key, String field, String value) throws IOException;

    Long hincrBy(String key, String field, long delta) throws IOException;

    String hmsetBinary(String key, Map<byte[], byte[]> valueMap) throws IOException;

    String hmset(String key, Map<String, String> valueMap) throws IOException;

    Set<String> hkeys(String key) throws IOException;

    List<String> hmget(String key, String[] fields) throws IOException;

    List<byte[]> hmgetBinary(String key, byte[][] fields) throws IOException;

    Long hdel(String key, String[] fields) throws IOException;

    String hget(String key, String field) throws IOException;

    Map<String, String> hgetAll(String key) throws IOException;

    Map<byte[], byte[]> hgetAllBinary(String key) throws IOException;

    Long incr(String key) throws IOException;

    Long incrBy(String key, long increment) throws IOException;

    /**
     * Takes the previous ScanResult rather than a raw cursor, so each scan step passes the last
     * result back in.
     */
    ScanResult<Map.Entry<String, String>> hscan(String key, ScanResult<Map.Entry<String, String>> scanResult,
                                               Integer count) throws IOException;

    /**
     * Same as the scan above, with an added pattern argument.
     */
    ScanResult<Map.Entry<String, String>> hscan(String key, ScanResult<Map.Entry<String, String>> scanResult,
                                               Integer count, String pattern) throws IOException;
}
