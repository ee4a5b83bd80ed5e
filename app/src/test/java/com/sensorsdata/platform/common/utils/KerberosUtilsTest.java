/*
 * Checks KerberosUtils against settings held in SensorsAnalyticsUtils. It covers three cases:
 * autoLogin skipping both logins when no Kerberos settings exist, the kinit command and Kafka
 * client properties built from the principal and the base64 keytab, and Kafka properties without
 * security or without a principal. The settings are static and shared, so each test sets its own
 * before calling, and cleanUp clears them and deletes the keytab file that the kinit test found.
 */
package com.sensorsdata.platform.common.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class KerberosUtilsTest {
    /**
     * Only compared byte for byte against the keytab file that KerberosUtils writes.
     */
    private static final byte[] KEYTAB = {5, 2, 0, 1, 42};
    private static Path keytab;

    /**
     * A null principal leaves the principal setting out entirely, while the keytab is always set.
     */
    private static void saProperties(String principal) {
        Properties properties = new Properties();
        if (principal != null) {
            properties.setProperty("sensors_data.kerberos_principal_name", principal);
        }
        properties.setProperty("sensors_data.kerberos_keytab_base64", Base64.getEncoder().encodeToString(KEYTAB));
        SensorsAnalyticsUtils.setProperties(properties);
    }

    @AfterAll
    static void cleanUp() throws Exception {
        SensorsAnalyticsUtils.setProperties(null);
        if (keytab != null) {
            Files.deleteIfExists(keytab);
        }
    }

    @Test
    void autoLoginWithoutKerberosModulesSkipsTheLogin() throws Exception {
        SensorsAnalyticsUtils.setProperties(new Properties());
        KerberosUtils.autoLogin();
        assertFalse(KerberosUtils.isLoginKuduKerberos());
        assertFalse(KerberosUtils.isKafkaKerberosEnabled());
    }

    @Test
    void kinitCommandUsesTheDumpedKeytabAndTheHostOfThePrincipal() throws Exception {
        saProperties("sa/_HOST@EXAMPLE.COM");
        // _HOST in the principal is replaced by the host passed to getKinitCmd; the quoted keytab
        // path is captured so the file can be read and later deleted.
        Matcher m = Pattern.compile("kinit -k -t '(.+)' 'sa/node1@EXAMPLE.COM' ")
            .matcher(KerberosUtils.getKinitCmd("node1"));
        assertTrue(m.matches());
        keytab = Paths.get(m.group(1));
        assertArrayEquals(KEYTAB, Files.readAllBytes(keytab));

        Properties kafka = KerberosUtils.genKafkaPropertyWithKerberos(null);
        // Here the host part comes from EnvUtils.getCanonicalHostName rather than from an
        // argument, and the same keytab path is used.
        assertEquals("com.sun.security.auth.module.Krb5LoginModule required useKeyTab=true keyTab=\"" + keytab
                + "\" serviceName=\"kafka\" principal=\"sa/" + EnvUtils.getCanonicalHostName() + "@EXAMPLE.COM\";",
            kafka.getProperty("sasl.jaas.config"));
        assertEquals("GSSAPI", kafka.getProperty("sasl.mechanism"));
        assertEquals("sa_group", kafka.getProperty("group.id"));
        assertEquals("kafka", kafka.getProperty("sasl.kerberos.service.name"));
        assertEquals("SASL_PLAINTEXT", kafka.getProperty("security.protocol"));
    }

    @Test
    void kafkaPropertiesWithoutSecurityOrWithoutPrincipal() {
        Properties props = new Properties();
        props.setProperty("group.id", "mine");
        // With security off the result has three properties, and the caller's group.id of mine is
        // not overwritten.
        assertEquals(3, KerberosUtils.genKafkaPropertyWithKerberos(props, false).size());
        assertEquals("mine", props.getProperty("group.id"));

        saProperties(null);
        // Without a principal no Kafka properties are produced, even though a keytab is set.
        assertTrue(KerberosUtils.genKafkaPropertyWithKerberos(null).isEmpty());
    }
}
