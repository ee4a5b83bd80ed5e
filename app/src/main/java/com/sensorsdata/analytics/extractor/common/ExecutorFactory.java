/*
 * Supplies Executor instances through a single no-argument factory method.
 */
package com.sensorsdata.analytics.extractor.common;

public interface ExecutorFactory {

    Executor getInstance();
}
