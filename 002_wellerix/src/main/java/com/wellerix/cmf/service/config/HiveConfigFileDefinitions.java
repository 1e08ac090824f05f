/*
 * Assembles, as static immutable lists of config evaluators, the property sets for Hive-related
 * configuration output: the HIVE_SITE, WEBHCAT_SITE, CORE_SITE and SENTRY_SITE lists, the log4j
 * and log4j2 property lists, and the HIVE_ENV shell lines. Shared predicates built from
 * ConditionalEvaluator combinators, version ranges from Constants and CdhReleases, and role-type
 * sets decide for each entry whether it is emitted, for which versions and to which roles. Static
 * fields initialize in textual order, so a predicate or list must be declared above any field that
 * reads it, or that field will see null. The two public methods build fresh metastore URI
 * evaluators on each call.
 */
package com.wellerix.cmf.service.config;

import static com.wellerix.cmf.Constants.SERVICE_ALL_VERSIONS_RANGE;
import static com.wellerix.cmf.Constants.SERVICE_VERSIONS_FROM_CDH5_4_0_TO_CDH6_0_0;
import static com.wellerix.cmf.Constants.SERVICE_VERSIONS_FROM_CDH6_0_0_TO_CDH6_1_0;
import static com.wellerix.cmf.Constants.SERVICE_VERSIONS_PRIOR_TO_CDH5_3_0;
import static com.wellerix.cmf.Constants.SERVICE_VERSIONS_PRIOR_TO_CDH6_0_0;
import static com.wellerix.cmf.Constants.SERVICE_VERSIONS_PRIOR_TO_CDH7_0_0;
import static com.wellerix.cmf.Constants.SERVICE_VERSIONS_PRIOR_TO_CDH7_1_0;
import static com.wellerix.cmf.Constants.SERVICE_VERSIONS_SINCE_CDH5_16_0;
import static com.wellerix.cmf.Constants.SERVICE_VERSIONS_SINCE_CDH5_5_0;
import static com.wellerix.cmf.Constants.SERVICE_VERSIONS_SINCE_CDH6_0_0;
import static com.wellerix.cmf.Constants.SERVICE_VERSIONS_SINCE_CDH6_2_0;
import static com.wellerix.cmf.Constants.SERVICE_VERSIONS_SINCE_CDH7;
import static com.wellerix.cmf.Constants.SERVICE_VERSIONS_SINCE_CDH7_0_0;
import static com.wellerix.cmf.Constants.SERVICE_VERSIONS_SINCE_CDH7_1_0;
import static com.wellerix.cmf.Constants.SERVICE_VERSIONS_SINCE_CDH7_1_1;
import static com.wellerix.cmf.Constants.SERVICE_VERSIONS_SINCE_CDH7_1_5;
import static com.wellerix.cmf.service.config.ConditionalEvaluator.and;
import static com.wellerix.cmf.service.config.ConditionalEvaluator.isNotEmpty;
import static com.wellerix.cmf.service.config.ConditionalEvaluator.kerberos;
import static com.wellerix.cmf.service.config.ConditionalEvaluator.not;
import static com.wellerix.cmf.service.config.ConditionalEvaluator.or;
import static com.wellerix.cmf.service.config.ConditionalEvaluator.paramEvaluatesToValue;
import static com.wellerix.cmf.service.config.ConditionalEvaluator.paramSupportsServiceVersion;
import static com.wellerix.cmf.service.config.ConditionalEvaluator.serviceHasDependency;
import static com.wellerix.cmf.service.config.ConditionalEvaluator.serviceHasRole;
import static com.wellerix.cmf.service.config.ConditionalEvaluator.serviceVersionInRange;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.MetricsSampleFileLocationEvaluator;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.DatabaseParamSpecs.DBType;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hive.DelegatingEvaluator;
import com.wellerix.cmf.service.hive.HMSConnector;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hive.HiveServer2RoleHandler;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.service.hive.exec.HiveExecutionServiceHandler;
import com.wellerix.cmf.service.hive.llap.HiveLlapServiceHandler;
import com.wellerix.cmf.service.hive.ontez.HiveOnTezServiceHandler;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.objectstore.ObjectStoreConnector;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.sentry.SentryConfigFileDefinitions;
import com.wellerix.cmf.service.sentry.SentryServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.ReleaseRangeMap;
import com.wellerix.navigator.audit.ClientProperties;
import com.wellerix.server.cmf.Authentication;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static constants, predicates, evaluator lists and factory methods with no instance
 * state, and every list here is a Guava immutable list, so all callers share the same evaluator
 * objects.
 */
public class HiveConfigFileDefinitions {
  /**
   * Root-logger name passed to rootLoggerPropertyName by the four Hive log4j and log4j2 lists;
   * because WEBHCAT_LOG4J2_PROPERTIES is the same object as LOG4J2_PROPERTIES, WebHCat's log4j2
   * output uses this name as well.
   */
  public static final String HIVE_ROOT_LOGGER = "hive.root.logger";
  /**
   * Root-logger name used only by WEBHCAT_LOG4J_PROPERTIES; WebHCat's log4j2 list reuses
   * LOG4J2_PROPERTIES and therefore HIVE_ROOT_LOGGER instead of this constant.
   */
  public static final String WEBHCAT_ROOT_LOGGER = "webhcat.root.logger";

  // the Postgres JDBC jar is looked up in /usr/share/cmf/lib/
  private static final String FIND_POSTGRES_JAR_CMD =
      "$(find /usr/share/cmf/lib/postgresql-*jdbc*.jar 2> /dev/null | tail -n 1)";
  /**
   * Shell command substitution that expands to the MySQL connector path if that single file
   * exists, and to an empty string otherwise, because find's error output goes to /dev/null. It is
   * one of the three entries of DB_JAR_LOCATIONS, so a missing jar leaves an empty slot between
   * commas in HIVE_JARS_LIST; the sed cleanup line in HIVE_ENV collapses that slot.
   */
  public static final String FIND_MYSQL_JAR_CMD =
      "$(find /usr/share/java/mysql-connector-java.jar 2> /dev/null)";
  /**
   * Key of the comma-joined metastore listener list: a CombinedEvaluator in HIVE_SITE, limited to
   * the HIVEMETASTORE role, gathers the pre-HA Sentry listener, the DB notification listener, the
   * Sentry sync listener and the Atlas metastore hook under this one key, each behind its own
   * condition.
   */
  public static final String HIVE_METASTORE_EVENT_LISTENERS = "hive.metastore.event.listeners";
  /**
   * Key of the comma-joined post-execution hooks for the HS2 roles and the Tez gateway; a
   * CombinedEvaluator in HIVE_SITE joins the proto logging hook, the hook gated on
   * ATLAS_SERVICE_CONDITION and the hooks gated on NAV_LINEAGE_AND_AUDIT_ENABLED into its single
   * value.
   */
  public static final String HIVE_EXEC_POST_HOOKS = "hive.exec.post.hooks";
  /**
   * Key of the transactional listener list, written only for the HIVEMETASTORE role:
   * SHOULD_EMIT_DB_NOTIFICATION_IN_TRANSACTIONAL_LISTENER sets it to the notification listener
   * alone, SHOULD_ENABLE_DB_NOTIFICATION_AND_KUDU_CONDITION sets that listener followed by the
   * Kudu metastore plugin, and a ParamSpecEvaluator on the matching HiveParams entry also targets
   * it.
   */
  public static final String HIVE_METASTORE_TRANSACTIONAL_EVENT_LISTENERS =
      "hive.metastore.transactional.event.listeners";
  /**
   * Class name appended to HIVE_METASTORE_EVENT_LISTENERS when
   * SHOULD_EMIT_DB_NOTIFICATION_IN_LISTENER holds, that is for versions inside
   * RANGE_FOR_EMITTING_DB_NOTIFICATION_IN_LISTENER; from CDH5_12_0 on, the same class name goes to
   * the transactional listener key instead.
   */
  public static final String HIVE_METASTORE_DB_NOTIFICATION_LISTENER =
      "org.apache.hive.hcatalog.listener.DbNotificationListener";
  /**
   * Listener appended to HIVE_METASTORE_EVENT_LISTENERS only when SENTRY_SERVICE_CONDITION holds,
   * the version lies in SentryServiceHandler.HA_SINCE and SHOULD_ENABLE_DB_NOTIFICATION holds; for
   * PRIOR_TO_HA versions the older SentryMetastorePostEventListener is appended instead.
   */
  private static final String SENTRY_SYNC_HMS_POST_EVENT_LISTENER =
      "org.apache.sentry.binding.metastore.SentrySyncHMSNotificationsPostEventListener";
  /**
   * Expands to the Oracle connector path when that exact file exists, else to nothing; like the
   * MySQL lookup it names one fixed file, so find prints at most one line and no tail is needed to
   * pick among matches.
   */
  public static final String FIND_ORACLE_JAR_CMD =
      "$(find /usr/share/java/oracle-connector-java.jar 2> /dev/null)";
  // Lineage Appender
  public static final String NAV_LINEAGE_APPENDER = "LA";
  /**
   * Logger id used to build the log4j2 keys logger.lineage.name, .level, .appenderRefs and
   * .appenderRef.file.ref in LOG4J2_PROPERTIES_HIVESERVER2; those keys tie the LineageLogger class
   * to the NAV_LINEAGE_APPENDER appender.
   */
  public static final String NAV_LINEAGE_LOGGER = "lineage";

  /**
   * True when the SENTRY_ENABLED parameter evaluates to true; it is the policy-flag branch of
   * SENTRY_CONDITION and needs no Sentry service dependency.
   */
  private static final ConfigEvaluationPredicate SENTRY_POLICY_FILE_CONDITION =
      ConditionalEvaluator.paramEvaluatesToValue(HiveParams.SENTRY_ENABLED, true);
  /**
   * Requires both that the SENTRY dependency parameter is supported at the service's version and
   * that the service actually has that dependency; either alone fails. It gates the
   * database-backed Sentry settings in HIVE_SITE and SENTRY_SITE and the metastore listener
   * choices, and, combined with AUTH_V2_SINCE, the Sentry authorizer settings for HS2.
   */
  private static final ConfigEvaluationPredicate SENTRY_SERVICE_CONDITION =
      ConditionalEvaluator.and(
          ConditionalEvaluator.paramSupportsServiceVersion(HiveParams.SENTRY),
          ConditionalEvaluator.serviceHasDependency(HiveParams.SENTRY));
  /**
   * Either Sentry route, policy flag or service dependency, turns on the HS2 session hook, Sentry
   * conf URL, metastore client and filter hooks in HIVE_SITE; for example a service with
   * SENTRY_ENABLED false but a supported, present Sentry dependency still qualifies.
   */
  private static final ConfigEvaluationPredicate SENTRY_CONDITION =
      ConditionalEvaluator.or(
          SENTRY_POLICY_FILE_CONDITION,
          SENTRY_SERVICE_CONDITION);
  /**
   * Same two-part test as SENTRY_SERVICE_CONDITION, applied to the RANGER parameter; combined with
   * AUTH_V2_SINCE it emits the Ranger authorizer, authenticator and metastore pre-event listener
   * settings in HIVE_SITE.
   */
  private static final ConfigEvaluationPredicate RANGER_SERVICE_CONDITION =
      ConditionalEvaluator.and(
          ConditionalEvaluator.paramSupportsServiceVersion(HiveParams.RANGER),
          ConditionalEvaluator.serviceHasDependency(HiveParams.RANGER));
  /**
   * A NavigatorConditionedEvaluator used as a predicate, which the assignment shows it implements;
   * keyed on NAVIGATOR_LINEAGE_COLLECTION_ENABLED, it feeds the two combined lineage predicates
   * below.
   */
  private static final ConfigEvaluationPredicate NAV_LINEAGE_ENABLED =
      new NavigatorConditionedEvaluator(
        HiveParams.NAVIGATOR_LINEAGE_COLLECTION_ENABLED);
  /**
   * Predicate form keyed on NAVIGATOR_COLLECTION_ENABLED; it must stay above the two combined
   * predicates that read it, because static fields initialize in textual order.
   */
  private static final ConfigEvaluationPredicate NAV_COLLECTION_ENABLED =
    new NavigatorConditionedEvaluator(
        HiveParams.NAVIGATOR_COLLECTION_ENABLED);
  /**
   * Holds only when both the collection and the lineage predicates hold; in the pre-CDH7 post-hook
   * branch it selects the two-hook value, exec hook context followed by LineageLogger.
   */
  private static final ConfigEvaluationPredicate NAV_LINEAGE_AND_AUDIT_ENABLED =
      ConditionalEvaluator.and(NAV_COLLECTION_ENABLED, NAV_LINEAGE_ENABLED);
  /**
   * Lineage on and collection off selects LineageLogger alone as the post hook. With collection on
   * and lineage off neither combined predicate holds, so the post-hook chain reaches its last
   * branch, which is itself conditioned on NAVIGATOR_COLLECTION_ENABLED.
   */
  private static final ConfigEvaluationPredicate NAV_LINEAGE_ENABLED_AND_AUDIT_DISABLED =
      ConditionalEvaluator.and(NAV_LINEAGE_ENABLED, ConditionalEvaluator.not(NAV_COLLECTION_ENABLED));
  /**
   * Requires HIVE_ENABLE_DB_NOTIFICATION to be supported at the service version and set to true;
   * unlike the two version-split predicates below, it has no version bound of its own. It gates
   * the Sentry sync listener, the Kudu transactional listener value and the notification TTL
   * output.
   */
  public static final ConfigEvaluationPredicate SHOULD_ENABLE_DB_NOTIFICATION = ConditionalEvaluator.and(
      ConditionalEvaluator.paramSupportsServiceVersion(HiveParams.HIVE_ENABLE_DB_NOTIFICATION),
      ConditionalEvaluator.paramEvaluatesToValue(HiveParams.HIVE_ENABLE_DB_NOTIFICATION, true));
  /**
   * Closed-open range, so CDH5_8_0 is inside and CDH5_12_0 is outside: a service at 5.11.x matches
   * and one at 5.12.0 does not.
   */
  public static final Range<Release> RANGE_FOR_EMITTING_DB_NOTIFICATION_IN_LISTENER =
      Range.closedOpen(CdhReleases.CDH5_8_0, CdhReleases.CDH5_12_0);
  // before CDH 5.12 the db notification is emitted in the listener, since then
  // by the transactional event listener.
  public static final ConfigEvaluationPredicate SHOULD_EMIT_DB_NOTIFICATION_IN_LISTENER = ConditionalEvaluator.and(
      ConditionalEvaluator.serviceVersionInRange(
          RANGE_FOR_EMITTING_DB_NOTIFICATION_IN_LISTENER),
      ConditionalEvaluator.paramEvaluatesToValue(
          HiveParams.HIVE_ENABLE_DB_NOTIFICATION, true));
  /**
   * Starts exactly where the closed-open range above ends, so with notifications enabled every
   * version from CDH5_8_0 upward satisfies exactly one of the two emit predicates: 5.10 uses the
   * plain listener key, 5.12.0 and later the transactional one. Below CDH5_8_0 neither holds.
   */
  public static final ConfigEvaluationPredicate SHOULD_EMIT_DB_NOTIFICATION_IN_TRANSACTIONAL_LISTENER =
      ConditionalEvaluator.and(
          ConditionalEvaluator.serviceVersionInRange(
              Range.atLeast(CdhReleases.CDH5_12_0)),
          ConditionalEvaluator.paramEvaluatesToValue(
              HiveParams.HIVE_ENABLE_DB_NOTIFICATION, true));
  /**
   * Adds a KUDU dependency to SHOULD_ENABLE_DB_NOTIFICATION; when it holds, the metastore's
   * transactional listener value lists the notification listener first and the Kudu plugin second,
   * joined by a comma.
   */
  public static final ConfigEvaluationPredicate SHOULD_ENABLE_DB_NOTIFICATION_AND_KUDU_CONDITION =
      ConditionalEvaluator.and(
          HiveConfigFileDefinitions.SHOULD_ENABLE_DB_NOTIFICATION,
          ConditionalEvaluator.serviceHasDependency(HiveParams.KUDU));
  /**
   * True when the service depends on SENTRY and a connector of ObjectStoreConnector.CONNECTOR_TYPE
   * is present; only then does HIVE_SITE emit the HS2 job credential store location.
   */
  private static final ConfigEvaluationPredicate CAN_SECURELY_USE_S3_OR_ADLS_CONDITION =
    ConditionalEvaluator.and(
        ConditionalEvaluator.serviceHasDependency(HiveParams.SENTRY),
        ConditionalEvaluator.hasConnector(ObjectStoreConnector.CONNECTOR_TYPE));
  /**
   * Supported-and-present test on the ATLAS parameter; combined with AUTH_V2_SINCE it adds the
   * Atlas hook to the post-hook list and the Atlas metastore hook to the event listener list, each
   * further limited to SERVICE_VERSIONS_SINCE_CDH7 by its property range map.
   */
  private static final ConfigEvaluationPredicate ATLAS_SERVICE_CONDITION =
      ConditionalEvaluator.and(
          ConditionalEvaluator.paramSupportsServiceVersion(HiveParams.ATLAS),
          ConditionalEvaluator.serviceHasDependency(HiveParams.ATLAS));
  /**
   * Shared by the ZooKeeper quorum evaluator choice and the keystore and truststore block in
   * HIVE_SITE, so the quorum's SSL form and the TLS path settings switch on the same parameter.
   */
  private static final ConfigEvaluationPredicate HIVE_ZOOKEEPER_SSL_ENABLED_CONDITION = ConditionalEvaluator.paramEvaluatesToValue(HiveParams.HIVE_ZOOKEEPER_SSL_ENABLE, true);

