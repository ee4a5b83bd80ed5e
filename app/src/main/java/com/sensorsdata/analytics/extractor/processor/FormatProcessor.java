/*
 * Checks and rewrites the property values of one parsed record in place. process walks the
 * properties once: profile_append records need every value to be an array and profile_increment
 * records every value to be a number; arrays over 500 elements or with non-string elements reject
 * the record; strings are cut to a byte budget and have control delimiters replaced by spaces; and
 * out-of-range numbers are removed. Rewritten values are collected during the walk and set on the
 * record after it, while removals go through the iterator itself. configure replaces the two
 * default string byte limits and must run before process for them to apply.
 */
package com.sensorsdata.analytics.extractor.processor;

import com.sensorsdata.analytics.extractor.common.Configurable;
import com.sensorsdata.analytics.extractor.common.Configuration;
import com.sensorsdata.analytics.extractor.common.LogEntry;
import com.sensorsdata.analytics.extractor.common.RecordType;
import com.sensorsdata.analytics.extractor.service.BadRecordProcessor;
import com.sensorsdata.platform.common.Constants;
import com.sensorsdata.platform.common.ErrorCode;
import com.sensorsdata.platform.common.utils.StrBuilderPool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.text.StrBuilder;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.fasterxml.jackson.databind.JsonNode;
import shaded.com.fasterxml.jackson.databind.node.ArrayNode;
import shaded.com.fasterxml.jackson.databind.node.BigIntegerNode;
import shaded.com.fasterxml.jackson.databind.node.DoubleNode;
import shaded.com.fasterxml.jackson.databind.node.JsonNodeType;
import shaded.com.fasterxml.jackson.databind.node.LongNode;
import shaded.com.fasterxml.jackson.databind.node.TextNode;

