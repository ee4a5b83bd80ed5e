package com.sensorsdata.platform.common;

/**
 * Why a record was rejected; counted per data source and written as the record's error type.
 */
public enum ErrorCode {
    TYPE_IS_NULL,
    TYPE_IS_INVALID,
    TRACK_WITHOUT_EVENT,
    DISTINCT_ID_IS_NULL,
    TRACK_SIGNUP_WITHOUT_ORIGINAL_ID,
    TIME_IS_NULL,
    TIME_IS_INVALID,
    PROPERTY_IN_PROFILE_APPEND_MUST_BE_LIST,
    PROPERTY_IN_PROFILE_INCREMENT_MUST_BE_NUMBER,
    LIST_ELEMENT_SIZE_EXCEED,
    VALUE_IN_LIST_MUST_BE_STRING,
    NUMBER_PROPERTY_OVERFLOW
}
