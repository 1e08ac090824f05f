/*
 * Turns a role's settings into log4j2 properties-format entries by filling the hooks of
 * AbstractLog4JEvaluator. The static maps define a stderr console appender and a size-triggered
 * rolling file appender named DRFA, and the rolling-file definition is chosen by service release
 * through a RangeMap. Role output declares "property.*" variables (log level, log dir and file,
 * root appender name), and the root logger and appender definitions then refer to those variables.
 * A non-empty redaction policy sends the root logger through a Rewrite appender instead of DRFA.
 * Gateway output uses only the console appender, followed by the log4j safety valve entries.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generate log4j2 properties.
 */
public class Log4J2Evaluator extends AbstractLog4JEvaluator {

  /**
   * Used only to record, at debug level, a failure to read the lineage flag in
   * addExtraAppenderConfigs.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(Log4J2Evaluator.class);

  public static final String LOG_LEVEL = "log.level";
  /**
   * propertyOfProp gives "property.log.level", the key that declares the variable. The _VALUE form
   * from valueOfProp is what rootLogger.level is set to, so the level follows whatever
   * addProperties stores.
   */
  public static final String PROPERTY_LOG_LEVEL = propertyOfProp(LOG_LEVEL);
  static final String LOG_LEVEL_VALUE = valueOfProp(LOG_LEVEL);

  /**
   * Name of the property holding the root appender name when the builder supplies none; the
   * constructor applies this default.
   */
  public static final String DEFAULT_ROOT_LOGGER_NAME = "root.logger";

  static final String MAX_FILE_SIZE = "max.log.file.size";
  public static final String PROPERTY_MAX_FILE_SIZE =
      propertyOfProp(MAX_FILE_SIZE);
  static final String MAX_FILE_SIZE_VALUE = valueOfProp(MAX_FILE_SIZE);

  static final String MAX_BACKUP_INDEX = "max.log.file.backup.index";
  public static final String PROPERTY_MAX_BACKUP_INDEX =
      propertyOfProp(MAX_BACKUP_INDEX);
  static final String MAX_BACKUP_INDEX_VALUE = valueOfProp(MAX_BACKUP_INDEX);

  public static final String DAILY_ROLLING_FILE_APPENDER = "DRFA";

  static final String LOG4J2_STATUS = "status";
  static final String LOG4J2_NAME = "name";
  static final String LOG4J2_PACKAGE = "packages";

  static final String LOG4J2_APPENDERS = "appenders";
  /**
   * Evaluates to "console, DRFA". addExtraAppenderConfigs starts from this value and may add "LA"
   * and "redactorForRootLogger".
   */
  static final String LOG4J2_APPENDERS_VALUE =
      String.format("%s, %s", "console", DAILY_ROLLING_FILE_APPENDER);
  static final String LOG4J2_APPENDERS_WITH_REDACTION_VALUE =
      String.format("%s, %s, %s", "console", DAILY_ROLLING_FILE_APPENDER,
        "redactorForRootLogger");

  static final String LOG4J2_LOGGERS = "loggers";

  /**
   * Evaluates to "root, console, DRFA", the label list written under rootLogger.appenderRefs for
   * roles.
   */
  static final String ROOTLOGGER_APPENDERREFS_VALUE =
      String.format("root, %s, %s", "console", DAILY_ROLLING_FILE_APPENDER);
  static final String ROOTLOGGER = "rootLogger";
  static final String ROOTLOGGER_LEVEL = "rootLogger.level";
  static final String ROOTLOGGER_APPENDERREFS = "rootLogger.appenderRefs";
  static final String ROOTLOGGER_APPENDERREF = "rootLogger.appenderRef";
  static final String ROOTLOGGER_APPENDERREF_ROOT =
      "rootLogger.appenderRef.root.ref";
  static final String ROOTLOGGER_APPENDERREF_CONSOLE =
      "rootLogger.appenderRef.console.ref";
  static final String ROOTLOGGER_APPENDERREF_CONSOLE_LEVEL =
      "rootLogger.appenderRef.console.level";

