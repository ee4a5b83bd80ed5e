package com.sensorsdata.analytics.extractor.common;

/**
 * configure returns a boolean and may also throw; callers must handle both.
 */
public interface Configurable {

    /**
     * This method allows the class instance to get its configurations.
     *
     * @param configuration {@link Configuration} instance
     * @throws Exception if configure failed
     */
    boolean configure(Configuration configuration) throws Exception;
}
