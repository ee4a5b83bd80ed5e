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

    private ExtractorConstants() {
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(ExtractorConstants.class);

    // major.minor
    public static final String VERSION = "1.14";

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

    public static final String STR_JOIN_ITEM = "$item_join";

    public static final String STR_IMPORT_JOIN = "$import_join";

    // item_type/item_id
    public static final String STR_ITEM_TYPE = "item_type";

    public static final String STR_ITEM_ID = "item_id";

    // idmap_reason
    public static final String IDMAP_REASON = "idmap_reason";

    public static final String STR_LOGIN_ID = "login_id";

    public static final String STR_ANONYMOUS_ID = "anonymous_id";

    public static final String STR_RAW_ORIGINAL_ID = "raw_original_id";

    public static final String STR_REAL_ORIGINAL_ID = "real_original_id";

    public static final String STR_ORIGINAL_TYPE = "original_type";

    public static final String STR_DEVICE_ID = "device_id";

    public static final String STR_IS_LOGIN_ID = "is_login_id";

    // reprocess
    public static final String STR_REPROCESS = "reprocess";

    // $is_login_id && $idmap_reason
    public static final String PROPERTY_IS_LOGIN_ID = '$' + STR_IS_LOGIN_ID;
    public static final String PROPERTY_IDMAP_REASON = '$' + IDMAP_REASON;

    public static final String PROPERTY_TRACK_SIGNUP_ORIGINAL_ID = '$' + "track_signup_original_id";

    public static final String STR_HYBRID_H5 = "_hybrid_h5";

    public static final String CONFIGURATION_LOADER_EXTRACTOR_ZK_PATH = "server_conf/extractor";

    public static final int KAFKA_TELESCOPE_GET_METADATA_TIMEOUT = 100000;

    public static final int KAFKA_TELESCOPE_GET_METADATA_BUFFER_SIZE = 64 * 1024;

    /**
     * This is decimal, 8 × 1000 × 1000 = 8,000,000, not 8 × 1024 × 1024; the metadata buffer above
     * is binary, 64 × 1024 = 65,536.
     */
    public static final int KAFKA_TELESCOPE_GET_DATA_FETCH_SIZE = 8 * 1000 * 1000;

    /**
     * 3 × 8,000,000 = 24,000,000, so this buffer holds three full fetches.
     */
    public static final int KAFKA_MESSAGE_BUFFER_SIZE = 3 * KAFKA_TELESCOPE_GET_DATA_FETCH_SIZE;

    public static final String PROGRESS_KEY_IN_LOGENTRY_EXTRACTOR = "extractor";

    public static final String PROGRESS_KEY_IN_LOGENTRY_LOGAGENT = "la";

    public static final ObjectWriter DEFAULT_OBJECT_NODE_WRITER = Constants.DEFAULT_OBJECT_MAPPER.writerFor(ObjectNode.class);

    public static final String KAFKA_STORE_SERIALIZER = "org.apache.kafka.common.serialization.StringSerializer";

    public static final Set<String> RESERVED_PROPERTY_NAME_SET;

    /**
     * This never throws. On any write failure it logs a warning and returns the literal text
     * SERIALIZE_FAILED, so callers must not treat the result as valid JSON.
     */
    public static String objectNodeToString(ObjectNode objectNode) {
        try {
            return DEFAULT_OBJECT_NODE_WRITER.writeValueAsString(objectNode);
        } catch (Exception e) {
            LOGGER.warn("write ObjectNode to string failed", e);
        }

        return "SERIALIZE_FAILED";
    }

    public static final String NGINX_LOG_PARSER_LOG_SEPARATOR = "\" ++_ \"";

    public static final String EXTRACTOR_MODULE_NAME = "extractor";

    static {
        // A load factor of 0.1 with capacity 256 gives a resize threshold of about 25, so the 13
        // names below fit without rehashing and buckets stay sparse.
        Set<String> set = new HashSet<>(256, 0.1f);

        set.add("distinct_id");
        set.add("original_id");
        set.add("time");
        set.add("properties");
        set.add("id");
        set.add("first_id");
        set.add("second_id");
        set.add("users");
        set.add("events");
        set.add("event");
        set.add("user_id");
        set.add("date");
        set.add("datetime");

        // This view is read-only; an add on it throws UnsupportedOperationException.
        RESERVED_PROPERTY_NAME_SET = Collections.unmodifiableSet(set);
    }

    public static final ObjectReader OBJECT_READER_FOR_MAP = Constants.DEFAULT_OBJECT_MAPPER.readerFor(Map.class);
    public static final ObjectReader OBJECT_READER_FOR_OBJECT = Constants.DEFAULT_OBJECT_MAPPER.readerFor(Object.class);

    // fake distinct id
    public static final TextNode FAKE_DISTINCT_ID_NODE = TextNode.valueOf("FAKE_ID");


    /**
     * The same seed always picks the same entry. Values may be separated by any of ';', ',', space
     * or tab, and empty pieces are dropped. For example, "a;b, c" gives [a, b, c], and a seed
     * hashing to 7 picks 7 % 3 = 1, which is "b".
     */
    public static String chooseOneBySeed(String multiValue, String seed) {
        String[] sets = StringUtils.split(multiValue, ";, \t");

        // The remainder is taken before abs, so the result lies in 0..length-1 even for a negative
        // hashCode. With no values, length is 0 and this throws ArithmeticException.
        int index = Math.abs(seed.hashCode() % sets.length);

        String res = sets[index];
        return res.trim();
    }

    private static final String DEBUG_DEVICE_INFO_PREFIX = "DebugDeviceInfo";

    // channel (utm_*) preset property names
    public static final Set<String> CHANNEL_PRESET_PROPERTY_NAME;
    static {
        Set<String> chNames = new HashSet<>(Arrays.asList(new String[]{"utm_source", "utm_medium", "utm_term", "utm_content", "utm_campaign"}));

        CHANNEL_PRESET_PROPERTY_NAME = Collections.unmodifiableSet(chNames);
    }


    /**
     * For project id "3" this gives "DebugDeviceInfo_3".
     */
    public static String generateDebugDeviceInfoKey(String projectId) {
        return StrBuilderPool.getInstance()
            .append(DEBUG_DEVICE_INFO_PREFIX)
            .append('_')
            .append(projectId)
            .toString();
    }

    // subscriber sub config parent path
    public static final String SUBSCRIBER_PARENT_PATH = "data_subscriber";
    private static final String DATA_SUBSCRIBER_PREFIX = "DataSubscriber";
    /**
     * For project id "3" this gives "DataSubscriber_3".
     */
    static public String generateDataSubscriberKey(String projectId) {
        return StrBuilderPool.getInstance()
            .append(DATA_SUBSCRIBER_PREFIX)
            .append('_')
            .append(projectId)
            .toString();
    }
}
