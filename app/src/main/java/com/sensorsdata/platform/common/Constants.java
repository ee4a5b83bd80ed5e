/*
 * Shared constants for the platform: name-validation patterns, built-in property names, Hadoop and
 * SSH settings, project defaults, and three preconfigured Jackson ObjectMappers. Each mapper is
 * built once in a static initializer when the class loads and is then shared by every caller, so
 * changing a mapper's configuration changes behaviour everywhere it is used. The private
 * constructor keeps the class from being instantiated.
 */
package com.sensorsdata.platform.common;

import com.sensorsdata.platform.common.config.ModuleInfo;
import com.sensorsdata.platform.common.data.CamelCaseToLowerCasePermitUnderscorePrefix;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

import shaded.com.fasterxml.jackson.annotation.JsonInclude;
import shaded.com.fasterxml.jackson.databind.DeserializationFeature;
import shaded.com.fasterxml.jackson.databind.MapperFeature;
import shaded.com.fasterxml.jackson.databind.ObjectMapper;
import shaded.com.fasterxml.jackson.databind.PropertyNamingStrategy;
import shaded.com.fasterxml.jackson.databind.SerializationFeature;

public class Constants {

    // 模块ID
    public static final ModuleInfo MONITOR_MODULE = new ModuleInfo(ProductType.SP, "monitor");

    /** 正则匹配条件. */
    public static final Pattern CHECK_EVENT_NAME_PATTERN = Pattern.compile(
            "^((?!^distinct_id$|^original_id$|^time$|^properties$|^id$|^first_id$|^second_id$|^users$|^events$"
                    + "|^event$|^user_id$|^date$|^datetime$)[a-zA-Z_$][a-zA-Z\\d_$]{0,99})$",
            Pattern.CASE_INSENSITIVE);

    /**
     * A property name must start with a letter and be followed by at most 99 letters, digits or
     * underscores; the &&[^\$] intersection rules out '$', so "user_age" matches but "$city" and
     * "9a" do not.
     */
    public static final Pattern CHECK_PROPERTY_NAME_PATTERN = Pattern.compile("^([a-zA-Z][a-zA-Z0-9_&&[^\\$]]{0,99})$",
            Pattern.CASE_INSENSITIVE);

    public static final String KUDU_NAMESPACE_DELIMITER = "::";
    public static final String KUDU_DATABASE_DELIMITER = ".";

    private Constants() {
    }

    /**
     * Mapper for API payloads: snake_case names, null fields left out of output, unknown input
     * fields ignored, and dates read and written as "yyyy-MM-dd HH:mm:ss" text.
     */
    public static final ObjectMapper API_OBJECT_MAPPER;

