/*
 * Lists the built-in columns of the event table. Each constant has a name, a data type and an
 * optional view column name, and is exposed through the SpecialField contract. The field index is
 * the constant's ordinal, so reordering or inserting constants shifts every later index. The field
 * and property views are built from propertyName(), which prefixes the name with "$".
 */
package com.sensorsdata.platform.common.specialfield;

import com.sensorsdata.platform.common.DataType;
import com.sensorsdata.platform.common.TableType;
import com.sensorsdata.platform.common.model.PropertyBean;
import com.sensorsdata.platform.common.request.Field;

public enum EventSpecialField implements SpecialField {
    TIME("time", DataType.DATETIME),
    /**
     * The third argument overrides the view column, so viewColumnName() gives "event_id" here
     * while TIME falls back to "time".
     */
    EVENT("event", DataType.STRING, "event_id"),
    USER_ID("user_id", DataType.NUMBER),
    DISTINCT_ID("distinct_id", DataType.STRING),
    DATE("date", DataType.DATE, "day"),
    BUCKET_ID("event_bucket", DataType.NUMBER),
    EVENT_ID("event_id", DataType.NUMBER),
    DAY_ID("day", DataType.NUMBER),
    WEEK_ID("week_id", DataType.NUMBER),
    MONTH_ID("month_id", DataType.NUMBER);

    private String name;
    private DataType dataType;
    /**
     * This stays null for constants built with the two-argument constructor, and
     * SpecialField.viewColumnName() then falls back to name.
     */
    private String viewColumnName;

    EventSpecialField(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public Field asField() {
        // For example, TIME becomes an "event" field of subtype "$Anything" named "$time".
        return Field.builder().type("event").subType("$Anything").name(propertyName()).build();
    }

    @Override
    public int getTypeIndex() {
        return TableType.EVENT.id();
    }

    @Override
    public int getFieldIndex() {
        // TIME gives 0 and MONTH_ID gives 9, so the index depends purely on declaration order.
        return ordinal();
    }

    @Override
    public PropertyBean asProperty(int projectId) {
        return asProperty(projectId, TableType.EVENT);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataType getDataType() {
        return dataType;
    }

    @Override
    public String getViewColumnName() {
        return viewColumnName;
    }

    EventSpecialField(String name, DataType dataType, String viewColumnName) {
        this.name = name;
        this.dataType = dataType;
        this.viewColumnName = viewColumnName;
    }
}
