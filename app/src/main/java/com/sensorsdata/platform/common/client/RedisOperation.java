package com.sensorsdata.platform.common.client;

import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;

/**
 * Queues one command with its arguments on a pipeline.
 */
@FunctionalInterface
interface RedisOperation<T> {
    Response<T> operate(Pipeline pipeline, String[] args);
}
