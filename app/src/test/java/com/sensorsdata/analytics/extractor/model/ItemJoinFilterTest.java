/*
 * Tests ItemJoinFilter, which is built from an item info string and a project id and copies fields
 * of an item object into an event. The info string holds parts split by '#': item type, item id,
 * then an optional prefix for all fields or a list of fields with optional renames. The helper
 * checks the Redis key, joins one item and then a null item into the same event, and returns the
 * event with single quotes.
 */
package com.sensorsdata.analytics.extractor.model;

import static org.junit.jupiter.api.Assertions.*;

import com.sensorsdata.platform.common.Constants;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import shaded.com.fasterxml.jackson.databind.node.ObjectNode;

class ItemJoinFilterTest {
    /**
     * Joins an item with price 3 and name b into an event holding cost 0, then joins null, which
     * must leave the event unchanged.
     */
    private static String join(String info, int projectId, String expectedKey) throws IOException {
        ItemJoinFilter filter = new ItemJoinFilter(info, projectId);
        assertEquals(expectedKey, filter.getRedisKey());
        ObjectNode item = (ObjectNode) Constants.DEFAULT_OBJECT_MAPPER.readTree("{\"price\":3,\"name\":\"b\"}");
        ObjectNode event = Constants.DEFAULT_OBJECT_MAPPER.createObjectNode().put("cost", 0);
        filter.joinToEvent(item, event);
        filter.joinToEvent(null, event);
        return event.toString().replace('"', '\'');
    }

    @Test
    void joinsAllFieldsWithAnOptionalPrefixOrOnlyTheListedOnes() throws IOException {
        // Project 1 gets a bare Item_ key, and a trailing '#' reads the same as no third part.
        assertEquals("{'cost':0,'price':3,'name':'b'}", join("book#b1", 1, "Item_book#b1"));
        assertEquals("{'cost':0,'price':3,'name':'b'}", join("book#b1#", 1, "Item_book#b1"));
        // Other projects get a p_N# key prefix, and a third part prefixes every copied field name.
        assertEquals("{'cost':0,'item_price':3,'item_name':'b'}", join("book#b1#item_", 3, "p_3#Item_book#b1"));
        // With a field list, the x part adds no prefix: price:cost copies price into cost and
        // overwrites 0 with 3, the empty entry is skipped, and the missing field adds nothing.
        assertEquals("{'cost':3,'name':'b'}", join("book#b1#x#price:cost,,name,missing", 2, "p_2#Item_book#b1"));
    }

    @Test
    void rejectsMalformedItemInfo() {
        // Rejected cases: no id, empty type, blank id, and five parts.
        for (String bad : new String[]{"book", "#b1", "book# ", "a#b#c#d#e"}) {
            assertThrows(IOException.class, () -> new ItemJoinFilter(bad, 1), bad);
        }
    }
}
