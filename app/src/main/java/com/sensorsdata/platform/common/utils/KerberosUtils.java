package com.sensorsdata.platform.common.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.apache.kudu.client.KuduClient;
import org.apache.kudu.client.KuduClient.KuduClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("LineLength")
public class KerberosUtils {

  private static final Logger logger = LoggerFactory.getLogger(KerberosUtils.class);
  /**
   * Only these names are accepted from the module list; any other name is logged as unsupported
   * and never enabled.
   */
  private static final String[] SUPPORT_KERBEROS_MODULES_ARRAY = new String[]
      {"impala", "hadoop", "kudu", "hive", "zookeeper", "kafka"};
  private static final Set<String> SUPPORT_KERBEROS_MODULES =
      new HashSet<>(Arrays.asList(SUPPORT_KERBEROS_MODULES_ARRAY));
  private static final String KERBEROS_MODULES_KEY = "sensors_data.kerberos_modules";
  private static final String KERBEROS_PRINCIPAL_NAME_KEY =
      "sensors_data.kerberos_principal_name";
  private static final String KERBEROS_KEYTAB_BASE64_KEY =
      "sensors_data.kerberos_keytab_base64";
  private static final String KERBEROS_KEYTAB_FILE_KEY =
      "sensors_data.kerberos_keytab_file";
  private static final String JAAS_CONF_FILE_KEY =
      "sensors_data.jaas_conf_file";
  private static final Text KUDU_AUTHN_CREDENTIALS_ALIAS = new Text("kudu.authn.credentials");
  private static final Text KUDU_TOKEN_KIND = new Text("kudu-authn-data");
  /**
   * Path of the keytab decoded from the base64 property; set at most once under the class lock and
   * reused by every later caller.
   */
  private static String hadoopKeytabFile = null;
  private static String hadoopJaasConfFile = null;
  /**
   * Non-null once autoLogin has logged in, which is what makes a second autoLogin call return
   * early.
   */
  private static Thread refreshLoginUGI = null;
  /**
   * ugi自动刷新间隔，默认1分钟
   */
  private static long refreshUGIIntervalSeconds = 60L;
  /**
   * Modules for which Kerberos is active; filled by autoLogin or setloginModuleSet, emptied by
   * cleanLoginModuleSet, and read by every enabled-check.
   */
  private static Set<String> loginModuleSet = new ConcurrentSkipListSet<>();
  private KerberosUtils() {
  }

  /**
   * Modules are added only after the keytab login and the refresh thread have succeeded, so a
   * failing login throws with no module enabled.
   */
  public static synchronized void autoLogin() throws Exception {
    String kmStr = SensorsAnalyticsUtils.getSAProperties().getProperty(
        KERBEROS_MODULES_KEY, "");
    String[] km = kmStr.split(",");
    // Checked on the string rather than the array because splitting an empty string still yields
    // one empty element.
    if (kmStr.isEmpty()) {
      logger.debug("no kerberos module, skip login");
      return;
    }
    if (refreshLoginUGI != null) {
      logger.debug("already login kerberos.");
      return;
    }

    String principalName = resolvePrincipal(null);
    String keytabFile = getKeytabFile();

    // ZooKeeper clients take their login from the JAAS system property, so a file with a Client
    // section is pointed to and SASL is set as the auth provider.
    if (Arrays.asList(km).contains("zookeeper")) {
      System.setProperty("java.security.auth.login.config",
        createJaasConfFile(false, keytabFile, principalName));
      System.setProperty("zookeeper.authProvider.1",
        "org.apache.zookeeper.server.auth.SASLAuthenticationProvider");
    }

    // The authentication mode must be set on UGI before loginUserFromKeytab, or the login would
    // not use Kerberos.
    Configuration conf = new Configuration();
    conf.set("hadoop.security.authentication", "Kerberos");
    UserGroupInformation.setConfiguration(conf);
    UserGroupInformation.loginUserFromKeytab(principalName, keytabFile);
    // Sleeps the interval (60 s by default), then asks Hadoop to relogin from the keytab if the
    // ticket needs it; failures are logged and the loop keeps running.
    refreshLoginUGI = new Thread(() -> {
      logger.debug("start refreshing login ugi");
      while (true) {
        try {
          Thread.sleep(refreshUGIIntervalSeconds * 1000);
          UserGroupInformation.getLoginUser().checkTGTAndReloginFromKeytab();
        } catch (InterruptedException ex) {
          logger.info("ugi refresh thread interrupted.", ex);
          Thread.currentThread().interrupt();
        } catch (Exception e) {
          logger.warn("failed to relogin, ", e);
        }
      }
    });
    // Daemon so this endless loop does not keep the JVM alive.
    refreshLoginUGI.setDaemon(true);
    refreshLoginUGI.start();

    // Example: "kudu,kafka,foo" enables kudu and kafka and only warns about foo.
    for (String m : km) {
      if (!SUPPORT_KERBEROS_MODULES.contains(m)) {
        logger.warn("kerberos for {} is not supported!", m);
        continue;
      }
      loginModuleSet.add(m);
    }
  }

