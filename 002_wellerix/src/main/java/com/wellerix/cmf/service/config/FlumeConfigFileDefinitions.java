package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.wellerix.cmf.service.flume.FlumeParams;
import com.wellerix.cmf.service.flume.FlumeServiceHandler;
import com.wellerix.cmf.service.solr.SolrParams;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;

/**
 * Constant definitions for Flume config file generation.
 */
public class FlumeConfigFileDefinitions {

  public static final List<ConfigEvaluator> FLUME =
      ImmutableList.<ConfigEvaluator>of(new FlumeConfigFileEvaluator());

  public static final String FLUME_ROOT_LOGGER = "flume.root.logger";

  /**
   * Extra log4j levels merged into every Flume agent's log4j.properties.
   */
  private static final Map<String, String> ADDITIONAL_LOG4J_PROPERTIES =
      ImmutableMap.<String, String>builder()
          // The lifecycle logger is an important (often the only) source of
          // information about the status of flume sources, channels, etc.,
          // so keep it at INFO.
          .put("log4j.logger.org.apache.flume.lifecycle", "INFO")
          // Similarly, JBoss logs lots of things by default that we don't
          // care about.
          .put("log4j.logger.org.jboss", "WARN")
          // Stop spamming the logs with Jetty startup/shutdown progress.
          // Would be nice to extract from the output, rather than having
          // to suppress it...
          .put("log4j.logger.org.mortbay", "INFO")
          // AVRO logging is very verbose on the client side.
          .put("log4j.logger.org.apache.avro.ipc.NettyTransceiver", "WARN")
          .build();

  public static final List<ConfigEvaluator> LOG4J_PROPERTIES =
      ImmutableList.<ConfigEvaluator> of(
          Log4JEvaluator.builder()
              .addConfigs(ADDITIONAL_LOG4J_PROPERTIES)
              .rootLoggerPropertyName(FLUME_ROOT_LOGGER)
              .build());

  public static final ConfigEvaluator FLUME_AGENT_WHITELIST_EVALUATOR =
      new ParamSpecEvaluator<>(FlumeParams.FLUME_AGENT_LOG_WHITELIST);

  public static final ConfigEvaluator FLUME_AGENT_CUSTOM_MIMETYPES_EVALUATOR =
      new ParamSpecEvaluator<>(FlumeParams.CUSTOM_MIMETYPES_FILE);

  public static final ConfigEvaluator FLUME_AGENT_MORPHLINES_EVALUATOR =
      new MorphlinesEvaluator(
          FlumeParams.MORPHLINES_CONF_FILE,
          ImmutableSet.<FlumeServiceHandler.RoleNames>of(FlumeServiceHandler.RoleNames.AGENT));

  public static final ConfigEvaluator FLUME_AGENT_GROK_DICIONARY_EVALUATOR =
      new ParamSpecEvaluator<>(FlumeParams.GROK_DICTIONARY_CONF_FILE);

  /*
   * The Flume jaas.conf template for Solr.
   * The "Client" section is created for Flume, using the Flume agent's
   * kerberos principal and the flume keytab.
   */
  private static final String FLUME_JAAS_FOR_SOLR_TEMPLATE =
      "Client {\n" +
      "  com.sun.security.auth.module.Krb5LoginModule required\n" +
      "  useKeyTab=true\n" +
      "  useTicketCache=false\n" +
      "  keyTab=\"flume.keytab\"\n" +
      "  principal=\"%s\";\n" +
      "};";

  /**
   * Emits the Solr "Client" JAAS section only when Flume depends on Solr and Solr authentication
   * evaluates to "kerberos".
   */
  public static final ConfigEvaluator SOLR_JAAS_EVALUATOR =
      ConditionalEvaluator.builder()
          .roleTypesToEmitFor(FlumeParams.SOLR.getRoleTypesToEmitFor())
          .versionToPropertyName(FlumeParams.SOLR.getPropertyNameMap())
          .checkCondition(
              ConditionalEvaluator.and(
                  // Flume and Solr are connected
                  ConditionalEvaluator.serviceHasDependency(FlumeParams.SOLR),
                  // Solr has kerberos enabled
                  ConditionalEvaluator.paramEvaluatesToValue(
                      SolrParams.SOLR_SECURE_AUTHENTICATION,
                      "kerberos")
              ))
          .evaluators(new CombinedEvaluator(
              null,
              ParamSpec.PROPERTY_MAP_ALL_VERSIONS_NO_NAME,
              FLUME_JAAS_FOR_SOLR_TEMPLATE,
              new KerberosPrincEvaluator(
                  null,
                  "FLUME",
                  FlumeServiceHandler.RoleNames.AGENT,
                  ImmutableMap.of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "unused"),
                  null)
          ))
          .build();

  /*
   * The Flume jaas.conf template for Kafka.
   * The "KafkaClient" is created only when kerberos is enabled, not for plaintext access.
   */
  private static final String FLUME_JAAS_FOR_KAFKA_TEMPLATE =
    "KafkaClient {\n" +
    "  com.sun.security.auth.module.Krb5LoginModule required\n" +
    "  useKeyTab=true\n" +
    "  storeKey=true\n" +
    "  serviceName=\"kafka\" \n" +
    "  keyTab=\"flume.keytab\"\n" +
    "  principal=\"%s\";\n" +
    "};";

  /**
   * Emits the "KafkaClient" JAAS section only when Flume depends on Kafka and Kafka Kerberos is
   * enabled.
   */
  public static final ConfigEvaluator KAFKA_JAAS_EVALUATOR =
    ConditionalEvaluator.builder()
      .roleTypesToEmitFor(FlumeParams.KAFKA.getRoleTypesToEmitFor())
      .versionToPropertyName(FlumeParams.KAFKA.getPropertyNameMap())
      .checkCondition(
        ConditionalEvaluator.and(
          // Flume and Kafka are connected
          ConditionalEvaluator.serviceHasDependency(FlumeParams.KAFKA),
          // Kafka has kerberos enabled
          ConditionalEvaluator.paramEvaluatesToValue(
            ConfigLocator.getConfigLocator("KAFKA"),
            FirstPartyCsdServiceTypes.RoleTypes.KAFKA_BROKER_KERB_ENABLED,
            true)
        ))
      .evaluators(new CombinedEvaluator(
        null,
        ParamSpec.PROPERTY_MAP_ALL_VERSIONS_NO_NAME,
        FLUME_JAAS_FOR_KAFKA_TEMPLATE,
        new KerberosPrincEvaluator(
          null,
          "FLUME",
          FlumeServiceHandler.RoleNames.AGENT,
          ImmutableMap.of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "unused"),
          null)
      ))
      .build();

  // Combined jaas.conf for Flume
  public static final ConfigEvaluator FLUME_JAAS_CONF_EVALUATOR =
      new CombinedEvaluator(
          null,
          ParamSpec.PROPERTY_MAP_ALL_VERSIONS_NO_NAME,
          Joiner.on('\n'),
          false /* no documentation */,
          SOLR_JAAS_EVALUATOR,
          KAFKA_JAAS_EVALUATOR
      );

}
