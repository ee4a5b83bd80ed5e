package com.sensorsdata.platform.common.config;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Connection settings of one KV client: the store kind, its "host:port" list, which entry is the
 * master, the password and the database index.
 */
@Getter
@Setter
public class KvClientConfig {

    public enum KvType {
        REDIS,
        SSDB,
        REDIS_CLUSTER
    }

    private KvType kvType;
    private List<String> serverList;
    private String password;
    private int masterIndex;
    private int dbIndex;
}
