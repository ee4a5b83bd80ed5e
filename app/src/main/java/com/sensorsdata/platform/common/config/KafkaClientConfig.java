/*
 * Holds the Kafka settings for the platform's topics as a mutable, Serializable bean: the broker
 * list, the main, extra-data, message, callback, profile and item topic names with their partition
 * counts, and extra consumer and producer property maps. Callers fill it through setters, or
 * rebuild it from text with fromJsonString, and read it back through getters. toJsonString and
 * fromJsonString both go through the shared Constants.DEFAULT_OBJECT_MAPPER, so the text format
 * depends on how that mapper is set up. No field is checked or validated here.
 */
package com.sensorsdata.platform.common.config;

import com.sensorsdata.platform.common.Constants;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 封装平台的Topic 信息
 *
 */
public class KafkaClientConfig implements Serializable {

    /**
     * Topic names and the broker list start as null and counts as 0 until a setter or parsed JSON
     * fills them.
     */
    private List<String> brokerList = null;
    private int partitionsCount = 0;
    private String topicName = null;

    private String extraDataTopicName = null;

    private String sfMsgTopicName;
    private Map<String, Object> extraConsumerProperties;
    private Map<String, Object> extraProducerProperties;
    private String channelCallbackTopicName;
    private int channelCallbackPartitionCount;
    private int partitionsForProfile = 0;
    private String itemTopicName = null;
    private int itemPartitionCount = 0;

    /**
     * Both extra-property maps start empty rather than null, so callers can read or add entries
     * without a null check. The two callback assignments repeat the values those fields would have
     * anyway.
     */
    public KafkaClientConfig() {
        this.extraConsumerProperties = new HashMap<>();
        this.extraProducerProperties = new HashMap<>();
        this.channelCallbackPartitionCount = 0;
        this.channelCallbackTopicName = null;
    }

    /**
     * The shared mapper's serialization failures surface as IOException, and nothing is caught
     * here.
     */
    public String toJsonString() throws IOException {
        return Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(this);
    }

    /**
     * Builds a fresh instance from text. Malformed input or a type mismatch comes back to the
     * caller as IOException, not as a partly filled object.
     */
    public static KafkaClientConfig fromJsonString(String jsonString) throws IOException {
        return Constants.DEFAULT_OBJECT_MAPPER.readValue(jsonString, KafkaClientConfig.class);
    }

    public List<String> getBrokerList() {
        return this.brokerList;
    }

    public int getPartitionsCount() {
        return this.partitionsCount;
    }

    public String getTopicName() {
        return this.topicName;
    }

    public String getExtraDataTopicName() {
        return this.extraDataTopicName;
    }

    public String getSfMsgTopicName() {
        return this.sfMsgTopicName;
    }

    /**
     * Returns the live map, not a copy. Entries a caller puts here change this config and appear
     * in later toJsonString output.
     */
    public Map<String, Object> getExtraConsumerProperties() {
        return this.extraConsumerProperties;
    }

    public Map<String, Object> getExtraProducerProperties() {
        return this.extraProducerProperties;
    }

    public String getChannelCallbackTopicName() {
        return this.channelCallbackTopicName;
    }

    public int getChannelCallbackPartitionCount() {
        return this.channelCallbackPartitionCount;
    }

    public int getPartitionsForProfile() {
        return this.partitionsForProfile;
    }

    public String getItemTopicName() {
        return this.itemTopicName;
    }

    public int getItemPartitionCount() {
        return this.itemPartitionCount;
    }

    /**
     * Stores the given list reference as is, so later changes the caller makes to the list show
     * through getBrokerList.
     */
    public void setBrokerList(List<String> brokerList) {
        this.brokerList = brokerList;
    }

    public void setPartitionsCount(int partitionsCount) {
        this.partitionsCount = partitionsCount;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public void setExtraDataTopicName(String extraDataTopicName) {
        this.extraDataTopicName = extraDataTopicName;
    }

    public void setSfMsgTopicName(String sfMsgTopicName) {
        this.sfMsgTopicName = sfMsgTopicName;
    }

    /**
     * Keeps the caller's map reference. Passing null replaces the empty map the constructor made,
     * so readers would then get null.
     */
    public void setExtraConsumerProperties(Map<String, Object> extraConsumerProperties) {
        this.extraConsumerProperties = extraConsumerProperties;
    }

    public void setExtraProducerProperties(Map<String, Object> extraProducerProperties) {
        this.extraProducerProperties = extraProducerProperties;
    }

    public void setChannelCallbackTopicName(String channelCallbackTopicName) {
        this.channelCallbackTopicName = channelCallbackTopicName;
    }

    public void setChannelCallbackPartitionCount(int channelCallbackPartitionCount) {
        this.channelCallbackPartitionCount = channelCallbackPartitionCount;
    }

    public void setPartitionsForProfile(int partitionsForProfile) {
        this.partitionsForProfile = partitionsForProfile;
    }

    public void setItemTopicName(String itemTopicName) {
        this.itemTopicName = itemTopicName;
    }

    public void setItemPartitionCount(int itemPartitionCount) {
        this.itemPartitionCount = itemPartitionCount;
    }

    /**
     * Lists every field in declaration order, including the full contents of both property maps.
     * Unset values print as "null" or 0.
     */
    public String toString() {
        return "KafkaClientConfig(brokerList=" + this.getBrokerList() + ", partitionsCount=" + this.getPartitionsCount() + ", topicName=" + this.getTopicName() + ", extraDataTopicName=" + this.getExtraDataTopicName() + ", sfMsgTopicName=" + this.getSfMsgTopicName() + ", extraConsumerProperties=" + this.getExtraConsumerProperties() + ", extraProducerProperties=" + this.getExtraProducerProperties() + ", channelCallbackTopicName=" + this.getChannelCallbackTopicName() + ", channelCallbackPartitionCount=" + this.getChannelCallbackPartitionCount() + ", partitionsForProfile=" + this.getPartitionsForProfile() + ", itemTopicName=" + this.getItemTopicName() + ", itemPartitionCount=" + this.getItemPartitionCount() + ")";
    }
}
