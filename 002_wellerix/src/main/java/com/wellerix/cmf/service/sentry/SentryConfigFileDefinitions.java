/*
 * Builds the config evaluator lists that generate Sentry's server sentry-site.xml, its
 * log4j.properties and the client sentry-site.xml. Shared predicates for HDFS-Sentry sync and
 * Sentry HA feed the connectionEvaluator factory and the server list. connectionEvaluator first
 * picks the Kerberos or plain security mode, then chooses HA or non-HA address properties, and for
 * the server adds ZooKeeper quorum settings. The server's processor factory list depends on the
 * service version, and the HDFS processor is appended when sync is on. Static fields initialize in
 * textual order, so the predicates and ENABLE_HDFS_SYNC_EVALUATOR must stay above
 * SENTRY_SERVER_SITE; if they moved below it, they would still be null when it is built.
 */
package com.wellerix.cmf.service.sentry;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.CombinedEvaluator;
import com.wellerix.cmf.service.config.ConcatenatedListEvaluator;
import com.wellerix.cmf.service.config.ConditionalEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluationPredicate;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluatorHelpers;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.DBDriverEvaluator;
import com.wellerix.cmf.service.config.DependencyInvertedContextEvaluator;
import com.wellerix.cmf.service.config.GenericConfigEvaluator;
import com.wellerix.cmf.service.config.HardcodedConfigEvaluator;
import com.wellerix.cmf.service.config.HostNameEvaluator;
import com.wellerix.cmf.service.config.JdbcUrlEvaluator;
import com.wellerix.cmf.service.config.KerberosPrincEvaluator;
import com.wellerix.cmf.service.config.Log4JEvaluator;
import com.wellerix.cmf.service.config.NavigatorConditionedEvaluator;
import com.wellerix.cmf.service.config.ParamSpecEvaluator;
import com.wellerix.cmf.service.config.RoleNameEvaluator;
import com.wellerix.cmf.service.config.ServiceRoleTypeHostPortEvaluator;
import com.wellerix.cmf.service.config.XMLSafetyValveEvaluator;
import com.wellerix.cmf.service.config.ZKQuorumPeersEvaluator;
import com.wellerix.cmf.service.hdfs.HdfsConnector;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.navigator.audit.ClientProperties;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Config file definitions for sentry.
 */
public class SentryConfigFileDefinitions {

  // Property name for Sentry's root logger
  public static final String SENTRY_ROOT_LOGGER = "sentry.root.logger";
  // Sentry's site filename
  public static final String SENTRY_SITE_FILENAME = "sentry-site.xml";

  // Default Sentry processors:

  // These default processor factories are used before Sentry C6.1
  static final String SENTRY_PROCESSOR =
      "org.apache.sentry.provider.db.service.thrift.SentryPolicyStoreProcessorFactory";
  /**
   * From CDH 5.8 up to 6.1 the server's processor list is
   * SENTRY_PROCESSOR,SENTRY_GENERIC_PROCESSOR plus the optional HDFS suffix. Before 5.8 the
   * generic factory is never listed, and sentry.service.processor.factories is written only when
   * HDFS sync is on, as SENTRY_PROCESSOR,SENTRY_HDFS_PROCESSOR.
   */
  static final String SENTRY_GENERIC_PROCESSOR =
      "org.apache.sentry.provider.db.generic.service.thrift.SentryGenericPolicyProcessorFactory";
  // These default processor factories are used since Sentry C6.1
  static final String SENTRY_PROCESSOR_C6_1 =
      "org.apache.sentry.api.service.thrift.SentryPolicyStoreProcessorFactory";
  /**
   * Since CDH 6.1 the value is SENTRY_PROCESSOR_C6_1,SENTRY_GENERIC_PROCESSOR_C6_1 followed by
   * "%s", which CombinedEvaluator fills from ENABLE_HDFS_SYNC_EVALUATOR. With sync on, "%s"
   * becomes ",org.apache.sentry.hdfs.SentryHDFSServiceProcessorFactory"; with sync off it becomes
   * "", so the list never ends in a stray comma.
   */
  static final String SENTRY_GENERIC_PROCESSOR_C6_1 =
      "org.apache.sentry.api.generic.thrift.SentryGenericPolicyProcessorFactory";
  // This processor is used for Sentry DB HDFS sync
  static final String SENTRY_HDFS_PROCESSOR =
      "org.apache.sentry.hdfs.SentryHDFSServiceProcessorFactory";

