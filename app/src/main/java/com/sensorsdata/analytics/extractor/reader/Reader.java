/*
 * Source of log entries that can also be configured and restored from saved progress.
 */
package com.sensorsdata.analytics.extractor.reader;

import com.sensorsdata.analytics.extractor.common.Configurable;
import com.sensorsdata.analytics.extractor.common.Recoverable;

public interface Reader extends Configurable, Recoverable {
    ReaderLogEntry readLine() throws Exception;
    void close();
}
