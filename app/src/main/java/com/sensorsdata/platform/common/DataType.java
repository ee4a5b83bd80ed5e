package com.sensorsdata.platform.common;

/**
 * Data type of a property; the index is what property metadata stores.
 */
public enum DataType {
    NUMBER(1),
    STRING(2),
    DATE(4),
    DATETIME(5);

    private final int index;

    DataType(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
