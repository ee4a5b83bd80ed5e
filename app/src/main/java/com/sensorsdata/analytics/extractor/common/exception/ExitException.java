package com.sensorsdata.analytics.extractor.common.exception;

/**
 * Stops the program instead of retrying: a bad record in exit mode, or a setting the user must fix.
 */
public class ExitException extends RuntimeException {
    public ExitException(String message) {
        super(message);
    }
}
