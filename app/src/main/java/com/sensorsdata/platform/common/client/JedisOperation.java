package com.sensorsdata.platform.common.client;

import redis.clients.jedis.JedisCommands;

/**
 * One attempt of a RedisClient command on a pooled Jedis or on the shared JedisCluster.
 */
@FunctionalInterface
interface JedisOperation<R> {
    R operate(JedisCommands jedisCommands);
}