public class FormatProcessor implements Configurable {
    /**
     * Returns true to let the record continue, or false after passing it to BadRecordProcessor
     * with an error code; the first failing property decides the code. On a false return, numbers
     * already removed stay removed, but the collected string and array rewrites are not applied.
     */
    public boolean process(LogEntry record) throws Exception {
        // profile_unset records skip every check and change.
        if (record.getType() == RecordType.PROFILE_UNSET) {
            return true;
        }

        boolean truncated = false;
        boolean numberPropertyOverflow = false;
        // Created only when some value changes; if it stays null, the write-back step is skipped
        // entirely.
        List<Pair<String, JsonNode>> listNeedReset = null;
        Iterator<Map.Entry<String, JsonNode>> iterator = record.getProperties().fields();
        while (iterator.hasNext()) {
            Map.Entry<String, JsonNode> entry = iterator.next();
            String key = entry.getKey();
            JsonNode value = entry.getValue();

            JsonNodeType jsonNodeType = value.getNodeType();
            // The record-type checks run for each property before the type switch, so a single
            // property of the wrong type rejects the whole record.
            if (record.getType() == RecordType.PROFILE_APPEND && jsonNodeType != JsonNodeType.ARRAY) {
                record.setDebugLog("Record type 'profile_append' property must be LIST, property '" + key + "' type is '" + jsonNodeType + "'");
                LOG.warn("{}, record: {}", record.getDebugLog(), record);
                BadRecordProcessor.dealWithBadRecord(record, ErrorCode.PROPERTY_IN_PROFILE_APPEND_MUST_BE_LIST);
                return false;
            }

            if (record.getType() == RecordType.PROFILE_INCREMENT
                    && jsonNodeType != JsonNodeType.NUMBER) {
                record.setDebugLog("Record type 'profile_increment' property " +
                        "must be NUMBER, property '" + key + "' type is '" + jsonNodeType + "'");
                LOG.warn("{}, record: {}", record.getDebugLog(), record);
                BadRecordProcessor.dealWithBadRecord(record, ErrorCode.PROPERTY_IN_PROFILE_INCREMENT_MUST_BE_NUMBER);
                return false;
            }

            switch (jsonNodeType) {
                case STRING:
                    boolean valueTruncated = false;
                    // $element_selector strings are kept exactly as they are, neither truncated
                    // nor cleaned.
                    if ("$element_selector".equals(key)) {
                        continue;
                    }
                    String originalStr = value.asText();
                    // 默认 255，item 记录默认 1024 * 1024
                    String str = truncateStringByBytesLimit(originalStr, record.isItemRecord()
                            ? itemStringTruncateThreshold : stringTruncateThreshold);
                    // A reference comparison is enough here because truncateStringByBytesLimit
                    // returns the very same instance when no cut is needed.
                    if (originalStr != str) {
                        truncated = true;
                        valueTruncated = true;
                        originalStr = str;
                    }

                    String result = dealWithHiveDelimiter(originalStr);
                    // dealWithHiveDelimiter returns null when there is nothing to replace, so a
                    // string that was only truncated falls back to its truncated text and is still
                    // written back.
                    if (result == null && valueTruncated) {
                        result = originalStr;
                    }
                    if (result != null) {
                        if (listNeedReset == null) {
                            listNeedReset = new ArrayList<>();
                        }

                        listNeedReset.add(new ImmutablePair<>(key, TextNode.valueOf(result)));
                    }
                    break;

                case ARRAY:
                    ArrayNode needResetArrayNode = null;
                    int size = value.size();
                    // A list with more than 500 elements rejects the whole record rather than
                    // being shortened.
                    if (size > 500) {
                        record.setDebugLog("List property " + key + " element size " + size + " exceed max size "
                                + 500 + ".");
                        LOG.warn("{}, record: {}", record.getDebugLog(), record);
                        BadRecordProcessor.dealWithBadRecord(record, ErrorCode.LIST_ELEMENT_SIZE_EXCEED);
                        return false;
                    }

                    // The new array is built only from the first changed element on: at that point
                    // elements 0..i-1 are copied in, and from then on every element, changed or
                    // not, is appended, so order and length are kept. For example, with
                    // ["a","b\nc","d"], the new array receives "a", then "b c", then "d".
                    for (int i = 0; i < size; i++) {
                        JsonNode listValue = value.get(i);
                        if (!listValue.getNodeType().equals(JsonNodeType.STRING)) {
                            record.setDebugLog("Value in array property must be string, please check property: " + key);
                            LOG.warn("{}, record: {}", record.getDebugLog(), record);
                            BadRecordProcessor.dealWithBadRecord(record, ErrorCode.VALUE_IN_LIST_MUST_BE_STRING);
                            return false;
                        }
                        // Element truncation is logged here for each element and does not set
                        // truncated, so a changed array alone does not trigger the summary log
                        // below.
                        boolean elementTruncated = false;
                        // 列表中的字符串固定按 255 字节截断
                        String originalListValue = listValue.asText();
                        String newListValue = truncateStringByBytesLimit(originalListValue, 255);
                        if (originalListValue != newListValue) {
                            LOG.info("String in list too long, truncate to max length: {}, original: {}",
                                    255, originalListValue);
                            elementTruncated = true;
                            originalListValue = newListValue;
                        }

                        String listStr = dealWithHiveDelimiter(originalListValue);
                        if (listStr == null && elementTruncated) {
                            listStr = originalListValue;
                        }
                        if (listStr != null) {
                            if (needResetArrayNode == null) {
                                needResetArrayNode = Constants.DEFAULT_OBJECT_MAPPER.createArrayNode();
                                for (int j = 0; j < i; j++) {
                                    needResetArrayNode.add(value.get(j));
                                }
                            }

                            needResetArrayNode.add(TextNode.valueOf(listStr));

                        } else {
                            if (needResetArrayNode != null) {
                                needResetArrayNode.add(listValue);
                            }
                        }
                    }
                    if (needResetArrayNode != null) {
                        if (listNeedReset == null) {
                            listNeedReset = new ArrayList<>();
                        }
                        listNeedReset.add(new ImmutablePair<>(key, needResetArrayNode));
                    }
                    break;

                case NUMBER:
                    // Long and double values beyond ±9e15 and every BigIntegerNode count as
                    // overflow; other numeric node types pass without a check.
                    boolean overflow = false;
                    if (value instanceof LongNode) {
                        long v = value.asLong();
                        if (v > 9000000000000000L || v < -9000000000000000L) {
                            overflow = true;
                        }
                    } else if (value instanceof DoubleNode) {
                        double v = value.doubleValue();
                        if (v > 9E15 || v < -9E15) {
                            overflow = true;
                        }
                    } else if (value instanceof BigIntegerNode) {
                        // 16 位以上整数存在精度丢失，remove
                        overflow = true;
                    }

                    if (overflow) {
                        record.setDebugLog("Number property '" + key + "' value '" + value.asText() + "' overflow");
                        // The flag reports the record as bad only once, however many numbers
                        // overflow; each overflowing property is still logged and removed, and the
                        // record itself continues.
                        if (!numberPropertyOverflow) {
                            BadRecordProcessor.dealWithBadRecord(record, ErrorCode.NUMBER_PROPERTY_OVERFLOW);
                            numberPropertyOverflow = true;
                        }
                        LOG.warn("Number property {} value '{}' overflow, property will be removed.", key, value.asText());
                        // Removing through the iterator is the only change made to the properties
                        // during the walk.
                        iterator.remove();
                    }

                    break;
            }
        }

        if (listNeedReset != null) {
            // log
            if (truncated) {
                StrBuilderPool.StrBuilderNode builderNode = StrBuilderPool.getInstance();
                for (Pair<String, JsonNode> pair : listNeedReset) {
                    // A separator goes before every key except when the builder is still empty.
                    if (builderNode.length() != 0) {
                        builderNode.append(", ");
                    }
                    builderNode.append(pair.getKey());
                }
                LOG.info("String property with hive delimiter or too long, properties: [{}], logEntry: {}", builderNode.build(), record);
            }

            for (Pair<String, JsonNode> pair : listNeedReset) {
                // set replaces the value already stored under the same key.
                record.getProperties().set(pair.getKey(), pair.getValue());
            }
        }

        return true;
    }

