/*
 * Declares Sentry's configuration as static, immutable parameter specs and sorts them into three
 * sets: service-wide, Sentry Server role and gateway. Most specs come from shared factories in
 * CommonParamSpecs, DatabaseParamSpecs and NavigatorClientParams, and the rest come from builders.
 * In the builders, supportedVersions names the property a value is written to, sometimes limited
 * to a version range, and roleTypesToEmitFor picks the role types that receive it. Membership in a
 * set, not the emitting role, decides where a spec is configured. SENTRY_ADMIN_GROUPS, for
 * example, is a service-wide setting that is written only for the Sentry Server role. The class
 * has no state, and callers only read its constants and sets.
 */
package com.wellerix.cmf.service.sentry;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.NavigatorClientParams;
import com.wellerix.cmf.service.config.AutoConfigWizard;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.DatabaseParamSpecs;
import com.wellerix.cmf.service.config.EnumParamSpec;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.ServiceConnectorParamSpec;
import com.wellerix.cmf.service.config.ServiceTypeParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.sentry.SentryServiceHandler.RoleNames;
import com.wellerix.navigator.ipc.AvroGenericAuditEvent;

import java.util.Set;

/**
 * Declarative Sentry configuration specs: the service-wide settings (dependencies, the policy
 * database, admin groups, Navigator audit), those of the Sentry Server role and of the gateway.
 */
public class SentryParams {

  /** The HDFS (or other file system) service whose groups and paths Sentry works with. */
  public static final ServiceConnectorParamSpec DFS_CONNECTOR = ServiceConnectorParamSpec.builder()
      .i18nKeyPrefix("config.common.name_of_service_dependency")
      .displayNameArguments("HDFS")
      .descriptionArguments("HDFS", "Sentry")
      .templateName("hdfs_service")
      .required(true)
      .addServiceConnectorType(DfsConnector.TYPE)
      .build();

  /** The ZooKeeper service that coordinates highly available Sentry Servers. */
  public static final ServiceTypeParamSpec ZOOKEEPER = ServiceTypeParamSpec.builder()
      .i18nKeyPrefix("config.sentry.zookeeper_service")
      .templateName("zookeeper_service")
      .required(false)
      .addServiceType("ZOOKEEPER")
      .build();

  /**
   * Built by the shared CommonParamSpecs factory with "sentry" as its argument; the group spec
   * below passes the same name, so user and group both start as "sentry".
   */
  public static final StringParamSpec SENTRY_PROCESS_USER_NAME =
      CommonParamSpecs.processUserName("sentry");

  /**
   * Belongs to SERVICE_PARAMS together with the user spec, so one value applies to every role of
   * the service.
   */
  public static final StringParamSpec SENTRY_PROCESS_GROUP_NAME =
      CommonParamSpecs.processGroupName("sentry");

  /** Groups whose members administer Sentry policies (sentry.service.admin.group). */
  public static final StringListParamSpec SENTRY_ADMIN_GROUPS = StringListParamSpec.builder()
      .templateName("sentry_service_admin_group")
      .i18nKeyPrefix("config.sentry.sentry_service_admin_group")
      .supportedVersions("sentry.service.admin.group")
      .roleTypesToEmitFor(RoleNames.SENTRY_SERVER)
      .defaultValue(ImmutableList.of("hive", "impala", "hue", "solr", "kafka"))
      .maxLen(Integer.MAX_VALUE)
      .build();

  /** Users allowed to connect to the Sentry Server (sentry.service.allow.connect). */
  public static final StringListParamSpec SENTRY_ALLOW_CONNECT = StringListParamSpec.builder()
      .templateName("sentry_service_allow_connect")
      .i18nKeyPrefix("config.sentry.sentry_service_allow_connect")
      .supportedVersions("sentry.service.allow.connect")
      .defaultValue(ImmutableList.of("hive", "impala", "hue", "hdfs", "solr", "kafka"))
      .maxLen(Integer.MAX_VALUE)
      .build();

