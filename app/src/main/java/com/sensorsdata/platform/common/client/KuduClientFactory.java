package com.sensorsdata.platform.common.client;

/**
 * The Kudu client factory bean of CommonSpringConfiguration (created after sensorsAppContext). The
 * code base only creates it; Kudu clients are built through KerberosUtils.initKuduClientFromBuilder.
 */
public class KuduClientFactory {
}
