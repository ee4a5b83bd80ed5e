/*
 * Product codes; Constants pairs SP with its monitor module.
 */
package com.sensorsdata.platform.common;

public enum ProductType {
    EXTERNAL,
    SA,
    SP,
    SJ,
    SF,
    SR,
    SRM,
    SPS,
    SM,
    SDG,
}
