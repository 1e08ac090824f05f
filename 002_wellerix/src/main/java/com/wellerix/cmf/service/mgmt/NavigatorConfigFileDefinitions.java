package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.service.config.CombinedEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.HardcodedConfigEvaluator;
import com.wellerix.cmf.service.config.Log4JEvaluator;
import com.wellerix.cmf.service.config.NavigatorConditionedEvaluator;
import com.wellerix.cmf.service.config.ParamSpecEvaluator;
import com.wellerix.cmf.service.config.RoleNameEvaluator;
import com.wellerix.navigator.audit.ClientProperties;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

/**
 * Navigator config file definitions.
 */
public class NavigatorConfigFileDefinitions {

  /** Extra log4j settings for Navigator server logs. */
  static final Map<String, String> LOG4J_EXTRA_CONFIGS =
    ImmutableMap.<String, String>builder()
    .put("log4j.logger.hive.metastore", "WARN")
    .put("log4j.logger.org", "WARN")
    .put("log4j.logger.org.apache.hadoop", "ERROR")
    .put("log4j.logger.org.apache.solr.core.CoreContainer", "ERROR")
    .put("log4j.logger.org.apache.cxf.jaxrs.utils.JAXRSUtils", "ERROR")
    .put("log4j.logger.org.apache.jasper.runtime.TldScanner", "ERROR")
    .put("log4j.logger./solr", "WARN")
    .put("log4j.appender.RFA.layout.ConversionPattern",
        "%d{ISO8601} %p %c [%t]: %m%n")
    .build();

  /** Template for building log4j.properties. */
  public static final List<ConfigEvaluator> LOG4J_PROPERTIES =
      ImmutableList.<ConfigEvaluator>of(Log4JEvaluator
          .builder()
          .addConfigs(LOG4J_EXTRA_CONFIGS)
          .addEvaluators(
              ImmutableList.<ConfigEvaluator>of(
                  new NavigatorConditionedEvaluator(
                      NavMetaServerParams.NAVMS_AUDIT_ENABLED,
                      new HardcodedConfigEvaluator(
                          "log4j.logger.com.cloudera.navms.audit",
                          "INFO, RFAWD"),
                      new HardcodedConfigEvaluator(
                          "log4j.appender.RFAWD",
                          "com.wellerix.nav.logger.RollingFileWithoutDeleteAppender"),
                      new CombinedEvaluator(
                          "log4j.appender.RFAWD.MaxFileSize",
                          new ParamSpecEvaluator(NavMetaServerParams.NAVMS_AUDIT_MAX_AUDIT_LOG_SIZE,
                          "%sMB")),
                      new CombinedEvaluator(
                          "log4j.appender.RFAWD.auditFileNamePrefix",
                          new RoleNameEvaluator(ClientProperties.ROLE_NAME.getName())),
                      new CombinedEvaluator(
                          "log4j.appender.RFAWD.auditLogDir",
                          new ParamSpecEvaluator(NavMetaServerParams.NAVMS_AUDIT_LOG_DIR)),
                      new HardcodedConfigEvaluator(
                          "log4j.appender.RFAWD.layout",
                          "org.apache.log4j.PatternLayout"),
                      new HardcodedConfigEvaluator(
                          "log4j.additivity.com.cloudera.navms.audit", "false"),
                      new HardcodedConfigEvaluator(
                          "log4j.appender.RFAWD.layout.conversionPattern",
                          "%m%n")
                      ))
              )
          .build());
}
