/*
 * Holds the extractor's shared string keys, reserved names, Kafka sizes and reusable Jackson
 * readers and writers, plus small helpers built on them. objectNodeToString serializes through the
 * shared ObjectNode writer and returns a marker string on failure. Two key builders prefix a token
 * with a fixed label, and chooseOneBySeed picks one entry from a delimited list in a way fixed by
 * the seed. The reserved-name and channel-name sets are built once at class load and cannot be
 * modified.
 */
package com.sensorsdata.analytics.extractor.common;

import com.sensorsdata.platform.common.Constants;
import com.sensorsdata.platform.common.utils.StrBuilderPool;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.fasterxml.jackson.databind.ObjectReader;
import shaded.com.fasterxml.jackson.databind.ObjectWriter;
import shaded.com.fasterxml.jackson.databind.node.ObjectNode;
import shaded.com.fasterxml.jackson.databind.node.TextNode;

public class ExtractorConstants {
    /**
     * The private constructor blocks instantiation, so members are reached only statically.
     */
    private ExtractorConstants() {
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(ExtractorConstants.class);

    /*
     * |----------------------------- Version -----------------------------|
     */

    // major.minor
    public static final String VERSION = "1.14";

    /*
     * |----------------------------- DataFormat -----------------------------|
     */

    /** the field name of distinct_id in TrackProperties */
    public static final String STR_DISTINCT_ID = "distinct_id";
    public static final String STR_ORIGINAL_ID = "original_id";
    public static final String STR_PROJECT = "project";
    public static final String STR_UNKNOWN = "unknown";
    public static final String STR_TOKEN = "token";

    public static final String STR_PRESET_LIB_VERSION = "$lib_version";
    public static final String STR_PRESET_APP_VERSION = "$app_version";

    public static final String STR_PROPERTIES = "properties";
    public static final String STR_EVENT = "event";
    public static final String STR_TIME = "time";
    public static final String STR_TYPE = "type";
    public static final String STR_STLS = "stls";

    public static final String STR_IP = "$ip";
    public static final String STR_USER_AGENT = "$user_agent";

    public static final String CHANNEL_NAME_KEY = "channel_name";

    public static final String SENSORS_DATA_IMPORT_KEYS = "$sd_import_keys";

    public static final String STR_JOIN_ITEM = "$item_join";
    public static final String STR_IMPORT_JOIN = "$import_join";
    // item_type/item_id
    public static final String STR_ITEM_TYPE = "item_type";
    public static final String STR_ITEM_ID = "item_id";

    // idmap_reason
    public static final String IDMAP_REASON = "idmap_reason";
    public static final String STR_IOS = "iOS";
    public static final String STR_ANDROID = "Android";

    public static final String STR_LOGIN_ID = "login_id";
    public static final String STR_ANONYMOUS_ID = "anonymous_id";
    public static final String STR_TRACK = "track";
    public static final String STR_TRACK_SIGNUP = "track_signup";
    public static final String STR_ORIGINAL_TYPE = "original_type";
    public static final String STR_RAW_ORIGINAL_ID = "raw_original_id";
    public static final String STR_REAL_ORIGINAL_ID = "real_original_id";
    public static final String STR_DEVICE_ID = "device_id";
    public static final String STR_IS_LOGIN_ID = "is_login_id";

    // reprocess
    public static final String STR_REPROCESS = "reprocess";

    // $is_login_id && $idmap_reason
    public static final String PROPERTY_IS_LOGIN_ID = '$' + STR_IS_LOGIN_ID;
    /**
     * The char-plus-String concatenation yields "$idmap_reason"; likewise PROPERTY_IS_LOGIN_ID is
     * "$is_login_id" and the next constant is "$track_signup_original_id".
     */
    public static final String PROPERTY_IDMAP_REASON = '$' + IDMAP_REASON;
    public static final String PROPERTY_TRACK_SIGNUP_ORIGINAL_ID = '$' + "track_signup_original_id";
    public static final String STR_HYBRID_H5 = "_hybrid_h5";

    /*
     * |----------------------------- Zookeeper -----------------------------|
     */
    public static final String CONFIGURATION_LOADER_EXTRACTOR_ZK_PATH = "server_conf/extractor";

    /*
     * |----------------------------- Kafka -----------------------------|
     */

    public static final int KAFKA_TELESCOPE_GET_METADATA_TIMEOUT = 100 * 1000; // KAFKA_TELESCOPE_GET_METADATA_TIMEOUT ms
    public static final int KAFKA_TELESCOPE_GET_METADATA_BUFFER_SIZE = 64 * 1024; // socket buffer size
    public static final int KAFKA_TELESCOPE_GET_DATA_FETCH_SIZE = 8000000; // fetch size
    public static final int KAFKA_MESSAGE_BUFFER_SIZE = 24000000;

    /*
     * |----------------------------- Progress -----------------------------|
     */
    /** LogAgent put this key in LogEntry to identity a special LogEntry representing a Progress */
    public static final String PROGRESS_KEY_IN_LOGENTRY_EXTRACTOR = "extractor";
    /** default key name of in LogEntry to identity a special LogEntry representing a Progress */
    public static final String PROGRESS_KEY_IN_LOGENTRY_LOGAGENT = "la";

    /**
     * Built once from the platform's shared mapper and reused by objectNodeToString, so calls do
     * not create a new writer each time.
     */
    public static final ObjectWriter DEFAULT_OBJECT_NODE_WRITER =
            Constants.DEFAULT_OBJECT_MAPPER.writerFor(ObjectNode.class);

    /**
     * Any serialization error is logged as a warning and turned into the literal
     * "SERIALIZE_FAILED", so callers always receive a string and must check for that marker if
     * they need to tell a failure apart.
     */
    public static String objectNodeToString(ObjectNode objectNode) {
        try {
            return DEFAULT_OBJECT_NODE_WRITER.writeValueAsString(objectNode);
        } catch (Exception e) {
            LOGGER.warn("write ObjectNode to string failed", e);
            return "SERIALIZE_FAILED";
        }
    }

    public static final String CHANNEL_INFO_REDIS_KEY = "channel_track_info";

    public static final String KAFKA_STORE_SERIALIZER = "org.apache.kafka.common.serialization.StringSerializer";

    /**
     * Filled in the static block below and wrapped as unmodifiable, so any add or remove throws
     * UnsupportedOperationException.
     */
    public static final Set<String> RESERVED_PROPERTY_NAME_SET;

    static {
        // With capacity 256 and load factor 0.1 the resize threshold is about 25 entries, so the
        // 13 names added here fit without any rehash and the buckets stay sparse for lookups.
        final Set<String> reservedNames = new HashSet<String>(256, 0.1F);
        reservedNames.add("distinct_id");
        reservedNames.add("original_id");
        reservedNames.add("time");
        reservedNames.add("properties");
        reservedNames.add("id");
        reservedNames.add("first_id");
        reservedNames.add("second_id");
        reservedNames.add("users");
        reservedNames.add("events");
        reservedNames.add("event");
        reservedNames.add("user_id");
        reservedNames.add("date");
        reservedNames.add("datetime");
        RESERVED_PROPERTY_NAME_SET = Collections.unmodifiableSet(reservedNames);
    }

    public static final String NGINX_LOG_PARSER_LOG_SEPARATOR = "\" ++_ \"";
    public static final String EXTRACTOR_MODULE_NAME = "extractor";

    /**
     * Shared readers that turn JSON into a Map, or into plain Java maps, lists and values, each
     * built once from the same shared mapper.
     */
    public static final ObjectReader OBJECT_READER_FOR_MAP =
            Constants.DEFAULT_OBJECT_MAPPER.readerFor(Map.class);

    public static final ObjectReader OBJECT_READER_FOR_OBJECT =
            Constants.DEFAULT_OBJECT_MAPPER.readerFor(Object.class);

    // fake distinct id
    public static final TextNode FAKE_DISTINCT_ID_NODE = TextNode.valueOf("FAKE_ID");

    private static final String DEBUG_DEVICE_INFO_PREFIX = "DebugDeviceInfo";

    // channel (utm_*) preset property names
    public static final Set<String> CHANNEL_PRESET_PROPERTY_NAME =
            Collections.unmodifiableSet(
                    new HashSet<String>(
                            Arrays.asList(
                                    "utm_source", "utm_medium", "utm_term", "utm_content", "utm_campaign")));

    /**
     * Joins the fixed prefix, an underscore and the token, so token "abc" gives
     * "DebugDeviceInfo_abc".
     */
    public static String generateDebugDeviceInfoKey(String token) {
        return StrBuilderPool.getInstance()
                .append(DEBUG_DEVICE_INFO_PREFIX)
                .append('_')
                .append(token)
                .toString();
    }

    /**
     * Maps the same seed to the same entry every time, which spreads different seeds across the
     * listed entries. Precondition: src must yield at least one token.
     */
    public static String chooseOneBySeed(String src, String seed) {
        // Every character of ";, \t" acts as a separator, and adjacent separators produce no empty
        // tokens, so "a; b,,c" splits into the three parts a, b and c.
        String[] parts = StringUtils.split(src, ";, \t");
        // The remainder lies between -(length-1) and length-1, and abs folds negatives back into
        // range; for example, hashCode -7 with 3 parts gives -1 and then index 1.
        int index = Math.abs(seed.hashCode() % parts.length);
        // trim removes any remaining whitespace, such as newlines, that is not in the separator
        // set.
        return parts[index].trim();
    }

    // subscriber sub config parent path
    public static final String SUBSCRIBER_PARENT_PATH = "data_subscriber";
    private static final String DATA_SUBSCRIBER_PREFIX = "DataSubscriber";

    /**
     * Same pattern as the debug key: token "abc" gives "DataSubscriber_abc".
     */
    public static String generateDataSubscriberKey(String token) {
        return StrBuilderPool.getInstance()
                .append(DATA_SUBSCRIBER_PREFIX)
                .append('_')
                .append(token)
                .toString();
    }
}
