/*
 * Names the kind of table a record operation targets and converts both ways between the enum and
 * the platform's table type id.
 */
package com.sensorsdata.analytics.extractor.common;

import com.sensorsdata.platform.common.TableType;

/**
 * Each operation maps to a table type id.
 */
public enum OperationType {
    TRACK(TableType.EVENT.id()),
    PROFILE(TableType.USER.id()),
    ITEM(TableType.ITEM.id()),
    UNKNOWN(TableType.UNKNOWN.id())
    ;

    int tableType;

    OperationType(int tableType) {
        this.tableType = tableType;
    }

    /**
     * Any id other than the event, user or item ids gives UNKNOWN.
     */
    public static OperationType fromTableType(int type) {
        if (type == TableType.EVENT.id()) {
            return TRACK;
        } else if (type == TableType.USER.id()) {
            return PROFILE;
        } else if (type == TableType.ITEM.id()) {
            return ITEM;
        }

        return UNKNOWN;
    }

    public int getTableType() {
        return this.tableType;
    }
}