  /** The kind of database that holds the Sentry policies. */
  public static final EnumParamSpec<DatabaseParamSpecs.DBType> SENTRY_DATABASE_TYPE =
      DatabaseParamSpecs.databaseType("sentry_server_database_type", null,
          ImmutableSet.of(DatabaseParamSpecs.DBType.MYSQL, DatabaseParamSpecs.DBType.POSTGRESQL,
              DatabaseParamSpecs.DBType.ORACLE),
          DatabaseParamSpecs.DBType.MYSQL, AutoConfigWizard.ADD_SERVICE_AND_EXPRESS);

  /**
   * Host of the policy database. Like the type spec it passes null as its second argument, and it
   * carries the ADD_SERVICE_AND_EXPRESS wizard tag shared by all six database specs.
   */
  public static final StringParamSpec SENTRY_DATABASE_HOST =
      DatabaseParamSpecs.databaseHost("sentry_server_database_host", null, true,
          AutoConfigWizard.ADD_SERVICE_AND_EXPRESS);

  /**
   * The default 3306 is the standard MySQL port, which matches the MYSQL default of the type spec
   * above.
   */
  public static final PortNumberParamSpec SENTRY_DATABASE_PORT =
      DatabaseParamSpecs.databasePort("sentry_server_database_port", null, 3306L, true,
          AutoConfigWizard.ADD_SERVICE_AND_EXPRESS);

  /**
   * The schema name defaults to "sentry", the same word as the default database user below.
   */
  public static final StringParamSpec SENTRY_DATABASE_NAME =
      DatabaseParamSpecs.databaseName("sentry_server_database_name", null, "sentry", true,
          AutoConfigWizard.ADD_SERVICE_AND_EXPRESS);

  /**
   * Unlike host, port and name, this factory call is given the Sentry property
   * sentry.store.jdbc.user, so the value is written under that key. The default user is "sentry".
   */
  public static final StringParamSpec SENTRY_DATABASE_USER = DatabaseParamSpecs.databaseUser(
      "sentry_server_database_user", "sentry", "sentry.store.jdbc.user", true,
          AutoConfigWizard.ADD_SERVICE_AND_EXPRESS);

  /**
   * The only database spec that passes false where host, port, name and user pass true. It is
   * built from the factory's builder with no extra settings and is written to
   * sentry.store.jdbc.password.
   */
  public static final PasswordParamSpec SENTRY_DATABASE_PASSWORD =
      DatabaseParamSpecs.databasePasswordBuilder("sentry_server_database_password",
          "sentry.store.jdbc.password", false, AutoConfigWizard.ADD_SERVICE_AND_EXPRESS).build();

  /** Whether the owner of a database object gets the owner privilege on it. */
  public static final StringEnumParamSpec SENTRY_DB_POLICY_OWNER_AS_PRIVILEGE =
      StringEnumParamSpec.builder()
          .templateName("sentry_db_policy_owner_privilege")
          .i18nKeyPrefix("config.sentry.sentry_db_policy_owner_privilege")
          .supportedVersions("sentry.db.policy.store.owner.as.privilege",
              Constants.SERVICE_VERSIONS_SINCE_CDH6_1_0)
          .roleTypesToEmitFor(RoleNames.SENTRY_SERVER)
          .validValues(ImmutableSet.of("none", "all", "all_with_grant"))
          .defaultValue("all")
          .build();

  /**
   * Free-form additions to sentry-site.xml, limited by the role set to the Sentry Server. Its
   * gateway counterpart, SENTRY_CLIENT_CONFIG_SAFETY_VALVE, targets the same file name for GATEWAY
   * roles.
   */
  public static final ParamSpec<String> SENTRY_SAFETY_VALVE = CommonParamSpecs.serviceSafetyValve(
      "Sentry", "sentry_server_config_safety_valve", "sentry-site.xml",
      ImmutableSet.of(RoleNames.SENTRY_SERVER));

  /**
   * First of the Navigator audit specs. This one and the six below all take
   * Constants.SERVICE_VERSIONS_SINCE_CDH5_2_0, so they apply only from CDH 5.2.0 on.
   */
  public static final BooleanParamSpec NAVIGATOR_COLLECTION_ENABLED =
      NavigatorClientParams.enableAuditCollectionParamSpec(
          Constants.SERVICE_VERSIONS_SINCE_CDH5_2_0);

