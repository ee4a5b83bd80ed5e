package com.sensorsdata.platform.common;

import com.sensorsdata.platform.common.config.GlobalConfigInfo;
import com.sensorsdata.platform.common.config.RedisClientConfig;

import java.io.File;
import java.io.IOException;

import lombok.Getter;
import shaded.com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The platform settings, read once from one JSON settings file (snake_case keys):
 * <pre>
 * {"redis": {"type": "single", "redis_list": ["127.0.0.1:6379"]},
 *  "global": {"export_ssdb_data_to_file": false, "ssdb_data_output_file": "/tmp/ssdb.json"},
 *  "jdbc_url": "jdbc:h2:./meta", "jdbc_user": "sa", "jdbc_password": ""}
 * </pre>
 * "redis" is read by the RedisClient beans (see RedisClientConfig), "global" by
 * SsdbKvToFileUtils and the jdbc_* keys by CustomJdbcConfiguration (the metadata database).
 */
@Getter
public class ConfigManager {
    @JsonProperty("redis")
    private RedisClientConfig redisClientConfig;
    @JsonProperty("global")
    private GlobalConfigInfo globalConfigInfo;
    private String jdbcUrl;
    private String jdbcUser;
    private String jdbcPassword;

    public ConfigManager(String settingsFile) throws IOException {
        Constants.DEFAULT_OBJECT_MAPPER.readerForUpdating(this).readValue(new File(settingsFile));
    }
}