  /**
   * Every role type of the Hive, Hive execution, Hive on Tez and LLAP handlers plus the two Impala
   * roles that read hive-site. Non-metastore consumers come from subtracting HIVEMETASTORE with
   * Sets.difference, a read-only view that stays fixed because this set is immutable. Constants of
   * different enum classes never compare equal, so same-named roles such as the several
   * HIVESERVER2 constants all stay in the set.
   */
  private static final Set<Enum<?>> ALL_HIVE_SITE_CONSUMERS = ImmutableSet.<Enum<?>>builder()
      .addAll(EnumSet.allOf(HiveServiceHandler.RoleNames.class))
      .addAll(EnumSet.allOf(HiveExecutionServiceHandler.RoleNames.class))
      .addAll(EnumSet.allOf(HiveOnTezServiceHandler.RoleNames.class))
      .addAll(EnumSet.allOf(HiveLlapServiceHandler.RoleNames.class))
      .add(ImpalaServiceHandler.RoleNames.IMPALAD)
      .add(ImpalaServiceHandler.RoleNames.CATALOGSERVER)
      .build();

  /**
   * Hive on Spark applies when the service depends on SPARK_ON_YARN and either
   * ENABLE_HIVE_ON_SPARK is not supported at this version or it is set to true. For example, with
   * the dependency present and a version where the flag is unsupported, the condition holds
   * whatever the flag says; with the flag supported and false, it fails.
   */
  public static ConfigEvaluationPredicate HIVE_ON_SPARK_CONDITION = and(
      serviceHasDependency(HiveParams.SPARK_ON_YARN),
      or(
          not(paramSupportsServiceVersion(HiveParams.ENABLE_HIVE_ON_SPARK)),
          paramEvaluatesToValue(HiveParams.ENABLE_HIVE_ON_SPARK, true))
  );

  /**
   * Predicate that ignores all its arguments and asks the entity manager whether any role of type
   * RANGER_RMS_SERVER under RANGER_RMS exists; it gates the metastore's notification API auth
   * setting in HIVE_SITE and the RMS proxy hosts in CORE_SITE.
   */
  private static final ConfigEvaluationPredicate RANGER_RMS_SERVER_CONDITION =
      new ConfigEvaluationPredicate() {
        @Override
        public boolean checkCondition(ServiceDataProvider sdp, DbService service, DbRole role,
          RoleHandler rh, Map<String, Object> configs)
          throws DaemonRoleHandler.ProcessSupplierException {
          // The manager comes from the static accessor rather than from sdp, so the predicate
          // reads whatever manager that accessor returns in the calling context.
          CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
          // True as soon as the lookup by the type strings RANGER_RMS and RANGER_RMS_SERVER
          // returns any role, so the result does not depend on which Hive service or role is being
          // configured.
          return !cmfEM.findRolesByType("RANGER_RMS", "RANGER_RMS_SERVER").isEmpty();
        }
      };
  /**
   * Metastore database settings, given to HIVEMETASTORE and, with HIVE_BYPASS_METASTORE_SERVER
   * true, to other consumers. From SERVICE_VERSIONS_SINCE_CDH6_2_0 the JDBC URL evaluator also
   * reads the JDBC override and SSL parameters; earlier versions use the five-parameter form.
   * Derby gets no user or password; otherwise the bypass flag picks the password evaluator form.
   * From 5.16 on, excluding the 6.0 to 6.1 range, direct SQL DDL is false for PostgreSQL and true
   * elsewhere; outside it DDL is false and PostgreSQL forces the CDH5_7_0 direct-SQL property
   * false. Truststore type jks needs SSL on and a non-empty truststore file.
   */
  public static final List<GenericConfigEvaluator> HIVE_DB_EVALUATORS = ImmutableList.<GenericConfigEvaluator>of(
      ConditionalEvaluator.builder()
          .checkCondition(serviceVersionInRange(SERVICE_VERSIONS_SINCE_CDH6_2_0))
          .evaluators(new JdbcUrlEvaluator(null,
                  ImmutableRangeMap.of(SERVICE_ALL_VERSIONS_RANGE,
                      "javax.jdo.option.ConnectionURL"), HiveParams.HIVE_METASTORE_DATABASE_TYPE,
                  HiveParams.HIVE_METASTORE_DERBY_PATH, HiveParams.HIVE_METASTORE_DATABASE_NAME,
                  HiveParams.HIVE_METASTORE_DATABASE_HOST,
                  HiveParams.HIVE_METASTORE_DATABASE_PORT,
                  HiveParams.HIVE_METASTORE_DATABASE_JDBC_OVERRIDE,
                  HiveParams.HIVE_METASTORE_DATABASE_ACCESS_ENABLE_SSL))
          .alternateEvaluators(new JdbcUrlEvaluator(null,
                  ImmutableRangeMap.of(SERVICE_ALL_VERSIONS_RANGE,
                      "javax.jdo.option.ConnectionURL"), HiveParams.HIVE_METASTORE_DATABASE_TYPE,
                  HiveParams.HIVE_METASTORE_DERBY_PATH, HiveParams.HIVE_METASTORE_DATABASE_NAME,
                  HiveParams.HIVE_METASTORE_DATABASE_HOST,
                  HiveParams.HIVE_METASTORE_DATABASE_PORT))
          .build(),
      new DBDriverEvaluator(null,
          ImmutableRangeMap.of(SERVICE_ALL_VERSIONS_RANGE, "javax.jdo.option.ConnectionDriverName"),
          HiveParams.HIVE_METASTORE_DATABASE_TYPE),

      ConditionalEvaluator.builder()
          .expectedValue(HiveParams.HIVE_METASTORE_DATABASE_TYPE, DBType.DERBY)
          .alternateEvaluators(
              new ParamSpecEvaluator(HiveParams.HIVE_METASTORE_DATABASE_USER),
              ConditionalEvaluator.builder()
                  .expectedValue(HiveParams.HIVE_BYPASS_METASTORE_SERVER, false)
                  .evaluators(
                      new ParamSpecEvaluator(HiveParams.HIVE_METASTORE_DATABASE_PASSWORD))
                  .alternateEvaluators(
                      new ParamSpecEvaluator(HiveParams.HIVE_METASTORE_DATABASE_PASSWORD, false))
                  .build())
          .build(),

      ConditionalEvaluator.builder()
          .checkCondition(
              ConditionalEvaluator.and(
                  ConditionalEvaluator.serviceVersionInRange(SERVICE_VERSIONS_SINCE_CDH5_16_0),
                  ConditionalEvaluator.not(
                      ConditionalEvaluator.serviceVersionInRange(
                          SERVICE_VERSIONS_FROM_CDH6_0_0_TO_CDH6_1_0))))
          .evaluators(
              ConditionalEvaluator.builder()
                  .expectedValue(HiveParams.HIVE_METASTORE_DATABASE_TYPE, DBType.POSTGRESQL)
                  .evaluators(
                      new HardcodedConfigEvaluator("hive.metastore.try.direct.sql.ddl",
                          "false"))
                  .alternateEvaluators(
                      new HardcodedConfigEvaluator("hive.metastore.try.direct.sql.ddl",
                          "true"))
                  .build(),
              new ParamSpecEvaluator(HiveParams.HIVE_METASTORE_DATABASE_TRY_DIRECT_SQL))
          .alternateEvaluators(
              new HardcodedConfigEvaluator("hive.metastore.try.direct.sql.ddl",
                  "false"),
              ConditionalEvaluator.builder()
                  .expectedValue(HiveParams.HIVE_METASTORE_DATABASE_TYPE, DBType.POSTGRESQL)
                  .evaluators(
                      new HardcodedConfigEvaluator(HiveParams.HIVE_METASTORE_DATABASE_TRY_DIRECT_SQL
                          .getPropertyName(CdhReleases.CDH5_7_0), "false"))
                  .alternateEvaluators(
                      new ParamSpecEvaluator(HiveParams.HIVE_METASTORE_DATABASE_TRY_DIRECT_SQL))
                  .build())
          .build(),

      new ParamSpecEvaluator(HiveParams.HIVE_METASTORE_DATABASE_AUTO_CREATE_SCHEMA),

      new ParamSpecEvaluator(HiveParams.HIVE_METASTORE_DATABASE_DATANUCLEUS_METADATA_VALIDATION),
      new ParamSpecEvaluator(HiveParams.HIVE_METASTORE_DATABASE_SCHEMA_VERIFICATION),
      new HardcodedConfigEvaluator("datanucleus.autoStartMechanism", "SchemaTable"),
      
      ConditionalEvaluator.builder()
        .expectedValue(HiveParams.HIVE_METASTORE_DATABASE_ACCESS_ENABLE_SSL, true)
        .evaluators(
            new ParamSpecEvaluator(HiveParams.HIVE_METASTORE_DATABASE_ACCESS_ENABLE_SSL),
            new ParamSpecEvaluator(HiveParams.HIVE_METASTORE_DATABASE_ACCESS_TRUSTSTORE_FILE_JKS),
            new ParamSpecEvaluator(HiveParams.HIVE_METASTORE_DATABASE_ACCESS_TRUSTSTORE_PASSWORD_JKS),
            ConditionalEvaluator.builder()
                .checkCondition(isNotEmpty(HiveParams.HIVE_METASTORE_DATABASE_ACCESS_TRUSTSTORE_FILE_JKS))
                .evaluators(
                  new HardcodedConfigEvaluator("hive.metastore.dbaccess.ssl.truststore.type", "jks"))
                .build())
        .build());
  /**
   * Builds the HS2 Kerberos principal evaluator for one load-balancer mode: with useLoadBalancer
   * the principal is keyed by loadbalancer and no host substitution string is passed, otherwise by
   * the role principal key with _HOST. The five evaluators differ only in the role types that
   * receive hive.server2.authentication.kerberos.principal and the service type they read. The
   * delegating builder routes HIVE by version range, excluding HIVEMETASTORE before CDH7_0_0 and
   * including it since, sends the execution, Tez and LLAP service types to their own evaluators,
   * and maps a HIVE dependency chain back to the pre-CDH7 one.
   */
  private static ConfigEvaluator makeHS2PrincEvaluator(boolean useLoadBalancer) {
    // The caller passes true exactly when HS2_LOAD_BALANCER is non-null; the same flag decides
    // both this map key and, in each evaluator below, whether _HOST or null is passed as the last
    // argument.
    String key = useLoadBalancer ? "loadbalancer" : KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL;
    // Pre-CDH7 HIVE form: every hive-site consumer except HIVEMETASTORE is in the emit set; the
    // metastore is covered instead by HS2_PRINC_FOR_HMS_ONLY_EVAL, which applies only when the
    // service has no HIVESERVER2 role.
    KerberosPrincEvaluator hiveEval = new KerberosPrincEvaluator(
        Sets.difference(ALL_HIVE_SITE_CONSUMERS, ImmutableSet.of(HiveServiceHandler.RoleNames.HIVEMETASTORE)), "HIVE",
        HiveServiceHandler.RoleNames.HIVESERVER2,
        ImmutableMap.of(key, "hive.server2.authentication.kerberos.principal"),
        useLoadBalancer ? null : "_HOST");
    // CDH7 form, identical except that HIVEMETASTORE stays in the emit set, so from CDH7_0_0 the
    // metastore receives the HS2 principal through this evaluator too.
    KerberosPrincEvaluator hiveEvalCdh7 =
      new KerberosPrincEvaluator(
        ALL_HIVE_SITE_CONSUMERS, "HIVE",
        HiveServiceHandler.RoleNames.HIVESERVER2,
        ImmutableMap.of(key, "hive.server2.authentication.kerberos.principal"),
        useLoadBalancer ? null : "_HOST");

    // Same role set as hiveEval, built through a HashSet instead of an ImmutableSet, but it reads
    // the HIVESERVER2 role of the HIVE_EXEC service type.
    KerberosPrincEvaluator hiveExecEval = new KerberosPrincEvaluator(
        Sets.difference(ALL_HIVE_SITE_CONSUMERS, Sets.newHashSet(HiveServiceHandler.RoleNames.HIVEMETASTORE)),
        "HIVE_EXEC", HiveServiceHandler.RoleNames.HIVESERVER2,
        ImmutableMap.of(key, "hive.server2.authentication.kerberos.principal"),
        useLoadBalancer ? null : "_HOST");

    // Tez service: only its own HIVESERVER2 and GATEWAY role types are in the emit set, and the
    // principal is read from the HIVE_ON_TEZ service's HIVESERVER2 role.
    KerberosPrincEvaluator hiveOnTezEval = new KerberosPrincEvaluator(
        Sets.newHashSet(HiveOnTezServiceHandler.RoleNames.HIVESERVER2, HiveOnTezServiceHandler.RoleNames.GATEWAY),
        "HIVE_ON_TEZ", HiveOnTezServiceHandler.RoleNames.HIVESERVER2,
        ImmutableMap.of(key, "hive.server2.authentication.kerberos.principal"),
        useLoadBalancer ? null : "_HOST");

    // LLAP counterpart of the Tez evaluator, limited to the LLAP HIVESERVER2 and GATEWAY role
    // types and reading the HIVE_LLAP service.
    KerberosPrincEvaluator hiveOnLlapEval = new KerberosPrincEvaluator(
        Sets.newHashSet(HiveLlapServiceHandler.RoleNames.HIVESERVER2, HiveLlapServiceHandler.RoleNames.GATEWAY),
        "HIVE_LLAP", HiveLlapServiceHandler.RoleNames.HIVESERVER2,
        ImmutableMap.of(key, "hive.server2.authentication.kerberos.principal"),
        useLoadBalancer ? null : "_HOST");

    // Branches are registered in this order: two HIVE version predicates split at CDH7_0_0, the
    // three service-type branches, then a HIVE dependency-chain branch that reuses the pre-CDH7
    // evaluator; this call passes true as the chain flag, while getMetastoreUrisEvaluator passes
    // false.
    return DelegatingEvaluator.builder()
      .ifContext(DelegatingEvaluator.Predicates.inServiceVersionRange("HIVE", SERVICE_VERSIONS_PRIOR_TO_CDH7_0_0), hiveEval)
      .ifContext(DelegatingEvaluator.Predicates.inServiceVersionRange("HIVE", SERVICE_VERSIONS_SINCE_CDH7_0_0), hiveEvalCdh7)
      .ifServiceType("HIVE_EXEC", hiveExecEval)
      .ifServiceType("HIVE_ON_TEZ", hiveOnTezEval)
      .ifServiceType("HIVE_LLAP", hiveOnLlapEval)
      .ifDependencyInChain("HIVE", true, hiveEval)
      .build();
  }

