package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.mgmt.HeadlampParams;
import com.wellerix.cmf.service.mgmt.MgmtParams;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;

/**
 * Config files of the management service's roles, and the Navigator and Telemetry Publisher
 * client files that other services' roles write.
 */
public class MgmtConfigFileDefinitions {

  private static final String NAVIGATOR_CLIENT_FILE = "navigator.client.properties";
  private static final String NAVIGATOR_LINEAGE_CLIENT_FILE = "navigator.lineage.client.properties";
  private static final String TELEPUB_CLIENT_FILE = "telepub.client.properties";

  // ---------------------------------------------------------------------------------------------
  // Client files of the audited roles.

  /**
   * navigator.client.properties of an audited role: the Navigator server URL and the names of
   * the service and role, then the role's audit switch, event filter, tracker and queue policy
   * (each only where the role has it), the role's own extra evaluators and its safety valve.
   *
   * @param sendToTelePub whether the Telemetry Publisher URL and cluster name are written too
   */
  public static ConfigFileGenerator navigatorClientConfigGenerator(
      ParamSpec<Boolean> enabled,
      ParamSpec<String> eventFilter,
      ParamSpec<String> eventTracker,
      ParamSpec<String> queuePolicy,
      ParamSpec<String> safetyValve,
      boolean sendToTelePub,
      ConfigEvaluator... extraEvaluators) {
    ImmutableList.Builder<ConfigEvaluator> b = ImmutableList.builder();
    b.add(new NavigatorClientConfigsEvaluator(sendToTelePub));
    b.add(new ParamSpecEvaluator<>(enabled));
    if (eventFilter != null) {
      b.add(new ParamSpecEvaluator<>(eventFilter));
    }
    if (eventTracker != null) {
      b.add(new ParamSpecEvaluator<>(eventTracker));
    }
    if (queuePolicy != null) {
      b.add(new ParamSpecEvaluator<>(queuePolicy));
    }
    b.add(extraEvaluators);
    if (safetyValve != null) {
      b.add(new PropertiesSafetyValveEvaluator(safetyValve));
    }
    return new PropertiesConfigFileGenerator(b.build(), NAVIGATOR_CLIENT_FILE);
  }

  /**
   * navigator.client.properties without Telemetry Publisher and extra evaluators.
   */
  public static ConfigFileGenerator navigatorClientConfigGenerator(
      ParamSpec<Boolean> enabled,
      ParamSpec<String> eventFilter,
      ParamSpec<String> eventTracker,
      ParamSpec<String> queuePolicy,
      ParamSpec<String> safetyValve) {
    return navigatorClientConfigGenerator(enabled, eventFilter, eventTracker, queuePolicy,
        safetyValve, false);
  }

  /**
   * Lineage client file of a role: filled only while lineage collection is on, with the common
   * client properties, the role's own evaluators (such as its lineage log directory) and its
   * safety valve.
   */
  public static ConfigFileGenerator navigatorLineageClientConfigGenerator(
      String fileName,
      ParamSpec<Boolean> enabled,
      ParamSpec<String> safetyValve,
      ConfigEvaluator... extraEvaluators) {
    ImmutableList.Builder<GenericConfigEvaluator> b = ImmutableList.builder();
    b.add(new NavigatorClientConfigsEvaluator(false));
    b.add(new NavigatorCommonPropsEvaluator(MgmtServiceHandler.RoleNames.NAVIGATOR,
        MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER));
    b.add(extraEvaluators);
    if (safetyValve != null) {
      b.add(new PropertiesSafetyValveEvaluator(safetyValve));
    }
    return new PropertiesConfigFileGenerator(
        ImmutableList.<ConfigEvaluator>of(ConditionalEvaluator.builder()
            .expectedValue(enabled, Boolean.TRUE)
            .evaluators(b.build())
            .build()),
        fileName == null ? NAVIGATOR_LINEAGE_CLIENT_FILE : fileName);
  }

  /**
   * navigator.lineage.client.properties of a role.
   */
  public static ConfigFileGenerator navigatorLineageClientConfigGenerator(
      ParamSpec<Boolean> enabled,
      ParamSpec<String> safetyValve,
      ConfigEvaluator... extraEvaluators) {
    return navigatorLineageClientConfigGenerator(NAVIGATOR_LINEAGE_CLIENT_FILE, enabled,
        safetyValve, extraEvaluators);
  }

