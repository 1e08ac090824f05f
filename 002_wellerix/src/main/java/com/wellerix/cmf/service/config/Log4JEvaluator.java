/*
 * Produces log4j 1.x properties by filling the same AbstractLog4JEvaluator hooks with log4j keys.
 * It supplies a size-based RollingFileAppender named RFA for every release, a stderr console
 * appender, and the "log4j.logger." and "log4j.rootLogger" key names. Unlike the log4j2 evaluator,
 * log.dir and log.file are emitted as plain keys, and RFA's ${log.dir}/${log.file} file path
 * refers to them.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.RangeMap;

import java.util.List;
import java.util.Map;

/**
 * Generate log4j properties with log4j evaluator.
 */
public class Log4JEvaluator extends AbstractLog4JEvaluator {
  /**
   * Rolls only by size: MaxFileSize caps each file and MaxBackupIndex limits how many rolled
   * copies are kept. There is no date pattern, unlike DRFA.
   */
  private static final Map<String, String> RFA_DEFINITION =
      ImmutableMap.<String, String>builder()
          .put("log4j.appender.RFA",
              "org.apache.log4j.RollingFileAppender")
          .put("log4j.appender.RFA.File",
              "${log.dir}/${log.file}")
          .put("log4j.appender.RFA.layout",
              "org.apache.log4j.PatternLayout")
          .put("log4j.appender.RFA.layout.ConversionPattern",
              "%d{ISO8601} %p %c: %m%n")
          .put("log4j.appender.RFA.MaxFileSize",
              MAX_FILE_SIZE_VALUE)
          .put("log4j.appender.RFA.MaxBackupIndex",
              MAX_BACKUP_INDEX_VALUE)
          .build();
  /**
   * Its pattern omits the thread and level padding that the log4j2 console pattern has.
   */
  static final Map<String, String> CONSOLE_DEFINITION =
      ImmutableMap.of(
          "log4j.appender.console",
          "org.apache.log4j.ConsoleAppender",
          "log4j.appender.console.target",
          "System.err",
          "log4j.appender.console.layout",
          "org.apache.log4j.PatternLayout",
          "log4j.appender.console.layout.ConversionPattern",
          "%d{yy/MM/dd HH:mm:ss} %p %c{2}: %m%n"
      );
  /**
   * A single range covers all versions, so every release in it gets RFA_DEFINITION.
   */
  private static final RangeMap<Release, Map<String, String>> DEFAULT_APPENDER_DEFINITIONS =
      new ImmutableRangeMap.Builder<Release, Map<String, String>>()
          .put(Constants.SERVICE_ALL_VERSIONS_RANGE, RFA_DEFINITION).build();

  public static final String ROLLING_FILE_APPENDER = "RFA";
  static final String LOG4J_ROOT_LOGGER = "log4j.rootLogger";

  protected Log4JEvaluator(Builder builder) {
    super(builder);
  }

  public static class Builder
      extends AbstractLog4JEvaluator.Builder<Log4JEvaluator> {
    @Override
    public Log4JEvaluator build() {
      return new Log4JEvaluator(this);
    }
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  protected Map<String, String> getConsoleDefinition() {
    return CONSOLE_DEFINITION;
  }

  @Override
  protected String getLoggerPrefix() {
    return "log4j.logger.";
  }

  @Override
  protected String getRootLogger() {
    return LOG4J_ROOT_LOGGER;
  }

  @Override
  protected RangeMap<Release, Map<String, String>> getDefaultAppenderDefinitions() {
    return DEFAULT_APPENDER_DEFINITIONS;
  }

  @Override
  protected String getRollingFileAppenderName() {
    return ROLLING_FILE_APPENDER;
  }

  /**
   * Ignores redactionPolicy and writes the keys without a "property." prefix.
   */
  @Override
  protected void addExtraAppenderConfigs(
      List<EvaluatedConfig> evaluatedConfigs, Map<String, Object> configs,
      ConfigSpec cs, RoleHandler rh, DbRole role, String redactionPolicy)
      throws ConfigGenException {
    evaluatedConfigs.add(new EvaluatedConfig("log.dir",
        rh.getLogDirectory(role)));
    evaluatedConfigs.add(new EvaluatedConfig("log.file",
        rh.getLogFileName(role)));
  }

}