  /**
   * Returns a separate UGI for the same principal and keytab, leaving the process login user
   * untouched; it can be passed to the two-argument initKuduClientFromBuilder.
   */
  public static UserGroupInformation createLoginUGI() throws IOException {
    return UserGroupInformation.loginUserFromKeytabAndReturnUGI(
      resolvePrincipal(null), getKeytabFile());
  }

  public static boolean isLoginKuduKerberos() {
    return isLoginModuleEnabled("kudu");
  }

  public static boolean isLoginImpalaKerberos() {
    return isLoginModuleEnabled("impala");
  }

  /**
   * Does nothing unless kudu is enabled; otherwise it builds a client under the login user just to
   * export its credentials into the job.
   */
  public static void setHadoopConfWithKuduAccess(final String masterAddresses, Job job)
      throws IOException, InterruptedException {
    if (isLoginModuleEnabled("kudu")) {
      KuduClient kuduClient = initKuduClientFromBuilder(new KuduClientBuilder(masterAddresses));
      try {
        addKuduTokenToJob(kuduClient, job);
        logger.info("set hadoop conf with kudu access done[{}]", masterAddresses);
      } finally {
        // The client is only needed to export credentials, so it is shut down once the token is
        // on the job, or the export failed.
        kuduClient.shutdown();
      }
    }
  }

  /**
   * Wraps the exported credential bytes in a Hadoop token with an empty identifier, kind
   * kudu-authn-data and the master address string as service, stored in the job's credentials
   * under the kudu.authn.credentials alias.
   */
  private static void addKuduTokenToJob(KuduClient kuduClient, Job job) throws IOException {
    if (kuduClient == null) {
      logger.error("Kudu Client is null.");
      throw new IOException("Kudu client is null.");
    }
    if (job == null) {
      logger.error("Kudu Job is null.");
      throw new IOException("Kudu Job is null.");
    }
    byte[] authnTokens = kuduClient.exportAuthenticationCredentials();
    Text masterAddressesText = new Text(kuduClient.getMasterAddressesAsString());
    Token<?> token = new Token<>(new byte[0], authnTokens, KUDU_TOKEN_KIND, masterAddressesText);
    job.getCredentials().addToken(KUDU_AUTHN_CREDENTIALS_ALIAS, token);
  }

  /**
   * Example: a principal svc/_HOST with host node1 gives kinit -k -t '<keytab path>' 'svc/node1'
   * with a trailing space.
   */
  public static String getKinitCmd(String host) throws IOException {
    String principalName = resolvePrincipal(host);
    String keytabFile = getKeytabFile();
    return String.format("kinit -k -t '%s' '%s' ", keytabFile, principalName);
  }

  /**
   * Without kudu enabled the builder is built directly and ugi is not touched; otherwise the
   * ticket is refreshed if needed and the client is built inside doAs so it uses that UGI's
   * Kerberos credentials.
   */
  public static KuduClient initKuduClientFromBuilder(final KuduClientBuilder builder, UserGroupInformation ugi)
      throws IOException, InterruptedException {
    if (!isLoginModuleEnabled("kudu")) {
      logger.info("init kudu without kerberos login");
      return builder.build();
    }
    long beforeMills = System.currentTimeMillis();
    ugi.checkTGTAndReloginFromKeytab();
    logger.debug("checked relogin in {} mills", System.currentTimeMillis() - beforeMills);
    return ugi.doAs(new PrivilegedExceptionAction<KuduClient>() {
      @Override
      public KuduClient run() throws Exception {
        logger.info("sa init kudu with kerberos login");
        return builder.build();
      }
    });
  }

  public static KuduClient initKuduClientFromBuilder(final KuduClientBuilder builder)
      throws IOException, InterruptedException {
    return initKuduClientFromBuilder(builder, UserGroupInformation.getLoginUser());
  }

  /**
   * Every _HOST in the principal is replaced by the given host, or by this machine's canonical
   * host name when host is null; a principal without _HOST is returned as is.
   */
  private static String resolvePrincipal(String host) throws IOException {
    String principal = SensorsAnalyticsUtils.getSAProperties().getProperty(KERBEROS_PRINCIPAL_NAME_KEY);
    if (principal.contains("_HOST")) {
      if (host == null) {
        host = EnvUtils.getCanonicalHostName();
      }
      return principal.replace("_HOST", host);
    }
    return principal;
  }

