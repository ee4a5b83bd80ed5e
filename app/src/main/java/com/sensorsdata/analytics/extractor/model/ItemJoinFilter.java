/*
 * Joins properties of an item, stored under a per-project Redis key, onto an event's property map.
 * The constructor parses a '#'-separated spec of item type, item id and an optional prefix or
 * property list. It derives the Redis key and picks one of two modes: copy every item field, or
 * copy only listed fields under their display names. joinToEvent then applies that mode to an
 * item's properties, writing into the event's log properties.
 */
package com.sensorsdata.analytics.extractor.model;

import com.sensorsdata.platform.common.RedisConstants;
import com.sensorsdata.platform.common.utils.StrBuilderPool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

import shaded.com.fasterxml.jackson.databind.JsonNode;
import shaded.com.fasterxml.jackson.databind.node.ObjectNode;

@ToString
@Getter
@Setter
@EqualsAndHashCode
public class ItemJoinFilter {

    /**
     * Namespace passed to RedisConstants.generateKey, so item keys differ from other keys built by
     * the same generator.
     */
    private static final String REDIS_KEY_PREFIX = "Item";

    /**
     * Fixed at construction from project id, item type and item id; the same triple always yields
     * the same key through generateRedisKey.
     */
    private String redisKey;
    private boolean isAll;
    /**
     * Stays null unless a third token is present and non-blank, so "book#1#" copies fields under
     * their own names.
     */
    private String prefix;
    /**
     * Built only for four-token specs and null otherwise; joinToEvent reads it only when isAll is
     * false, which the constructor sets only in that same case.
     */
    private List<ItemProperty> joinProperty;

    public ItemJoinFilter(String info, int projectId) throws IOException {
        // Empty tokens are kept so the token count selects the mode: "book#1" has 2, "book#1#p_"
        // has 3, "book#1##a,b:c" has 4, and any count above 4 is rejected below.
        String[] attr = StringUtils.splitPreserveAllTokens(info, '#');
        if (attr.length < 2) {
            throw new IOException("illegal item info");
        }
        String itemType = attr[0];
        String itemId = attr[1];
        if (StringUtils.isBlank(itemType) || StringUtils.isBlank(itemId)) {
            throw new IOException("ItemType or ItemId is Blank");
        }
        redisKey = generateRedisKey(projectId, itemType, itemId);
        switch (attr.length) {
            case 2:
                isAll = true;
                break;
            case 3:
                isAll = true;
                if (StringUtils.isNotBlank(attr[2])) {
                    prefix = attr[2];
                }
                break;
            case 4:
                isAll = false;
                joinProperty = new ArrayList<>();
                // split drops empty tokens and blank ones are skipped, so "a,,b" and "a, ,b" yield
                // two properties and a blank list joins nothing.
                String[] props = StringUtils.split(attr[3], ',');
                for (String prop : props) {
                    if (StringUtils.isNotBlank(prop)) {
                        joinProperty.add(new ItemProperty(prop.trim()));
                    }
                }
                break;
            default:
                throw new IOException("illegal item info");
        }
    }

    public void joinToEvent(ObjectNode properties, ObjectNode logProperties) {
        if (properties == null) {
            return;
        }
        if (isAll) {
            // 遍历map
            copyAllFields(properties, logProperties, prefix);
        } else {
            for (ItemProperty property : joinProperty) {
                String showName = property.getShowName();
                // Looked up by source name but written under the display name, so
                // "price:item_price" copies properties.price to logProperties.item_price; absent
                // fields are skipped rather than written as null.
                JsonNode value = properties.get(property.getPropertyName());
                if (value != null) {
                    logProperties.set(showName, value);
                }
            }
        }
    }

    private void copyAllFields(ObjectNode src, ObjectNode dst, String prefix) {
        Iterator<Map.Entry<String, JsonNode>> iterator = src.fields();
        while (iterator.hasNext()) {
            Map.Entry<String, JsonNode> entry = iterator.next();
            String key = entry.getKey();
            // With prefix "b_", a source field "name" is written as "b_name"; any key already in
            // dst with the resulting name is overwritten.
            if (prefix != null) {
                key = prefix + key;
            }
            dst.set(key, entry.getValue());
        }
    }

    public static String generateRedisKey(int projectId, String itemType, String itemId) {
        return RedisConstants.generateKey(REDIS_KEY_PREFIX, StrBuilderPool.getInstance()
                .append(itemType)
                .append('#')
                .append(itemId)
                .toString(), projectId);
    }

    @Setter
    @Getter
    @ToString
    @EqualsAndHashCode
    private class ItemProperty {
        private String propertyName;
        private String showName;

        public ItemProperty(String property) {
            // 如果没有冒号，那么showName就是propertyName
            String[] attr = StringUtils.split(property, ':');
            propertyName = attr[0];
            if (attr.length == 2) {
                showName = attr[1];
            } else {
                showName = propertyName;
            }
        }
    }
}