  /**
   * telepub.client.properties of a role that sends query profiles to the Telemetry Publisher:
   * filled only while the collection is on, with the publisher's URL and the role's own
   * evaluators (such as the directory of its profiles).
   */
  public static ConfigFileGenerator telepubProfileClientConfigGenerator(
      ParamSpec<Boolean> enabled,
      ConfigEvaluator... extraEvaluators) {
    ImmutableList.Builder<GenericConfigEvaluator> b = ImmutableList.builder();
    b.add(new TelePubClientConfigsEvaluator());
    b.add(extraEvaluators);
    return new PropertiesConfigFileGenerator(
        ImmutableList.<ConfigEvaluator>of(ConditionalEvaluator.builder()
            .expectedValue(enabled, Boolean.TRUE)
            .evaluators(b.build())
            .build()),
        TELEPUB_CLIENT_FILE);
  }

  // ---------------------------------------------------------------------------------------------
  // Logging of the management roles.

  /**
   * log4j.properties of the management roles: the default rolling file appender.
   */
  public static final List<ConfigEvaluator> LOG4J_PROPERTIES =
      ImmutableList.<ConfigEvaluator>of(Log4JEvaluator.builder().build());

  /**
   * Extra log4j levels of the Service Monitor, which polls the clusters' services through their
   * client libraries: their per-call logging is kept at WARN.
   */
  public static final Map<String, String> SMON_LOG4J_CONFIGS =
      ImmutableMap.<String, String>builder()
          .put("log4j.logger.org.apache.zookeeper", "WARN")
          .put("log4j.logger.org.apache.hadoop.hbase", "WARN")
          .put("log4j.logger.org.apache.avro.ipc.NettyTransceiver", "WARN")
          .build();

  /**
   * Extra log4j levels of the Reports Manager, which reads the file system images through the
   * HDFS client: its per-call logging is kept at WARN.
   */
  public static final Map<String, String> RMON_LOG4J_CONFIGS =
      ImmutableMap.<String, String>builder()
          .put("log4j.logger.org.apache.hadoop", "WARN")
          .build();

  // ---------------------------------------------------------------------------------------------
  // Log event whitelists (event-filter-rules.json) of the management roles.

  private static ConfigEvaluator whitelist(LogEventWhitelistParamSpec spec) {
    return new ParamSpecEvaluator<>(spec);
  }

  public static final ConfigEvaluator ACTIVITYMONITOR_LOG_WHITELIST_EVALUATOR =
      whitelist(MgmtParams.ACTIVITYMONITOR_LOG_WHITELIST);

  public static final ConfigEvaluator SERVICEMONITOR_LOG_WHITELIST_EVALUATOR =
      whitelist(MgmtParams.SERVICEMONITOR_LOG_WHITELIST);

  public static final ConfigEvaluator HOSTMONITOR_LOG_WHITELIST_EVALUATOR =
      whitelist(MgmtParams.HOSTMONITOR_LOG_WHITELIST);

  public static final ConfigEvaluator EVENTSERVER_LOG_WHITELIST_EVALUATOR =
      whitelist(MgmtParams.EVENTSERVER_LOG_WHITELIST);

  public static final ConfigEvaluator REPORTSMANAGER_LOG_WHITELIST_EVALUATOR =
      whitelist((LogEventWhitelistParamSpec) HeadlampParams.HEADLAMP_LOG_WHITELIST.getParamSpec());

  public static final ConfigEvaluator TELEMETRYPUBLISHER_LOG_WHITELIST_EVALUATOR =
      whitelist(MgmtParams.TELEMETRYPUBLISHER_LOG_WHITELIST);

  public static final ConfigEvaluator NAVIGATOR_LOG_WHITELIST_EVALUATOR =
      whitelist(MgmtParams.NAVIGATOR_LOG_WHITELIST);

  // ---------------------------------------------------------------------------------------------
  // Connection of the management roles to this server.

  /**
   * The server URL and the internal user with its password, under prefix + "url", "user" and
   * "password".
   */
  private static List<ConfigEvaluator> cmAuth(String prefix) {
    return ImmutableList.<ConfigEvaluator>of(
        new CMURLEvaluator(prefix + "url"),
        new CMUserPasswordEvaluator(prefix + "user", prefix + "password"));
  }