  /**
   * Double-checked creation: the unsynchronized check serves the cached path cheaply, and the
   * check under the lock keeps concurrent first callers from writing two keytab files.
   */
  private static String getKeytabFile() throws IOException {
    if (SensorsAnalyticsUtils.getSPHome() != null) {
      // sp env
      return SensorsAnalyticsUtils.getSAProperties().getProperty(KERBEROS_KEYTAB_FILE_KEY);
    }
    if (hadoopKeytabFile != null) {
      return hadoopKeytabFile;
    }
    synchronized (KerberosUtils.class) {
      if (hadoopKeytabFile != null) {
        return hadoopKeytabFile;
      }
      String keytabBase64 = SensorsAnalyticsUtils.getSAProperties().getProperty(KERBEROS_KEYTAB_BASE64_KEY);
      byte[] content = Base64.getDecoder().decode(keytabBase64);
      // The temp file is placed in the current working directory with a generated name, so it is
      // created once per process and reused by later calls.
      File kf = File.createTempFile("kerberos_", ".keytab",
            Paths.get(".").toFile().getAbsoluteFile());
      logger.info("dumpping keytab to {}", kf.getAbsolutePath());
      try (FileOutputStream keytabOutputFile = new FileOutputStream(kf)) {
        keytabOutputFile.write(content);
        keytabOutputFile.flush();
      }
      hadoopKeytabFile = kf.getAbsolutePath();
      return hadoopKeytabFile;
    }
  }

  /**
   * Same SP-or-temp-file and caching scheme as getKeytabFile; the written section is named Client,
   * uses the keytab instead of the ticket cache, and adds debug=true only when enableDebug is
   * true.
   */
  private static String createJaasConfFile(Boolean enableDebug, String keytabFile, String principal) throws IOException {
    if (SensorsAnalyticsUtils.getSPHome() != null) {
      return SensorsAnalyticsUtils.getSAProperties().getProperty(JAAS_CONF_FILE_KEY);
    }
    if (hadoopJaasConfFile != null) {
      return hadoopJaasConfFile;
    }
    synchronized (KerberosUtils.class) {
      if (hadoopJaasConfFile != null) {
        return hadoopJaasConfFile;
      }
      File jaasFile = File.createTempFile("jaas_", ".conf",
              Paths.get(".").toFile().getAbsoluteFile());
      logger.info("create jaas.conf to {}", jaasFile.getAbsolutePath());
      try (FileWriter f = new FileWriter(jaasFile))  {
        f.write("Client {\n");
        f.write("  com.sun.security.auth.module.Krb5LoginModule required\n");
        if (enableDebug) {
          f.write("  debug=true\n");
        }
        f.write("  useKeyTab=true\n");
        f.write(String.format("  keyTab=\"%s\"%n", keytabFile));
        f.write("  storeKey=true\n");
        f.write("  useTicketCache=false\n");
        f.write(String.format("  principal=\"%s\";%n", principal));
        f.write("};");
      }
      hadoopJaasConfFile = jaasFile.getAbsolutePath();
      return hadoopJaasConfFile;
    }
  }

  private static synchronized boolean isLoginModuleEnabled(String module) {
    return loginModuleSet.contains(module);
  }

  /**
   * Inline JAAS entry for Kafka's sasl.jaas.config, with serviceName kafka and the resolved
   * principal and keytab.
   */
  private static String buildKafkaJaasConfig() throws IOException {
    String principalName = resolvePrincipal(null);
    String keytabFile = getKeytabFile();
    return String.format(
        "com.sun.security.auth.module.Krb5LoginModule required useKeyTab=true"
          + " keyTab=\"%s\" serviceName=\"kafka\" principal=\"%s\";", keytabFile, principalName);
  }

  public static boolean isKafkaKerberosEnabled() {
    return isLoginModuleEnabled("kafka");
  }

  public static Properties genKafkaPropertyWithKerberos(Properties props) {
    return genKafkaPropertyWithKerberos(props, true);
  }

  /**
   * Adds settings to props when given (otherwise to a new object) and returns that object. With
   * securityEnable it also sets the JAAS config, GSSAPI and group.id sa_group, replacing any
   * existing group id. If building the JAAS config fails, it returns before the service name and
   * SASL_PLAINTEXT protocol are set.
   */
  public static Properties genKafkaPropertyWithKerberos(Properties props, boolean securityEnable) {
    Properties kafkaProperties = props;

    if (kafkaProperties == null) {
      kafkaProperties = new Properties();
    }
    if (securityEnable) {
      try {
        kafkaProperties.put("sasl.jaas.config", buildKafkaJaasConfig());
        kafkaProperties.put("sasl.mechanism", "GSSAPI");
        kafkaProperties.put("group.id", "sa_group");
        logger.debug("generate jaas config done");
      } catch (Exception e) {
        logger.error("generate jaas config failed", e);
        return kafkaProperties;
      }
    }
    kafkaProperties.put("sasl.kerberos.service.name", "kafka");
    kafkaProperties.put("security.protocol", "SASL_PLAINTEXT");
    return kafkaProperties;
  }

  public static synchronized void cleanLoginModuleSet() {
    loginModuleSet.clear();
  }

  /**
   * Applies the same supported-module filter as autoLogin, but without any login of its own.
   */
  public static synchronized void setloginModuleSet(String module) {
    if (!SUPPORT_KERBEROS_MODULES.contains(module)) {
      logger.warn("kerberos for {} is not supported!", module);
      return;
    }
    loginModuleSet.add(module);
  }
}
