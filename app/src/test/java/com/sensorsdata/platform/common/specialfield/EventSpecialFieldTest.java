/*
 * Checks that the EVENT, TIME and USER_ID entries of EventSpecialField turn into the expected
 * PropertyBean and Field descriptions; the test keeps no state and needs no call order.
 */
package com.sensorsdata.platform.common.specialfield;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sensorsdata.platform.common.DataType;
import com.sensorsdata.platform.common.TableType;
import com.sensorsdata.platform.common.model.PropertyBean;
import com.sensorsdata.platform.common.request.Field;

import org.junit.jupiter.api.Test;

class EventSpecialFieldTest {

    @Test
    void asPropertyDescribesTheSpecialEventColumn() {
        PropertyBean event = EventSpecialField.EVENT.asProperty(7);
        assertEquals("$event", event.getName());
        assertEquals("event", event.getSqlName());
        assertEquals("event", event.getCname());
        assertEquals("event_id", event.getViewColumnName());
        assertEquals(DataType.STRING.getIndex(), event.getDataType());
        assertEquals(TableType.EVENT.id(), event.getTableType());
        assertEquals(7, event.getProjectId());
        // The number passed to asProperty comes back both as the project id and as the property
        // id, so 7 in gives 7 for each.
        assertEquals(7, event.getId());
        assertTrue(event.isSpecial());
        // One assert covers four flags, so it fails if any of in-use, dimension, measure or dict
        // is set.
        assertFalse(event.isInUse() || event.isDimension() || event.isMeasure() || event.isHasDict());

        PropertyBean time = EventSpecialField.TIME.asProperty(7);
        assertEquals("time", time.getViewColumnName());
        assertEquals(DataType.DATETIME.getIndex(), time.getDataType());

        // Unlike asProperty, asField takes no project id.
        Field field = EventSpecialField.USER_ID.asField();
        assertEquals("event", field.getType());
        assertEquals("$Anything", field.getSubType());
        assertEquals("$user_id", field.getName());
    }
}