  private static <T> ConfigEvaluator named(ParamSpec<T> ps, String propertyName) {
    return new ParamSpecEvaluator<>(ps, null, propertyName, null);
  }

  private static <T> ConfigEvaluator sensitive(ParamSpec<T> ps, String propertyName) {
    return new ParamSpecEvaluator<>(ps, null,
        ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, propertyName), null, true);
  }

  // ---------------------------------------------------------------------------------------------
  // Event Server.

  /** eventserver.conf: the ports, index directory and query settings of the Event Server. */
  public static final List<ConfigEvaluator> EVENT_SERVER = ImmutableList.<ConfigEvaluator>of(
      named(MgmtParams.EVENTSERVER_LISTEN_PORT, "eventserver.port"),
      named(MgmtParams.EVENTSERVER_HTTP_PORT, "eventserver.http.port"),
      named(MgmtParams.EVENTSERVER_DEBUG_PORT, "eventserver.debug.port"),
      named(MgmtParams.EVENTSERVER_INDEX_DIR, "eventserver.index.dir"),
      named(MgmtParams.EVENTSERVER_QUERY_TIMEOUT, "eventserver.query.timeout"),
      named(MgmtParams.EVENTSERVER_ALERT_THRESHOLD_FOR_HEALTH_EVENTS,
          "eventserver.health.events.alert.threshold"));

  /** eventserver-cm-auth.conf. */
  public static final List<ConfigEvaluator> EVENT_SERVER_CM_AUTH = cmAuth("eventserver.scm.");

  // ---------------------------------------------------------------------------------------------
  // Reports Manager (headlamp).

  /**
   * headlamp.conf: the Reports Manager's port, its scratch directory and the Kerberos principals
   * of the NameNodes whose images it reads.
   */
  public static final List<ConfigEvaluator> HEADLAMP = ImmutableList.<ConfigEvaluator>of(
      named(HeadlampParams.HEADLAMP_SERVER_PORT.getParamSpec(), "headlamp.port"),
      named(HeadlampParams.HEADLAMP_SCRATCH_DIR.getParamSpec(), "headlamp.scratch.dir"),
      new HeadlampKerberosPrincsEvaluator());

  /** headlamp-cm-auth.conf. */
  public static final List<ConfigEvaluator> HEADLAMP_CM_AUTH = cmAuth("headlamp.scm.");

  /** headlamp.db.properties: the Reports Manager's own database. */
  public static final List<ConfigEvaluator> HEADLAMP_DB = ImmutableList.<ConfigEvaluator>of(
      named(HeadlampParams.HEADLAMP_DATABASE_TYPE.getParamSpec(), "headlamp.db.type"),
      named(HeadlampParams.HEADLAMP_DATABASE_HOST.getParamSpec(), "headlamp.db.host"),
      named(HeadlampParams.HEADLAMP_DATABASE_NAME.getParamSpec(), "headlamp.db.name"),
      named(HeadlampParams.HEADLAMP_DATABASE_USER.getParamSpec(), "headlamp.db.user"),
      sensitive(HeadlampParams.HEADLAMP_DATABASE_PASSWORD.getParamSpec(), "headlamp.db.password"));

  /** headlamp-security.conf: the Kerberos principal the Reports Manager logs in with. */
  public static final List<ConfigEvaluator> HEADLAMP_SECURITY = ImmutableList.<ConfigEvaluator>of(
      ConditionalEvaluator.builder()
          .checkCondition(ConditionalEvaluator.kerberos())
          .evaluators(new KerberosPrincEvaluator(null, "MGMT",
              MgmtServiceHandler.RoleNames.REPORTSMANAGER,
              ImmutableMap.of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL,
                  "headlamp.kerberos.principal"), null),
              new HardcodedConfigEvaluator("headlamp.kerberos.keytab", "headlamp.keytab"))
          .build());

  // ---------------------------------------------------------------------------------------------
  // Navigator Audit Server.

  /** cloudera-navigator.properties. */
  public static final List<ConfigEvaluator> NAVIGATOR = ImmutableList.<ConfigEvaluator>of(
      named(MgmtParams.NAVIGATOR_SERVER_PORT, "navigator.server.port"),
      new ParamSpecEvaluator<>(MgmtParams.NAVIGATOR_SSL_ENABLED),
      new ParamSpecEvaluator<>(MgmtParams.NAVIGATOR_KEYSTORE_PATH),
      new ParamSpecEvaluator<>(MgmtParams.NAVIGATOR_KEYSTORE_PASSWORD, true),
      new ParamSpecEvaluator<>(MgmtParams.NAVIGATOR_PII_MASKING_REGEX));

  /** cloudera-navigator-cm-auth.properties. */
  public static final List<ConfigEvaluator> NAVIGATOR_CM_AUTH = ImmutableList.<ConfigEvaluator>of(
      new CMURLEvaluator("nav.cm.url"),
      new CMUserPasswordEvaluator("nav.cm.username", "nav.cm.password"));

  /** db.navigator.properties: the Navigator Audit Server's database. */
  public static final List<ConfigEvaluator> NAVIGATOR_DB = ImmutableList.<ConfigEvaluator>of(
      named(MgmtParams.NAVIGATOR_DATABASE_TYPE, "navigator.db.type"),
      named(MgmtParams.NAVIGATOR_DATABASE_HOST, "navigator.db.host"),
      named(MgmtParams.NAVIGATOR_DATABASE_NAME, "navigator.db.name"),
      named(MgmtParams.NAVIGATOR_DATABASE_USER, "navigator.db.user"),
      sensitive(MgmtParams.NAVIGATOR_DATABASE_PASSWORD, "navigator.db.password"));

  /** log4j.properties of the Navigator Audit Server. */
  public static final List<ConfigEvaluator> LOG4J_NAVIGATOR_AUDIT_SERVER =
      ImmutableList.<ConfigEvaluator>of(Log4JEvaluator.builder()
          .addConfigs(ImmutableMap.of("log4j.logger.org.apache.hadoop", "ERROR"))
          .build());

  private static final String NAVIGATOR_JAAS_TEMPLATE =
      "Client {\n" +
      "  com.sun.security.auth.module.Krb5LoginModule required\n" +
      "  useKeyTab=true\n" +
      "  useTicketCache=false\n" +
      "  storeKey=true\n" +
      "  keyTab=\"navigator.keytab\"\n" +
      "  principal=\"%s\";\n" +
      "};";

  /** navigator.jaas.conf, written when Kerberos is on. */
  public static final ConfigEvaluator NAVIGATOR_JAAS_CONF_EVALUATOR =
      ConditionalEvaluator.builder()
          .checkCondition(ConditionalEvaluator.kerberos())
          .evaluators(new CombinedEvaluator(null, ParamSpec.PROPERTY_MAP_ALL_VERSIONS_NO_NAME,
              NAVIGATOR_JAAS_TEMPLATE,
              new KerberosPrincEvaluator(null, "MGMT", MgmtServiceHandler.RoleNames.NAVIGATOR,
                  ImmutableMap.of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "unused"),
                  null)))
          .build();

  // ---------------------------------------------------------------------------------------------
  // Telemetry Publisher.

  /** telemetrypublisher.conf. */
  public static final List<ConfigEvaluator> TELEMETRY_PUBLISHER = ImmutableList.<ConfigEvaluator>of(
      named(MgmtParams.TELEMETRYPUBLISHER_SERVER_PORT, "telemetrypublisher.port"),
      named(MgmtParams.TELEMETRYPUBLISHER_DATA_DIR, "telemetrypublisher.data.dir"),
      new ParamSpecEvaluator<>(MgmtParams.TELEMETRYPUBLISHER_SSL_ENABLED),
      new ParamSpecEvaluator<>(MgmtParams.TELEMETRYPUBLISHER_POLL_PERIOD),
      new ParamSpecEvaluator<>(MgmtParams.TELEMETRYPUBLISHER_LOG_QUERY_REDACTION),
      new ParamSpecEvaluator<>(MgmtParams.TELEMETRYPUBLISHER_PROXY_ENABLED),
      ConditionalEvaluator.builder()
          .expectedValue(MgmtParams.TELEMETRYPUBLISHER_PROXY_ENABLED, Boolean.TRUE)
          .evaluators(
              new ParamSpecEvaluator<>(MgmtParams.TELEMETRYPUBLISHER_PROXY_SERVER),
              new ParamSpecEvaluator<>(MgmtParams.TELEMETRYPUBLISHER_PROXY_PORT),
              new ParamSpecEvaluator<>(MgmtParams.TELEMETRYPUBLISHER_PROXY_USER),
              new ParamSpecEvaluator<>(MgmtParams.TELEMETRYPUBLISHER_PROXY_PASSWORD, true))
          .build());

  /** telemetrypublisher-cm-auth.conf. */
  public static final List<ConfigEvaluator> TELEMETRY_PUBLISHER_CM_AUTH =
      cmAuth("telemetrypublisher.scm.");

  /**
   * telemetrypublisher-altus-auth.conf: the credentials of the cloud account the publisher sends
   * to. No account is linked here, so the file stays empty.
   */
  public static final List<ConfigEvaluator> TELEMETRY_PUBLISHER_ALTUS_AUTH = ImmutableList.of();

  // ---------------------------------------------------------------------------------------------
  // Monitors (cmon).

  /** cmon.conf of the monitors: metric periods, TLS and the Activity Monitor's database. */
  public static final List<ConfigEvaluator> FIREHOSE_CONF = ImmutableList.<ConfigEvaluator>builder()
      .add(new ParamSpecEvaluator<>(MgmtParams.FIREHOSE_METRIC_COLLECTION_PERIOD))
      .add(new ParamSpecEvaluator<>(MgmtParams.FIREHOSE_METRIC_REPORTING_PERIOD))
      .add(new ParamSpecEvaluator<>(MgmtParams.FIREHOSE_TLS_ENABLED))
      .add(new ParamSpecEvaluator<>(MgmtParams.TIME_SERIES_CACHE_RETENTION_PERIOD_MINUTES))
      .add(new FirehoseDbConfigsEvaluator())
      .addAll(monitorHosts("firehose.server.host"))
      .addAll(monitorHosts("debug.servlet.host"))
      .build();

  /**
   * The address a monitor's server (or debug servlet) binds to: the monitor's host, or the wildcard
   * address when its bind-wildcard setting is on.
   */
  private static List<ConfigEvaluator> monitorHosts(String propertyName) {
    ImmutableList.Builder<ConfigEvaluator> evals = ImmutableList.builder();
    Map<MgmtServiceHandler.RoleNames, ParamSpec<Boolean>> wildcards = ImmutableMap.of(
        MgmtServiceHandler.RoleNames.ACTIVITYMONITOR, MgmtParams.FIREHOSE_ACTIVITY_MONITOR_BIND_WILDCARD,
        MgmtServiceHandler.RoleNames.SERVICEMONITOR, MgmtParams.FIREHOSE_SERVICE_MONITOR_BIND_WILDCARD,
        MgmtServiceHandler.RoleNames.HOSTMONITOR, MgmtParams.FIREHOSE_HOST_MONITOR_BIND_WILDCARD);
    for (Map.Entry<MgmtServiceHandler.RoleNames, ParamSpec<Boolean>> e : wildcards.entrySet()) {
      evals.add(new HostNameEvaluator(MgmtServiceHandler.SERVICE_TYPE, e.getKey(), e.getValue(),
          ImmutableSet.of(e.getKey()),
          ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, propertyName)));
    }
    return evals.build();
  }

  /** cmon-cm-auth.conf. */
  public static final List<ConfigEvaluator> FIREHOSE_CM_AUTH_CONF = cmAuth("firehose.scm.");

  /** cmon-security.conf: the Kerberos principal the monitors log in with. */
  public static final List<ConfigEvaluator> FIREHOSE_SECURITY = ImmutableList.<ConfigEvaluator>of(
      ConditionalEvaluator.builder()
          .checkCondition(ConditionalEvaluator.kerberos())
          .evaluators(
              new ParamSpecEvaluator<>(MgmtParams.FIREHOSE_SERVICE_MONITOR_KERBEROS_PRINC, null,
                  "firehose.kerberos.principal", null),
              new HardcodedConfigEvaluator("firehose.kerberos.keytab", "cmon.keytab"))
          .build());

  /** The single sign-on adapter config of the monitors, written as given. */
  public static final ConfigEvaluator MGMT_KEYCLOAK_ADAPTER_CONFIG_EVALUATORS =
      new ParamSpecEvaluator<>(MgmtParams.FIREHOSE_KEYCLOAK_ADAPTER_CONFIG);

  private MgmtConfigFileDefinitions() {
  }
}