    /**
     * Returns null when value holds no character in 0x00–0x04 and no 0x0A; otherwise it returns a
     * copy with each such character replaced by a space, so "a\nb" becomes "a b". value must not
     * be null.
     */
    public static String dealWithHiveDelimiter(String value) {
        int end = -1;
        // check if value contain Hive delimiter
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch <= 0x04 || ch == 0x0A) {
                end = i;
                break;
            }
        }

        if (end == -1) {
            return null;
        } else {
            // setCharAt uses value's own indices, so this relies on the pooled builder holding
            // nothing but the appended value.
            StrBuilder sb = StrBuilderPool.getInstance();
            sb.append(value);
            for (int i = end; i < value.length(); i++) {
                char ch = value.charAt(i);
                if (ch <= 0x04 || ch == 0x0A) {
                    sb.setCharAt(i, ' ');
                }
            }
            return sb.toString();
        }
    }

    /**
     * Counts UTF-8 bytes one char at a time. If the total fits within threshold, the same instance
     * is returned. Otherwise the result is the longest fitting prefix plus '$', and it never
     * exceeds threshold bytes.
     */
    public static String truncateStringByBytesLimit(String originalStr, int threshold) {
        int len = originalStr.length();
        // 如果字符串 string 的长度比阈值的 1/6 还小，肯定不会超过阈值
        if (len < threshold / 6) {
            return originalStr;
        }

        int bytesCount = 0;
        boolean matched = true;
        int matchedIndex = -1;
        int oldBytesCount = 0;
        for (int i = 0; i < len; i++) {
            char ch = originalStr.charAt(i);
            // The byte counts 1, 2, 4 for a surrogate pair, and 3 otherwise match UTF-8 encoded
            // lengths.
            if (ch <= 0x7F) {
                bytesCount += 1;
            } else if (ch <= 0x7FF) {
                bytesCount += 2;
            } else if (Character.isHighSurrogate(ch)) {
                // A surrogate pair counts as 4 bytes, and the low half is skipped. matchedIndex
                // then records the low half's index, so the pair is kept or cut as a whole.
                bytesCount += 4;
                ++i;
            } else {
                bytesCount += 3;
            }

            // oldBytesCount and matchedIndex always describe the longest prefix that still fits.
            if (bytesCount > threshold) {
                matched = false;
                break;
            } else {
                oldBytesCount = bytesCount;
                matchedIndex = i;
            }
        }

        if (matched) {
            return originalStr;
        } else {
            // 因为固定加一个 '$' 符号，所以在最长的情况下，末尾应该正好是 threshold
            if (oldBytesCount == threshold) {
                // Stepping back two drops a whole surrogate pair, never half of one. For example,
                // with threshold 5 and "abcdefg", the prefix "abcde" fills exactly 5 bytes, so it
                // shrinks to "abcd" and the result is "abcd$".
                matchedIndex -= Character.isLowSurrogate(originalStr.charAt(matchedIndex)) ? 2 : 1;
            }

            // A new string is always built here, which is what lets callers detect truncation by
            // reference.
            return StrBuilderPool.getInstance().append(originalStr, 0, matchedIndex + 1).append('$').toString();
        }
    }

    /**
     * Byte limits used by default: 255 for ordinary string properties and 1048576 for item
     * records.
     */
    private int stringTruncateThreshold = 255;
    private int itemStringTruncateThreshold = 1048576;

    @Override
    public boolean configure(Configuration configuration) throws Exception {
        // The larger of the two configured string limits wins.
        stringTruncateThreshold = Math.max(configuration.getStringByteSizeTruncateThreshold(),
                configuration.getStringByteSizeTruncateThresholdCluster());
        itemStringTruncateThreshold = configuration.getItemStringByteSizeTruncateThreshold();
        return true;
    }

    private static final Logger LOG = LoggerFactory.getLogger(FormatProcessor.class);
}
