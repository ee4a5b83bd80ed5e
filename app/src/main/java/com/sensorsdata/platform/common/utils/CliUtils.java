package com.sensorsdata.platform.common.utils;

public class CliUtils {

    private CliUtils() {
    }

    /**
     * Writes one line to standard output, apart from the log.
     */
    public static void printToScreen(String line) {
        System.out.println(line);
    }
}
