package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.solr.SolrParams;
import com.wellerix.cmf.service.solr.SolrServiceHandler;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;

/**
 * Config files of the Solr roles: the server's logging, jaas.conf and Sentry policy file, the
 * overlays of its HDFS and Sentry client configs, the gateway's solr-env.sh and logging, and the
 * Solr URL and principal evaluators that other services' files use.
 */
public class SolrConfigFileDefintions {

  private static final String SOLR = "SOLR";

  private static final ConfigLocator SOLR_SERVICE_LOCATOR = ConfigLocator.getConfigLocator(SOLR);

  private static final ConfigLocator SOLR_SERVER_LOCATOR = ConfigLocator.getConfigLocator(SOLR,
      SolrServiceHandler.RoleNames.SOLR_SERVER.name());

  /**
   * True when Solr serves HTTPS: the service's SSL switch is on and the version knows it.
   */
  public static ConfigEvaluationPredicate solrSSLEnabled() {
    return ConditionalEvaluator.and(
        ConditionalEvaluator.serviceVersionInRange(Constants.SERVICE_VERSIONS_SINCE_CDH5_4_0),
        ConditionalEvaluator.paramEvaluatesToValue(SolrParams.SOLR_USE_SSL, Boolean.TRUE));
  }

  /**
   * Conversion pattern with the collection, shard, replica and core of each log line; used when
   * advanced logging is on, and always from CDH 6 on.
   */
  private static final String ADVANCED_CONVERSION_PATTERN =
      "%d{ISO8601} %p (%t)-%X{collection}-%X{shard}-%X{replica}-%X{core}-%c{1.}: %m%n";

  private static final Map<String, String> ADVANCED_RFA_DEFINITION =
      ImmutableMap.<String, String>builder()
          .put("log4j.appender.RFA", "org.apache.log4j.RollingFileAppender")
          .put("log4j.appender.RFA.File", "${log.dir}/${log.file}")
          .put("log4j.appender.RFA.layout", "org.apache.log4j.EnhancedPatternLayout")
          .put("log4j.appender.RFA.layout.ConversionPattern", ADVANCED_CONVERSION_PATTERN)
          .put("log4j.appender.RFA.MaxFileSize", AbstractLog4JEvaluator.MAX_FILE_SIZE_VALUE)
          .put("log4j.appender.RFA.MaxBackupIndex", AbstractLog4JEvaluator.MAX_BACKUP_INDEX_VALUE)
          .build();

  /** The server's log directory, read by the rolling file appender as log.dir. */
  private static final ConfigEvaluator SOLR_LOG_DIR_EVALUATOR =
      new ParamSpecEvaluator<>(SolrParams.SOLR_LOG_DIR, null, "log.dir", null);

  /**
   * log4j.properties of the server (before Log4j 2).
   */
  public static final List<ConfigEvaluator> LOG4J_PROPERTIES = ImmutableList.<ConfigEvaluator>of(
      SOLR_LOG_DIR_EVALUATOR,
      ConditionalEvaluator.builder()
          .checkCondition(ConditionalEvaluator.or(
              ConditionalEvaluator.paramEvaluatesToValue(SolrParams.SOLR_ADVANCED_LOGGING,
                  Boolean.TRUE),
              ConditionalEvaluator.serviceVersionInRange(Constants.SERVICE_VERSIONS_SINCE_CDH6)))
          .evaluators(Log4JEvaluator.builder()
              .appenderDefinition(ADVANCED_RFA_DEFINITION)
              .build())
          .alternateEvaluators(Log4JEvaluator.builder().build())
          .build());

  /**
   * log4j2.properties of the server (from the Log4j 2 versions on).
   */
  public static final List<ConfigEvaluator> LOG4J2_PROPERTIES = ImmutableList.<ConfigEvaluator>of(
      SOLR_LOG_DIR_EVALUATOR,
      Log4J2Evaluator.builder().build());

  /**
   * Client log4j.properties of the gateway: everything at INFO to the console (standard error).
   */
  public static final List<ConfigEvaluator> CLIENT_LOG4J_PROPERTIES = consoleLogging(
      ImmutableMap.<String, String>builder()
          .put("log4j.rootLogger", "INFO,console")
          .putAll(Log4JEvaluator.CONSOLE_DEFINITION)
          .build());