  /**
   * Console output goes to stderr. The pattern string is identical to CONSOLE_PATTERN in
   * Log4jEvaluatorHelper.
   */
  static final Map<String, String> CONSOLE_DEFINITION =
      ImmutableMap.of("appender.console.type", "Console",
          "appender.console.name", "console",
          "appender.console.target",
          "SYSTEM_ERR",
          "appender.console.layout.type",
          "PatternLayout",
          "appender.console.layout.pattern",
          "%d{yy/MM/dd HH:mm:ss} %-5p %c{2}: [%t]: %m%n");


  /**
   * Rolls over by date and by size. The file pattern holds only the date, so each rolled name is
   * the log file plus a yyyy-MM-dd suffix. Size and backup count come from the max.log.file.size
   * and max.log.file.backup.index variables.
   */
  protected static final Map<String, String> DRFA_DEFINITION_BEFORE_7_1 =
      new ImmutableMap.Builder<String, String>().put(
              "appender.DRFA.type", "RollingRandomAccessFile")
          .put("appender.DRFA.name", DAILY_ROLLING_FILE_APPENDER)
          .put("appender.DRFA.fileName",
              "${log.dir}/${log.file}")
          .put("appender.DRFA.filePattern",
              "${log.dir}/${log.file}.%d{yyyy-MM-dd}")
          .put("appender.DRFA.layout.type",
              "PatternLayout")
          .put("appender.DRFA.layout.pattern",
              "%d{DEFAULT} %-5p %c: [%t]: %m%n")
          .put("appender.DRFA.policies.type",
              "Policies")
          .put("appender.DRFA.policies.size.type",
              "SizeBasedTriggeringPolicy")
          .put("appender.DRFA.policies.size.size",
              MAX_FILE_SIZE_VALUE)
          .put("appender.DRFA.strategy.type",
              "DefaultRolloverStrategy")
          .put("appender.DRFA.strategy.max",
              MAX_BACKUP_INDEX_VALUE)
          .build();

  /**
   * Adds the %i counter, so several size rollovers on one day get distinct names. It also adds a
   * Delete action that scans the log directory one level deep for files matching the log file name
   * plus a suffix, and removes them once their count exceeds the backup index.
   */
  protected static final Map<String, String> DRFA_DEFINITION_SINCE_7_1 =
      new ImmutableMap.Builder<String, String>().put(
              "appender.DRFA.type", "RollingRandomAccessFile")
          .put("appender.DRFA.name", DAILY_ROLLING_FILE_APPENDER)
          .put("appender.DRFA.fileName",
              "${log.dir}/${log.file}")
          .put("appender.DRFA.filePattern",
              "${log.dir}/${log.file}.%d{yyyy-MM-dd}-%i")
          .put("appender.DRFA.layout.type",
              "PatternLayout")
          .put("appender.DRFA.layout.pattern",
              "%d{DEFAULT} %-5p %c: [%t]: %m%n")
          .put("appender.DRFA.policies.type",
              "Policies")
          .put("appender.DRFA.policies.size.type",
              "SizeBasedTriggeringPolicy")
          .put("appender.DRFA.policies.size.size",
              MAX_FILE_SIZE_VALUE)
          .put("appender.DRFA.strategy.type",
              "DefaultRolloverStrategy")
          .put("appender.DRFA.strategy.max",
              MAX_BACKUP_INDEX_VALUE)
          .put("appender.DRFA.strategy.action.type", "DELETE")
          .put("appender.DRFA.strategy.action.basepath",
              "${log.dir}")
          .put("appender.DRFA.strategy.action.maxdepth",
              "1")
          .put("appender.DRFA.strategy.action.PathConditions.glob",
              "${log.file}.*")
          .put("appender.DRFA.strategy.action.PathConditions.type",
              "IfFileName")
          .put("appender.DRFA.strategy.action.PathConditions.nestedConditions.type",
              "IfAccumulatedFileCount")
          .put("appender.DRFA.strategy.action.PathConditions.nestedConditions.exceeds",
              MAX_BACKUP_INDEX_VALUE)
          .build();
  /**
   * Keyed by release range. A release outside both ranges gets null from RangeMap.get.
   */
  private static final RangeMap<Release, Map<String, String>>
      DEFAULT_APPENDER_DEFINITIONS =
      new ImmutableRangeMap.Builder<Release, Map<String, String>>().put(
                  Constants.SERVICE_VERSIONS_PRIOR_TO_CDH7_1_0,
                  DRFA_DEFINITION_BEFORE_7_1)
          .put(Constants.SERVICE_VERSIONS_SINCE_CDH7_1_0,
              DRFA_DEFINITION_SINCE_7_1)
          .build();
  /**
   * Per-release header maps, built once in the constructor and immutable afterwards.
   */
  private final RangeMap<Release, Map<String, String>> headers;

