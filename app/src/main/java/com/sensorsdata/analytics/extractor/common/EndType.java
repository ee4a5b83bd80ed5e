/*
 * Enumerates where tracking data originates: the front or back end.
 */
package com.sensorsdata.analytics.extractor.common;

/**
 * 数据埋点端类型
 */
public enum EndType {

    FRONT, BACK
}