  /**
   * Client log4j2.properties of the gateway, with the same console logging as above.
   */
  public static final List<ConfigEvaluator> CLIENT_LOG4J2_PROPERTIES = consoleLogging(
      ImmutableMap.<String, String>builder()
          .put("status", "WARN")
          .put("appender.console.type", "Console")
          .put("appender.console.name", "console")
          .put("appender.console.target", "SYSTEM_ERR")
          .put("appender.console.layout.type", "PatternLayout")
          .put("appender.console.layout.pattern", "%d{yy/MM/dd HH:mm:ss} %p %c{2}: %m%n")
          .put("rootLogger.level", "INFO")
          .put("rootLogger.appenderRef.console.ref", "console")
          .build());

  private static List<ConfigEvaluator> consoleLogging(Map<String, String> properties) {
    ImmutableList.Builder<ConfigEvaluator> b = ImmutableList.builder();
    for (Map.Entry<String, String> e : properties.entrySet()) {
      b.add(new HardcodedConfigEvaluator(e.getKey(), e.getValue()));
    }
    return b.build();
  }

  /**
   * solr-env.sh of the gateway: the ZooKeeper ensemble with Solr's znode, as solrctl reads it.
   */
  public static final List<ConfigEvaluator> SOLR_ENV = ImmutableList.<ConfigEvaluator>of(
      new CombinedEvaluator("export SOLR_ZK_ENSEMBLE", "%s%s",
          new ZKQuorumPeersEvaluator("zk_quorum"),
          new ParamSpecEvaluator<>(SolrParams.ZOOKEEPER_ZNODE)));

  /**
   * JAAS "Client" section of the server; %s is the server's Kerberos principal.
   */
  private static final String SOLR_JAAS_TEMPLATE =
      "Client {\n" +
      "  com.sun.security.auth.module.Krb5LoginModule required\n" +
      "  useKeyTab=true\n" +
      "  useTicketCache=false\n" +
      "  keyTab=\"solr.keytab\"\n" +
      "  principal=\"%s\";\n" +
      "};";