  private static final String REDACTOR_TYPE = "Rewrite";
  private static final String REDACTOR_POLICY_TYPE = "RedactorPolicy";


  public static class Builder<T extends Log4J2Evaluator> extends
      AbstractLog4JEvaluator.Builder {
    /**
     * ImmutableRangeMap.Builder.build rejects overlapping ranges. Two addHeaders calls whose
     * ranges intersect therefore make the evaluator's constructor throw IllegalArgumentException.
     */
    private ImmutableRangeMap.Builder<Release, Map<String, String>>
        headersBuilder = ImmutableRangeMap.builder();

    protected Builder() {
    }

    @Override
    public Log4J2Evaluator build() {
      return new Log4J2Evaluator(this);
    }

    public Builder addHeaders(Range<Release> release,
                                                     Map<String, String> headers) {
      headersBuilder.put(release, headers);
      return this;
    }

    /**
     * Covers every version, so combining this with any other addHeaders call produces overlapping
     * ranges and fails at build.
     */
    public Builder addHeaders(Map<String, String> headers) {
      addHeaders(Constants.SERVICE_ALL_VERSIONS_RANGE, headers);
      return this;
    }
  }

  public static Builder builder() {
    return new Builder();
  }

  protected Log4J2Evaluator(
      Builder builder) {
    super(builder);
    // A null builder value falls back to "root.logger", so the root appender name is declared as
    // property.root.logger.
    this.rootLoggerPropertyName = (builder.getRootLoggerPropertyName() == null) ? DEFAULT_ROOT_LOGGER_NAME : builder.getRootLoggerPropertyName();
    this.headers = builder.headersBuilder.build();
  }

  /**
   * Gateways get a console-only setup: the appenders list is just "console", and the root logger
   * refers only to the console. Additional evaluators run next, and the safety-valve entries are
   * appended last in the list.
   */
  @Override
  protected List<EvaluatedConfig> getGatewayConfigs(ConfigEvaluationContext ctx,
      Map<String, Object> configs, List<EvaluatedConfig> evaluatedConfigs,
      ConfigSpec cs) throws ConfigGenException {
    evaluatedConfigs.add(
        new EvaluatedConfig(LOG4J2_APPENDERS, "console"));
    addEvaluatedConfigs(evaluatedConfigs, CONSOLE_DEFINITION);
    evaluatedConfigs.add(
        new EvaluatedConfig(ROOTLOGGER_LEVEL, LOG_LEVEL_VALUE));
    evaluatedConfigs.add(
        new EvaluatedConfig(ROOTLOGGER_APPENDERREFS,
            "console"));
    evaluatedConfigs.add(
        new EvaluatedConfig(ROOTLOGGER_APPENDERREF_CONSOLE, "console"));
    includeAdditionalEvaluators(evaluatedConfigs, ctx);

    // Do the log4j safety valve.
    ConfigEvaluatorHelpers.addPropertiesSafetyValve("log4j_safety_valve",
        evaluatedConfigs, ctx, cs);
    return evaluatedConfigs;
  }

  @Override
  protected Map<String, String> getConsoleDefinition() {
    return CONSOLE_DEFINITION;
  }

  @Override
  protected Map<String, Object> getEventConfigs(ServiceDataProvider sdp,
      DbRole role, RoleHandler rh, Map<String, Object> configs)
      throws ConfigGenException {
    // Returns null for every role.
    return null;
  }

