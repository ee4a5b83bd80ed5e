package com.sensorsdata.platform.common.cache;

import org.springframework.cache.concurrent.ConcurrentMapCacheManager;

/**
 * In-process cache manager: each cache, created on first use, is a map in memory without expiry.
 */
public class MemoryCacheManager extends ConcurrentMapCacheManager {
}