  /**
   * Builds the HS2 principal evaluator aimed only at the HIVEMETASTORE role, reading the
   * HIVEMETASTORE role of the HIVE service instead of HIVESERVER2; the load-balancer flag picks
   * the map key and host substitution exactly as in makeHS2PrincEvaluator.
   * HS2_PRINC_FOR_HMS_ONLY_EVAL calls it twice, once for each HS2_LOAD_BALANCER case, and applies
   * it only when the service has no HIVESERVER2 role.
   */
  private static ConfigEvaluator makeHS2PrincForHmsOnly(boolean useLoadBalancer) {
    // Same key rule as the HS2 builder: loadbalancer when a balancer is configured, otherwise the
    // role principal key.
    String key = useLoadBalancer ? "loadbalancer" : KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL;
    // No DelegatingEvaluator wraps this one, so the result is the same for every service type and
    // version that reaches it.
    return new KerberosPrincEvaluator(ImmutableSet.of(HiveServiceHandler.RoleNames.HIVEMETASTORE), "HIVE",
        HiveServiceHandler.RoleNames.HIVEMETASTORE,
        ImmutableMap.of(key, "hive.server2.authentication.kerberos.principal"),
        useLoadBalancer ? null : "_HOST");
  }

  // HS2 principal for the metastore when the service has no HS2 role.
  private static final ConfigEvaluator HS2_PRINC_FOR_HMS_ONLY_EVAL = ConditionalEvaluator.builder()
      .checkCondition(not(serviceHasRole(HiveServiceHandler.RoleNames.HIVESERVER2.toString())))
      .evaluators(ConditionalEvaluator.builder()
          .expectedValue(HiveParams.HS2_LOAD_BALANCER, null)
          .evaluators(makeHS2PrincForHmsOnly(false))
          .alternateEvaluators(makeHS2PrincForHmsOnly(true))
          .build()
      ).build();

  /**
   * Ordered hive-site evaluators. The first two entries split database settings: the
   * NestedEvaluator gives HIVEMETASTORE HIVE_DB_EVALUATORS, while other consumers get them only
   * with HIVE_BYPASS_METASTORE_SERVER true and otherwise get metastore URIs and the client
   * timeout. Many fixed values apply only from SERVICE_VERSIONS_SINCE_CDH7 to the Tez and LLAP HS2
   * roles. CombinedEvaluators merge conditional pieces into one comma-separated key, as for post
   * hooks and metastore listeners. Kerberos, SSL, LDAP, Sentry and Ranger blocks each hang on one
   * predicate. Safety valves follow the generated settings; the masking algorithm from CDH7_1_5 is
   * sha512 in FIPS mode, else sha256.
   */
  public static final List<GenericConfigEvaluator> HIVE_SITE = ImmutableList.<GenericConfigEvaluator>of(
      // Database Evaluators
      new NestedEvaluator(ImmutableSet.of(HiveServiceHandler.RoleNames.HIVEMETASTORE), HIVE_DB_EVALUATORS),
      ConditionalEvaluator.builder().roleTypesToEmitFor(Sets.difference(ALL_HIVE_SITE_CONSUMERS,
          Sets.newHashSet(HiveServiceHandler.RoleNames.HIVEMETASTORE)))
          .expectedValue(HiveParams.HIVE_BYPASS_METASTORE_SERVER, true)
          .evaluators(HIVE_DB_EVALUATORS)
          .alternateEvaluators(getMetastoreUrisEvaluator(),
              new ParamSpecEvaluator(HiveParams.HIVE_CLIENT_METASTORE_CONNECTION_TIMEOUT)
          )
          .build(),

      new ParamSpecEvaluator(HiveParams.HIVE_WAREHOUSE_DIRECTORY),
      new ParamSpecEvaluator(HiveParams.HIVE_WAREHOUSE_EXTERNAL_DIRECTORY),
      new ParamSpecEvaluator(HiveParams.HIVE_WAREHOUSE_SUBDIR_INHERIT_PERMS),

      // Set up Hive on Spark if enabled.
      ConditionalEvaluator.builder().checkCondition(HIVE_ON_SPARK_CONDITION)
          .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2)
          .evaluators(ConditionalEvaluator.builder()
              .checkCondition(ConditionalEvaluator.serviceVersionInRange(Range.atLeast(CdhReleases.CDH6_0_0)))
              .evaluators(
                      new HardcodedConfigEvaluator("spark.master", "yarn"),
                      new HardcodedConfigEvaluator("spark.submit.deployMode", "cluster"))
              .alternateEvaluators(new HardcodedConfigEvaluator("spark.master", "yarn-cluster"))
              .build())
          .build(),

      // Required to enable Hive on Spark for CDH 5.4, 5.5, 5.6
      new ParamSpecEvaluator(HiveParams.ENABLE_HIVE_ON_SPARK),
      HardcodedConfigEvaluator.builder().propertyNames(
    		  ImmutableRangeMap.of(Range.closedOpen(CdhReleases.CDH5_4_0, CdhReleases.CDH5_7_0), "hive.conf.restricted.list"))
          .value(HiveParams.ENABLE_HIVE_ON_SPARK.getPropertyName(CdhReleases.CDH5_4_0))
          .build(),

      new ParamSpecEvaluator(HiveParams.HS2_ENABLE_EXPLAIN_OUPUT),
      new ParamSpecEvaluator(HiveParams.HS2_TRANSPORT_MODE),
      new ParamSpecEvaluator(HiveParams.HS2_ENABLE_MAP_JOIN),
      new ParamSpecEvaluator(HiveParams.HS2_AUTO_CONVERT_JOIN_NOCONDITIONALTASK_SIZE),
      new HardcodedConfigEvaluator(ImmutableRangeMap.of(SERVICE_VERSIONS_SINCE_CDH7,
        "hive.auto.convert.sortmerge.join.to.mapjoin"), "true",
          ImmutableSet.of(HiveOnTezServiceHandler.RoleNames.HIVESERVER2,
            HiveLlapServiceHandler.RoleNames.HIVESERVER2)),
      new HardcodedConfigEvaluator(ImmutableRangeMap.of(SERVICE_VERSIONS_SINCE_CDH7,
        "hive.enforce.sortmergebucketmapjoin"), "true",
          ImmutableSet.of(HiveOnTezServiceHandler.RoleNames.HIVESERVER2,
            HiveLlapServiceHandler.RoleNames.HIVESERVER2)),
      new HardcodedConfigEvaluator(ImmutableRangeMap.of(SERVICE_VERSIONS_SINCE_CDH7,
        "hive.convert.join.bucket.mapjoin.tez"), "false",
          ImmutableSet.of(HiveOnTezServiceHandler.RoleNames.HIVESERVER2,
            HiveLlapServiceHandler.RoleNames.HIVESERVER2)),
      new HardcodedConfigEvaluator.Builder()
          .propertyNames(
              ImmutableRangeMap.of(SERVICE_VERSIONS_SINCE_CDH7, "hive.exec.compress.output"))
          .values(ImmutableRangeMap.<Release, String>builder()
              .put(SERVICE_VERSIONS_PRIOR_TO_CDH7_1_0, "true")
              .put(SERVICE_VERSIONS_SINCE_CDH7_1_0, "false")
              .build())
          .roleTypesToEmitFor(ImmutableSet.of(
              HiveOnTezServiceHandler.RoleNames.HIVESERVER2,
              HiveLlapServiceHandler.RoleNames.HIVESERVER2))
          .build(),
      new HardcodedConfigEvaluator(ImmutableRangeMap.of(SERVICE_VERSIONS_SINCE_CDH7,
        "hive.exec.max.dynamic.partitions"), "5000",
          ImmutableSet.of(HiveOnTezServiceHandler.RoleNames.HIVESERVER2,
            HiveLlapServiceHandler.RoleNames.HIVESERVER2)),
      new HardcodedConfigEvaluator(ImmutableRangeMap.of(SERVICE_VERSIONS_SINCE_CDH7,
        "hive.exec.max.dynamic.partitions.pernode"), "2000",
          ImmutableSet.of(HiveOnTezServiceHandler.RoleNames.HIVESERVER2,
            HiveLlapServiceHandler.RoleNames.HIVESERVER2)),
      new HardcodedConfigEvaluator(ImmutableRangeMap.of(SERVICE_VERSIONS_SINCE_CDH7,
        "hive.compactor.initiator.on"), "false",
          ImmutableSet.of(HiveOnTezServiceHandler.RoleNames.HIVESERVER2,
            HiveLlapServiceHandler.RoleNames.HIVESERVER2)),
      new HardcodedConfigEvaluator(ImmutableRangeMap.of(SERVICE_VERSIONS_SINCE_CDH7,
        "hive.limit.optimize.enable"), "true",
          ImmutableSet.of(HiveOnTezServiceHandler.RoleNames.HIVESERVER2,
            HiveLlapServiceHandler.RoleNames.HIVESERVER2)),
      new HardcodedConfigEvaluator(ImmutableRangeMap.of(SERVICE_VERSIONS_SINCE_CDH7,
        "hive.map.aggr.hash.min.reduction"), "0.5",
          ImmutableSet.of(HiveOnTezServiceHandler.RoleNames.HIVESERVER2,
            HiveLlapServiceHandler.RoleNames.HIVESERVER2)),
      new HardcodedConfigEvaluator(ImmutableRangeMap.of(SERVICE_VERSIONS_SINCE_CDH7,
        "hive.mapjoin.bucket.cache.size"), "10000",
          ImmutableSet.of(HiveOnTezServiceHandler.RoleNames.HIVESERVER2,
            HiveLlapServiceHandler.RoleNames.HIVESERVER2)),
      new HardcodedConfigEvaluator(ImmutableRangeMap.of(SERVICE_VERSIONS_SINCE_CDH7,
        "hive.mapjoin.hybridgrace.hashtable"), "false",
          ImmutableSet.of(HiveOnTezServiceHandler.RoleNames.HIVESERVER2,
            HiveLlapServiceHandler.RoleNames.HIVESERVER2)),
      new HardcodedConfigEvaluator(ImmutableRangeMap.of(SERVICE_VERSIONS_SINCE_CDH7,
        "hive.mapred.reduce.tasks.speculative.execution"), "false",
          ImmutableSet.of(HiveOnTezServiceHandler.RoleNames.HIVESERVER2,
            HiveLlapServiceHandler.RoleNames.HIVESERVER2)),
      new HardcodedConfigEvaluator(
          ImmutableRangeMap.of(
            SERVICE_VERSIONS_SINCE_CDH7, "hive.optimize.dynamic.partition.hashjoin"),
            "false",
            ImmutableSet.of(
            HiveOnTezServiceHandler.RoleNames.HIVESERVER2,
            HiveLlapServiceHandler.RoleNames.HIVESERVER2)),
      new HardcodedConfigEvaluator(ImmutableRangeMap.of(SERVICE_VERSIONS_SINCE_CDH7,
        "hive.optimize.metadataonly"), "true",
          ImmutableSet.of(HiveOnTezServiceHandler.RoleNames.HIVESERVER2,
            HiveLlapServiceHandler.RoleNames.HIVESERVER2)),
      new HardcodedConfigEvaluator(ImmutableRangeMap.of(SERVICE_VERSIONS_SINCE_CDH7,
        "hive.prewarm.numcontainers"), "3",
          ImmutableSet.of(HiveOnTezServiceHandler.RoleNames.HIVESERVER2,
            HiveLlapServiceHandler.RoleNames.HIVESERVER2)),
      new HardcodedConfigEvaluator(ImmutableRangeMap.of(SERVICE_VERSIONS_SINCE_CDH7,
        "hive.server2.idle.operation.timeout"), "6h",
          ImmutableSet.of(HiveOnTezServiceHandler.RoleNames.HIVESERVER2,
            HiveLlapServiceHandler.RoleNames.HIVESERVER2)),
      new HardcodedConfigEvaluator(ImmutableRangeMap.of(SERVICE_VERSIONS_SINCE_CDH7,
        "hive.server2.max.start.attempts"), "5",
          ImmutableSet.of(HiveOnTezServiceHandler.RoleNames.HIVESERVER2,
            HiveLlapServiceHandler.RoleNames.HIVESERVER2)),
      new HardcodedConfigEvaluator(ImmutableRangeMap.of(SERVICE_VERSIONS_SINCE_CDH7,
        "hive.server2.tez.default.queues"), "default",
          ImmutableSet.of(HiveOnTezServiceHandler.RoleNames.HIVESERVER2,
            HiveLlapServiceHandler.RoleNames.HIVESERVER2)),
      new HardcodedConfigEvaluator(ImmutableRangeMap.of(SERVICE_VERSIONS_SINCE_CDH7,
        "hive.server2.tez.initialize.default.sessions"), "true",
         ImmutableSet.of(HiveOnTezServiceHandler.RoleNames.HIVESERVER2,
           HiveLlapServiceHandler.RoleNames.HIVESERVER2)),
      new HardcodedConfigEvaluator(ImmutableRangeMap.of(SERVICE_VERSIONS_SINCE_CDH7,
        "hive.server2.webui.cors.allowed.headers"),
        "X-Requested-With,Content-Type,Accept,Origin,X-Requested-By,x-requested-by",
          ImmutableSet.of(HiveOnTezServiceHandler.RoleNames.HIVESERVER2,
            HiveLlapServiceHandler.RoleNames.HIVESERVER2)),
      new HardcodedConfigEvaluator(ImmutableRangeMap.of(SERVICE_VERSIONS_SINCE_CDH7,
        "hive.server2.webui.enable.cors"), "true",
          ImmutableSet.of(HiveOnTezServiceHandler.RoleNames.HIVESERVER2,
            HiveLlapServiceHandler.RoleNames.HIVESERVER2)),
      new HardcodedConfigEvaluator(ImmutableRangeMap.of(SERVICE_VERSIONS_SINCE_CDH7,
        "hive.strict.managed.tables"), "true",
          ImmutableSet.of(HiveOnTezServiceHandler.RoleNames.HIVESERVER2,
            HiveLlapServiceHandler.RoleNames.HIVESERVER2)),
      new HardcodedConfigEvaluator(ImmutableRangeMap.of(SERVICE_VERSIONS_SINCE_CDH7,
        "hive.vectorized.execution.mapjoin.minmax.enabled"), "true",
          ImmutableSet.of(HiveOnTezServiceHandler.RoleNames.HIVESERVER2,
            HiveLlapServiceHandler.RoleNames.HIVESERVER2)),
      new HardcodedConfigEvaluator(ImmutableRangeMap.of(SERVICE_VERSIONS_SINCE_CDH7,
        "hive.vectorized.execution.mapjoin.native.fast.hashtable.enabled"), "true",
          ImmutableSet.of(HiveOnTezServiceHandler.RoleNames.HIVESERVER2,
            HiveLlapServiceHandler.RoleNames.HIVESERVER2)),
      new HardcodedConfigEvaluator(ImmutableRangeMap.of(Range.closedOpen(CdhReleases.CDH7_0_0,
        CdhReleases.CDH7_1_1), "hive.vectorized.groupby.maxentries"), "100000",
          ImmutableSet.of(HiveOnTezServiceHandler.RoleNames.HIVESERVER2,
            HiveLlapServiceHandler.RoleNames.HIVESERVER2)),

