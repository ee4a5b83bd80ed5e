/*
 * Checks that Configuration reads snake_case JSON without failing on an unknown key and keeps
 * defaults for absent keys. It also checks that publicClone copies deeply, that toJsonString
 * round-trips, and that clearFields nulls fields.
 */
package com.sensorsdata.analytics.extractor.common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConfigurationTest {
    @Test
    void parsesSnakeCaseJsonKeepsDefaultsAndClonesDeeply() throws IOException {
        Configuration c = Configuration.parseFromJson(("{'reader_source_path':'/logs','reader_reverse_file_list':true,"
                + "'no_such_key':1,'channel_new_gdt_config':{'wechat':{'a':1,'b':'x'}}}").replace('\'', '"'));
        assertEquals("/logs", c.getReaderSourcePath());
        assertTrue(c.getReaderReverseFileList());
        // No data_source_detail_record_per_lib key is given, so this is the default value.
        assertEquals(200, c.getDataSourceDetailRecordPerLib());
        assertEquals(Map.of("a", 1, "b", "x"), c.getChannelNewGdtConfig().get("wechat").getSettings());

        // The clone's nested settings map and its path are changed; since the original keeps its
        // values, the copy is deep.
        Configuration clone = c.publicClone();
        clone.getChannelNewGdtConfig().get("wechat").setSetting("a", 2);
        clone.setReaderSourcePath("/other");
        assertEquals(1, c.getChannelNewGdtConfig().get("wechat").getSettings().get("a"));
        assertEquals("/logs", c.getReaderSourcePath());
        assertEquals("x", clone.getChannelNewGdtConfig().get("wechat").getSettings().get("b"));

        Configuration back = Configuration.parseFromJson(c.toJsonString());
        assertEquals(c.getChannelNewGdtConfig().get("wechat").getSettings(), back.getChannelNewGdtConfig().get("wechat").getSettings());
        assertTrue(c.toString().contains("moduleName : EXTRACTOR\n"));
        assertTrue(c.toString().contains("\"reader_source_path\" : \"/logs\""));

        // Clearing the original leaves the clone untouched.
        c.clearFields();
        assertNull(c.getReaderReverseFileList());
        assertNull(c.getChannelNewGdtConfig());
        assertEquals("/other", clone.getReaderSourcePath());
        // An object where a Boolean is expected makes parsing fail with IOException instead of
        // yielding null.
        assertThrows(IOException.class, () -> Configuration.parseFromJson("{\"reader_reverse_file_list\":{}}"));
    }
}
