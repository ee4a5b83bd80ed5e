package com.sensorsdata.platform.common.config;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import shaded.com.fasterxml.jackson.annotation.JsonProperty;

/**
 * impala client configuration class
 */
@SuppressWarnings("ALL")
@ToString
@NoArgsConstructor
public class ImpalaClientConfig {
    /**
     * Maximal pool size for Impala shell pool.
     */
    @Getter
    @Setter
    private int maxPoolSize = 10;

    /**
     * queue max pool size
     */
    @Getter
    @Setter
    private int impalaQueueMaxPoolSize = 5;

    /**
     * Port of Impala Web Console.
     * <p>See param `--webserver_port` of impala to find out the port setting.</p>
     */
    @Getter
    @Setter
    private int webPort = 25000;

    /**
     * Impala JDBC URL list
     */
    @Getter
    @Setter
    @JsonProperty("hive_url_list")
    private List<String> jdbcUrlList;

    /**
     * User and password for Impala authentication.
     */
    @Getter
    @Setter
    @JsonProperty("hive_user")
    private String user;

    /**
     * This is bound to the JSON key hive_password, not password, matching hive_user and
     * hive_url_list above. A config written with the Java field names user, password or
     * jdbcUrlList will not map onto these fields.
     */
    @Getter
    @Setter
    @JsonProperty("hive_password")
    private String password;

    /**
     * Kerberos Principal Name
     */
    @Getter
    @Setter
    private String kerberosPrincipalName = null;

    /**
     * Kerberos keytab file path
     */
    @Getter
    @Setter
    private String hadoopKerberosKeytabFile = null;
}