      new ParamSpecEvaluator(HiveParams.HS2_OPTIMIZE_INDEX_FILTER),
      new ParamSpecEvaluator(HiveParams.HS2_OPTIMIZE_BUCKETMAPJOIN_SORTEDMERGE),
      new ParamSpecEvaluator(HiveParams.HS2_SMBJOIN_CACHE_ROWS),
      new ParamSpecEvaluator(HiveParams.HS2_EXEC_SCRATCH_DIR),
      new ParamSpecEvaluator(HiveParams.HS2_EXEC_LOCAL_SCRATCH_DIR),
      new ParamSpecEvaluator(HiveParams.HS2_DOWNLOADED_RESOURCES_DIR),
      new ParamSpecEvaluator(HiveParams.HS2_OPERATIONS_LOG_ENABLE),
      new ParamSpecEvaluator(HiveParams.HS2_OPERATIONS_LOG_DIR),
      new ParamSpecEvaluator(HiveParams.HIVE_REDUCE_TASKS),
      new ParamSpecEvaluator(HiveParams.HIVE_BYTES_PER_REDUCER),
      new ParamSpecEvaluator(HiveParams.HIVE_EXEC_COPYFILE_MAXSIZE),
      new ParamSpecEvaluator(HiveParams.HIVE_MAX_REDUCERS),

      new ParamSpecEvaluator(HiveParams.HS2_VECTORIZED_GROUPBY_CHECKINTERVAL),
      new ParamSpecEvaluator(HiveParams.HS2_VECTORIZED_GROUPBY_FLUSH_RATIO),
      new ParamSpecEvaluator(HiveParams.HS2_COMPUTE_QUERY_USING_STATS),
      new ParamSpecEvaluator(HiveParams.HS2_VECTORIZED_ENABLED),
      new ParamSpecEvaluator(HiveParams.HS2_VECTORIZED_REDUCE_ENABLED),
      new ParamSpecEvaluator(HiveParams.HS2_VECTORIZED_INPUT_FORMAT_ENABLED),
      new ParamSpecEvaluator(HiveParams.HS2_VECTORIZED_USE_CHECKED_EXPRESSIONS),
      new ParamSpecEvaluator(HiveParams.HS2_VECTORIZED_USE_VECTOR_SERDE_DESERIALZE),
      new ParamSpecEvaluator(HiveParams.HS2_VECTORIZED_ADAPTER_USAGE_MODE),
      new ParamSpecEvaluator(HiveParams.HS2_VECTORIZED_INPUT_FORMAT_EXCLUDES),
      new ParamSpecEvaluator(HiveParams.HS2_TEZ_SESSIONS_PER_DEFAULT_QUEUE),
      new ParamSpecEvaluator(HiveParams.HS2_MERGE_MAPFILES),
      new ParamSpecEvaluator(HiveParams.HS2_MERGE_MAPREDFILES),
      new ParamSpecEvaluator(HiveParams.HS2_ENABLE_CBO),
      new ParamSpecEvaluator(HiveParams.HS_FETCH_TASK_CONVERSION),
      new ParamSpecEvaluator(HiveParams.HS_FETCH_TASK_CONVERSION_THRESHOLD),
      new ParamSpecEvaluator(HiveParams.HS2_LIMIT_PUSHDOWN_MEMORY_USAGE),
      new ParamSpecEvaluator(HiveParams.HS2_MERGE_SPARKFILES),
      new ParamSpecEvaluator(HiveParams.HS2_MERGE_SMALLFILES_AVGSIZE),
      new ParamSpecEvaluator(HiveParams.HS2_MERGE_SIZE_PER_TASK),
      new ParamSpecEvaluator(HiveParams.HS2_OPTIMIZE_REDUCEDEDUPLICATION),
      new ParamSpecEvaluator(HiveParams.HS2_OPTIMIZE_REDUCEDEDUPLICATION_MIN_REDUCER),
      new ParamSpecEvaluator(HiveParams.HS2_MAP_AGGR),
      new ParamSpecEvaluator(HiveParams.HS2_MAP_AGGR_HASH_MEMORY_RATIO),
      new ParamSpecEvaluator(HiveParams.HIVE_EXEC_DYNAMIC_PARTITION),
      new ParamSpecEvaluator(HiveParams.HS2_OPTIMIZE_SORT_DYNAMIC_PARTITION),

      ConditionalEvaluator.builder()
          .checkCondition(
              ConditionalEvaluator.not(
                  ConditionalEvaluator.and(
                      ConditionalEvaluator.evaluatingForRoleType(
                          HiveServiceHandler.RoleNames.GATEWAY.getConfigLocator()),
                      ConditionalEvaluator.serviceVersionInRange(SERVICE_VERSIONS_SINCE_CDH7)
                  )
              )
           )
          .evaluators(new ParamSpecEvaluator(HiveParams.HS2_EXECUTION_ENGINE))
          .build(),

      ConditionalEvaluator.builder()
          .checkCondition(ConditionalEvaluator.serviceVersionInRange(Range.atLeast(CdhReleases.CDH6_0_0)))
          .evaluators(new ParamSpecEvaluator(HiveParams.HS2_SPARK_EXECUTOR_MEMORY, "%sb"))
          .alternateEvaluators(new ParamSpecEvaluator(HiveParams.HS2_SPARK_EXECUTOR_MEMORY))
          .build(),
      ConditionalEvaluator.builder()
          .checkCondition(ConditionalEvaluator.serviceVersionInRange(Range.atLeast(CdhReleases.CDH6_0_0)))
          .evaluators(new ParamSpecEvaluator(HiveParams.HS2_SPARK_DRIVER_MEMORY, "%sb"))
          .alternateEvaluators(new ParamSpecEvaluator(HiveParams.HS2_SPARK_DRIVER_MEMORY))
          .build(),
      new ParamSpecEvaluator(HiveParams.HS2_SPARK_EXECUTOR_CORES),
      ConditionalEvaluator.builder()
          .checkCondition(ConditionalEvaluator.serviceVersionInRange(Range.atLeast(CdhReleases.CDH6_0_0)))
          .evaluators(new ParamSpecEvaluator(HiveParams.HS2_SPARK_YARN_DRIVER_MEMORY_OVERHEAD, "%sm"))
          .alternateEvaluators(new ParamSpecEvaluator(HiveParams.HS2_SPARK_YARN_DRIVER_MEMORY_OVERHEAD))
          .build(),
      ConditionalEvaluator.builder()
          .checkCondition(ConditionalEvaluator.serviceVersionInRange(Range.atLeast(CdhReleases.CDH6_0_0)))
          .evaluators(new ParamSpecEvaluator(HiveParams.HS2_SPARK_YARN_EXECUTOR_MEMORY_OVERHEAD, "%sm"))
          .alternateEvaluators(new ParamSpecEvaluator(HiveParams.HS2_SPARK_YARN_EXECUTOR_MEMORY_OVERHEAD))
          .build(),

      // Spark dynamic allocation.
      new ParamSpecEvaluator(HiveParams.HS2_SPARK_DYNAMIC_ALLOCATION_ENABLED),
      new ParamSpecEvaluator(HiveParams.HS2_SPARK_DYNAMIC_ALLOCATION_INITIAL_EXECUTORS),
      new ParamSpecEvaluator(HiveParams.HS2_SPARK_DYNAMIC_ALLOCATION_MIN_EXECUTORS),
      new ParamSpecEvaluator(HiveParams.HS2_SPARK_DYNAMIC_ALLOCATION_MAX_EXECUTORS),
      new ParamSpecEvaluator(HiveParams.HS2_SPARK_EXECUTOR_INSTANCES),

      new ParamSpecEvaluator(HiveParams.HS2_SPARK_RPC_SERVER_ADDRESS),
      new ParamSpecEvaluator(HiveParams.HS2_STATS_FETCH_COLUMN_STATS),
      new ParamSpecEvaluator(HiveParams.HS2_MOVE_FILES_THREAD_COUNT),

      new ParamSpecEvaluator(HiveParams.HS2_BLOBSTORE_USE_BLOBSTORE_AS_SCRATCHDIR),

      new ParamSpecEvaluator(HiveParams.HS2_LOAD_DYNAMIC_PARTITIONS_THREAD_COUNT),
      new ParamSpecEvaluator(HiveParams.HS2_INPUT_LISTING_MAX_THREADS),
      new ParamSpecEvaluator(HiveParams.HS2_MSCK_REPAIR_BATCH_SIZE),
      new ParamSpecEvaluator(HiveParams.HS2_DYNAMIC_PARTITION_PRUNING_MAP_JOIN_ONLY),
      new ParamSpecEvaluator(HiveParams.HIVE_SET_UGI),
      new ParamSpecEvaluator(HiveParams.HIVE_FIRE_EVENTS_FOR_DML),
      new ServiceDependencyConditionalEvaluator("ZOOKEEPER",
          ImmutableList.<ConfigEvaluator>of(
              new HardcodedConfigEvaluator("hive.support.concurrency", "true"),
              // ZooKeeper quorum, over SSL when enabled
              ConditionalEvaluator.builder()
                  .checkCondition(HIVE_ZOOKEEPER_SSL_ENABLED_CONDITION)
                  .evaluators(new ZKQuorumPeersEvaluator("hive.zookeeper.quorum", "hive.zookeeper.client.port", true))
                  .alternateEvaluators(new ZKQuorumPeersEvaluator("hive.zookeeper.quorum", "hive.zookeeper.client.port"))
                  .build(),
              new CombinedEvaluator(null,
                  ImmutableRangeMap.of(SERVICE_VERSIONS_PRIOR_TO_CDH7_0_0, "hive.zookeeper.namespace"),
                  "hive_zookeeper_namespace_%s", new ServiceNameEvaluator())
          )),

      new ServiceDependencyConditionalEvaluator("HBASE",
        ImmutableList.<ConfigEvaluator>of(
          new ZKQuorumPeersEvaluator("hbase.zookeeper.quorum",
                                     "hbase.zookeeper.property.clientPort"))
      ),
      // Service-wide
      new ParamSpecEvaluator(HiveParams.HIVE_ZOOKEEPER_SSL_ENABLE),
      ConditionalEvaluator.builder()
        .checkCondition(HIVE_ZOOKEEPER_SSL_ENABLED_CONDITION)
        .evaluators(
          new AutoTLSPathParamSpecEvaluator(HiveParams.HIVE_ZOOKEEPER_KEYSTORE_LOCATION),
          new AutoTLSPasswordParamSpecEvaluator(HiveParams.HIVE_ZOOKEEPER_KEYSTORE_PASSWORD),
          new AutoTLSPathParamSpecEvaluator(HiveParams.HIVE_ZOOKEEPER_TRUSTSTORE_LOCATION),
          new AutoTLSPasswordParamSpecEvaluator(HiveParams.HIVE_ZOOKEEPER_TRUSTSTORE_PASSWORD)
          )
        .build(),

      // Metastore
      new ParamSpecEvaluator(HiveParams.HIVE_METASTORE_MIN_THREADS),
      new ParamSpecEvaluator(HiveParams.HIVE_METASTORE_MAX_THREADS),
      new ParamSpecEvaluator(HiveParams.HIVE_METASTORE_DELEGATION_TOKEN_STORE),
      new ParamSpecEvaluator(HiveParams.HIVE_METASTORE_FS_HANDLER_THREADS_COUNT),

      new ParamSpecEvaluator(HiveParams.HS2_PARALLEL_COMPILATION_ENABLED),
      new ParamSpecEvaluator(HiveParams.HS2_PARALLEL_COMPILATION_GLOBAL_LIMIT),

      new ParamSpecEvaluator(HiveParams.HS2_MIN_THREADS),
      new ParamSpecEvaluator(HiveParams.HS2_MAX_THREADS),
      new ParamSpecEvaluator(HiveParams.HS2_PORT),

      ConditionalEvaluator.builder()
          .checkCondition(ConditionalEvaluator.serviceVersionInRange(SERVICE_VERSIONS_PRIOR_TO_CDH6_0_0))
          .evaluators(new HardcodedConfigEvaluator("hive.entity.capture.input.URI", "true",
                  ImmutableSet.of(HiveServiceHandler.RoleNames.HIVESERVER2)))
          .build(),

      new ParamSpecEvaluator(HiveParams.HS2_IMPERSONATE_USER),
      ConditionalEvaluator.builder().roleTypesToEmitFor(HiveParams.HS2_IMPERSONATE_USER.getRoleTypesToEmitFor())
          .checkCondition(and(
              ConditionalEvaluator.paramEvaluatesToValue(HiveParams.HS2_IMPERSONATE_USER, true),
              serviceVersionInRange(SERVICE_VERSIONS_PRIOR_TO_CDH5_3_0)))
          .evaluators(new HardcodedConfigEvaluator("fs.hdfs.impl.disable.cache", "true"))
          .build(),
      ConditionalEvaluator.builder()
          .checkCondition(and(
              serviceVersionInRange(Range.atLeast(HiveServer2RoleHandler.IMPORT_FAIR_SCHEDULER_RULES_SINCE)),
              ConditionalEvaluator.paramEvaluatesToValue(HiveParams.HS2_IMPERSONATE_USER, false)))
          .evaluators(HardcodedConfigEvaluator.builder()
              .propertyName("yarn.scheduler.fair.allocation.file")
              .value("{{CMF_CONF_DIR}}/fair-scheduler.xml")
              .roleTypesToEmitFor(HiveServiceHandler.RoleNames.HIVESERVER2, HiveLlapServiceHandler.RoleNames.HIVESERVER2)
              .build())
          .build(),
      new ParamSpecEvaluator(HiveParams.HS2_SESSION_CHECK_INTERVAL),
      new ParamSpecEvaluator(HiveParams.HS2_IDLE_SESSION_TIMEOUT),
      new ParamSpecEvaluator(HiveParams.HS2_IDLE_SESSION_TIMEOUT_CHECK_OPERATION),
      new ParamSpecEvaluator(HiveParams.HS2_IDLE_OPERATION_TIMEOUT),

