/*
 * Starts LogAgent by reading a properties file, validating it, and then running a Supervisor built
 * from a LogAgent factory. The static block loads log4j settings from the classpath first. main
 * calls parseArgs, which merges command-line overrides into the file's values and fills the shared
 * context returned by LogAgent.getContext(). parseArgs also takes a pid-file lock, checks a saved
 * context file beside the pid file, and may write absolute paths back into the config file. Each
 * failure either exits directly or returns false, which main turns into exit code 1; supervisor
 * and showProgress are exposed through package-level getters.
 */
package com.sensorsdata.analytics.tools.logagent;

import com.sensorsdata.analytics.extractor.common.Configuration;
import com.sensorsdata.analytics.extractor.common.ExtractorConstants;
import com.sensorsdata.analytics.extractor.common.Supervisor;
import com.sensorsdata.analytics.extractor.service.BadRecordProcessor;
import com.sensorsdata.analytics.extractor.progress.LogAgentContext;
import com.sensorsdata.analytics.tools.logagent.sender.DebugSender;
import com.sensorsdata.platform.common.Constants;
import com.sensorsdata.platform.common.utils.EnvUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.nio.file.Paths;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.fasterxml.jackson.databind.ext.Java7SupportImpl;
import shaded.org.apache.commons.cli.CommandLine;
import shaded.org.apache.commons.cli.CommandLineParser;
import shaded.org.apache.commons.cli.DefaultParser;
import shaded.org.apache.commons.cli.HelpFormatter;
import shaded.org.apache.commons.cli.Option;
import shaded.org.apache.commons.cli.Options;
import shaded.org.apache.http.client.utils.URIBuilder;

public class LogAgentMain {
  /**
   * Used both as the long command-line option name and as the properties key, so one spelling
   * serves both sources.
   */
  private static final String logAgentIdKey = "logagent_id";
  private static final Logger logger = LoggerFactory.getLogger(LogAgentMain.class);
  /**
   * Null until main has finished parsing successfully; getSupervisor returns whatever is stored
   * here.
   */
  private static Supervisor supervisor;
  /**
   * Set from --show_progress only when parsing reaches that step, so it stays false after any
   * earlier failure.
   */
  private static boolean showProgress;


  static {
    // Forces initialization of the shaded Jackson Java7SupportImpl singleton when the class loads,
    // before logging is configured.
    Java7SupportImpl.instance();
    // A failure here only logs a warning, and startup continues with whatever logging setup is
    // already in place.
    try (InputStream resourceAsStream = LogAgentMain.class.getClassLoader().getResourceAsStream("log4j.properties")) {
      PropertyConfigurator.configure(resourceAsStream);
    } catch (Exception ex) {
      logger.warn("Can't init log4j", ex);
    }
  }

  public static void main(String[] args) {
    // The module name is set before parsing because parseArgs goes on to use Configuration.
    Configuration.setModuleName(Configuration.ModuleNameEnum.LOG_AGENT);
    logger.info("LogAgent version: {}", LogAgent.FULL_NAME_VERSION);

    // The return after System.exit is never reached, because exit does not return normally.
    if (!parseArgs(args)) {
      System.exit(1);
      return;
    }
    // The supervisor is created only after the context has been fully populated by parseArgs.
    supervisor = new Supervisor(new LogAgent.LogAgentFactory());
    supervisor.run();
  }

