package com.sensorsdata.platform.common.config;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * ClouderaManager client configuration class
 * when using ClouderaManager, fill in this configuration
 */
@SuppressWarnings("ALL")
@ToString
@NoArgsConstructor
public class ClouderaManagerClientConfig {
    /**
     * All fields start as null, since none has a default; the class note says to fill them in only
     * when ClouderaManager is used.
     */
    @Getter
    @Setter
    private String clouderaManagerApiUrl;

    @Getter
    @Setter
    private String clouderaManagerUsername;

    @Getter
    @Setter
    private String clouderaManagerPassword;

    /**
     * Cloudera manager cluster name
     */
    @Getter
    @Setter
    private String clusterName;

    /**
     * Deploy path under zookeeper
     */
    @Getter
    @Setter
    private String zookeeperDeployPath;
}