      // HS2 WebUI
      new HostNameEvaluator("HIVE", HiveServiceHandler.RoleNames.HIVESERVER2,
        HiveParams.HS2_WEBUI_BIND_WILDCARD, HiveServiceHandler.RoleNames.HIVESERVER2),
      new ParamSpecEvaluator(HiveParams.HS2_WEBUI_PORT),
      new ParamSpecEvaluator(HiveParams.HS2_WEBUI_MAX_THREADS),
      // SSL
      new ParamSpecEvaluator(HiveParams.HS2_WEBUI_ENABLE_SSL),
      ConditionalEvaluator.builder()
          .checkCondition(ConditionalEvaluator.paramEvaluatesToValue(HiveParams.HS2_WEBUI_ENABLE_SSL, true))
          .evaluators(
            new AutoTLSPathParamSpecEvaluator(HiveParams.HS2_WEBUI_KEYSTORE_PATH),
            new AutoTLSPasswordParamSpecEvaluator(HiveParams.HS2_WEBUI_KEYSTORE_PASSWORD),
            ConditionalEvaluator.builder()
                .checkCondition(ConditionalEvaluator.serviceVersionInRange(SERVICE_VERSIONS_SINCE_CDH7_1_5))
                .evaluators(ConfigEvaluatorHelpers.makeNameOverrideEvaluator(ScmParams.KEYSTORE_TYPE,
                    "hive.server2.webui.keystore.type",
                    HiveParams.ALL_HS2))
                .build()
          )
          .build(),

      // Used by HBase tasks launched via Hive.
      new HardcodedConfigEvaluator("hive.aux.jars.path",
          "{{HIVE_HBASE_JAR}}",
          ImmutableSet.of(HiveServiceHandler.RoleNames.HIVESERVER2,
            HiveLlapServiceHandler.RoleNames.HIVESERVER2)),

      ConditionalEvaluator.builder()
          .checkCondition(kerberos())
          .evaluators(
              // Enable SASL for the metastore under Kerberos
              new HardcodedConfigEvaluator("hive.metastore.sasl.enabled", "true"),

              new HardcodedConfigEvaluator("hive.server2.authentication",
                      Authentication.AUTHENTICATION_TYPES.kerberos.name(),
                      ImmutableSet.of(HiveServiceHandler.RoleNames.HIVESERVER2, HiveServiceHandler.RoleNames.GATEWAY)),

              // Upper-case Kerberos auth type for the CDH7 HS2 and gateway roles
              new HardcodedConfigEvaluator("hive.server2.authentication",
                      Authentication.AUTHENTICATION_TYPES.kerberos.name().toUpperCase(),
                      HiveParams.ALL_HS2_AND_GATEWAY_7),

              new KerberosPrincEvaluator(null, "HIVE", HiveServiceHandler.RoleNames.HIVEMETASTORE,
                      ImmutableMap.of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "hive.metastore.kerberos.principal"), "_HOST"),
              // HS2 principal for deployments without HS2
              HS2_PRINC_FOR_HMS_ONLY_EVAL,
              // Take HIVE for kerberos principal of HS2
              ConditionalEvaluator.builder()
                  .expectedValue(HiveParams.HS2_LOAD_BALANCER, null)
                  .evaluators(makeHS2PrincEvaluator(false))
                  .alternateEvaluators(makeHS2PrincEvaluator(true))
                  .build(),

              // HMS Keytab
              new HardcodedConfigEvaluator("hive.metastore.kerberos.keytab.file",
                      "hive.keytab", ImmutableSet.of(HiveServiceHandler.RoleNames.HIVEMETASTORE)),
              // HS2 keytab
              new HardcodedConfigEvaluator("hive.server2.authentication.kerberos.keytab", "hive.keytab",
                      HiveParams.ALL_HS2),
              ConditionalEvaluator.builder()
                .checkCondition(serviceVersionInRange(SERVICE_VERSIONS_SINCE_CDH7_0_0))
                .evaluators(new HardcodedConfigEvaluator(
                  "hive.server2.authentication.kerberos.keytab", "hive.keytab",
                  ImmutableSet.of(HiveServiceHandler.RoleNames.HIVEMETASTORE)))
                .build(),

