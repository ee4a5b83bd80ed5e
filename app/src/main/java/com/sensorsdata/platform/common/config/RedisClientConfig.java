package com.sensorsdata.platform.common.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * The "redis" section of the settings file. type is single, cluster or ssdb (any case; none means
 * cluster); redis_list holds "host:port" entries, of which single and ssdb use the one at
 * master_index; password may be left out. databases gives a database index its own section, e.g.
 * {"4": {"type": "ssdb", "redis_list": ["127.0.0.1:8888"]}}; an index without one uses this section.
 */
@Setter
public class RedisClientConfig {
    @Getter
    private String type;
    @Getter
    private List<String> redisList;
    @Getter
    private int masterIndex;
    @Getter
    private String password;
    private Map<Integer, RedisClientConfig> databases = new HashMap<>();

    public RedisClientConfig getDatabaseConfig(int index) {
        return databases.getOrDefault(index, this);
    }
}