  /**
   * The root level points at the log-level variable. The root ref points at the root-logger
   * variable, which addExtraAppenderConfigs sets to DRFA or to the redactor. The console ref is
   * limited to ERROR, so only errors reach stderr.
   */
  @Override
  protected void addLog4jRootLoggerConfigs(
      List<EvaluatedConfig> evaluatedConfigs, ConfigEvaluationContext ctx,
      boolean catchEvents) throws ConfigGenException {
    evaluatedConfigs.add(
        new EvaluatedConfig(ROOTLOGGER_LEVEL, LOG_LEVEL_VALUE));
    evaluatedConfigs.add(
        new EvaluatedConfig(ROOTLOGGER_APPENDERREFS,
            ROOTLOGGER_APPENDERREFS_VALUE));
    evaluatedConfigs.add(
        new EvaluatedConfig(ROOTLOGGER_APPENDERREF_ROOT,
            valueOfProp(rootLoggerPropertyName)));
    evaluatedConfigs.add(
        new EvaluatedConfig(ROOTLOGGER_APPENDERREF_CONSOLE, "console"));
    evaluatedConfigs.add(
        new EvaluatedConfig(ROOTLOGGER_APPENDERREF_CONSOLE_LEVEL, "ERROR"));
  }

  @Override
  protected void addHeaders(List<EvaluatedConfig> evaluatedConfigs,
      DbService service) {
    // Looks up by the service's release. When no registered range contains it, the result is null
    // and no header entries are added.
    Map<String, String> headersForRelease =
        headers.get(service.getServiceVersion());
    if (headersForRelease != null) {
      addEvaluatedConfigs(evaluatedConfigs, headersForRelease);
    }
  }

  @Override
  protected void addProperties(List<EvaluatedConfig> evaluatedConfigs,
      ConfigEvaluationContext ctx) throws ConfigGenException {
    RoleHandler rh = ctx.getRh();
    Map<String, Object> configs = ctx.getConfigs();
    ConfigSpec cs = rh.getConfigSpec();
    // The role's log_threshold parameter becomes property.log.level, which rootLogger.level refers
    // to.
    String logThreshold =
        ConfigEvaluatorHelpers.getParamSpecValue(cs, configs, "log_threshold");
    evaluatedConfigs.add(new EvaluatedConfig(PROPERTY_LOG_LEVEL, logThreshold));
  }

  @Override
  protected void addExtraAppenderConfigs(
      List<EvaluatedConfig> evaluatedConfigs, Map<String, Object> configs,
      ConfigSpec cs, RoleHandler rh, DbRole role, String redactionPolicy)
      throws ConfigGenException {
    // Example: with a non-empty policy, property.root.logger is "redactorForRootLogger". For a
    // HiveServer2 role with lineage, appenders then becomes "console, DRFA, LA,
    // redactorForRootLogger". Without a policy or lineage it stays "console, DRFA".
    String rootLogger = DAILY_ROLLING_FILE_APPENDER;
    if (redactionPolicy != null && !redactionPolicy.isEmpty()) {
      rootLogger = "redactorForRootLogger";
    }
    evaluatedConfigs.add(
        new EvaluatedConfig(propertyOfProp(rootLoggerPropertyName), rootLogger));
    // These set the log.dir and log.file variables that the DRFA definitions use in their file
    // names and deletion paths.
    evaluatedConfigs.add(
        new EvaluatedConfig(propertyOfProp("log.dir"),
            rh.getLogDirectory(role)));
    evaluatedConfigs.add(
        new EvaluatedConfig(propertyOfProp("log.file"),
            rh.getLogFileName(role)));

    String appenders = LOG4J2_APPENDERS_VALUE;

    // All five conditions must hold. A ParamParseException from reading the lineage flag leaves
    // "LA" out, and generation continues.
    try {
      if ("HIVESERVER2".equals(role.getRoleType()) &&
              MgmtServiceHandler.hasNavigatorRole(CmfEntityManager.currentCmfEntityManager()) &&
              MgmtServiceHandler.isNavigatorSupported(role) &&
              HiveParams.NAVIGATOR_LINEAGE_COLLECTION_ENABLED.extract(role) &&
              !role.getService().getCluster().isCompute()) {
        appenders = String.format("%s, %s", appenders, "LA");
        // Lineage also declares a logger named "lineage" in the loggers list.
        evaluatedConfigs.add(new EvaluatedConfig(LOG4J2_LOGGERS, "lineage"));
      }
    } catch (ParamParseException e) {
      LOG.debug("Failed to parse param.", e);
    }

    // Checked after lineage so the redactor always comes last in the appenders list.
    if (redactionPolicy != null && !redactionPolicy.isEmpty()) {
      appenders =
          String.format("%s, %s", appenders, "redactorForRootLogger");
    }
    evaluatedConfigs.add(new EvaluatedConfig(LOG4J2_APPENDERS, appenders));
  }