  // Evaluation predicate to check if HDFS-Sentry sync is enabled.
  public static final ConfigEvaluationPredicate HDFS_SENTRY_SYNC_CONDITION =
      ConditionalEvaluator.and(
          ConditionalEvaluator.hasConnector(HdfsConnector.TYPE),
          ConditionalEvaluator.paramEvaluatesToValue(
              HdfsParams.HDFS_SENTRY_SYNC_ENABLE, true));

  // Evaluation predicate to check if HA is enabled
  public static final ConfigEvaluationPredicate SENTRY_HA_CONDITION =
      new ConfigEvaluationPredicate() {
        // Reports HA only when a Sentry service can be resolved for the current context and its
        // handler says HA is on.
        @Override
        public boolean checkCondition(ServiceDataProvider sdp, DbService service,
                                      DbRole role, RoleHandler roleHandler, Map<String, Object> valueMap)
            throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
          DbService sentry = ConfigEvaluatorHelpers.getCurrentOrDependencyService(
              sdp.getConfigHelper(), service, "SENTRY");
          // With no Sentry service the predicate returns false, so connectionEvaluator falls back
          // to its non-HA evaluators instead of failing.
          if (null == sentry) return false;
          // The cast expects the registry to map a Sentry service to a SentryServiceHandler; any
          // other handler type would raise ClassCastException here.
          SentryServiceHandler sh =
              (SentryServiceHandler) sdp.getServiceHandlerRegistry().get(sentry);
          return sh.isSentryHa(sentry);
        }
      };

  /**
   * Public entry point for callers outside the class. It always passes generatingForServer as
   * false, so callers get the client layout: multi-address rpc properties and no ZooKeeper
   * settings. SENTRY_SITE uses it for the gateway role.
   */
  public static <T extends Enum<?> & ConfigLocator.HasConfigLocator>
  ConfigEvaluator connectionEvaluator(
      Set<? extends Enum<?>> rts, String nonHaPrefix,
      String securityPrefix, String keytab, T roleType, boolean useTicketCache) {

    return connectionEvaluator(rts, nonHaPrefix, securityPrefix, keytab, roleType, useTicketCache, false);
  }

  // Generate evaluators for Sentry connection properties, in the single-address (old)
  // or multi-address (new) rpc config format.
  private static <T extends Enum<?> & ConfigLocator.HasConfigLocator>
  ConfigEvaluator connectionEvaluator(
      Set<? extends Enum<?>> rts, String rpcPropertiesPrefix,
      String securityPrefix, String keytab, T roleType, boolean useTicketCache,
      boolean generatingForServer) {
    // Fails fast on a null keytab for every call, even though only the server branch writes it
    // into sentry.zookeeper.client.keytab.
    Preconditions.checkNotNull(keytab);
    // Rejects a service-level role type with IllegalArgumentException; only role-level locators
    // are accepted.
    Preconditions.checkArgument(!roleType.getConfigLocator().isServiceLevelConfig());

    // With service-level Kerberos this emits the Sentry server principal, with a _HOST
    // placeholder, and security mode "kerberos"; otherwise it emits mode "none". For
    // securityPrefix "sentry" the keys are sentry.service.server.principal and
    // sentry.service.security.mode.
    ConfigEvaluator kerberosEvals = ConditionalEvaluator.builder()
        .checkCondition(ConditionalEvaluator.kerberosServiceLevel())
        // Kerberos
        .evaluators(new KerberosPrincEvaluator(
                null, "SENTRY", SentryServiceHandler.RoleNames.SENTRY_SERVER,
                ImmutableMap.of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL,
                    securityPrefix + ".service.server.principal"),
                "_HOST"),
            new HardcodedConfigEvaluator(
                securityPrefix + ".service.security.mode", "kerberos"))
        // Non-Kerberos
        .alternateEvaluators(new HardcodedConfigEvaluator(
            securityPrefix + ".service.security.mode", "none"))
        .build();

    // Old single-address pair built from the Sentry server's host name and its RPC port parameter.
    // For rpcPropertiesPrefix "sentry.service.server" the keys are
    // sentry.service.server.rpc-address and sentry.service.server.rpc-port.
    List<GenericConfigEvaluator> singleHostPortEvals = ImmutableList.of(
        new HostNameEvaluator(
            "SENTRY", SentryServiceHandler.RoleNames.SENTRY_SERVER,
            rpcPropertiesPrefix + ".rpc-address"),
        new ParamSpecEvaluator(
            SentryParams.SENTRY_SERVER_RPC_PORT, rts, rpcPropertiesPrefix + ".rpc-port", null));

    // Two alternative lists; the final conditional emits exactly one of them, chosen by
    // SENTRY_HA_CONDITION.
    List<GenericConfigEvaluator> haEvals = Lists.newArrayList();
    List<GenericConfigEvaluator> nonHaEvals = Lists.newArrayList();
    // The security settings go into both lists, so the security mode is written whichever HA
    // branch is taken.
    haEvals.add(kerberosEvals);
    nonHaEvals.add(kerberosEvals);

    // The server branch adds ZooKeeper HA settings and keeps the single-address format. The client
    // branch switches between single and multi-address formats by service version.
    if (generatingForServer) {
      // Zookeeper quorum for HA
      List<GenericConfigEvaluator> secureZkEvals = Lists.newArrayList(
          new HardcodedConfigEvaluator("sentry.ha.zookeeper.security", "true"),
          new HardcodedConfigEvaluator("sentry.zookeeper.client.keytab", keytab),
          new KerberosPrincEvaluator(rts, roleType.getConfigLocator().getServiceType(),
              roleType, ImmutableMap.of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL,
              "sentry.zookeeper.client.principal"), "_HOST"));

      // The concatenation yields the key sentry.zookeeper.client.ticketcache. SENTRY_SERVER_SITE
      // passes false, so its output never contains this key.
      if (useTicketCache) {
        secureZkEvals
            .add(new HardcodedConfigEvaluator("sentry.zookeeper.client" + ".ticketcache",
                "true"));
      }

      // In HA mode the server gets the ZooKeeper quorum and the fixed namespace "/sentry". The
      // secure ZooKeeper keys (security flag, keytab, principal, optional ticket cache) are added
      // only when the ZooKeeper enable-security parameter is true.
      haEvals.addAll(ImmutableList.of(
          new ZKQuorumPeersEvaluator("sentry.ha.zookeeper.quorum", null),
          new HardcodedConfigEvaluator("sentry.ha.zookeeper.namespace", "/sentry"),
          ConditionalEvaluator.builder()
              .expectedValue(ZooKeeperParams.ZOOKEEPER_ENABLE_SECURITY, true)
              .evaluators(secureZkEvals).build()));

      // The server writes its own rpc-address and rpc-port in both HA and non-HA mode, whatever
      // the version.
      haEvals.addAll(singleHostPortEvals);
      nonHaEvals.addAll(singleHostPortEvals);
    } else {
      // Use new multi-address format
      ServiceRoleTypeHostPortEvaluator newFormatAddresses =
          ServiceRoleTypeHostPortEvaluator.builder(SentryServiceHandler.RoleNames.SENTRY_SERVER.getConfigLocator())
              .propertyName(rpcPropertiesPrefix + ".rpc-addresses")
              .portPs(SentryParams.SENTRY_SERVER_RPC_PORT)
              .build();

      // Use old format prior to CDH6
      ConditionalEvaluator oldFormatAddress = ConditionalEvaluator.builder()
          .checkCondition(ConditionalEvaluator.serviceVersionInRange(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH6_0_0))
          .evaluators(singleHostPortEvals)
          .build();

      // An HA client always gets the multi-address rpc-addresses value; before CDH 6.0.0 it also
      // gets the single-address pair, so older clients still find a server.
      haEvals.add(oldFormatAddress);
      haEvals.add(newFormatAddresses);

      // Support old format if Sentry HA is not enabled
      nonHaEvals.add(oldFormatAddress);
      // A non-HA client gets rpc-addresses only when the version is in HA_SINCE, and the
      // single-address pair only when it is before CDH 6.0.0. A version in both ranges gets both
      // formats, and one in neither gets no address property.
      nonHaEvals.add(ConditionalEvaluator.builder()
          .checkCondition(ConditionalEvaluator.serviceVersionInRange(SentryServiceHandler.HA_SINCE))
          .evaluators(newFormatAddresses).build());
    }

    // The chosen list is emitted only for the role types in rts; SENTRY_HA_CONDITION decides
    // between haEvals and nonHaEvals.
    return ConditionalEvaluator.builder()
        .roleTypesToEmitFor(rts)
        .checkCondition(SENTRY_HA_CONDITION)
        .evaluators(haEvals)
        .alternateEvaluators(nonHaEvals).build();
  }

  // Appends the HDFS processor factory when HDFS-Sentry sync is enabled, empty otherwise.
  public static final ConditionalEvaluator ENABLE_HDFS_SYNC_EVALUATOR =
      ConditionalEvaluator.builder()
          .checkCondition(HDFS_SENTRY_SYNC_CONDITION)
          .evaluators(new HardcodedConfigEvaluator("," + SENTRY_HDFS_PROCESSOR))
          .alternateEvaluators(new HardcodedConfigEvaluator(""))
          .build();

  // "sentry-site.xml" of Sentry server.
  public static final List<ConfigEvaluator> SENTRY_SERVER_SITE
      = ImmutableList.of(
      connectionEvaluator(null,
          "sentry.service.server", "sentry", "sentry.keytab",
          SentryServiceHandler.RoleNames.SENTRY_SERVER, false, true),
      new ConcatenatedListEvaluator(
          SentryParams.SENTRY_ADMIN_GROUPS.getPropertyNameMap(),
          new ParamSpecEvaluator(SentryParams.SENTRY_ADMIN_GROUPS)),
      new ParamSpecEvaluator(
          SentryParams.SENTRY_ALLOW_CONNECT),
      new HardcodedConfigEvaluator(
          "sentry.store.group.mapping",
          "org.apache.sentry.provider.common.HadoopGroupMappingService",
          ImmutableSet.of(SentryServiceHandler.RoleNames.SENTRY_SERVER)),
      // Set Sentry server for the dependent Hive service:
      ConditionalEvaluator.builder()
          .checkCondition(ConditionalEvaluator.and(
              ConditionalEvaluator.serviceVersionInRange(SentryServiceHandler.HA_SINCE),
              ConditionalEvaluator.serviceHasDependent("HIVE")))
          .evaluators(new DependencyInvertedContextEvaluator(
              "HIVE", new ParamSpecEvaluator(
              HiveParams.SENTRY_SERVER)))
          .build(),
      // Set Sentry server keytab
      ConditionalEvaluator.builder()
          .checkCondition(ConditionalEvaluator.kerberos())
          .evaluators(new HardcodedConfigEvaluator("sentry.service.server.keytab",
              "sentry.keytab", ImmutableSet.of(SentryServiceHandler.RoleNames.SENTRY_SERVER))).build(),
      // JDBC url and server configuration
      new JdbcUrlEvaluator(null, ImmutableRangeMap.of(
          Constants.SERVICE_ALL_VERSIONS_RANGE,
          "sentry.store.jdbc.url"),
          SentryParams.SENTRY_DATABASE_TYPE, null,
          SentryParams.SENTRY_DATABASE_NAME,
          SentryParams.SENTRY_DATABASE_HOST,
          SentryParams.SENTRY_DATABASE_PORT),
      new DBDriverEvaluator(null,
          ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, "sentry.store.jdbc.driver"),
          SentryParams.SENTRY_DATABASE_TYPE),
      new ParamSpecEvaluator(
          SentryParams.SENTRY_DATABASE_USER),
      new ParamSpecEvaluator(
          SentryParams.SENTRY_DATABASE_PASSWORD),
      // Processor factories
      ConditionalEvaluator.builder()
          .checkCondition(ConditionalEvaluator.serviceVersionInRange(Constants.SERVICE_VERSIONS_SINCE_CDH5_8_0))
          .evaluators(
              ConditionalEvaluator.builder()
                  .checkCondition(ConditionalEvaluator.serviceVersionInRange(Constants.SERVICE_VERSIONS_SINCE_CDH6_1_0))
                  .evaluators(new CombinedEvaluator("sentry.service.processor.factories",
                      SENTRY_PROCESSOR_C6_1
                          + "," + SENTRY_GENERIC_PROCESSOR_C6_1
                          + "%s", ENABLE_HDFS_SYNC_EVALUATOR))
                  .alternateEvaluators(new CombinedEvaluator("sentry.service.processor.factories",
                      SENTRY_PROCESSOR
                          + "," + SENTRY_GENERIC_PROCESSOR
                          + "%s", ENABLE_HDFS_SYNC_EVALUATOR))
                  .build())
          .alternateEvaluators(
              ConditionalEvaluator.builder()
                  .checkCondition(HDFS_SENTRY_SYNC_CONDITION)
                  .evaluators(new HardcodedConfigEvaluator("sentry.service.processor.factories",
                      SENTRY_PROCESSOR + "," + SENTRY_HDFS_PROCESSOR))
                  .build())
          .build(),
      // HDFS-Sentry sync
      ConditionalEvaluator.builder()
          .checkCondition(HDFS_SENTRY_SYNC_CONDITION)
          .evaluators(new HardcodedConfigEvaluator("sentry.policy.store.plugins",
                  "org.apache.sentry.hdfs.SentryPlugin"),
              new ParamSpecEvaluator(HdfsParams.HDFS_SENTRY_SYNC_PATH_PREFIXES))
          .build(),
      new ParamSpecEvaluator(
          SentryParams.SENTRY_WEBUI_ENABLED),
      new ParamSpecEvaluator(
          SentryParams.SENTRY_WEBUI_PORT),
      new HardcodedConfigEvaluator(
          ImmutableRangeMap.of(
              Constants.SERVICE_VERSIONS_SINCE_CDH5_9_0,
              "sentry.service.web.authentication.type"), "NONE",
          ImmutableSet.of(SentryServiceHandler.RoleNames.SENTRY_SERVER)),
      new HardcodedConfigEvaluator(
          ImmutableRangeMap.of(
              SentryServiceHandler.HA_SINCE,
              "sentry.service.reporter"), "LOG",
          ImmutableSet.of(SentryServiceHandler.RoleNames.SENTRY_SERVER)),
      new XMLSafetyValveEvaluator(SentryParams.SENTRY_SAFETY_VALVE),
      new NavigatorConditionedEvaluator(
          SentryParams.NAVIGATOR_COLLECTION_ENABLED, new HardcodedConfigEvaluator(
          ImmutableRangeMap.of(
              Constants.SERVICE_VERSIONS_SINCE_CDH5_2_0,
              "cloudera.navigator.client.config"), "{{CMF_CONF_DIR}}/navigator.client.properties",
          ImmutableSet.of(SentryServiceHandler.RoleNames.SENTRY_SERVER))),
      new ParamSpecEvaluator(
          SentryParams.SENTRY_DB_POLICY_OWNER_AS_PRIVILEGE)
  );

  // "log4j.properties"
  public static final List<ConfigEvaluator> LOG4J_PROPERTIES = ImmutableList.of(
      Log4JEvaluator.builder()
          .addEvaluators(ImmutableList.of(
              // Audit log bits
              new NavigatorConditionedEvaluator(
                  SentryParams.NAVIGATOR_COLLECTION_ENABLED,
                  new HardcodedConfigEvaluator(
                      "log4j.logger.sentry.hive.authorization.ddl.logger",
                      "INFO, sentryAudit"),
                  new HardcodedConfigEvaluator(
                      ImmutableRangeMap.of(
                          Constants.SERVICE_VERSIONS_SINCE_CDH5_8_0,
                          "log4j.logger.sentry.generic.authorization.ddl.logger"),
                      "INFO, sentryAudit"),
                  new HardcodedConfigEvaluator(
                      "log4j.appender.sentryAudit",
                      "org.apache.sentry.provider.db.log.appender.RollingFileWithoutDeleteAppender"),
                  new HardcodedConfigEvaluator(
                      "log4j.appender.sentryAudit.layout",
                      "org.apache.log4j.PatternLayout"),
                  new HardcodedConfigEvaluator(
                      "log4j.appender.sentryAudit.layout.ConversionPattern",
                      "%m%n"),
                  new CombinedEvaluator(
                      "log4j.appender.sentryAudit.File",
                      new ParamSpecEvaluator(
                          SentryParams.SENTRY_AUDIT_LOG_DIR),
                      new HardcodedConfigEvaluator("", "/"),
                      new RoleNameEvaluator(ClientProperties.ROLE_NAME.getName())),
                  new CombinedEvaluator(
                      "log4j.appender.sentryAudit.MaxFileSize",
                      new ParamSpecEvaluator(
                          SentryParams.SENTRY_MAX_AUDIT_LOG_SIZE,
                          "%sMB"))))).rootLoggerPropertyName(SENTRY_ROOT_LOGGER)
          .build()
  );

  // "sentry-site.xml" of Sentry client
  public static final List<ConfigEvaluator> SENTRY_SITE
      = ImmutableList.of(
      connectionEvaluator(
          null, "sentry.service.client.server",
          "sentry", "sentry.keytab", SentryServiceHandler.RoleNames.GATEWAY, false),
      new XMLSafetyValveEvaluator(SentryParams.SENTRY_CLIENT_CONFIG_SAFETY_VALVE)
  );
}