  /**
   * Filter over audit events of component "SENTRY", typed by AvroGenericAuditEvent. The tracker
   * below takes the same pair of arguments.
   */
  public static final StringParamSpec NAVIGATOR_EVENT_FILTER =
      NavigatorClientParams.auditEventFilterParamSpec("SENTRY", AvroGenericAuditEvent.class,
          Constants.SERVICE_VERSIONS_SINCE_CDH5_2_0);

  /**
   * Event tracker for the same "SENTRY" component and event class as the filter.
   */
  public static final StringParamSpec NAVIGATOR_EVENT_TRACKER =
      NavigatorClientParams.eventTrackerParamSpec("SENTRY", AvroGenericAuditEvent.class,
          Constants.SERVICE_VERSIONS_SINCE_CDH5_2_0);

  /**
   * Queue policy for audit events, the only Navigator spec here given nothing but the version
   * range.
   */
  public static final StringEnumParamSpec NAVIGATOR_QUEUE_POLICY =
      NavigatorClientParams.eventQueuePolicyParamSpec(Constants.SERVICE_VERSIONS_SINCE_CDH5_2_0);

  /**
   * Navigator client safety valve for the "SENTRY" component, which makes five Navigator specs in
   * SERVICE_PARAMS.
   */
  public static final ParamSpec<String> NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE =
      NavigatorClientParams.safetyValveParamSpec("SENTRY",
          Constants.SERVICE_VERSIONS_SINCE_CDH5_2_0);

  /**
   * Default audit directory /var/log/sentry/audit, a subfolder of the server log directory. Unlike
   * the five Navigator specs above, this one and the size limit below belong to
   * SENTRY_SERVER_PARAMS.
   */
  public static final PathParamSpec SENTRY_AUDIT_LOG_DIR = NavigatorClientParams.auditDirParamSpec(
      "/var/log/sentry/audit", Constants.SERVICE_VERSIONS_SINCE_CDH5_2_0);

  /** Size in MB at which the audit log rolls over. */
  public static final NumericParamSpec SENTRY_MAX_AUDIT_LOG_SIZE =
      NavigatorClientParams.auditLogMaxFileSizeParamSpec(Constants.SERVICE_VERSIONS_SINCE_CDH5_2_0);

  /** The Thrift RPC port of the Sentry Server. */
  public static final PortNumberParamSpec SENTRY_SERVER_RPC_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .templateName("sentry_service_server_rpc_port")
          .i18nKeyPrefix("config.sentry.sentry_service_server_rpc_port")
          .supportedVersions("sentry.service.server.rpc-port")
          .roleTypesToEmitFor(RoleNames.SENTRY_SERVER)
          .defaultValue(8038L)
          .required(true)
          .build();

  /**
   * Switch for the server's web UI, written to sentry.service.web.enable. It exists only from CDH
   * 5.9.0 on and is on by default.
   */
  public static final BooleanParamSpec SENTRY_WEBUI_ENABLED = BooleanParamSpec.builder()
      .templateName("sentry_service_web_enable")
      .i18nKeyPrefix("config.sentry.sentry_service_web_enable")
      .supportedVersions("sentry.service.web.enable", Constants.SERVICE_VERSIONS_SINCE_CDH5_9_0)
      .roleTypesToEmitFor(RoleNames.SENTRY_SERVER)
      .defaultValue(true)
      .build();

  /**
   * Port of the web UI, default 51000, with the same CDH 5.9.0 range and role as the switch above.
   */
  public static final PortNumberParamSpec SENTRY_WEBUI_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .templateName("sentry_service_web_port")
          .i18nKeyPrefix("config.sentry.sentry_service_web_port")
          .supportedVersions("sentry.service.web.port", Constants.SERVICE_VERSIONS_SINCE_CDH5_9_0)
          .roleTypesToEmitFor(RoleNames.SENTRY_SERVER)
          .defaultValue(51000L)
          .build();

  /**
   * The default heap is 1024L * 1024 * 1024 = 1,073,741,824 bytes (1 GiB). The L on the first
   * factor makes the whole product a long.
   */
  public static final MemoryParamSpec SENTRY_SERVER_JAVA_HEAPSIZE =
      CommonParamSpecs.javaHeapSizeParamSpec("Sentry Server", "sentry_server_java_heapsize",
          1024L * 1024 * 1024);