    static {
        API_OBJECT_MAPPER = new ObjectMapper();
        API_OBJECT_MAPPER.setPropertyNamingStrategy(PropertyNamingStrategy.SNAKE_CASE);
        API_OBJECT_MAPPER.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // setConfig replaces the whole deserialization config, so the chain starts from the
        // current config to keep the naming and inclusion settings made above.
        API_OBJECT_MAPPER.setConfig(API_OBJECT_MAPPER.getDeserializationConfig()
                .without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .with(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")));
        // With WRITE_DATES_AS_TIMESTAMPS off, Date values are written through the pattern as
        // strings instead of epoch numbers.
        API_OBJECT_MAPPER.setConfig(API_OBJECT_MAPPER.getSerializationConfig()
                .with(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"))
                .without(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS));
        // With default view inclusion off, a property that has no @JsonView annotation is excluded
        // whenever serialization runs with an active view.
        API_OBJECT_MAPPER.disable(MapperFeature.DEFAULT_VIEW_INCLUSION);
    }

    /**
     * General-purpose mapper: snake_case and tolerant of unknown fields, but unlike the API mapper
     * it keeps null fields and Jackson's default date handling.
     */
    public static final ObjectMapper DEFAULT_OBJECT_MAPPER;

    static {
        DEFAULT_OBJECT_MAPPER = new ObjectMapper();
        DEFAULT_OBJECT_MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        DEFAULT_OBJECT_MAPPER.setPropertyNamingStrategy(PropertyNamingStrategy.SNAKE_CASE);
    }

    /**
     * Custom naming strategy instance used only by the Kafka data mapper.
     */
    private static final CamelCaseToLowerCasePermitUnderscorePrefix KAFKA_DATA_JACKSON_NAMING_STRATEGY;
    /**
     * Mapper for Kafka data: ignores unknown fields and takes property names from the custom
     * strategy instead of SNAKE_CASE.
     */
    public static final ObjectMapper KAFKA_DATA_OBJECT_MAPPER;

    static {
        KAFKA_DATA_JACKSON_NAMING_STRATEGY = new CamelCaseToLowerCasePermitUnderscorePrefix();
        KAFKA_DATA_OBJECT_MAPPER = new ObjectMapper();
        KAFKA_DATA_OBJECT_MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        KAFKA_DATA_OBJECT_MAPPER.setPropertyNamingStrategy(KAFKA_DATA_JACKSON_NAMING_STRATEGY);
    }

    public static final String COMMON_EVENT_NAME = "$Anything";
    public static final String SIMULATE_PROJECT = "internal_simulate_project";
    public static final String KAFKA_OFFSET = "$kafka_offset";

    /** 系统内置字段. */
    public static final String EVENT_RECEIVE_TIME = "$receive_time";

    public static final String DEVICE_ID_LIST_NAME = "$device_id_list";
    public static final String PROFILE_IS_DELETED = "$is_deleted";
    public static final String PROFILE_UPDATE_TIME = "$update_time";
    public static final String ITEM_IS_VALID = "$is_valid";
    /**
     * Same value as PROFILE_UPDATE_TIME, so the two cannot be told apart by value.
     */
    public static final String ITEM_UPDATE_TIME = "$update_time";
    /**
     * Same value as EVENT_RECEIVE_TIME.
     */
    public static final String ITEM_RECEIVE_TIME = "$receive_time";
    public static final String FIRST_VISIT_TIME = "$first_visit_time";
    public static final String HDFS_IMPORTER_BATCH_NAME = "$hdfs_import_batch_name";
    public static final String HEADER_PROJECT_NAME = "sensorsdata-project";
    public static final String DEVICE_ID_TIMESTAMP_SEPARATOR = ":";
    /**
     * Hadoop MapReduce keys for the map-task and reduce-task JVM options; FILE_ENC_UTF8 is a JVM
     * flag that can be appended to either value.
     */
    public static final String MAP_JAVA_OPTS = "mapreduce.map.java.opts";
    public static final String REDUCE_JAVA_OPTS = "mapreduce.reduce.java.opts";
    public static final String FILE_ENC_UTF8 = "-Dfile.encoding=UTF-8";
    /**
     * Format template with two %s slots, database then table: String.format(template, "db", "t")
     * gives "INVALIDATE METADATA db.t".
     */
    public static final String INVALIDATE_METADATA_TEMPLATE = "INVALIDATE METADATA %s.%s";
    /**
     * SSH connect settings: a 60-second timeout, up to 3 attempts, with an interval of 5 between
     * attempts.
     */
    public static final int SSH_CONNECT_TIMEOUT_SECONDS = 60;
    public static final int SSH_CONNECT_RETRY_TIMES = 3;
    public static final int SSH_CONNECT_RETRY_INTERVAL = 5;
    /**
     * The default project's id and name go together: id 1 and name "default".
     */
    public static final int DEFAULT_PROJECT_ID = 1;
    public static final String DEFAULT_PROJECT_NAME = "default";

    public static final ByteBuffer BOM_BYTES = ByteBuffer.wrap(new byte[] {(byte) 0xef, (byte) 0xbb, (byte) 0xbf});

    public static final String SENSORS_DATA_PROPERTY = "sensors_data.property";
}