  /**
   * Returns true only when every check passes and the config file is either unchanged or rewritten
   * successfully. It returns false after --help, bad input, or a failed check; most failure paths
   * also call System.exit directly. Because every parse, number and URI error is caught at the
   * end, invalid input prints usage with the exception message instead of a stack trace.
   */
  private static boolean parseArgs(String[] args) {
    CommandLineParser parser = new DefaultParser();
    Options options = new Options();
    options.addOption(Option.builder().longOpt(logAgentIdKey).hasArg()
        .desc("LogAgentID, will use current long host name(FQDN) if not set explicitly.").build());
    options.addOption(Option.builder().longOpt("conf").hasArg().desc("LogAgent config file path.").build());
    options.addOption(
        Option.builder().longOpt("show_progress").desc("Get progress from server then exit. DO NOT START IMPORT!")
            .build());
    options.addOption(
        Option.builder().longOpt("show_conf").desc("Parse config then exit. DO NOT START IMPORT!").build());
    options.addOption(Option.builder().longOpt("pid_file").desc("Pid file path, default: " + "logagent.pid").hasArg()
        .build());
    options.addOption(
        Option.builder().longOpt("filename").desc("Specified file name").hasArg().build());
    options.addOption(
        Option.builder().longOpt("offset").desc("Specified file offset").hasArg().build());
    // This is the only option with a short name (-h) as well as a long one.
    options.addOption(Option.builder("h").longOpt("help").desc("Print help.").hasArg(false).build());

    try {
      CommandLine commandLine = parser.parse(options, args);
      // Help is raised as an exception so that the shared catch block at the end prints the usage
      // text, with "help" as the footer.
      if (commandLine.hasOption("h")) {
        throw new Exception("help");
      }
      // The --conf option takes precedence over the SA_LOG_AGENT_CONFIG_FILE environment variable;
      // with neither set, startup stops.
      String filePath = System.getenv("SA_LOG_AGENT_CONFIG_FILE");
      if (commandLine.hasOption("conf")) {
        filePath = commandLine.getOptionValue("conf");
      }
      if (filePath == null) {
        logger.error("Can't get config file path.");
        System.exit(1);
        return false;
      }
      // The path is made absolute and normalized, so "conf/../agent.conf" run from /opt/la becomes
      // /opt/la/agent.conf.
      File file = Paths.get(filePath).toAbsolutePath().normalize().toFile();
      logger.info("Config File: {}", file);
      if (!file.exists()) {
        logger.error("Config file '{}' not exists.", file);
        System.exit(1);
        return false;
      }
      PropertiesConfiguration prop = new PropertiesConfiguration();
      // InputStreamReader without a charset uses the platform default encoding, and the rewrite at
      // the end does the same.
      try (InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(file))) {
        prop.read(inputStreamReader);
      } catch (Exception ex) {
        logger.error("Load config from '" + file + "' failed.", ex);
        System.exit(1);
        return false;
      }
      String propertiesKeyPath = "path";
      // defaultIfBlank turns empty or whitespace-only values into null, so later code only needs
      // null checks; for example, "port=   " becomes null.
      String path = StringUtils.defaultIfBlank(prop.getString(propertiesKeyPath), null);

      String propertiesKeyPattern = "pattern";
      String pattern = StringUtils.defaultIfBlank(prop.getString(propertiesKeyPattern), null);

      String propertiesKeyHost = "host";
      String host = StringUtils.defaultIfBlank(prop.getString(propertiesKeyHost), null);

      String propertiesKeyPort = "port";
      String port = StringUtils.defaultIfBlank(prop.getString(propertiesKeyPort), null);

      String propertiesKeySender = "sender";
      String sender = StringUtils.defaultIfBlank(prop.getString(propertiesKeySender), null);

      String propertiesKeyTarget = "target";
      String target = StringUtils.defaultIfBlank(prop.getString(propertiesKeyTarget), null);

      String propertiesKeyServiceUri = "service_uri";
      String serviceUri = StringUtils.defaultIfBlank(prop.getString(propertiesKeyServiceUri), null);

      String propertiesKeyProcessor = "processor";
      String processor = StringUtils.defaultIfBlank(prop.getString(propertiesKeyProcessor), null);

      String propertiesKeyLogAgentId = "logagent_id";
      String logAgentId = StringUtils.defaultIfBlank(prop.getString(propertiesKeyLogAgentId), null);

      String propertiesKeySpeedLimit = "speed_limit";
      String speedLimit = StringUtils.defaultIfBlank(prop.getString(propertiesKeySpeedLimit), null);

      String propertiesKeyPidFile = "pid_file";
      String pidFile = StringUtils.defaultIfBlank(prop.getString(propertiesKeyPidFile), null);

      String propertiesKeyToken = "token";
      String token = StringUtils.defaultIfBlank(prop.getString(propertiesKeyToken), null);

      String propertiesKeyReverse = "reverse_file_list";
      String reverseFileList = StringUtils.defaultIfBlank(prop.getString(propertiesKeyReverse), null);

      String propertiesRealTimeFileName = "real_time_file_name";
      String realTimeFileName = StringUtils.defaultIfBlank(prop.getString(propertiesRealTimeFileName), null);

      String propertiesKeyProject = "project";
      String project = StringUtils.defaultIfBlank(prop.getString(propertiesKeyProject), null);

      String propertiesKeyDebugNotImport = "debug_not_import";
      String debugNotImport = StringUtils.defaultIfBlank(prop.getString(propertiesKeyDebugNotImport), null);

      String propertiesKeyDebugExitWithBadRecord = "debug_exit_with_bad_record";
      String debugExitWithBadRecord = StringUtils
          .defaultIfBlank(prop.getString(propertiesKeyDebugExitWithBadRecord), null);

      String propertiesKeyFlushSenderInterval = "flush_sender_interval";
      String flushSenderInterval = StringUtils.defaultIfBlank(prop.getString(propertiesKeyFlushSenderInterval), null);

      String propertiesKeyBatchSenderBuffer = "batch_sender_buffer";
      String batchSenderBuffer = StringUtils.defaultIfBlank(prop.getString(propertiesKeyBatchSenderBuffer), null);

      // Tracks whether prop must be written back to the config file at the end of parsing.
      boolean changed = false;

      // args > config
      String logagentIdInArgs = commandLine.getOptionValue(logAgentIdKey);
      // A non-blank logagent_id from the command line overrides the file value and is stored in
      // prop, so it is persisted on rewrite.
      if (StringUtils.isNotBlank(logagentIdInArgs)) {
        if (!logagentIdInArgs.equals(logAgentId)) {
          changed = true;
          logger.info("Will rewrite '{}' from '{}' to '{}'(from args).", logAgentIdKey, logAgentId, logagentIdInArgs);
          logAgentId = logagentIdInArgs;
          prop.setProperty(logAgentIdKey, logAgentId);
        }
      }
      // getOptionValue falls back to the file's value when the option is absent from the command
      // line.
      pidFile = commandLine.getOptionValue(propertiesKeyPidFile, pidFile);
      sender = commandLine.getOptionValue(propertiesKeySender, sender);
      LogAgentContext logAgentContext = LogAgent.getContext();
      logAgentContext.setConfigFile(filePath);
      // getArgList holds only leftover non-option arguments, which are joined with single spaces.
      logAgentContext.setCmdArgs(StringUtils.join(commandLine.getArgList(), ' '));

      // 判断命令行的参数是否合法
      if (commandLine.hasOption("offset") && !commandLine.hasOption("filename")) {
        logger.error("参数 --offset 必须必须与参数 --filename 一起使用!");
        System.exit(1);
        return false;
      }
      if (commandLine.hasOption("filename")) {
        String manualStartFileName = commandLine.getOptionValue("filename");
        // The name must be bare, because it is resolved as path + "/" + name under the configured
        // data directory.
        if (manualStartFileName.contains("/")) {
          logger.error("在使用参数 --filename 时请直接使用配置中指定路径下的文件名，并不需要包含路径。");
          System.exit(1);
          return false;
        }
        File manualFile = new File(path + "/" + manualStartFileName);
        if (!manualFile.exists() || manualFile.isDirectory()) {
          logger.error("参数 --filename 指定的文件: {} , 在路径: {} 下不存在!", manualStartFileName, path);
          System.exit(1);
          return false;
        } else {
          logAgentContext.setManualStartFileName(manualStartFileName);
          logAgentContext.setNeedDealWithManualStart(true);
          // The offset defaults to 0; a non-numeric value throws NumberFormatException, which ends
          // in the usage output.
          logAgentContext.setManualStartFileOffset(Long.parseLong(commandLine.getOptionValue("offset", "0")));
        }
      }

      // Without a configured id, whatever extractor id Configuration already holds is used; if
      // that is null, startup stops below.
      if (logAgentId != null) {
        Configuration.setExtractorId(logAgentId);
        logger.info("Use LogAgentID from conf");
      } else {
        logger.info("Use FQDN as LogAgentID");
      }
      if (Configuration.getExtractorId() == null) {
        logger.error("Can't get long host name(FQDN), please set 'logagent_id' explicitly.");
        System.exit(1);
        return false;
      }
      logAgentContext.setLogAgentId(Configuration.getExtractorId());
      // "localhost" is rejected because it cannot tell machines apart, as the second error message
      // explains.
      if ("localhost".equals(Configuration.getExtractorId())) {
        logger.error("'logagent_id' should not be 'localhost', please set 'logagent_id' explicitly");
        logger
            .error("未指定 logagent_id 时将使用 FQDN 作为 logagent_id，但当前 FQDN 取值为 'localhost' 时不可用，因为这个值不能用来区别机器。请显式设置 logagent_id。");
        System.exit(1);
        return false;
      }
      logger.info("LogAgent ID: {}", Configuration.getExtractorId());
      if (StringUtils.isBlank(path) || StringUtils.isBlank(pattern)) {
        logger.error("Property 'path', 'pattern' must be set.");
        logger.error("需要指定数据路径 'path'，以及数据文件匹配模式 'pattern'。");
        System.exit(1);
        return false;
      }
      File sourceDir = Paths.get(path).toAbsolutePath().normalize().toFile();
      // The existence check runs on the absolute, normalized form, and the error message suggests
      // testing access with ls.
      if (!sourceDir.exists() || !sourceDir.isDirectory()) {
        logger.error("Invalid property 'path': {}, not exists or isn't directory.", sourceDir);
        logger.error("设置的数据读取目录是: {}，但路径不存在或这不是一个目录，或某一级父目录没有权限，请在当前帐号使用 'ls {}' 测试目录是否可以访问。",
            sourceDir, sourceDir);
        System.exit(1);
        return false;
      }
      logAgentContext.setSourcePath(sourceDir.toPath().toAbsolutePath().normalize().toString());
      // The pattern must contain '*' to match both the file being read and the files already read,
      // for example "access.log*".
      if (!pattern.contains("*")) {
        logger.error("File match pattern does not contain '*', pattern: {}", pattern);
        logger.error("匹配文件的 pattern 没有包含 '*'，pattern 用来匹配所有正在读取和已经读取的文件名，文件会变动部分需用 '*' 匹配");
        System.exit(1);
        return false;
      }
      logAgentContext.setFileMatchPattern(pattern);
      logger.info("Source config, path: '{}', pattern: '{}'", sourceDir, pattern);
      // The file value enables reverse listing only when it is exactly "true"; "TRUE" does not
      // match.
      if (commandLine.hasOption(propertiesKeyReverse) || "true".equals(reverseFileList)) {
        logAgentContext.setReverseFileList(true);
        logger.info("Reverse file list: true");
      }
      if (realTimeFileName != null) {
        // On Windows this returns false without calling exit; main then exits with code 1.
        if (SystemUtils.IS_OS_WINDOWS) {
          logger.error("Windows 下不能使用 real_time_file_name, 请参考文档《3.5 在 Windows 下使用 LogAgent》");
          return false;
        }
        logAgentContext.setRealTimeFileName(realTimeFileName);
        logger.info("Real time file name: {}", realTimeFileName);
      }
      URI uri;
      // service_uri takes priority over host/port. When chooseOneBySeed, seeded with the generated
      // extractor id, returns a different value, that value replaces serviceUri.
      if (serviceUri != null) {
        String chosen = ExtractorConstants.chooseOneBySeed(serviceUri, logAgentContext.generateExtractorId());
        if (!chosen.equals(serviceUri)) {
          logger.info("Choose service_uri '{}' from '{}'", chosen, serviceUri);
          serviceUri = chosen;
        }
        URIBuilder uriBuilder = new URIBuilder(serviceUri);
        if ("/sa".equals(uriBuilder.getPath())) {
          uriBuilder.setPath("/log_agent");
        } else {
          if (!uriBuilder.getPath().endsWith("log_agent")) {
            logger.error("'service_uri' must be end with '/log_agent', but now: {}", serviceUri);
            logger.error("当前设置的 service_uri 是 {}，正确的值应以 log_agent 结尾", serviceUri);
            return false;
          }
        }
        uri = uriBuilder.build();
      } else {
        if (StringUtils.isNotBlank(host) && StringUtils.isNotBlank(port)) {
          String chosen = ExtractorConstants.chooseOneBySeed(host, logAgentContext.generateExtractorId());
          if (!chosen.equals(host)) {
            logger.info("Choose host '{}' from '{}'", chosen, host);
            host = chosen;
          }
          URIBuilder uriBuilder = new URIBuilder();
          uriBuilder.setHost(host);
          uriBuilder.setPort(Integer.parseInt(port));
          uriBuilder.setScheme("http");
          if (token != null) {
            uriBuilder.setParameter(propertiesKeyToken, token);
          }
          uri = uriBuilder.setPath("/log_agent").build();
        } else {
          logger.error("Required field ('host' and 'port') or ('service_uri') must be set.");
          logger.error("需要配置 ('host' and 'port') 或 ('service_uri') 中的至少一个");
          System.exit(1);
          return false;
        }
      }
      logAgentContext.setServiceUri(uri);
      logger.info("Service Uri: {}", uri);
      if (target != null) {
        // URI.create throws IllegalArgumentException on malformed input, which leads to the usage
        // output.
        URI targetUri = URI.create(target);
        logAgentContext.setTargetUri(targetUri);
        logger.info("Target Uri: {}", targetUri);
      }
      // The default is BatchSender. The name must be one of four fixed values and becomes a fully
      // qualified class name by prefixing the sender package.
      sender = sender == null ? "BatchSender" : sender;
      if (!sender.equals("DefaultSender") && !sender.equals("ConsoleSender") && !sender.equals("BatchSender")
          && !sender.equals("DebugSender")) {
        logger.error("Error sender type. BatchSender/DefaultSender/ConsoleSender/DebugSender.");
        return false;
      }
      logAgentContext.setSenderType("com.sensorsdata.analytics.tools.logagent.sender." + sender);
      logger.info("Sender Type: {}", sender);
      if ("DebugSender".equals(sender)) {
        logger.warn("DebugSender 仅供调试使用，不保证性能，不能用于生产模式环境！");
        // DebugSender refuses to start unless debug_not_import is set. parseBoolean treats
        // anything other than a case-insensitive "true" as false.
        if (debugNotImport == null) {
          logger.info("使用 DebugSender 必须配置 debug_not_import 参数。");
          return false;
        }
        DebugSender.setOnlyCheck(Boolean.parseBoolean(debugNotImport));
        // A true debug_exit_with_bad_record sets the exit-on-bad-record flag in both DebugSender
        // and BadRecordProcessor.
        if (Boolean.parseBoolean(debugExitWithBadRecord)) {
          DebugSender.setExitWhenMetBadRecord(true);
          BadRecordProcessor.setExitWithBadRecord(true);
        }
      }
      if (batchSenderBuffer != null) {
        // Integer.parseInt throws on non-numeric values, which lands in the final catch, the same
        // as for the interval and speed limit.
        logAgentContext.setBatchSenderBuffer(Integer.parseInt(batchSenderBuffer));
      }
      if (flushSenderInterval != null) {
        logAgentContext.setFlushSenderInterval(Integer.parseInt(flushSenderInterval));
        logger.info("Flush sender interval: {}s", logAgentContext.getFlushSenderInterval());
      }
      // Only recorded here for later reading through isShowProgress; parsing and locking still
      // happen as usual.
      showProgress = commandLine.hasOption("show_progress");
      if (processor != null) {
        logAgentContext.setProcessorClassName(processor);
        logger.info("Processor: {}", processor);
      }
      if (speedLimit != null) {
        logAgentContext.setSendingSpeedLimit(Integer.parseInt(speedLimit));
        logger.info("Speed Limit: {} records/sec", speedLimit);
      }
      if (project != null) {
        logAgentContext.setProject(project);
        logger.info("Project: {}", project);
      }

      // The pid file may come from --pid_file or the config file; without either, startup stops.
      if (pidFile == null) {
        logger.error("Pid file must be specified.");
        logger.error("必须指定 pid 文件路径，请在配置文件中指定");
        System.exit(1);
        return false;
      }
      // A false result from lockInstance is treated as another instance already holding the lock.
      if (!EnvUtils.lockInstance(pidFile)) {
        logger.error("LogAgent is already running. pid: {}", pidFile);
        logger.error("LogAgent 已经在运行");
        System.exit(1);
        return false;
      }
      logger.info("Pid file: {}", Paths.get(pidFile).toAbsolutePath().normalize());
      // The host key is derived from the service URI's host, which both URI branches above have
      // set.
      logAgentContext.setHostKey(EnvUtils.getHostKeyFromMacAddress(uri.getHost()));
      logAgentContext.setPid(EnvUtils.getMyPid());
      // The context file sits next to the pid file, so /var/run/la.pid gives
      // /var/run/la.pid.context.
      File contextFile = Paths.get(pidFile + ".context").toAbsolutePath().normalize().toFile();
      logAgentContext.setContextFile(contextFile.toString());
      String contextText = null;
      if (contextFile.exists()) {
        contextText = FileUtils.readFileToString(contextFile);
      }
      // This is a write probe. With no existing file, "TEST" is written and then deleted; with an
      // existing file, the same content is written back. Either way an unwritable location stops
      // startup before importing begins.
      try {
        FileUtils.writeStringToFile(contextFile, contextText == null ? "TEST" : contextText);
        if (contextText == null) {
          FileUtils.deleteQuietly(contextFile);
        }
      } catch (IOException ex) {
        logger.error("Can't write context file: " + contextFile.toString(), ex);
        logger.error("不能写上下文文件: {}, 请检查 LogAgent 运行的帐号对该目录和文件是否可以写入", contextFile);
        System.exit(1);
        return false;
      }
      if (contextText != null) {
        try {
          // The saved context is deserialized with Jackson and compared against the current one. A
          // mismatch or a parse error stops startup, and the message warns that deleting the file
          // resets reading progress.
          LogAgentContext oldContext = Constants.DEFAULT_OBJECT_MAPPER.readValue(contextText, LogAgentContext.class);
          if (!LogAgentContext.checkContextValid(logAgentContext, oldContext)) {
            logger
                .error("对比上下文文件 {} 与当前使用配置的上下文不匹配！如果确定该文件不是在本地运行时产生的，可以删掉再尝试启动。", contextFile);
            System.exit(1);
            return false;
          } else {
            logger.info("Check context file passed.");
          }
        } catch (Exception ex) {
          logger.error("Check context file failed. If you want to change 'logagent_id', 'path', 'pattern' "
              + "you can remove '" + contextFile + "' and retry.", ex);
          logger.error("检查上下文文件失败，如果你想更改 'logagent_id'、'path' 或 'pattern' 的值，你可以删掉上下文文件 {} 再启动。" +
              "但请注意这将导致进度失效，即将从头开始读取所有文件。", contextFile);
          System.exit(1);
          return false;
        }
      }
      // --show_conf exits with code 0 after all checks, including the lock and context comparison,
      // but before the config file is rewritten.
      if (commandLine.hasOption("show_conf")) {
        System.exit(0);
        return false;
      }
      // The stored path is replaced with its absolute, normalized form, so "./logs" run from
      // /opt/la is written back as /opt/la/logs.
      String absolutePath = logAgentContext.getSourcePath();
      if (!absolutePath.equals(path)) {
        changed = true;
        logger.info("Will rewrite 'path' from '{}' to '{}'(from args).", path, absolutePath);
        prop.setProperty(propertiesKeyPath, absolutePath);
      }
      // The same normalization applies to pid_file, so later runs find the same lock and context
      // files from any working directory.
      absolutePath = Paths.get(pidFile).toAbsolutePath().normalize().toString();
      if (!absolutePath.equals(pidFile)) {
        changed = true;
        logger.info("Will rewrite 'pid_file' from '{}' to '{}'(from args).", pidFile, absolutePath);
        prop.setProperty(propertiesKeyPidFile, absolutePath);
      }
      if (changed) {
        // Rewrites the original config file in place, only when an id override or a path
        // normalization changed something.
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file))) {
          prop.write(outputStreamWriter);
          return true;
        } catch (Exception ex) {
          logger.error("Can't rewrite config file", ex);
          System.exit(1);
          return false;
        }
      } else {
        return true;
      }
    } catch (Exception ex) {
      // Any exception from parsing, number conversion or URI building ends up here. The usage text
      // is printed with the exception message as its footer, and false is returned.
      HelpFormatter formatter = new HelpFormatter();
      formatter.printHelp("[LogAgent]", "\n", options, "\n" + ex.getMessage(), true);
    }
    return false;
  }

  /**
   * Package-private accessor; returns null until main has created the supervisor.
   */
  static Supervisor getSupervisor() {
    return supervisor;
  }

  /**
   * Package-private accessor for the --show_progress flag captured during parsing.
   */
  static boolean isShowProgress() {
    return showProgress;
  }

}
