package com.sensorsdata.platform.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * The platform's properties (Kerberos settings and the like). A job sets them (setProperties);
 * otherwise they are read from conf/sa.properties under the platform home, when one is set.
 */
public class SensorsAnalyticsUtils {

    public static final String SP_HOME_ENV = "SENSORS_PLATFORM_HOME";
    private static volatile Properties saProperties;

    private SensorsAnalyticsUtils() {
    }

    public static void setProperties(Properties properties) {
        saProperties = properties;
    }

    /**
     * The platform home folder, or null outside the platform's environment.
     */
    public static String getSPHome() {
        return System.getenv(SP_HOME_ENV);
    }

    public static synchronized Properties getSAProperties() throws IOException {
        if (saProperties == null) {
            Properties properties = new Properties();
            String home = getSPHome();
            if (home != null) {
                Path file = Paths.get(home, "conf", "sa.properties");
                if (Files.exists(file)) {
                    try (InputStream in = Files.newInputStream(file)) {
                        properties.load(in);
                    }
                }
            }
            saProperties = properties;
        }
        return saProperties;
    }
}