  /**
   * jaas.conf of the server, written only when Solr authenticates through Kerberos.
   */
  public static final ConfigEvaluator SOLR_JAAS_CONF_EVALUATOR =
      ConditionalEvaluator.builder()
          .expectedValue(SolrParams.SOLR_SECURE_AUTHENTICATION, "kerberos")
          .evaluators(new CombinedEvaluator(
              /* roleTypesToEmitFor */ null,
              ParamSpec.PROPERTY_MAP_ALL_VERSIONS_NO_NAME,
              SOLR_JAAS_TEMPLATE,
              new KerberosPrincEvaluator(
                  /* roleTypesToEmitFor */ null,
                  SOLR,
                  SolrServiceHandler.RoleNames.SOLR_SERVER,
                  ImmutableMap.of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "unused"),
                  /* domain bind pattern */ null)))
          .build();

  /**
   * The Solr server's Kerberos principal, for the monitoring of the server; emitted only when
   * Solr authenticates through Kerberos.
   */
  public static final ConfigEvaluator SOLR_KERBEROS_PRINCIPAL_EVALUATOR =
      ConditionalEvaluator.builder()
          .roleTypesToEmitFor(SolrServiceHandler.RoleNames.SOLR_SERVER)
          .expectedValue(SolrParams.SOLR_SECURE_AUTHENTICATION, "kerberos")
          .evaluators(new KerberosPrincEvaluator(
              ImmutableSet.of(SolrServiceHandler.RoleNames.SOLR_SERVER),
              SOLR,
              SolrServiceHandler.RoleNames.SOLR_SERVER,
              ImmutableMap.of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL,
                  "kerberos_principal"),
              null))
          .build();

  /**
   * sentry-site.xml of the server when Sentry reads a policy file (before CDH 7).
   */
  public static final List<ConfigEvaluator> SENTRY_SITE_POLICY_FILE =
      ImmutableList.<ConfigEvaluator>of(
          ConditionalEvaluator.builder()
              .expectedValue(SolrParams.SENTRY_ENABLED, Boolean.TRUE)
              .evaluators(
                  new ParamSpecEvaluator<>(SolrParams.SENTRY_PROVIDER, null, "sentry.provider",
                      null),
                  new ParamSpecEvaluator<>(SolrParams.SENTRY_PROVIDER_RESOURCE, null,
                      "sentry.solr.provider.resource", null))
              .build(),
          new XMLSafetyValveEvaluator(SolrParams.SOLR_SENTRY_SAFETY_VALVE));

  /**
   * Overlay of the Sentry service's client sentry-site.xml: Solr reads its privileges from the
   * Sentry service.
   */
  public static final ConfigFileGenerator SENTRY_SITE_SERVICE_XML = new XMLConfigFileGenerator(
      ImmutableList.<ConfigEvaluator>of(
          new HardcodedConfigEvaluator("sentry.provider",
              "org.apache.sentry.provider.common.HadoopGroupResourceAuthorizationProvider"),
          new HardcodedConfigEvaluator("sentry.solr.provider.backend",
              "org.apache.sentry.provider.db.generic.SentryGenericProviderBackend"),
          new XMLSafetyValveEvaluator(SolrParams.SOLR_SENTRY_SAFETY_VALVE)),
      "sentry-site.xml");

  /**
   * Overlay of HDFS's client hdfs-site.xml with Solr's safety valve.
   */
  public static final ConfigFileGenerator HDFS_SITE_XML = new XMLConfigFileGenerator(
      ImmutableList.<ConfigEvaluator>of(
          new XMLSafetyValveEvaluator(SolrParams.SOLR_HDFS_SITE_SAFETY_VALVE)),
      "hdfs-site.xml");

  /**
   * Overlay of HDFS's client core-site.xml with Solr's safety valve.
   */
  public static final ConfigFileGenerator CORE_SITE_XML = new XMLConfigFileGenerator(
      ImmutableList.<ConfigEvaluator>of(
          new XMLSafetyValveEvaluator(SolrParams.SOLR_CORE_SITE_SAFETY_VALVE)),
      "core-site.xml");

  private static ConfigEvaluationPredicate dependencySolrSSLEnabled() {
    return ConditionalEvaluator.paramEvaluatesToValue(SOLR_SERVICE_LOCATOR,
        ParamSpecId.<ParamSpec<Boolean>>of(SolrParams.SOLR_USE_SSL.getTemplateName()), Boolean.TRUE);
  }

  /**
   * URL of a Solr server of the service that the evaluated service depends on, e.g.
   * http://host:8983/solr/ or https://host:8985/solr/.
   */
  public static ConfigEvaluator newSolrBaseUrlEvaluator(String propertyName) {
    return UrlEvaluator.builder(propertyName,
            new HostNameEvaluator(SOLR, SolrServiceHandler.RoleNames.SOLR_SERVER))
        .sslCondition(dependencySolrSSLEnabled())
        .portPsId(SOLR_SERVER_LOCATOR,
            ParamSpecId.<ParamSpec<Long>>of(SolrParams.SOLR_HTTP_PORT.getTemplateName()))
        .sslPortPsId(SOLR_SERVER_LOCATOR,
            ParamSpecId.<ParamSpec<Long>>of(SolrParams.SOLR_HTTPS_PORT.getTemplateName()))
        .urlPath("solr/")
        .build();
  }

  /**
   * URL of the Solr load balancer (host:port) of the service that the evaluated service depends
   * on, e.g. https://lb:8985/solr/.
   */
  public static ConfigEvaluator newLbSolrBaseUrlEvaluator(String propertyName) {
    return new CombinedEvaluator(propertyName, "%s://%s/solr/",
        ConditionalEvaluator.builder()
            .checkCondition(dependencySolrSSLEnabled())
            .evaluators(new HardcodedConfigEvaluator("https"))
            .alternateEvaluators(new HardcodedConfigEvaluator("http"))
            .build(),
        new DynamicParamSpecEvaluator<String>(SOLR_SERVICE_LOCATOR,
            ParamSpecId.<ParamSpec<String>>of(SolrParams.SOLR_LOAD_BALANCER.getTemplateName())));
  }

  private SolrConfigFileDefintions() {
  }
}
