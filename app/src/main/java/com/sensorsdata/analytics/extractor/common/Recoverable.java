/*
 * Declares one operation that restores state from a given Progress and may throw.
 */
package com.sensorsdata.analytics.extractor.common;

import com.sensorsdata.analytics.extractor.progress.Progress;

public interface Recoverable {
    boolean recover(Progress sourceProgress) throws Exception;
}