              // SPNEGO for the HS2 web UI
              new HardcodedConfigEvaluator(
                  ImmutableRangeMap.of(HiveParams.WEBUI_SINCE, "hive.server2.webui.use.spnego"),
                  "true",
                  ImmutableSet.of(HiveServiceHandler.RoleNames.HIVESERVER2,
                    HiveLlapServiceHandler.RoleNames.HIVESERVER2)
              ),
              new HardcodedConfigEvaluator(
                  ImmutableRangeMap.of(HiveParams.WEBUI_SINCE, "hive.server2.webui.spnego.keytab"),
                  "hive.keytab",
                  ImmutableSet.of(HiveServiceHandler.RoleNames.HIVESERVER2,
                    HiveLlapServiceHandler.RoleNames.HIVESERVER2)
              ),
              new KerberosPrincEvaluator(
                  ImmutableSet.of(HiveServiceHandler.RoleNames.HIVESERVER2), "HIVE",
                  HiveServiceHandler.RoleNames.HIVESERVER2,
                  ImmutableMap.of(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL, "hive.server2.webui.spnego.principal"),
                  null)
          )
          .build(),

      // SSL params
      ConditionalEvaluator.builder()
          .checkCondition(
              ConditionalEvaluator.or(
                  ConditionalEvaluator.paramEvaluatesToValue(HiveParams.HS2_ENABLE_SSL, true),
                  ConditionalEvaluator.not(ConditionalEvaluator.kerberos())))
          .evaluators(
            new ParamSpecEvaluator(HiveParams.HS2_ENABLE_SSL),
            new AutoTLSPathParamSpecEvaluator(HiveParams.HS2_KEYSTORE_PATH),
            new AutoTLSPasswordParamSpecEvaluator(HiveParams.HS2_KEYSTORE_PASSWORD),
            ConditionalEvaluator.builder()
                .checkCondition(serviceVersionInRange(SERVICE_VERSIONS_SINCE_CDH7_1_5))
                .evaluators(ConfigEvaluatorHelpers.makeNameOverrideEvaluator(ScmParams.KEYSTORE_TYPE,
                    "hive.server2.keystore.type",
                    HiveParams.ALL_HS2))
                .build()
          )
          .build(),

      // Navigator
      ConditionalEvaluator.builder()
          .checkCondition(ConditionalEvaluator.serviceVersionInRange(SERVICE_VERSIONS_PRIOR_TO_CDH7_0_0))
          .evaluators(new NavigatorConditionedEvaluator(
              HiveParams.NAVIGATOR_COLLECTION_ENABLED,
              new HardcodedConfigEvaluator("cloudera.navigator.client.config", "{{CMF_CONF_DIR}}/navigator.client.properties",
                      ImmutableSet.of(HiveServiceHandler.RoleNames.HIVESERVER2)),
              new HardcodedConfigEvaluator("hive.metastore.event.listeners",
                      "com.wellerix.navigator.audit.hive.HiveMetaStoreEventListener",
                      ImmutableSet.of(HiveServiceHandler.RoleNames.HIVESERVER2))))
          .build(),
      ConditionalEvaluator.builder()
          .checkCondition(
                  ConditionalEvaluator.and(ConditionalEvaluator.mgmtServiceHasRole(
              MgmtServiceHandler.RoleNames.TELEMETRYPUBLISHER.name()),
              ConditionalEvaluator.serviceVersionInRange(SERVICE_VERSIONS_PRIOR_TO_CDH7_0_0)))
          .evaluators(new HardcodedConfigEvaluator("hive.exec.failure.hooks",
                  "com.wellerix.navigator.audit.hive.FailedHiveExecHookContext",
                  ImmutableSet.of(HiveServiceHandler.RoleNames.HIVESERVER2)))
          .build(),

      ConditionalEvaluator.builder()
          .checkCondition(SENTRY_CONDITION)
          .evaluators(
            // Sentry binding for HS2
            new HardcodedConfigEvaluator("hive.server2.session.hook",
              "org.apache.sentry.binding.hive.HiveAuthzBindingSessionHook",
              ImmutableSet.of(HiveServiceHandler.RoleNames.HIVESERVER2)),
            new HardcodedConfigEvaluator("hive.sentry.conf.url",
              "file:///{{CMF_CONF_DIR}}/sentry-site.xml",
              ImmutableSet.of(HiveServiceHandler.RoleNames.HIVESERVER2)),
            new HardcodedConfigEvaluator(
                ImmutableRangeMap.of(Range.closedOpen(CdhReleases.CDH5_2_0, CdhReleases.CDH5_4_0),
                        "hive.metastore.client.impl"),
               "org.apache.sentry.binding.metastore.SentryHiveMetaStoreClient",
               ImmutableSet.of(HiveServiceHandler.RoleNames.HIVESERVER2)),
            // Sentry Filtering Hook
            new HardcodedConfigEvaluator(
                ImmutableRangeMap.of(SERVICE_VERSIONS_FROM_CDH5_4_0_TO_CDH6_0_0,
                        "hive.metastore.filter.hook"),
                "org.apache.sentry.binding.metastore.SentryMetaStoreFilterHook",
                ImmutableSet.of(HiveServiceHandler.RoleNames.HIVESERVER2)),
            new HardcodedConfigEvaluator(
                ImmutableRangeMap.of(HiveServiceHandler.AUTH_V2_SINCE,
                        "hive.metastore.filter.hook"),
                "org.apache.hadoop.hive.ql.security.authorization.plugin.AuthorizationMetaStoreFilterHook",
                ImmutableSet.of(HiveServiceHandler.RoleNames.HIVESERVER2)),
            new HardcodedConfigEvaluator(
                ImmutableRangeMap.of(SERVICE_VERSIONS_SINCE_CDH6_0_0,
                        "hive.stats.collect.scancols"),
                "true",
                ImmutableSet.of(HiveServiceHandler.RoleNames.HIVESERVER2))
          )
          .build(),
        new CombinedEvaluator(ImmutableSet.<Enum<?>>of(
            HiveServiceHandler.RoleNames.HIVESERVER2,
            HiveOnTezServiceHandler.RoleNames.HIVESERVER2,
            HiveOnTezServiceHandler.RoleNames.GATEWAY,
            HiveLlapServiceHandler.RoleNames.HIVESERVER2),
            ImmutableRangeMap.of(SERVICE_ALL_VERSIONS_RANGE, HIVE_EXEC_POST_HOOKS), Joiner.on(","), false,
            new HardcodedConfigEvaluator(ImmutableRangeMap.of(SERVICE_VERSIONS_SINCE_CDH7, "unused"),
              "org.apache.hadoop.hive.ql.hooks.HiveProtoLoggingHook"),
            // Atlas Hook
            ConditionalEvaluator.builder()
                .checkCondition(and(
                      ATLAS_SERVICE_CONDITION,
                      serviceVersionInRange(HiveServiceHandler.AUTH_V2_SINCE)))
               .evaluators(
                   new HardcodedConfigEvaluator(
                       ImmutableRangeMap.of(SERVICE_VERSIONS_SINCE_CDH7, HIVE_EXEC_POST_HOOKS),
                       "org.apache.atlas.hive.hook.HiveHook", HiveParams.ALL_HS2)
               )
               .build(),
            // Navigator Hook, only prior to CDH7
            ConditionalEvaluator.builder()
                .checkCondition(and(
                    ConditionalEvaluator.serviceVersionInRange(SERVICE_VERSIONS_PRIOR_TO_CDH7_0_0),
                    NAV_LINEAGE_AND_AUDIT_ENABLED
                ))
               .evaluators(
                   new HardcodedConfigEvaluator(
                       ImmutableRangeMap.of(SERVICE_VERSIONS_SINCE_CDH5_5_0, HIVE_EXEC_POST_HOOKS),
                       "com.wellerix.navigator.audit.hive.HiveExecHookContext,org.apache.hadoop.hive.ql.hooks.LineageLogger",
                        ImmutableSet.of(HiveServiceHandler.RoleNames.HIVESERVER2)))
               .alternateEvaluators(ConditionalEvaluator.builder()
                   .checkCondition(NAV_LINEAGE_ENABLED_AND_AUDIT_DISABLED)
                   .evaluators(
                           new HardcodedConfigEvaluator(
                                   ImmutableRangeMap.of(SERVICE_VERSIONS_SINCE_CDH5_5_0,
                                           HIVE_EXEC_POST_HOOKS),
                                   "org.apache.hadoop.hive.ql.hooks.LineageLogger",
                                   ImmutableSet.of(HiveServiceHandler.RoleNames.HIVESERVER2)))
                   .build())
              .alternateEvaluators(new NavigatorConditionedEvaluator(
                          HiveParams.NAVIGATOR_COLLECTION_ENABLED,
                          new HardcodedConfigEvaluator(HIVE_EXEC_POST_HOOKS, "com.wellerix.navigator.audit.hive.HiveExecHookContext",
                                  ImmutableSet.of(HiveServiceHandler.RoleNames.HIVESERVER2)))).build()),
                // HMS Listeners
                new CombinedEvaluator(ImmutableSet.of(HiveServiceHandler.RoleNames.HIVEMETASTORE),
                    ImmutableRangeMap.of(SERVICE_ALL_VERSIONS_RANGE, HIVE_METASTORE_EVENT_LISTENERS),
                    Joiner.on(","), false,
                    // Sentry HMS Plugin
                    ConditionalEvaluator.builder()
                        .checkCondition(and(SENTRY_SERVICE_CONDITION, serviceVersionInRange(SentryServiceHandler.PRIOR_TO_HA)))
                        .evaluators(new HardcodedConfigEvaluator("org.apache.sentry.binding.metastore.SentryMetastorePostEventListener"))
                        .build(),
                    // DB notification in the listener, before the transactional listener takes over
                    ConditionalEvaluator.builder()
                        .checkCondition(SHOULD_EMIT_DB_NOTIFICATION_IN_LISTENER)
                        .evaluators(new HardcodedConfigEvaluator(HIVE_METASTORE_DB_NOTIFICATION_LISTENER))
                        .build(),
                    // Sentry sync of HMS notifications
                    ConditionalEvaluator.builder()
                        .checkCondition(
                            and(SENTRY_SERVICE_CONDITION,
                                serviceVersionInRange(SentryServiceHandler.HA_SINCE),
                                SHOULD_ENABLE_DB_NOTIFICATION))
                        .evaluators(new HardcodedConfigEvaluator(SENTRY_SYNC_HMS_POST_EVENT_LISTENER))
                        .build(),
                    // Atlas-Metastore Hook
                    ConditionalEvaluator.builder()
                        .checkCondition(
                            and(
                                ATLAS_SERVICE_CONDITION,
                                serviceVersionInRange(HiveServiceHandler.AUTH_V2_SINCE)

                            )
                        )
                        .evaluators(new HardcodedConfigEvaluator(
                            ImmutableRangeMap.of(SERVICE_VERSIONS_SINCE_CDH7, HIVE_METASTORE_EVENT_LISTENERS),
                            "org.apache.atlas.hive.hook.HiveMetastoreHook"
                        ))
                        .build()
                 ),

                ConditionalEvaluator.builder()
                    .roleTypesToEmitFor(
                        ImmutableSet.of(HiveServiceHandler.RoleNames.HIVEMETASTORE))
                    .checkCondition(SHOULD_EMIT_DB_NOTIFICATION_IN_TRANSACTIONAL_LISTENER)
                    .evaluators(new HardcodedConfigEvaluator(
                        HIVE_METASTORE_TRANSACTIONAL_EVENT_LISTENERS,
                        "org.apache.hive.hcatalog.listener.DbNotificationListener")
                    )
                    .build(),
                ConditionalEvaluator.builder()
                    .roleTypesToEmitFor(ImmutableSet.of(HiveServiceHandler.RoleNames.HIVEMETASTORE))
                    .checkCondition(
                        HiveConfigFileDefinitions.SHOULD_ENABLE_DB_NOTIFICATION_AND_KUDU_CONDITION)
                    .evaluators(new HardcodedConfigEvaluator(HIVE_METASTORE_TRANSACTIONAL_EVENT_LISTENERS,

                        "org.apache.hive.hcatalog.listener.DbNotificationListener,"
                            + "org.apache.kudu.hive.metastore.KuduMetastorePlugin"))
                    .build(),
                ConditionalEvaluator.builder()
                    .roleTypesToEmitFor(ImmutableSet.of(HiveServiceHandler.RoleNames.HIVEMETASTORE))
                    .checkCondition(SHOULD_ENABLE_DB_NOTIFICATION)
                    .evaluators(new CombinedEvaluator(
                        null,
                        HiveParams.HIVE_DB_NOTIFICATION_TTL.getPropertyNameMap(),
                        "%ss", true,
                        new ParamSpecEvaluator(HiveParams.HIVE_DB_NOTIFICATION_TTL)
                    ))
                    .build(),

                new ParamSpecEvaluator(HiveParams.HIVE_METASTORE_MAX_MESSAGE_SIZE),

                ConditionalEvaluator.builder()
                  .checkCondition(SENTRY_SERVICE_CONDITION)
                  .evaluators(
                    new HardcodedConfigEvaluator(
                        ReleaseRangeMap.of(SentryServiceHandler.HA_SINCE,
                            "hcatalog.message.factory.impl.json"),
                            "org.apache.sentry.binding.metastore.messaging.json.SentryJSONMessageFactory",
                            ImmutableSet.of(HiveServiceHandler.RoleNames.HIVEMETASTORE)
                    ),
                    new HardcodedConfigEvaluator(
                      "hive.security.authorization.task.factory",
                      "org.apache.sentry.binding.hive.SentryHiveAuthorizationTaskFactoryImpl",
                      ImmutableSet.of(HiveServiceHandler.RoleNames.HIVESERVER2)),
                    new HardcodedConfigEvaluator("hive.sentry.conf.url",
                      "file:///{{CMF_CONF_DIR}}/sentry-site.xml",
                      ImmutableSet.of(HiveServiceHandler.RoleNames.HIVEMETASTORE)),
                    new HardcodedConfigEvaluator("hive.metastore.pre.event.listeners",
                      "org.apache.sentry.binding.metastore.MetastoreAuthzBinding",
                      ImmutableSet.of(HiveServiceHandler.RoleNames.HIVEMETASTORE)),
                        // Sentry-HDFS synchronization plugin
                      ConditionalEvaluator.builder()
                        .checkCondition(SentryConfigFileDefinitions.HDFS_SENTRY_SYNC_CONDITION)
                          .evaluators(ConditionalEvaluator.builder()
                                  .checkCondition(SentryConfigFileDefinitions.SENTRY_HA_CONDITION)
                                  .alternateEvaluators(new HardcodedConfigEvaluator(
                                      ReleaseRangeMap.of(SentryServiceHandler.PRIOR_TO_HA, "sentry.metastore.plugins"),
                                      "org.apache.sentry.hdfs.MetastorePlugin"))
                                  .build(),
                              new HardcodedConfigEvaluator("sentry.hdfs.service.client.server.rpc-connection-timeout", "20000"),
                              SentryConfigFileDefinitions.connectionEvaluator(null, "sentry.hdfs.service.client.server",
                              "sentry.hdfs", "hive.keytab",
                              HiveServiceHandler.RoleNames.HIVEMETASTORE, false),
                              new ParamSpecEvaluator(HdfsParams.HDFS_SENTRY_SYNC_PATH_PREFIXES),

                              new ParamSpecEvaluator(HiveParams.SENTRY_HDFS_SYNC_METASTORE_CACHE_INIT_THREADS),
                              new ParamSpecEvaluator(HiveParams.SENTRY_HDFS_SYNC_METASTORE_CACHE_PARTITIONS_PER_RPC),
                              new ParamSpecEvaluator(HiveParams.SENTRY_HDFS_SYNC_METASTORE_CACHE_TABLES_PER_RPC),
                              new ParamSpecEvaluator(HiveParams.SENTRY_HDFS_SYNC_METASTORE_CACHE_RETRY_MAX_NUM),
                              new ParamSpecEvaluator(HiveParams.SENTRY_HDFS_SYNC_METASTORE_CACHE_RETRY_WAIT_DURATION_MILLIS),
                              new ParamSpecEvaluator(HiveParams.SENTRY_HDFS_SYNC_METASTORE_CACHE_FAIL_ON_PARTIAL_UPDATE))
                        .roleTypesToEmitFor(
                            ImmutableSet.of(HiveServiceHandler.RoleNames.HIVEMETASTORE))
                        .build()
                  ).build(),

                // Spark shuffle service
                new HardcodedConfigEvaluator(
                    ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH5_4_0,
                            "spark.shuffle.service.enabled"), "true",
                    ImmutableSet.of(HiveServiceHandler.RoleNames.HIVESERVER2,
                            HiveServiceHandler.RoleNames.GATEWAY)
                ),
        // Job credential store for S3/ADLS access
        ConditionalEvaluator.builder()
          .checkCondition(CAN_SECURELY_USE_S3_OR_ADLS_CONDITION)
          .evaluators(new ParamSpecEvaluator(HiveParams.HS2_JOB_CREDSTORE_LOCATION))
          .build(),

        new ParamSpecEvaluator(HiveParams.HIVE_DEFAULT_FILEFORMAT),
        new ParamSpecEvaluator(HiveParams.HIVE_DEFAULT_FILEFORMAT_MANAGED),
        new ParamSpecEvaluator(HiveParams.HIVE_TXN_MANAGER),

        new ParamSpecEvaluator(HiveParams.HIVE_TXN_TIMEOUT),
        new ParamSpecEvaluator(HiveParams.HIVE_TXN_STRICT_LOCKING_MODE),
        new ParamSpecEvaluator(HiveParams.HIVE_TXN_MAX_OPEN_BATCH),
        new ParamSpecEvaluator(HiveParams.HIVE_COMPACTOR_ABORTEDTXN_THRESHOLD),
        new ParamSpecEvaluator(HiveParams.HIVE_COMPACTOR_WORKER_THREADS),
        new ParamSpecEvaluator(HiveParams.HIVE_CREATE_AS_INSERT_ONLY),
        new ParamSpecEvaluator(HiveParams.HIVE_CREATE_AS_ACID),
        new ParamSpecEvaluator(HiveParams.HIVE_SUPPORT_CONCURRENCY),
        new ParamSpecEvaluator(HiveParams.HIVE_REPL_REPLICA_FUNCTIONS_ROOT_DIR),

        new ParamSpecEvaluator(HiveParams.HIVE_TXN_MANAGER),

        new ParamSpecEvaluator(HiveParams.HIVE_TXN_TIMEOUT),
        new ParamSpecEvaluator(HiveParams.HIVE_TXN_STRICT_LOCKING_MODE),
        new ParamSpecEvaluator(HiveParams.HIVE_TXN_MAX_OPEN_BATCH),
        new ParamSpecEvaluator(HiveParams.HIVE_COMPACTOR_ABORTEDTXN_THRESHOLD),
        new ParamSpecEvaluator(HiveParams.HIVE_COMPACTOR_WORKER_THREADS),
        ConditionalEvaluator.builder()
            .checkCondition(ConditionalEvaluator.serviceVersionInRange(SERVICE_VERSIONS_SINCE_CDH7_1_1))
            .evaluators(new ParamSpecEvaluator(HiveParams.HIVE_COMPACTOR_WORKER_THREADS,
                                               ImmutableSet.of(HiveServiceHandler.RoleNames.HIVEMETASTORE)))
            .build(),

        new ParamSpecEvaluator(HiveParams.HIVE_METASTORE_RUNWORKER_IN),
        new ParamSpecEvaluator(HiveParams.HIVE_COMPACTOR_INITIATOR_ON),
        new ParamSpecEvaluator(HiveParams.HIVE_METASTORE_HOUSEKEEPING_THREADS_ON),

        new ParamSpecEvaluator(HiveParams.HIVE_HOOK_PROTO_BASE_DIRECTORY),
        new HardcodedConfigEvaluator(ImmutableRangeMap.of(SERVICE_VERSIONS_SINCE_CDH7, "hive.exec.pre.hooks"),
          "org.apache.hadoop.hive.ql.hooks.HiveProtoLoggingHook"),
        new HardcodedConfigEvaluator(ImmutableRangeMap.of(SERVICE_VERSIONS_SINCE_CDH7, "hive.exec.failure.hooks"),
          "org.apache.hadoop.hive.ql.hooks.HiveProtoLoggingHook"),
        new ParamSpecEvaluator(HiveParams.HIVE_METASTORE_TRANSACTIONAL_EVENT_LISTENERS),
        // query redaction
        ConditionalEvaluator.builder()
              .checkCondition(CoreConfigFileDefinitions.REDACTION_TURNED_ON)
              .evaluators(
                      new HardcodedConfigEvaluator("hive.query.redaction.rules", String.format("{{CMF_CONF_DIR}}/%s",
                               "redaction-rules.json"),
                              ImmutableSet.of(HiveServiceHandler.RoleNames.HIVESERVER2,
                                              HiveLlapServiceHandler.RoleNames.HIVESERVER2)),
                      new HardcodedConfigEvaluator("hive.exec.query.redactor.hooks",
                              "org.cloudera.hadoop.hive.ql.hooks.QueryRedactor",
                              ImmutableSet.of(HiveServiceHandler.RoleNames.HIVESERVER2,
                                              HiveLlapServiceHandler.RoleNames.HIVESERVER2))
              ).build(),
        ConditionalEvaluator.builder()
                .checkCondition(ConditionalEvaluator.paramEvaluatesToValue(HiveParams.HS2_ENABLE_LDAP_AUTH, true))
                .evaluators(
                        new HardcodedConfigEvaluator("hive.server2.authentication", "LDAP",
                                ImmutableSet.of(HiveServiceHandler.RoleNames.HIVESERVER2,
                                        HiveServiceHandler.RoleNames.GATEWAY)),
                        new ParamSpecEvaluator(HiveParams.HS2_LDAP_URI,
                                ImmutableSet.of(HiveServiceHandler.RoleNames.HIVESERVER2)),
                        new ParamSpecEvaluator(HiveParams.HS2_LDAP_BASEDN,
                                ImmutableSet.of(HiveServiceHandler.RoleNames.HIVESERVER2)),
                        new ParamSpecEvaluator(HiveParams.HS2_LDAP_DOMAIN,
                                ImmutableSet.of(HiveServiceHandler.RoleNames.HIVESERVER2))
                ).build(),
        // HMS LDAP
        ConditionalEvaluator.builder()
                .checkCondition(ConditionalEvaluator.paramEvaluatesToValue(HiveParams.HIVE_METASTORE_ENABLE_LDAP_AUTH, true))
                .evaluators(
                        new HardcodedConfigEvaluator("hive.metastore.authentication", "LDAP"),
                        new ParamSpecEvaluator(HiveParams.HIVE_METASTORE_LDAP_URI),
                        new ParamSpecEvaluator(HiveParams.HIVE_METASTORE_LDAP_BASEDN),
                        new ParamSpecEvaluator(HiveParams.HIVE_METASTORE_LDAP_DOMAIN)
                ).build(),
        ConditionalEvaluator.builder()
                .checkCondition(and(SENTRY_SERVICE_CONDITION,
                        serviceVersionInRange(HiveServiceHandler.AUTH_V2_SINCE)))
                .evaluators(
                new HardcodedConfigEvaluator("hive.security.authorization.enabled", "true",
                  ImmutableSet.of(HiveServiceHandler.RoleNames.HIVESERVER2)),
                new HardcodedConfigEvaluator("hive.security.authorization.manager",
                    "org.apache.sentry.binding.hive.authz.SentryHiveAuthorizerFactory",
                    ImmutableSet.of(HiveServiceHandler.RoleNames.HIVESERVER2)),
                new HardcodedConfigEvaluator("hive.security.authenticator.manager",
                    "org.apache.hadoop.hive.ql.security.SessionStateUserAuthenticator",
                    ImmutableSet.of(HiveServiceHandler.RoleNames.HIVESERVER2))
                ).build(),
        // Ranger Configs
        ConditionalEvaluator.builder()
            .checkCondition(and(RANGER_SERVICE_CONDITION,
                    serviceVersionInRange(HiveServiceHandler.AUTH_V2_SINCE)))
            .evaluators(
                // HS2
                new HardcodedConfigEvaluator("hive.security.authorization.enabled", "true", HiveParams.ALL_HS2),
                new HardcodedConfigEvaluator("hive.security.authorization.manager",
                    "org.apache.ranger.authorization.hive.authorizer.RangerHiveAuthorizerFactory",
                    Sets.union(HiveParams.ALL_HS2, ImmutableSet.of(HiveServiceHandler.RoleNames.HIVEMETASTORE))),
                new HardcodedConfigEvaluator("hive.security.authenticator.manager",
                    "org.apache.hadoop.hive.ql.security.SessionStateUserAuthenticator", HiveParams.ALL_HS2),
                // HMS
                new HardcodedConfigEvaluator("hive.metastore.pre.event.listeners",
                    "org.apache.hadoop.hive.ql.security.authorization.plugin.metastore.HiveMetaStoreAuthorizer",
                    ImmutableSet.of(HiveServiceHandler.RoleNames.HIVEMETASTORE))
            ).build(),
        new HardcodedConfigEvaluator(ImmutableRangeMap.of(SERVICE_VERSIONS_SINCE_CDH7_0_0, "hive.server2.thrift.http.path"), "cliservice",
            ImmutableSet.of(HiveOnTezServiceHandler.RoleNames.HIVESERVER2,
                HiveLlapServiceHandler.RoleNames.HIVESERVER2)),
        new ParamSpecEvaluator(HiveParams.HS2_ALLOW_USER_SUBSTITUTION,
            ImmutableSet.of(HiveOnTezServiceHandler.RoleNames.HIVESERVER2,
                HiveLlapServiceHandler.RoleNames.HIVESERVER2)),
        new HardcodedConfigEvaluator(
            ImmutableRangeMap.of(SERVICE_VERSIONS_SINCE_CDH7_0_0, "hive.metastore.kerberos.keytab.file"),
            "hive.keytab",
            ImmutableSet.of(HiveServiceHandler.RoleNames.HIVEMETASTORE)),
        new HardcodedConfigEvaluator(
            ImmutableRangeMap.of(SERVICE_VERSIONS_SINCE_CDH7, "hive.exec.dynamic.partition.mode"),
            "nonstrict",
            ImmutableSet.of(
                HiveLlapServiceHandler.RoleNames.HIVESERVER2,
                HiveOnTezServiceHandler.RoleNames.HIVESERVER2)),
        new MetricsSampleFileLocationEvaluator(HiveParams.METASTORE_METRICS_SAMPLE_FILE_LOCATION),
        new ParamSpecEvaluator(HiveParams.METASTORE_METRICS_ENABLED),
        new MetricsSampleFileLocationEvaluator(HiveParams.HS2_METRICS_SAMPLE_FILE_LOCATION),
        new ParamSpecEvaluator(HiveParams.HS2_METRICS_ENABLED),
        new ParamSpecEvaluator(HiveParams.HS2_RESTRICT_ORDERBY_WITH_NO_LIMIT),
        new ParamSpecEvaluator(HiveParams.HS2_RESTRICT_PARTITIONED_SCANS_NO_FILTER),
        new ParamSpecEvaluator(HiveParams.HS2_RESTRICT_UNSAFE_COMPARISON),
        new ParamSpecEvaluator(HiveParams.HS2_RESTRICT_CROSS_JOINS),
        new ParamSpecEvaluator(HiveParams.HS2_RESTRICT_LOAD_BUCKETED_TABLE),
        new ParamSpecEvaluator(HiveParams.HIVE_METRICS_SAMPLE_LOGGING_FREQUENCY),
        new ParamSpecEvaluator(HiveParams.HS2_LOCK_QUERY_STRING_MAX_LENGTH),
        new ParamSpecEvaluator(HiveParams.HIVE_CLIENT_METASTORE_CONNECTION_RETRIES),
        ConditionalEvaluator.builder()
            .checkCondition(ConditionalEvaluator.serviceHasDependency(HiveParams.ZOOKEEPER))
            .evaluators(new ParamSpecEvaluator(HiveParams.HS2_SUPPORT_DYNAMIC_SERVICE_DISCOVERY))
            .alternateEvaluators(new HardcodedConfigEvaluator(
                HiveParams.HS2_SUPPORT_DYNAMIC_SERVICE_DISCOVERY, "false"))
            .build(),
          new ParamSpecEvaluator(HiveParams.HIVE_METASTORE_SERVER_FILTER_HOOK_ENABLED),
          new ParamSpecEvaluator(HiveParams.HIVE_METASTORE_SERVER_FILTER_HOOK_CLASS),
          new ParamSpecEvaluator(HiveParams.HIVE_ASYNC_LOG_ENABLED),
          new ParamSpecEvaluator(HiveParams.HIVE_REPL_CM_ENABLED),
          new ParamSpecEvaluator(HiveParams.HIVE_REPL_CM_ROOTDIR),
          new XMLSafetyValveEvaluator(HiveParams.HIVE_SAFETY_VALVE),
          new XMLSafetyValveEvaluator(HiveParams.HIVE_METASTORE_SAFETY_VALVE),
          new XMLSafetyValveEvaluator(HiveParams.HS2_SAFETY_VALVE),
          new XMLSafetyValveEvaluator(HiveParams.WEBHCAT_HIVE_SAFETY_VALVE),
          new XMLSafetyValveEvaluator(HiveParams.HIVE_CLIENT_CONFIG_SAFETY_VALVE),
          // only when a Ranger RMS server exists
          ConditionalEvaluator.builder()
                  .checkCondition(RANGER_RMS_SERVER_CONDITION)
                  .evaluators(
                      new HardcodedConfigEvaluator("hive.metastore.event.db.notification.api.auth",
                              "false",
                              ImmutableSet.of(HiveServiceHandler.RoleNames.HIVEMETASTORE))
                  ).build(),
          new ParamSpecEvaluator(HiveParams.HS2_ORC_COMPUTE_SPLITS_NUM_THREADS),
          // value must be specifically "sha512" for FIPS
          ConditionalEvaluator.builder()
                  .checkCondition(ConditionalEvaluator.serviceVersionInRange(Range.atLeast(CdhReleases.CDH7_1_5)))
                  .evaluators(new HardcodedConfigEvaluator("hive.masking.algo", Constants.FIPS_COMPLIANT_MODE ? "sha512" : "sha256"))
                  .build()
  );

  /**
   * WebHCat settings: the port, a fixed list of environment variable names for
   * templeton.exec.envs, and, under Kerberos, the WEBHCAT role's principal with no host
   * substitution, the HTTP.keytab keytab and the secret key parameter. The safety valve is the
   * last entry.
   */
  public static final List<ConfigEvaluator> WEBHCAT_SITE = ImmutableList.<ConfigEvaluator>of(
      new ParamSpecEvaluator(HiveParams.WEBHCAT_PORT),
      new HardcodedConfigEvaluator("templeton.exec.envs", "HADOOP_PREFIX,HADOOP_HOME,JAVA_HOME,HIVE_HOME,HADOOP_LIBEXEC_DIR,HIVE_CONF_DIR"),
      ConditionalEvaluator.builder()
          .checkCondition(kerberos())
          .evaluators(
              new KerberosPrincEvaluator(ImmutableSet.of(HiveServiceHandler.RoleNames.WEBHCAT), "HIVE", HiveServiceHandler.RoleNames.WEBHCAT,
                      ImmutableMap.of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "templeton.kerberos.principal"), null),
              new HardcodedConfigEvaluator("templeton.kerberos.keytab", "HTTP.keytab", ImmutableSet.of(HiveServiceHandler.RoleNames.WEBHCAT)),
              new ParamSpecEvaluator(HiveParams.WEBHCAT_SECRET_KEY)
          )
          .build(),
      new XMLSafetyValveEvaluator(HiveParams.WEBHCAT_SAFETY_VALVE)
  );

  /**
   * Private core-site evaluators, reachable from outside only through CORE_SITE_XML.
   * HIVE_PROXY_GROUPS is written only if the parameter is supported at the service version and its
   * value is not null; the RMS proxy hosts follow RANGER_RMS_SERVER_CONDITION; then come the
   * core-site safety valves for the service, metastore, HS2 and WebHCat, in that order.
   */
  private static final List<ConfigEvaluator> CORE_SITE = ImmutableList.<ConfigEvaluator>builder()
      .add(ConditionalEvaluator.builder()
              .checkCondition(ConditionalEvaluator.and(paramSupportsServiceVersion(HiveParams.HIVE_PROXY_GROUPS),
        not(paramEvaluatesToValue(HiveParams.HIVE_PROXY_GROUPS, null))))
              .evaluators(new ParamSpecEvaluator(HiveParams.HIVE_PROXY_GROUPS))
              .build())
      .add(ConditionalEvaluator.builder()
              .checkCondition(HiveConfigFileDefinitions.RANGER_RMS_SERVER_CONDITION)
              .evaluators(new ParamSpecEvaluator(HiveParams.RANGER_RMS_PROXY_HOSTS))
              .build())
      .add(new XMLSafetyValveEvaluator(HiveParams.HIVE_CORE_SITE_SAFETY_VALVE))
      .add(new XMLSafetyValveEvaluator(HiveParams.HIVE_METASTORE_CORE_SITE_SAFETY_VALVE))
      .add(new XMLSafetyValveEvaluator(HiveParams.HS2_CORE_SITE_SAFETY_VALVE))
      .add(new XMLSafetyValveEvaluator(HiveParams.WEBHCAT_CORE_SITE_SAFETY_VALVE))
      .build();
  /**
   * Binds CORE_SITE to the output name core-site.xml; it must stay below CORE_SITE, since a static
   * initializer that read CORE_SITE before its declaration would see null.
   */
  public static final ConfigFileGenerator CORE_SITE_XML = new XMLConfigFileGenerator(
      HiveConfigFileDefinitions.CORE_SITE, "core-site.xml"
  );

  /**
   * Sentry client settings. The impersonation flag is written when HS2_IMPERSONATE_USER is true.
   * With SENTRY_SERVICE_CONDITION the list emits the DB provider backend, a connection evaluator
   * for HIVESERVER2 and HIVEMETASTORE using hive.keytab, the group provider and the HMS users;
   * otherwise it emits the file backend from SentryServiceHandler.SINCE on, plus the provider and
   * resource parameters. The failure hook goes to HIVESERVER2 only under
   * NAVIGATOR_COLLECTION_ENABLED, and the safety valve comes last.
   */
  public static final List<ConfigEvaluator> SENTRY_SITE = ImmutableList.<ConfigEvaluator>of(
    new ParamSpecEvaluator(HiveParams.SENTRY_SERVER),
    ConditionalEvaluator.builder()
        .expectedValue(HiveParams.HS2_IMPERSONATE_USER, true)
        .evaluators(
            new HardcodedConfigEvaluator("hive.sentry.allow.hive.impersonation", "true"))
        .build(),
      ConditionalEvaluator.builder()
          .checkCondition(SENTRY_SERVICE_CONDITION)
          .evaluators(
              new HardcodedConfigEvaluator("sentry.hive.provider.backend",
                  "org.apache.sentry.provider.db.SimpleDBProviderBackend"),
              SentryConfigFileDefinitions.connectionEvaluator(ImmutableSet.of(
                      HiveServiceHandler.RoleNames.HIVESERVER2,
                      HiveServiceHandler.RoleNames.HIVEMETASTORE), "sentry.service.client.server",
                  "sentry", "hive.keytab", HiveServiceHandler.RoleNames.HIVEMETASTORE, false),
              new HardcodedConfigEvaluator("hive.sentry.provider",
                  "org.apache.sentry.provider.file.HadoopGroupResourceAuthorizationProvider"),
              new ParamSpecEvaluator(HiveParams.SENTRY_HMS_USERS)
          )
          .alternateEvaluators(
              new HardcodedConfigEvaluator(
                  ImmutableRangeMap.of(Range.atLeast(SentryServiceHandler.SINCE),
                  "sentry.hive.provider.backend"),
                  "org.apache.sentry.provider.file.SimpleFileProviderBackend"),
              new ParamSpecEvaluator(HiveParams.SENTRY_PROVIDER),
              new ParamSpecEvaluator(HiveParams.SENTRY_PROVIDER_RESOURCE))
          .build(),
      // Hive failing hook
      new NavigatorConditionedEvaluator(
          HiveParams.NAVIGATOR_COLLECTION_ENABLED,
          new HardcodedConfigEvaluator("hive.sentry.failure.hooks",
                  "com.wellerix.navigator.audit.hive.HiveSentryOnFailureHook",
                  ImmutableSet.of(HiveServiceHandler.RoleNames.HIVESERVER2))),
      new XMLSafetyValveEvaluator(HiveParams.SENTRY_SAFETY_VALVE)
  );

  /**
   * HS2 log4j output. With lineage collection enabled and a version from
   * SERVICE_VERSIONS_SINCE_CDH5_5_0, appender LA writes to a path assembled in order from the
   * lineage log directory, a slash, the role name and .lineage.log; for directory D and role R
   * that gives D/R.lineage.log. The size parameter goes through %sMB, so 100 yields 100MB.
   * LineageLogger logs at INFO to LA, and the RFA and console patterns are set whether or not
   * lineage is on.
   */
  public static final List<ConfigEvaluator> LOG4J_PROPERTIES_HIVESERVER2 = ImmutableList.of(
      Log4JEvaluator.builder()
        .addEvaluators(
          ImmutableList.<ConfigEvaluator>of(
              new NavigatorConditionedEvaluator(
                  // lineage goes to a separate lineage log
                  HiveParams.NAVIGATOR_LINEAGE_COLLECTION_ENABLED,
                  ConditionalEvaluator.builder()
                      .checkCondition(
                          ConditionalEvaluator.serviceVersionInRange(
                              SERVICE_VERSIONS_SINCE_CDH5_5_0))
                      .evaluators(
                          new HardcodedConfigEvaluator("log4j.appender." + NAV_LINEAGE_APPENDER,
                              "org.apache.hadoop.hive.ql.log.NoDeleteRollingFileAppender"),
                          new CombinedEvaluator("log4j.appender." + NAV_LINEAGE_APPENDER + ".file",
                              new ParamSpecEvaluator(HiveParams.HIVE_LINEAGE_LOG_DIR),
                              new HardcodedConfigEvaluator("", "/"),
                              new RoleNameEvaluator(ClientProperties.ROLE_NAME.getName()),
                              new HardcodedConfigEvaluator("", ".lineage.log")),
                          new HardcodedConfigEvaluator("log4j.appender." + NAV_LINEAGE_APPENDER + ".layout",
                                  "org.apache.log4j.PatternLayout"),
                          new HardcodedConfigEvaluator("log4j.appender."+ NAV_LINEAGE_APPENDER + ".layout.ConversionPattern",
                                  "%m%n"),
                          new HardcodedConfigEvaluator("log4j.appender." + NAV_LINEAGE_APPENDER + ".encoding",
                                  "UTF-8"),
                          new HardcodedConfigEvaluator("log4j.logger.org.apache.hadoop.hive.ql.hooks.LineageLogger",
                                  "INFO," + NAV_LINEAGE_APPENDER),
                          new CombinedEvaluator("log4j.appender." + NAV_LINEAGE_APPENDER + ".MaxFileSize",
                              new ParamSpecEvaluator(HiveParams.HIVE_MAX_LINEAGE_LOG_SIZE, "%sMB"))
                  ).build()),
              new HardcodedConfigEvaluator(
                      "log4j.appender.RFA.layout.ConversionPattern",
                      "%d{ISO8601} %-5p %c: [%t]: %m%n"),
              new HardcodedConfigEvaluator(
                      "log4j.appender.console.layout.ConversionPattern",
                      "%d{yy/MM/dd HH:mm:ss} %-5p %c{2}: [%t]: %m%n")
          )
        ).rootLoggerPropertyName(HIVE_ROOT_LOGGER)
        .build()
  );

  /**
   * Metastore log4j output: only the appender evaluators the helper builds for the HIVEMETASTORE
   * role set, with HIVE_ROOT_LOGGER as the root logger name.
   */
  public static final List<ConfigEvaluator> LOG4J_PROPERTIES = ImmutableList.of(
      Log4JEvaluator.builder()
          .addEvaluators(
              Log4jEvaluatorHelper.makeLog4jConfigAppenderEvaluatorsBuilder(
                  ImmutableSet.of(HiveServiceHandler.RoleNames.HIVEMETASTORE)).build()
              )
          .rootLoggerPropertyName(HIVE_ROOT_LOGGER)
          .build()
  );
  /**
   * log4j2 form for the metastore, with fixed status, name and packages headers.
   * WEBHCAT_LOG4J2_PROPERTIES refers to this same list object, so any change here also changes
   * WebHCat's log4j2 output.
   */
  public static final List<ConfigEvaluator> LOG4J2_PROPERTIES = ImmutableList.of(
          Log4J2Evaluator.builder()
                  .addHeaders(ImmutableMap.<String,String>of(
                          "status", "INFO",
                          "name", "HiveLog4j2",
                          "packages", "org.apache.hadoop.hive.ql.log"
                  ))
                  .addEvaluators(
                          Log4jEvaluatorHelper.makeLog4j2ConfigAppenderEvaluatorsBuilder(
                                  ImmutableSet.of(HiveServiceHandler.RoleNames.HIVEMETASTORE)).build()
                  )
                  .rootLoggerPropertyName(HIVE_ROOT_LOGGER)
                  .build()
  );

  /**
   * HS2 log4j2 output: the helper's appenders for HIVESERVER2 come first. With lineage collection
   * enabled and a version from SERVICE_VERSIONS_SINCE_CDH6_0_0, a RollingFile appender LA follows,
   * with a file pattern built like the log4j path, a size policy formatted through %sMB and a
   * sliding rollover strategy. Logger lineage then binds LineageLogger to LA at debug.
   */
  public static final List<ConfigEvaluator> LOG4J2_PROPERTIES_HIVESERVER2 = ImmutableList.of(
          Log4J2Evaluator.builder()
                  .addHeaders(ImmutableMap.<String,String>of(
                          "status", "INFO",
                          "name", "HiveLog4j2",
                          "packages", "org.apache.hadoop.hive.ql.log"
                  ))
                  .addEvaluators(ImmutableList.<ConfigEvaluator>builder()
                    .addAll(
                        Log4jEvaluatorHelper.makeLog4j2ConfigAppenderEvaluatorsBuilder(
                                  ImmutableSet.of(HiveServiceHandler.RoleNames.HIVESERVER2)).build()
                    )
                    // add the lineage appender for log4j2, since CDH6.0
                    .add(new NavigatorConditionedEvaluator(
                            HiveParams.NAVIGATOR_LINEAGE_COLLECTION_ENABLED,
                            ConditionalEvaluator.builder()
                                    .checkCondition(
                                            ConditionalEvaluator.serviceVersionInRange(
                                                    SERVICE_VERSIONS_SINCE_CDH6_0_0))
                                    .evaluators(
                                            new HardcodedConfigEvaluator("appender." + NAV_LINEAGE_APPENDER + ".type",
                                                    "RollingFile"),
                                            new HardcodedConfigEvaluator("appender." + NAV_LINEAGE_APPENDER + ".name",
                                                    NAV_LINEAGE_APPENDER),
                                            new CombinedEvaluator("appender." + NAV_LINEAGE_APPENDER + ".filePattern",
                                                    new ParamSpecEvaluator(HiveParams.HIVE_LINEAGE_LOG_DIR),
                                                    new HardcodedConfigEvaluator("", "/"),
                                                    new RoleNameEvaluator(ClientProperties.ROLE_NAME.getName()),
                                                    new HardcodedConfigEvaluator("", ".lineage.log")),
                                            new HardcodedConfigEvaluator("appender." + NAV_LINEAGE_APPENDER + ".layout.type",
                                                    "PatternLayout"),
                                            new HardcodedConfigEvaluator("appender."+ NAV_LINEAGE_APPENDER + ".layout.pattern",
                                                    "%m%n"),
                                            new HardcodedConfigEvaluator("appender." + NAV_LINEAGE_APPENDER + ".layout.charset",
                                                    "UTF-8"),
                                            new HardcodedConfigEvaluator("appender." + NAV_LINEAGE_APPENDER + ".policies.type",
                                                    "Policies"),
                                            new HardcodedConfigEvaluator("appender." + NAV_LINEAGE_APPENDER + ".policies.size.type",
                                                    "SizeBasedTriggeringPolicy"),
                                            new CombinedEvaluator("appender." + NAV_LINEAGE_APPENDER + ".policies.size.size",
                                                    new ParamSpecEvaluator(HiveParams.HIVE_MAX_LINEAGE_LOG_SIZE, "%sMB")),
                                            new HardcodedConfigEvaluator(
                                              "appender." + NAV_LINEAGE_APPENDER + ".strategy.type",
                                                      "SlidingFilenameRolloverStrategy"),
                                            new HardcodedConfigEvaluator("logger." +  NAV_LINEAGE_LOGGER + ".name",
                                                    "org.apache.hadoop.hive.ql.hooks.LineageLogger"),
                                            new HardcodedConfigEvaluator("logger." +  NAV_LINEAGE_LOGGER + ".level",
                                                    "debug"),
                                            new HardcodedConfigEvaluator("logger." + NAV_LINEAGE_LOGGER + ".appenderRefs",
                                                    NAV_LINEAGE_APPENDER),
                                            new HardcodedConfigEvaluator("logger." + NAV_LINEAGE_LOGGER
                                              + ".appenderRef.file.ref",
                                                    NAV_LINEAGE_APPENDER)
                                    ).build())).build()).rootLoggerPropertyName(HIVE_ROOT_LOGGER)
          .build());
  /**
   * Extra WebHCat logger levels: the servlet WebComponent at ERROR, Hadoop and Jetty at INFO,
   * Hadoop conf and ZooKeeper at WARN; ImmutableMap keeps this insertion order when iterated.
   */
  private static final Map<String, String> ADDITIONAL_WEBHCAT_LOG4J_PROPERTIES =
    ImmutableMap.<String, String>builder()
        .put("log4j.logger.com.sun.jersey.spi.container.servlet.WebComponent", "ERROR")
        .put("log4j.logger.org.apache.hadoop", "INFO")
        .put("log4j.logger.org.apache.hadoop.conf", "WARN")
        .put("log4j.logger.org.apache.zookeeper", "WARN")
        .put("log4j.logger.org.eclipse.jetty", "INFO")
        .build();
  /**
   * WebHCat log4j output: the fixed logger levels above plus WEBHCAT_ROOT_LOGGER as root logger
   * name; unlike the Hive lists, it adds no helper-built appender evaluators.
   */
  public static final List<ConfigEvaluator> WEBHCAT_LOG4J_PROPERTIES = ImmutableList.of(
          Log4JEvaluator.builder()
                  .addConfigs(ADDITIONAL_WEBHCAT_LOG4J_PROPERTIES)
                  .rootLoggerPropertyName(HiveConfigFileDefinitions.WEBHCAT_ROOT_LOGGER)
                  .build()
  );
  // webhcat-log4j2.properties has the same content as hive-log4j2.properties
  public static final List<ConfigEvaluator> WEBHCAT_LOG4J2_PROPERTIES = LOG4J2_PROPERTIES;

  /**
   * Order is MySQL, Postgres, Oracle, and each entry expands when the script runs to a path or to
   * nothing. The Postgres entry globs for any postgresql jdbc jar and keeps only the last line
   * find prints, so with two matching jars only one path is used.
   */
  private static final List<String> DB_JAR_LOCATIONS = ImmutableList.of(FIND_MYSQL_JAR_CMD, FIND_POSTGRES_JAR_CMD, FIND_ORACLE_JAR_CMD);

  /**
   * Two command substitutions run by the shell. The first echoes the current HIVE_AUX_JARS_PATH
   * with a trailing comma when it is non-empty. The second checks whether the {{HIVE_HBASE_JAR}}
   * placeholder was replaced: if it still reads literally, the regex test against HIVE_HBASE_JAR
   * matches, the negation fails, and the value falls back to HBASE_HIVE_DEFAULT_JAR, or to empty
   * when that is unset; a replaced value echoes the substituted jar instead.
   */
  private static final String HIVE_HBASE_JAR_LOCATIONS = "$([[ -n $HIVE_AUX_JARS_PATH ]] && echo $HIVE_AUX_JARS_PATH,)"
          + "$( ([[ ! '{{HIVE_HBASE_JAR}}' =~ HIVE_HBASE_JAR ]] &&  echo {{HIVE_HBASE_JAR}}) || echo ${HBASE_HIVE_DEFAULT_JAR:-})";

  /**
   * True when HIVE_AUX_JARS_PATH_DIR is set and non-empty; it decides which HIVE_AUX_JARS_PATH
   * form HIVE_ENV writes.
   */
  private static final ConfigEvaluationPredicate HIVE_AUX_JARS_DIR_NON_EMPTY = ConditionalEvaluator.not(ConditionalEvaluator.isNullOrEmpty(HiveParams.HIVE_AUX_JARS_PATH_DIR));
  /**
   * Comma-joins the HBase jar expression and the three database jar commands into one string,
   * computed once at class load; entries A, B, C and D give A,B,C,D. Empty expansions at run time
   * leave doubled commas, which HIVE_ENV squeezes later. It reads DB_JAR_LOCATIONS and
   * HIVE_HBASE_JAR_LOCATIONS, so it must stay below both.
   */
  private static final String HIVE_JARS_LIST = Joiner.on(",").join(ImmutableList.<String>builder()
          .add(HIVE_HBASE_JAR_LOCATIONS)
          .addAll(DB_JAR_LOCATIONS)
          .build());
  /**
   * Hive environment script lines, in run order. HBASE_HIVE_DEFAULT_JAR is set first because
   * HIVE_HBASE_JAR_LOCATIONS reads it. HIVE_AUX_JARS_PATH lists the jars under
   * HIVE_AUX_JARS_PATH_DIR when that directory exists, the parameter filling both %s slots, then
   * appends HIVE_JARS_LIST; without the directory it is HIVE_JARS_LIST alone. The export line
   * squeezes comma runs and trims edge commas, so ,a,,b, becomes a,b. With redaction on,
   * --hiveconf options are appended to HIVE_OPTS; the client environment safety valve, with heap
   * size and Java options for HADOOP_CLIENT_OPTS, comes last.
   */
  public static final List<ConfigEvaluator> HIVE_ENV = ImmutableList.<ConfigEvaluator>of(
          new HardcodedConfigEvaluator("# HIVE_AUX_JARS_PATH", "{{HIVE_AUX_JARS_PATH}}"),
          new HardcodedConfigEvaluator("# JAVA_LIBRARY_PATH", "{{JAVA_LIBRARY_PATH}}"),
          new HardcodedConfigEvaluator("export HADOOP_CONF_DIR",
                  "\"${HADOOP_CONF_DIR:-\"$( cd \"$( dirname \"${BASH_SOURCE[0]}\" )\" "
                          + "&& pwd )\"}\""),
          new HardcodedConfigEvaluator("HBASE_HIVE_DEFAULT_JAR", "$(find /usr/lib/hive/lib -name hive-hbase-handler-*.jar 2> /dev/null | tail -n 1),"
                  + "$(sed \"s: :,:g\" <<< $(find /usr/lib/hbase -regextype posix-egrep -regex \"/usr/lib/hbase/(hbase|hbase-client|hbase-server|hbase-protocol|hbase-common|hbase-hadoop-compat|hbase-hadoop2-compat|(lib/htrace-core.*)).jar\" 2> /dev/null))"),
          ConditionalEvaluator.builder()
                  .checkCondition(HIVE_AUX_JARS_DIR_NON_EMPTY)
                  .evaluators(new CombinedEvaluator("HIVE_AUX_JARS_PATH", "$([[ -d %s ]] && sed \"s: :,:g\" <<< $(find %s -name \"*.jar\" 2> /dev/null)),"+ HIVE_JARS_LIST,
                          new ParamSpecEvaluator(HiveParams.HIVE_AUX_JARS_PATH_DIR),
                          new ParamSpecEvaluator(HiveParams.HIVE_AUX_JARS_PATH_DIR)))
                  .alternateEvaluators(new HardcodedConfigEvaluator("HIVE_AUX_JARS_PATH", HIVE_JARS_LIST))
                  .build(),
          // remove duplicate, leading and trailing commas
          new HardcodedConfigEvaluator("export HIVE_AUX_JARS_PATH", "$(echo $HIVE_AUX_JARS_PATH | sed 's/,,*/,/g' | sed 's/^,//' | sed 's/,$//')"),
          ConditionalEvaluator.builder()
            .checkCondition(CoreConfigFileDefinitions.REDACTION_TURNED_ON)
            .evaluators(
              new HardcodedConfigEvaluator("export HIVE_OPTS", "\"${HIVE_OPTS} " +
                  "--hiveconf hive.query.redaction.rules="+
                  "${HIVE_CONF_DIR}/" + "redaction-rules.json" +
                  " --hiveconf hive.exec.query.redactor.hooks=org.cloudera.hadoop.hive.ql.hooks.QueryRedactor\"")
            ).build(),
          new EnvironmentParamSpecEvaluator(HiveParams.HIVE_CLIENT_CONFIG_ENV_SAFETY_VALVE,
                  "HADOOP_CLIENT_OPTS",
                  HiveParams.HIVE_CLIENT_CONFIG_JAVA_HEAPSIZE,
                  HiveParams.HIVE_CLIENT_CONFIG_JAVA_OPTS)
  );

  /**
   * Evaluator for the HS2 roles of the HIVE and LLAP services, the same two role types that
   * HIVE_SITE gives yarn.scheduler.fair.allocation.file pointing at
   * {{CMF_CONF_DIR}}/fair-scheduler.xml.
   */
  public static final ConfigEvaluator FAIR_SCHED_XML
      = new FSConfigEvaluator(ImmutableSet.of(HiveServiceHandler.RoleNames.HIVESERVER2,
      HiveLlapServiceHandler.RoleNames.HIVESERVER2));

  public static ConfigEvaluator getMetastoreUrisEvaluator() {
    ServiceRoleTypeHostPortEvaluator hiveEval = ServiceRoleTypeHostPortEvaluator.builder(
        HiveServiceHandler.RoleNames.HIVEMETASTORE.getConfigLocator())
        .propertyName("hive.metastore.uris")
        .portPs(HiveParams.HIVE_METASTORE_PORT)
        .prefix("thrift://")
        .build();
    // Same output shape, but it finds the HIVEMETASTORE role by HMSConnector.TYPE and role name,
    // for services that reach a metastore through a connector rather than a direct HIVE
    // dependency.
    ServiceRoleTypeHostPortEvaluator hmsConnectorEval = ServiceRoleTypeHostPortEvaluator.builder(
        HMSConnector.TYPE, HiveServiceHandler.RoleNames.HIVEMETASTORE.name())
        .propertyName("hive.metastore.uris")
        .portPs(HiveParams.HIVE_METASTORE_PORT)
        .prefix("thrift://")
        .build();
    // The property name is set on the delegating evaluator as well. Branches are: service of type
    // HIVE, dependency chain containing HIVE with false as the chain flag, then an HMS connector
    // in the chain; the first two share the same hiveEval instance.
    return DelegatingEvaluator.builder()
        .propertyName("hive.metastore.uris")
        .ifServiceType("HIVE", hiveEval)
        .ifDependencyInChain("HIVE", false, hiveEval)
        .ifConnectorInChain(HMSConnector.TYPE, hmsConnectorEval)
        .build();
  }

  public static CombinedEvaluator getMetastoreUriEvaluator() {
    // The two sub-evaluators follow the format string in order, host for the first %s and port for
    // the second, so swapping them would swap the two parts of the URI.
    return new CombinedEvaluator(null, "hive.metastore.uri",
        "thrift://%s:%s",
        new HostNameEvaluator("HIVE", HiveServiceHandler.RoleNames.HIVEMETASTORE),
        new ParamSpecEvaluator(HiveParams.HIVE_METASTORE_PORT)
    );
  }
}
