package com.sensorsdata.platform.common.config;

import lombok.Getter;
import lombok.Setter;

/**
 * The "global" section of the settings file: whether the SSDB-typed RedisClient also writes what it
 * stores to ssdb_data_output_file (one JSON line per record, see SsdbKvToFileUtils).
 */
@Getter
@Setter
public class GlobalConfigInfo {
    private Boolean exportSsdbDataToFile;
    private String ssdbDataOutputFile;
}