  @Override
  protected String getMaxBackupIndexPropName() {
    return PROPERTY_MAX_BACKUP_INDEX;
  }

  @Override
  protected String getMaxFileSizePropName() {
    return PROPERTY_MAX_FILE_SIZE;
  }

  /**
   * For example, "log.dir" becomes "property.log.dir", the log4j2 properties syntax that declares
   * a variable referenced as ${log.dir}.
   */
  protected static String propertyOfProp(String property) {
    return String.format("property.%s", property);
  }

  @Override
  protected RangeMap<Release, Map<String, String>> getDefaultAppenderDefinitions() {
    return DEFAULT_APPENDER_DEFINITIONS;
  }

  @Override
  protected String getRollingFileAppenderName() {
    return DAILY_ROLLING_FILE_APPENDER;
  }

  @Override
  protected String getLoggerPrefix() {
    return "logger.";
  }

  /**
   * Writes a Rewrite appender into configMap, replacing any entries with the same keys. Example:
   * with redactorName "redactorForRootLogger" and refs "console, DRFA", it writes
   * appenderRef-console (ref console, level ERROR) and appenderRef-DRFA (ref DRFA). The policy is
   * named redactorForRootLoggerPolicy, has type RedactorPolicy, and uses the given rules.
   */
  @Override
  protected void registerRedactor(Map<String, EvaluatedConfig> configMap,
      String redactorName, String appenderRefs, String redactionPolicy)
      throws ConfigGenException {

    String keyRedact = "appender." + redactorName;
    String keyRedactName = keyRedact + ".name";
    String keyRedactType = keyRedact + ".type";
    String keyPol = keyRedact + ".rewritePolicy";
    String keyPolName = keyPol + ".name";
    String keyPolType = keyPol + ".type";
    String keyRule = keyPol + ".rules";
    configMap.put(keyRedactName,
        new EvaluatedConfig(keyRedactName, redactorName));
    configMap.put(keyRedactType,
        new EvaluatedConfig(keyRedactType, REDACTOR_TYPE));
    // Each ref is trimmed so "console, DRFA" yields clean names. An empty appenderRefs still
    // yields one entry with an empty ref.
    for (String ref : appenderRefs.split(",")) {
      ref = ref.trim();
      String keyAppenderRef = keyRedact + ".appenderRef-" + ref;
      String keyAppenderRefType = keyAppenderRef + ".type";
      String keyAppenderRefRef = keyAppenderRef + ".ref";
      String keyAppenderRefLevel = keyAppenderRef + ".level";
      configMap.put(keyAppenderRefType,
          new EvaluatedConfig(keyAppenderRefType,
              "AppenderRef"));
      configMap.put(keyAppenderRefRef,
          new EvaluatedConfig(keyAppenderRefRef, ref));
      // Console refs are limited to ERROR, matching the cap set on the root logger's console ref.
      if (ref.equals("console")) {
        configMap.put(keyAppenderRefLevel,
            new EvaluatedConfig(keyAppenderRefLevel, "ERROR"));
      }
    }
    configMap.put(keyPolName,
        new EvaluatedConfig(keyPolName, redactorName + "Policy"));
    configMap.put(keyPolType,
        new EvaluatedConfig(keyPolType, REDACTOR_POLICY_TYPE));
    configMap.put(keyRule, new EvaluatedConfig(keyRule, redactionPolicy));
  }

  // getRootLogger returns the keyname for root logger appenderRefs which
  // is "rootLogger.appenderRefs"
  @Override protected String getRootLogger() {
    return ROOTLOGGER_APPENDERREFS;
  }
}