  /**
   * Extra JVM options for the Sentry Server process; no default is passed to the factory.
   */
  public static final StringParamSpec SENTRY_SERVER_JAVA_OPTS =
      CommonParamSpecs.javaAdditionalOptions("Sentry Server", "sentry_server_java_opts");

  /**
   * Priority 90 for the gateway's client configuration, one of the three specs in CLIENT_PARAMS.
   */
  public static final NumericParamSpec SENTRY_CLIENT_CONFIG_PRIORITY =
      CommonParamSpecs.clientConfigPriority(90L);

  /**
   * Root directory /etc/sentry for deployed client configuration.
   */
  public static final PathParamSpec SENTRY_CLIENT_CONFIG_ROOT =
      CommonParamSpecs.clientConfigRoot("/etc/sentry");

  /**
   * Gateway-side additions to sentry-site.xml, emitted only for GATEWAY roles.
   */
  public static final ParamSpec<String> SENTRY_CLIENT_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.clientSafetyValve("Sentry", "sentry_client_config_safety_valve",
          "sentry-site.xml", ImmutableSet.of(RoleNames.GATEWAY));

  /**
   * Kerberos principal built from "sentry". It sits in SERVICE_PARAMS, so every role of the
   * service shares one principal.
   */
  public static final StringParamSpec SENTRY_KERBEROS_PRINC =
      CommonParamSpecs.serviceKerberosPrincipal("sentry");

  /** The service-wide parameters of Sentry. */
  public static final Set<ParamSpec<?>> SERVICE_PARAMS = ImmutableSet.<ParamSpec<?>>of(
      DFS_CONNECTOR,
      SENTRY_KERBEROS_PRINC,
      ZOOKEEPER,
      SENTRY_PROCESS_USER_NAME,
      SENTRY_PROCESS_GROUP_NAME,
      SENTRY_ADMIN_GROUPS,
      SENTRY_ALLOW_CONNECT,
      SENTRY_DATABASE_TYPE,
      SENTRY_DATABASE_HOST,
      SENTRY_DATABASE_PORT,
      SENTRY_DATABASE_NAME,
      SENTRY_DATABASE_USER,
      SENTRY_DATABASE_PASSWORD,
      SENTRY_DB_POLICY_OWNER_AS_PRIVILEGE,
      SENTRY_SAFETY_VALVE,
      NAVIGATOR_COLLECTION_ENABLED,
      NAVIGATOR_EVENT_FILTER,
      NAVIGATOR_EVENT_TRACKER,
      NAVIGATOR_QUEUE_POLICY,
      NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE);

  /** The parameters of the Sentry Server role. */
  public static final PathParamSpec SENTRY_SERVER_LOG_DIR = CommonParamSpecs.hadoopLogDirectory(
      "Sentry Server", "sentry_server_log_dir", "/var/log/sentry", 0755);

  /**
   * Eight specs configured per Sentry Server role: logs, the RPC and web ports, JVM sizing and the
   * audit log. Service-wide specs emitted for SENTRY_SERVER, such as the admin groups, stay in
   * SERVICE_PARAMS.
   */
  public static final Set<ParamSpec<?>> SENTRY_SERVER_PARAMS = ImmutableSet.<ParamSpec<?>>of(
      SENTRY_SERVER_LOG_DIR,
      SENTRY_SERVER_RPC_PORT,
      SENTRY_WEBUI_ENABLED,
      SENTRY_WEBUI_PORT,
      SENTRY_SERVER_JAVA_HEAPSIZE,
      SENTRY_SERVER_JAVA_OPTS,
      SENTRY_AUDIT_LOG_DIR,
      SENTRY_MAX_AUDIT_LOG_SIZE);

  /** The parameters of the Sentry gateway. */
  public static final Set<ParamSpec<?>> CLIENT_PARAMS = ImmutableSet.<ParamSpec<?>>of(
      SENTRY_CLIENT_CONFIG_PRIORITY,
      SENTRY_CLIENT_CONFIG_ROOT,
      SENTRY_CLIENT_CONFIG_SAFETY_VALVE);

  /**
   * Private and empty, so the class cannot be instantiated and serves only as a holder of
   * constants.
   */
  private SentryParams() {
  }
}
