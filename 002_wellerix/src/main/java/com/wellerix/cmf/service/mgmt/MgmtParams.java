/*
 * Declares, as static fields, the configuration specs of the management service and its roles.
 * Most specs are built through a few private helpers that fix the message key, the display
 * arguments, the role type the spec is emitted for and the authority. authority() picks the
 * authority from the template name's prefix, so any template starting "navigator_" needs the
 * Navigator right without each spec saying so. Several role types reuse the same template names
 * (listen, nozzle and debug ports, database settings, storage dir, principal) and are kept apart
 * only by the role type each spec is emitted for. Static fields are initialised top to bottom, so
 * every helper input and every set must be declared after what it reads.
 */
package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.service.config.LogEventWhitelistDefaults;
import com.wellerix.cmf.service.config.LogEventWhitelistParamSpec;
import com.wellerix.cmf.service.config.AutoConfigWizard;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.CommandConstants;
import com.wellerix.cmf.service.ResourceManagementParams;
import com.wellerix.cmf.service.HadoopSSLParams;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.DatabaseParamSpecs;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParagraphParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.ServiceTypeParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler.RoleNames;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Declarative configuration specs of the management service (MGMT) and of its roles: the
 * activity, service and host monitors (the "firehose" servers, which share template names), the
 * event server, the alert publisher, the navigator audit server and the telemetry publisher.
 * Each role type's specs are collected in a *_PARAMS set that its role handler serves; the
 * service-wide ones are in SERVICE_PARAMS.
 */
public class MgmtParams {

  /** Management service settings need the management service configurator's authority. */
  private static final String DEFAULT_AUTHORITY = "AUTH_MGMT_SERVICE_CONFIG";
  /** Navigator settings ("navigator_...") need the Navigator administrator's authority. */
  private static final String NAVIGATOR_AUTHORITY = "AUTH_NAVIGATOR";
  /** Settings of the monitors' own web servers are administrator settings. */
  private static final String ADMIN_AUTHORITY = "ROLE_ADMIN";

  /**
   * A plain prefix test. "navigator_server_port" gives AUTH_NAVIGATOR, while "event_server_port"
   * and "firehose_debug_port" give AUTH_MGMT_SERVICE_CONFIG. ADMIN_AUTHORITY is never returned
   * from here, and a null template name throws NullPointerException.
   */
  private static String authority(String templateName) {
    return templateName.startsWith("navigator_") ? NAVIGATOR_AUTHORITY : DEFAULT_AUTHORITY;
  }

  /**
   * Role display names passed as display and description arguments to the shared message keys. As
   * compile-time constants they can be read from any initialiser, whatever the declaration order.
   */
  private static final String AMON = "Activity Monitor";
  private static final String SMON = "Service Monitor";
  private static final String HMON = "Host Monitor";
  private static final String EVENT_SERVER = "Event Server";
  private static final String NAVIGATOR = "Navigator Audit Server";
  private static final String TELEMETRY_PUBLISHER = "Telemetry Publisher";
  private static final String ALERT_PUBLISHER = "Alert Publisher";

  /** The database types a management role can store its data in. */
  private static final Set<String> DB_TYPES = ImmutableSet.of(
      DatabaseParamSpecs.DBType.MYSQL.getConfigName(),
      DatabaseParamSpecs.DBType.POSTGRESQL.getConfigName(),
      DatabaseParamSpecs.DBType.ORACLE.getConfigName());

  /**
   * Not a compile-time constant. This set, like DB_TYPES, must stay above every spec that uses it;
   * otherwise those initialisers would see null.
   */
  private static final Set<RoleNames> FIREHOSE_ROLES = ImmutableSet.of(
      RoleNames.ACTIVITYMONITOR, RoleNames.SERVICEMONITOR, RoleNames.HOSTMONITOR);

  // ---------------------------------------------------------------------------------------------
  // Builders shared by the role specs below.

  private static PortNumberParamSpec port(String templateName, String roleName, long defaultValue,
      RoleNames role) {
    // The message key is "config.mgmt." plus the template, so "firehose_listen_port" gives
    // "config.mgmt.firehose_listen_port". The three firehoses therefore share one key and differ
    // only in role name, role type and default.
    return PortNumberParamSpec.builderForInboundPort()
        .templateName(templateName)
        .i18nKeyPrefix("config.mgmt." + templateName)
        .displayNameArguments(roleName)
        .descriptionArguments(roleName)
        .defaultValue(defaultValue)
        .roleTypesToEmitFor(role)
        .authority(authority(templateName))
        .build();
  }

  /**
   * The general Java heap spec for the non-firehose roles. The authority follows the template
   * prefix, so "navigator_heapsize" needs AUTH_NAVIGATOR.
   */
  private static MemoryParamSpec heapSize(String templateName, String roleName,
      long defaultValue, RoleNames role) {
    // The three-argument form of the builder, whereas firehoseHeapSize below passes a fourth
    // bound.
    return CommonParamSpecs.javaHeapSizeParamSpecBuilder(roleName, templateName, defaultValue)
        .roleTypesToEmitFor(role)
        .authority(authority(templateName))
        .build();
  }

  /** The Java heap of a firehose, at least 256 MiB. */
  private static MemoryParamSpec firehoseHeapSize(String roleName, RoleNames role) {
    // The template is fixed to "firehose_heapsize" for all three monitors, and the authority is
    // set directly rather than through authority(). The default is 1073741824 bytes, and the bound
    // is 268435456 bytes.
    return CommonParamSpecs.javaHeapSizeParamSpecBuilder(roleName, "firehose_heapsize",
        1024L * 1024 * 1024, 256L * 1024 * 1024)
        .roleTypesToEmitFor(role)
        .authority(DEFAULT_AUTHORITY)
        .build();
  }

  /**
   * Java options spec with an empty default, so no extra options are passed unless a user sets
   * some.
   */
  private static StringParamSpec javaOpts(String templateName, String roleName,
      Set<RoleNames> roles) {
    // Takes a set of role types, so one spec can be emitted for several roles, as the shared
    // firehose options are.
    return CommonParamSpecs.javaAdditionalOptionsBuilder(roleName, templateName)
        .defaultValue("")
        .roleTypesToEmitFor(roles)
        .authority(authority(templateName))
        .build();
  }

  /**
   * Database host spec with the shared "config.mgmt.database_host" message key.
   */
  private static StringParamSpec dbHost(String templateName, String roleName, RoleNames role,
      AutoConfigWizard wizard) {
    // Defaults to "localhost". The wizard may be null, as it is for the service and host monitor
    // database specs.
    return StringParamSpec.builder()
        .templateName(templateName)
        .i18nKeyPrefix("config.mgmt.database_host")
        .defaultValue("localhost")
        .displayNameArguments(roleName)
        .descriptionArguments(roleName)
        .displayGroupKey(DatabaseParamSpecs.DATABASE_DISPLAY_GROUP)
        .autoConfigWizard(wizard)
        .roleTypesToEmitFor(role)
        .authority(authority(templateName))
        .build();
  }

  /**
   * Database type spec with the shared "config.mgmt.database_type" message key.
   */
  private static StringEnumParamSpec dbType(String templateName, String roleName,
      RoleNames role, AutoConfigWizard wizard) {
    // Required, limited to the values in DB_TYPES and defaulting to the MySQL config name.
    return StringEnumParamSpec.builder()
        .templateName(templateName)
        .i18nKeyPrefix("config.mgmt.database_type")
        .displayNameArguments(roleName)
        .descriptionArguments(roleName)
        .displayGroupKey(DatabaseParamSpecs.DATABASE_DISPLAY_GROUP)
        .autoConfigWizard(wizard)
        .validValues(DB_TYPES)
        .defaultValue(DatabaseParamSpecs.DBType.MYSQL.getConfigName())
        .required(true)
        .roleTypesToEmitFor(role)
        .authority(authority(templateName))
        .build();
  }

  /**
   * Serves both the database name and the database user.
   */
  private static StringParamSpec dbString(String templateName, String i18nKey, String roleName,
      String defaultValue, RoleNames role, AutoConfigWizard wizard) {
    // The caller's i18nKey picks which message is shown, and the default differs per role, for
    // example "amon" for both of the activity monitor's fields.
    return StringParamSpec.builder()
        .templateName(templateName)
        .i18nKeyPrefix(i18nKey)
        .displayNameArguments(roleName)
        .descriptionArguments(roleName)
        .displayGroupKey(DatabaseParamSpecs.DATABASE_DISPLAY_GROUP)
        .autoConfigWizard(wizard)
        .defaultValue(defaultValue)
        .roleTypesToEmitFor(role)
        .authority(authority(templateName))
        .build();
  }

  /**
   * Database password spec with the shared "config.mgmt.database_password" message key.
   */
  private static PasswordParamSpec dbPassword(String templateName, String roleName,
      RoleNames role, AutoConfigWizard wizard) {
    // Not required and given no default, so an empty password passes the spec.
    return PasswordParamSpec.builder()
        .templateName(templateName)
        .i18nKeyPrefix("config.mgmt.database_password")
        .displayNameArguments(roleName)
        .descriptionArguments(roleName)
        .displayGroupKey(DatabaseParamSpecs.DATABASE_DISPLAY_GROUP)
        .autoConfigWizard(wizard)
        .required(false)
        .roleTypesToEmitFor(role)
        .authority(authority(templateName))
        .build();
  }

  /**
   * Required local data directory spec.
   */
  private static PathParamSpec dataDir(String templateName, String roleName, String defaultValue,
      RoleNames role) {
    // The key is "config.mgmt." plus the template, so "firehose_storage_dir" gives one key shared
    // by the service and host monitors, each with its own default path.
    return PathParamSpec.builder()
        .templateName(templateName)
        .i18nKeyPrefix("config.mgmt." + templateName)
        .displayNameArguments(roleName)
        .descriptionArguments(roleName)
        .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
        .defaultValue(defaultValue)
        .required(true)
        .roleTypesToEmitFor(role)
        .authority(authority(templateName))
        .build();
  }

  /**
   * The wildcard-binding switch for a monitor.
   */
  private static BooleanParamSpec bindWildcard(String templateName, String roleName,
      RoleNames role) {
    // The templates differ per role ("amon_", "smon_" and "hmon_bind_wildcard") but share one
    // message key. The default is false, and the switch needs the admin authority rather than one
    // chosen by authority().
    return BooleanParamSpec.builder()
        .templateName(templateName)
        .i18nKeyPrefix("config.mgmt.firehose_bind_wildcard")
        .displayNameArguments(roleName)
        .descriptionArguments(roleName)
        .defaultValue(false)
        .roleTypesToEmitFor(role)
        .authority(ADMIN_AUTHORITY)
        .build();
  }

  /**
   * Kerberos principal spec for a role.
   */
  private static StringParamSpec kerberosPrincipal(String templateName, String i18nKey,
      String roleName, String defaultValue, RoleNames role) {
    // Required, so an empty principal fails the spec. Because the template and key are parameters,
    // "kerberos_role_princ_name" is reused by several roles, each with its own default.
    return StringParamSpec.builder()
        .templateName(templateName)
        .i18nKeyPrefix(i18nKey)
        .displayNameArguments(roleName)
        .descriptionArguments(roleName)
        .defaultValue(defaultValue)
        .required(true)
        .roleTypesToEmitFor(role)
        .authority(authority(templateName))
        .build();
  }

  /**
   * Non-Java memory spec for a monitor.
   */
  private static MemoryParamSpec nonJavaMemory(String roleName, long defaultValue,
      RoleNames role) {
    // The same template and key are used for each monitor that calls this. min(0) allows a value
    // of zero, and the spec is shown in the resource management display group.
    return MemoryParamSpec.builder()
        .templateName("firehose_non_java_memory_bytes")
        .i18nKeyPrefix("config.mgmt.firehose_non_java_memory_bytes")
        .displayNameArguments(roleName)
        .descriptionArguments(roleName)
        .displayGroupKey(ResourceManagementParams.RM_DISPLAY_GROUP)
        .defaultValue(defaultValue)
        .min(0L)
        .roleTypesToEmitFor(role)
        .authority(DEFAULT_AUTHORITY)
        .build();
  }

  // ---------------------------------------------------------------------------------------------
  // Service-wide parameters.

  /** Whether the management roles may print sensitive data to their stderr. */
  public static final BooleanParamSpec MGMT_EMIT_SENSITIVE_DATA_IN_STDERR =
      BooleanParamSpec.builder()
          .templateName("mgmt_emit_sensitive_data_in_stderr")
          .i18nKeyPrefix("config.mgmt.mgmt_emit_sensitive_data_in_stderr")
          .defaultValue(false)
          .authority(DEFAULT_AUTHORITY)
          .build();

  /** How often, in seconds, the agents and the monitors collect metrics. */
  public static final NumericParamSpec FIREHOSE_METRIC_COLLECTION_PERIOD =
      NumericParamSpec.builder()
          .templateName("firehose_metric_collection_period")
          .i18nKeyPrefix("config.mgmt.firehose_metric_collection_period")
          .units(ParamUnits.SECONDS)
          .defaultValue(60L)
          .min(1L)
          .authority(DEFAULT_AUTHORITY)
          .build();

  /** How often, in seconds, the agents report metrics and health to the monitors. */
  public static final NumericParamSpec FIREHOSE_METRIC_REPORTING_PERIOD =
      NumericParamSpec.builder()
          .templateName("firehose_metric_reporting_period")
          .i18nKeyPrefix("config.mgmt.firehose_metric_reporting_period")
          .units(ParamUnits.SECONDS)
          .defaultValue(60L)
          .min(1L)
          .authority(DEFAULT_AUTHORITY)
          .build();

  /** Whether the navigator collects small-files reports of the HDFS services. */
  public static final BooleanParamSpec ENABLE_SMALLFILES_REPORTING =
      BooleanParamSpec.builder()
          .templateName("enable_smallfiles_reporting")
          .i18nKeyPrefix("config.mgmt.enable_smallfiles_reporting")
          .defaultValue(false)
          .authority(DEFAULT_AUTHORITY)
          .build();

  /** HDFS path where the small-files report data are staged; required when reporting is on. */
  public static final PathParamSpec HDFS_PATH_FOR_SMALL_FILES =
      PathParamSpec.builder()
          .templateName("navigator_small_files_staging_hdfs_path")
          .i18nKeyPrefix("config.mgmt.navigator_small_files_staging_hdfs_path")
          .pathType(PathParamSpec.PathType.SERVICE_SPECIFIC)
          .required(false)
          .authority(NAVIGATOR_AUTHORITY)
          .build();

  /**
   * HDFS_PATH_FOR_SMALL_FILES is built with required(false), so the spec alone accepts an empty
   * path. This key is the message for the case its comment describes, where reporting is on and no
   * path is set.
   */
  public static final String HDFS_PATH_FOR_SMALL_FILES_REQUIRED_I18N_KEY =
      "message.mgmt.smallFiles.stagingHdfsPathRequired";

  /** Name of the HDFS service that stages the small-files report data. */
  public static final StringParamSpec NAVIGATOR_SMALL_FILES_DATA_STAGING_HDFS_SERVICE_NAME =
      StringParamSpec.builder()
          .templateName("navigator_small_files_staging_hdfs_service_name")
          .i18nKeyPrefix("config.mgmt.navigator_small_files_staging_hdfs_service_name")
          .required(false)
          .authority(NAVIGATOR_AUTHORITY)
          .build();

  /**
   * The same pairing for the staging HDFS service name, which is also built with required(false).
   */
  public static final String NAVIGATOR_SMALL_FILES_DATA_STAGING_HDFS_SERVICE_NAME_REQUIRED_I18N_KEY =
      "message.mgmt.smallFiles.stagingHdfsServiceNameRequired";

  /** Kafka service that the navigator publishes its audit and lineage events to; optional. */
  public static final ServiceTypeParamSpec NAVIGATOR_KAFKA_SERVICE =
      ServiceTypeParamSpec.builder()
          .templateName("navigator_kafka_service")
          .i18nKeyPrefix("config.common.name_of_service_dependency")
          .displayNameArguments("Kafka")
          .descriptionArguments("Kafka", "Navigator")
          .required(false)
          .addServiceType("KAFKA")
          .authority(NAVIGATOR_AUTHORITY)
          .build();

  /**
   * The default user is CommandConstants.SCM_USER.
   */
  public static final StringParamSpec MGMT_PROCESS_USER_NAME = CommonParamSpecs
      .processUserNameBuilder(CommandConstants.SCM_USER).authority(DEFAULT_AUTHORITY).build();

  /**
   * The default group is CommandConstants.SCM_GROUP.
   */
  public static final StringParamSpec MGMT_PROCESS_GROUP_NAME = CommonParamSpecs
      .processGroupNameBuilder(CommandConstants.SCM_GROUP).authority(DEFAULT_AUTHORITY).build();

  /**
   * Guava's ImmutableSet.of rejects null elements, so every field listed must be initialised above
   * this line. The SSL client truststore location and password come from HadoopSSLParams.
   */
  public static final Set<ParamSpec<?>> SERVICE_PARAMS = ImmutableSet.<ParamSpec<?>>of(
      MGMT_PROCESS_USER_NAME, MGMT_PROCESS_GROUP_NAME,
      MGMT_EMIT_SENSITIVE_DATA_IN_STDERR,
      FIREHOSE_METRIC_COLLECTION_PERIOD,
      FIREHOSE_METRIC_REPORTING_PERIOD,
      ENABLE_SMALLFILES_REPORTING,
      HDFS_PATH_FOR_SMALL_FILES,
      NAVIGATOR_SMALL_FILES_DATA_STAGING_HDFS_SERVICE_NAME,
      NAVIGATOR_KAFKA_SERVICE,
      HadoopSSLParams.MGMT_SSL_CLIENT_TRUSTSTORE_LOCATION,
      HadoopSSLParams.MGMT_SSL_CLIENT_TRUSTSTORE_PASSWORD);

  // ---------------------------------------------------------------------------------------------
  // Parameters shared by the three firehose servers.

  /**
   * Java options of the firehose servers; FirehoseServerRoleHandler reads them (with the heap
   * size, under the shared template name) for each of them.
   */
  public static final StringParamSpec FIREHOSE_ACTIVITY_MONITOR_JAVA_OPTS =
      javaOpts("firehose_java_opts", "Firehose", FIREHOSE_ROLES);

  /** Whether the debug web servers of the firehose servers use TLS. */
  public static final BooleanParamSpec FIREHOSE_TLS_ENABLED =
      BooleanParamSpec.builder()
          .templateName("firehose_ssl_enabled")
          .i18nKeyPrefix("config.mgmt.firehose_ssl_enabled")
          .defaultValue(false)
          .roleTypesToEmitFor(FIREHOSE_ROLES)
          .authority(DEFAULT_AUTHORITY)
          .build();

  /** Adapter configuration for single sign-on in the firehose debug web servers. */
  public static final ParagraphParamSpec FIREHOSE_KEYCLOAK_ADAPTER_CONFIG =
      ParagraphParamSpec.builder()
          .templateName("keycloak_adapter_config")
          .i18nKeyPrefix("config.mgmt.keycloak_adapter_config")
          .required(false)
          .roleTypesToEmitFor(FIREHOSE_ROLES)
          .authority(ADMIN_AUTHORITY)
          .build();

  /** Minutes of metric data that the time-series cache of a monitor keeps in memory. */
  public static final NumericParamSpec TIME_SERIES_CACHE_RETENTION_PERIOD_MINUTES =
      NumericParamSpec.builder()
          .templateName("firehose_time_series_cache_retention_period_minutes")
          .i18nKeyPrefix("config.mgmt.firehose_time_series_cache_retention_period_minutes")
          .units(ParamUnits.MINUTES)
          .defaultValue(30L)
          .min(0L)
          .roleTypesToEmitFor(RoleNames.SERVICEMONITOR, RoleNames.HOSTMONITOR)
          .authority(DEFAULT_AUTHORITY)
          .build();

  // ---------------------------------------------------------------------------------------------
  // Activity monitor.

  public static final MemoryParamSpec FIREHOSE_ACTIVITY_MONITOR_HEAPSIZE =
      firehoseHeapSize(AMON, RoleNames.ACTIVITYMONITOR);

  /**
   * The activity monitor's port defaults are 9999 (listen), 9998 (nozzle), 8087 (debug) and 9087
   * (debug TLS). The service and host monitors use the same templates with different defaults, so
   * the three never share a port by default.
   */
  public static final PortNumberParamSpec FIREHOSE_ACTIVITY_MONITOR_LISTEN_PORT =
      port("firehose_listen_port", AMON, 9999L, RoleNames.ACTIVITYMONITOR);

  /**
   * Shares the "firehose_nozzle_port" template with the other two monitors.
   */
  public static final PortNumberParamSpec FIREHOSE_ACTIVITY_MONITOR_NOZZLE_PORT =
      port("firehose_nozzle_port", AMON, 9998L, RoleNames.ACTIVITYMONITOR);

  /**
   * Shares the "firehose_debug_port" template, which authority() maps to the management service
   * authority.
   */
  public static final PortNumberParamSpec FIREHOSE_ACTIVITY_MONITOR_DEBUG_PORT =
      port("firehose_debug_port", AMON, 8087L, RoleNames.ACTIVITYMONITOR);

  /**
   * Shares the "firehose_debug_tls_port" template with the other two monitors.
   */
  public static final PortNumberParamSpec FIREHOSE_ACTIVITY_MONITOR_DEBUG_TLS_PORT =
      port("firehose_debug_tls_port", AMON, 9087L, RoleNames.ACTIVITYMONITOR);

  /**
   * Template "amon_bind_wildcard", with the shared firehose wildcard message.
   */
  public static final BooleanParamSpec FIREHOSE_ACTIVITY_MONITOR_BIND_WILDCARD =
      bindWildcard("amon_bind_wildcard", AMON, RoleNames.ACTIVITYMONITOR);

  /**
   * The activity monitor's database specs appear in the add-service and express wizards, whereas
   * the service and host monitor specs below pass a null wizard.
   */
  public static final StringParamSpec FIREHOSE_ACTIVITY_MONITOR_DATABASE_HOST =
      dbHost("firehose_database_host", AMON, RoleNames.ACTIVITYMONITOR,
          AutoConfigWizard.ADD_SERVICE_AND_EXPRESS);

  /**
   * Required type, limited to DB_TYPES and defaulting to MySQL.
   */
  public static final StringEnumParamSpec FIREHOSE_ACTIVITY_MONITOR_DATABASE_TYPE =
      dbType("firehose_database_type", AMON, RoleNames.ACTIVITYMONITOR,
          AutoConfigWizard.ADD_SERVICE_AND_EXPRESS);

  /**
   * The database name and the user (next) both default to "amon".
   */
  public static final StringParamSpec FIREHOSE_ACTIVITY_MONITOR_DATABASE_NAME =
      dbString("firehose_database_name", "config.mgmt.database_name", AMON, "amon",
          RoleNames.ACTIVITYMONITOR, AutoConfigWizard.ADD_SERVICE_AND_EXPRESS);

  public static final StringParamSpec FIREHOSE_ACTIVITY_MONITOR_DATABASE_USER =
      dbString("firehose_database_user", "config.mgmt.database_user", AMON, "amon",
          RoleNames.ACTIVITYMONITOR, AutoConfigWizard.ADD_SERVICE_AND_EXPRESS);

  /**
   * Not required, so the password may stay empty.
   */
  public static final PasswordParamSpec FIREHOSE_ACTIVITY_MONITOR_DATABASE_PASSWORD =
      dbPassword("firehose_database_password", AMON, RoleNames.ACTIVITYMONITOR,
          AutoConfigWizard.ADD_SERVICE_AND_EXPRESS);

  // ---- The log directories of the management roles.

  public static final PathParamSpec FIREHOSE_ACTIVITY_MONITOR_LOG_DIR = CommonParamSpecs
      .cmLogDirBuilder(RoleNames.ACTIVITYMONITOR).defaultValue("/var/log/wellerix-scm-firehose")
      .authority(DEFAULT_AUTHORITY).build();

  /**
   * All three firehoses default to "/var/log/wellerix-scm-firehose"; each spec still belongs to
   * its own role type.
   */
  public static final PathParamSpec FIREHOSE_SERVICE_MONITOR_LOG_DIR = CommonParamSpecs
      .cmLogDirBuilder(RoleNames.SERVICEMONITOR).defaultValue("/var/log/wellerix-scm-firehose")
      .authority(DEFAULT_AUTHORITY).build();

  public static final PathParamSpec FIREHOSE_HOST_MONITOR_LOG_DIR = CommonParamSpecs
      .cmLogDirBuilder(RoleNames.HOSTMONITOR).defaultValue("/var/log/wellerix-scm-firehose")
      .authority(DEFAULT_AUTHORITY).build();

  /**
   * Default "/var/log/wellerix-scm-eventserver".
   */
  public static final PathParamSpec EVENTSERVER_LOG_DIR = CommonParamSpecs
      .cmLogDirBuilder(RoleNames.EVENTSERVER).defaultValue("/var/log/wellerix-scm-eventserver")
      .authority(DEFAULT_AUTHORITY).build();

  /**
   * Default "/var/log/wellerix-scm-alertpublisher".
   */
  public static final PathParamSpec ALERTPUBLISHER_LOG_DIR = CommonParamSpecs
      .cmLogDirBuilder(RoleNames.ALERTPUBLISHER).defaultValue("/var/log/wellerix-scm-alertpublisher")
      .authority(DEFAULT_AUTHORITY).build();

  /**
   * The Navigator authority is set directly here, because log directory specs do not pass through
   * authority().
   */
  public static final PathParamSpec NAVIGATOR_LOG_DIR = CommonParamSpecs
      .cmLogDirBuilder(RoleNames.NAVIGATOR).defaultValue("/var/log/wellerix-scm-navigator")
      .authority(NAVIGATOR_AUTHORITY).build();

  /**
   * Default "/var/log/wellerix-scm-telemetrypublisher".
   */
  public static final PathParamSpec TELEMETRYPUBLISHER_LOG_DIR = CommonParamSpecs
      .cmLogDirBuilder(RoleNames.TELEMETRYPUBLISHER)
      .defaultValue("/var/log/wellerix-scm-telemetrypublisher").authority(DEFAULT_AUTHORITY).build();

  /**
   * Shares the "kerberos_role_princ_name" template and key with the service monitor and telemetry
   * publisher principals, and defaults to "amon".
   */
  public static final StringParamSpec FIREHOSE_ACTIVITY_MONITOR_KERBEROS_PRINC =
      kerberosPrincipal("kerberos_role_princ_name", "config.mgmt.kerberos_role_princ_name", AMON,
          "amon", RoleNames.ACTIVITYMONITOR);

  // ---------------------------------------------------------------------------------------------
  // Log event whitelists (event-filter-rules.json), one a role, as every other role has.

  public static final LogEventWhitelistParamSpec ACTIVITYMONITOR_LOG_WHITELIST =
      MonitoringParams.logEventWhitelistBuilder(LogEventWhitelistDefaults.ACTIVITYMONITOR_DEFAULT)
          .authority(DEFAULT_AUTHORITY).build();
  /**
   * Each whitelist starts from its own role's default rules and needs the management service
   * authority.
   */
  public static final LogEventWhitelistParamSpec SERVICEMONITOR_LOG_WHITELIST =
      MonitoringParams.logEventWhitelistBuilder(LogEventWhitelistDefaults.SERVICEMONITOR_DEFAULT)
          .authority(DEFAULT_AUTHORITY).build();
  /**
   * The host monitor's whitelist, from HOSTMONITOR_DEFAULT.
   */
  public static final LogEventWhitelistParamSpec HOSTMONITOR_LOG_WHITELIST =
      MonitoringParams.logEventWhitelistBuilder(LogEventWhitelistDefaults.HOSTMONITOR_DEFAULT)
          .authority(DEFAULT_AUTHORITY).build();
  /**
   * The event server's whitelist, from EVENTSERVER_DEFAULT.
   */
  public static final LogEventWhitelistParamSpec EVENTSERVER_LOG_WHITELIST =
      MonitoringParams.logEventWhitelistBuilder(LogEventWhitelistDefaults.EVENTSERVER_DEFAULT)
          .authority(DEFAULT_AUTHORITY).build();
  /**
   * The navigator's whitelist is the only one that takes NAVIGATOR_AUTHORITY.
   */
  public static final LogEventWhitelistParamSpec NAVIGATOR_LOG_WHITELIST =
      MonitoringParams.logEventWhitelistBuilder(LogEventWhitelistDefaults.NAVIGATOR_DEFAULT)
          .authority(NAVIGATOR_AUTHORITY).build();
  /**
   * The telemetry publisher's whitelist, from TELEMETRYPUBLISHER_DEFAULT.
   */
  public static final LogEventWhitelistParamSpec TELEMETRYPUBLISHER_LOG_WHITELIST =
      MonitoringParams.logEventWhitelistBuilder(LogEventWhitelistDefaults.TELEMETRYPUBLISHER_DEFAULT)
          .authority(DEFAULT_AUTHORITY).build();

  /**
   * The activity monitor's full spec set. FIREHOSE_TLS_ENABLED and
   * FIREHOSE_KEYCLOAK_ADAPTER_CONFIG are the same instances as in the other two monitor sets, so a
   * change to either reaches all three roles.
   */
  public static final Set<ParamSpec<?>> FIREHOSE_ACTIVITY_MONITOR_PARAMS =
      ImmutableSet.<ParamSpec<?>>of(
          ACTIVITYMONITOR_LOG_WHITELIST,
          FIREHOSE_ACTIVITY_MONITOR_KERBEROS_PRINC,
          FIREHOSE_ACTIVITY_MONITOR_LOG_DIR,
          FIREHOSE_ACTIVITY_MONITOR_HEAPSIZE,
          FIREHOSE_ACTIVITY_MONITOR_JAVA_OPTS,
          FIREHOSE_ACTIVITY_MONITOR_LISTEN_PORT,
          FIREHOSE_ACTIVITY_MONITOR_NOZZLE_PORT,
          FIREHOSE_ACTIVITY_MONITOR_DEBUG_PORT,
          FIREHOSE_ACTIVITY_MONITOR_DEBUG_TLS_PORT,
          FIREHOSE_ACTIVITY_MONITOR_BIND_WILDCARD,
          FIREHOSE_ACTIVITY_MONITOR_DATABASE_HOST,
          FIREHOSE_ACTIVITY_MONITOR_DATABASE_TYPE,
          FIREHOSE_ACTIVITY_MONITOR_DATABASE_NAME,
          FIREHOSE_ACTIVITY_MONITOR_DATABASE_USER,
          FIREHOSE_ACTIVITY_MONITOR_DATABASE_PASSWORD,
          FIREHOSE_TLS_ENABLED,
          FIREHOSE_KEYCLOAK_ADAPTER_CONFIG);

  // ---------------------------------------------------------------------------------------------
  // Service monitor.

  public static final MemoryParamSpec FIREHOSE_SERVICE_MONITOR_HEAPSIZE =
      firehoseHeapSize(SMON, RoleNames.SERVICEMONITOR);

  /** Memory the service monitor uses outside its Java heap (its time-series store). */
  public static final MemoryParamSpec FIREHOSE_SERVICE_MONITOR_NON_JAVA_MEMORY =
      nonJavaMemory(SMON, 2L * 1024 * 1024 * 1024, RoleNames.SERVICEMONITOR);

  /**
   * The service monitor's port defaults are 9997, 9996, 8086 and 9086, under the shared firehose
   * templates.
   */
  public static final PortNumberParamSpec FIREHOSE_SERVICE_MONITOR_LISTEN_PORT =
      port("firehose_listen_port", SMON, 9997L, RoleNames.SERVICEMONITOR);

  /**
   * The nozzle port defaults to 9996.
   */
  public static final PortNumberParamSpec FIREHOSE_SERVICE_MONITOR_NOZZLE_PORT =
      port("firehose_nozzle_port", SMON, 9996L, RoleNames.SERVICEMONITOR);

  /**
   * The debug port defaults to 8086.
   */
  public static final PortNumberParamSpec FIREHOSE_SERVICE_MONITOR_DEBUG_PORT =
      port("firehose_debug_port", SMON, 8086L, RoleNames.SERVICEMONITOR);

  /**
   * The debug TLS port defaults to 9086.
   */
  public static final PortNumberParamSpec FIREHOSE_SERVICE_MONITOR_DEBUG_TLS_PORT =
      port("firehose_debug_tls_port", SMON, 9086L, RoleNames.SERVICEMONITOR);

  /**
   * Template "smon_bind_wildcard".
   */
  public static final BooleanParamSpec FIREHOSE_SERVICE_MONITOR_BIND_WILDCARD =
      bindWildcard("smon_bind_wildcard", SMON, RoleNames.SERVICEMONITOR);

  /**
   * Default "/var/lib/wellerix-service-monitor"; the host monitor's spec uses the same template
   * with its own path.
   */
  public static final PathParamSpec FIREHOSE_SERVICE_MONITOR_STORAGE_DIR =
      dataDir("firehose_storage_dir", SMON, "/var/lib/wellerix-service-monitor",
          RoleNames.SERVICEMONITOR);

  /**
   * The same principal template as the activity monitor's, defaulting to "smon".
   */
  public static final StringParamSpec FIREHOSE_SERVICE_MONITOR_KERBEROS_PRINC =
      kerberosPrincipal("kerberos_role_princ_name", "config.mgmt.kerberos_role_princ_name", SMON,
          "smon", RoleNames.SERVICEMONITOR);

  /**
   * Passes a null wizard, unlike the activity monitor's database specs.
   */
  public static final StringParamSpec FIREHOSE_SERVICE_MONITOR_DATABASE_HOST =
      dbHost("firehose_database_host", SMON, RoleNames.SERVICEMONITOR, null);

  /**
   * The type spec, also with a null wizard.
   */
  public static final StringEnumParamSpec FIREHOSE_SERVICE_MONITOR_DATABASE_TYPE =
      dbType("firehose_database_type", SMON, RoleNames.SERVICEMONITOR, null);

  /**
   * The database name and the user (next) both default to "smon".
   */
  public static final StringParamSpec FIREHOSE_SERVICE_MONITOR_DATABASE_NAME =
      dbString("firehose_database_name", "config.mgmt.database_name", SMON, "smon",
          RoleNames.SERVICEMONITOR, null);

  /**
   * The user spec, again with a null wizard.
   */
  public static final StringParamSpec FIREHOSE_SERVICE_MONITOR_DATABASE_USER =
      dbString("firehose_database_user", "config.mgmt.database_user", SMON, "smon",
          RoleNames.SERVICEMONITOR, null);

  /**
   * The optional password spec, with a null wizard.
   */
  public static final PasswordParamSpec FIREHOSE_SERVICE_MONITOR_DATABASE_PASSWORD =
      dbPassword("firehose_database_password", SMON, RoleNames.SERVICEMONITOR, null);

  /**
   * The builder keeps insertion order and drops repeats. This is the only set here holding
   * YARN_MAPREDUCE_COUNTERS_DESCRIPTION, and it shares the cache retention spec with the host
   * monitor set.
   */
  public static final Set<ParamSpec<?>> FIREHOSE_SERVICE_MONITOR_PARAMS =
      ImmutableSet.<ParamSpec<?>>builder()
          .add(SERVICEMONITOR_LOG_WHITELIST)
          .add(FIREHOSE_SERVICE_MONITOR_LOG_DIR)
          .add(FIREHOSE_SERVICE_MONITOR_HEAPSIZE)
          .add(FIREHOSE_ACTIVITY_MONITOR_JAVA_OPTS)
          .add(FIREHOSE_SERVICE_MONITOR_NON_JAVA_MEMORY)
          .add(FIREHOSE_SERVICE_MONITOR_LISTEN_PORT)
          .add(FIREHOSE_SERVICE_MONITOR_NOZZLE_PORT)
          .add(FIREHOSE_SERVICE_MONITOR_DEBUG_PORT)
          .add(FIREHOSE_SERVICE_MONITOR_DEBUG_TLS_PORT)
          .add(FIREHOSE_SERVICE_MONITOR_BIND_WILDCARD)
          .add(FIREHOSE_SERVICE_MONITOR_STORAGE_DIR)
          .add(FIREHOSE_SERVICE_MONITOR_KERBEROS_PRINC)
          .add(FIREHOSE_SERVICE_MONITOR_DATABASE_HOST)
          .add(FIREHOSE_SERVICE_MONITOR_DATABASE_TYPE)
          .add(FIREHOSE_SERVICE_MONITOR_DATABASE_NAME)
          .add(FIREHOSE_SERVICE_MONITOR_DATABASE_USER)
          .add(FIREHOSE_SERVICE_MONITOR_DATABASE_PASSWORD)
          .add(FIREHOSE_TLS_ENABLED)
          .add(FIREHOSE_KEYCLOAK_ADAPTER_CONFIG)
          .add(TIME_SERIES_CACHE_RETENTION_PERIOD_MINUTES)
          .add(MonitoringParams.YARN_MAPREDUCE_COUNTERS_DESCRIPTION)
          .build();

  // ---------------------------------------------------------------------------------------------
  // Host monitor.

  public static final MemoryParamSpec FIREHOSE_HOST_MONITOR_HEAPSIZE =
      firehoseHeapSize(HMON, RoleNames.HOSTMONITOR);

  /** Memory the host monitor uses outside its Java heap (its time-series store). */
  public static final MemoryParamSpec FIREHOSE_HOST_MONITOR_NON_JAVA_MEMORY =
      nonJavaMemory(HMON, 2L * 1024 * 1024 * 1024, RoleNames.HOSTMONITOR);

  /**
   * The host monitor's port defaults are 9995, 9994, 8091 and 9091.
   */
  public static final PortNumberParamSpec FIREHOSE_HOST_MONITOR_LISTEN_PORT =
      port("firehose_listen_port", HMON, 9995L, RoleNames.HOSTMONITOR);

  /**
   * The nozzle port defaults to 9994.
   */
  public static final PortNumberParamSpec FIREHOSE_HOST_MONITOR_NOZZLE_PORT =
      port("firehose_nozzle_port", HMON, 9994L, RoleNames.HOSTMONITOR);

  /**
   * The debug port defaults to 8091.
   */
  public static final PortNumberParamSpec FIREHOSE_HOST_MONITOR_DEBUG_PORT =
      port("firehose_debug_port", HMON, 8091L, RoleNames.HOSTMONITOR);

  /**
   * The debug TLS port defaults to 9091.
   */
  public static final PortNumberParamSpec FIREHOSE_HOST_MONITOR_DEBUG_TLS_PORT =
      port("firehose_debug_tls_port", HMON, 9091L, RoleNames.HOSTMONITOR);

  /**
   * Template "hmon_bind_wildcard".
   */
  public static final BooleanParamSpec FIREHOSE_HOST_MONITOR_BIND_WILDCARD =
      bindWildcard("hmon_bind_wildcard", HMON, RoleNames.HOSTMONITOR);

  /**
   * Default "/var/lib/wellerix-host-monitor", under the same template as the service monitor's
   * storage dir.
   */
  public static final PathParamSpec FIREHOSE_HOST_MONITOR_STORAGE_DIR =
      dataDir("firehose_storage_dir", HMON, "/var/lib/wellerix-host-monitor",
          RoleNames.HOSTMONITOR);

  /**
   * Passes a null wizard, like the service monitor's database specs.
   */
  public static final StringParamSpec FIREHOSE_HOST_MONITOR_DATABASE_HOST =
      dbHost("firehose_database_host", HMON, RoleNames.HOSTMONITOR, null);

  /**
   * The type spec, with a null wizard.
   */
  public static final StringEnumParamSpec FIREHOSE_HOST_MONITOR_DATABASE_TYPE =
      dbType("firehose_database_type", HMON, RoleNames.HOSTMONITOR, null);

  /**
   * The database name and the user (next) both default to "hmon".
   */
  public static final StringParamSpec FIREHOSE_HOST_MONITOR_DATABASE_NAME =
      dbString("firehose_database_name", "config.mgmt.database_name", HMON, "hmon",
          RoleNames.HOSTMONITOR, null);

  public static final StringParamSpec FIREHOSE_HOST_MONITOR_DATABASE_USER =
      dbString("firehose_database_user", "config.mgmt.database_user", HMON, "hmon",
          RoleNames.HOSTMONITOR, null);

  /**
   * The optional password spec.
   */
  public static final PasswordParamSpec FIREHOSE_HOST_MONITOR_DATABASE_PASSWORD =
      dbPassword("firehose_database_password", HMON, RoleNames.HOSTMONITOR, null);

  /**
   * Holds the host monitor's own specs plus the shared options, TLS, single sign-on and cache
   * retention specs.
   */
  public static final Set<ParamSpec<?>> FIREHOSE_HOST_MONITOR_PARAMS =
      ImmutableSet.<ParamSpec<?>>builder()
          .add(HOSTMONITOR_LOG_WHITELIST)
          .add(FIREHOSE_HOST_MONITOR_LOG_DIR)
          .add(FIREHOSE_HOST_MONITOR_HEAPSIZE)
          .add(FIREHOSE_ACTIVITY_MONITOR_JAVA_OPTS)
          .add(FIREHOSE_HOST_MONITOR_NON_JAVA_MEMORY)
          .add(FIREHOSE_HOST_MONITOR_LISTEN_PORT)
          .add(FIREHOSE_HOST_MONITOR_NOZZLE_PORT)
          .add(FIREHOSE_HOST_MONITOR_DEBUG_PORT)
          .add(FIREHOSE_HOST_MONITOR_DEBUG_TLS_PORT)
          .add(FIREHOSE_HOST_MONITOR_BIND_WILDCARD)
          .add(FIREHOSE_HOST_MONITOR_STORAGE_DIR)
          .add(FIREHOSE_HOST_MONITOR_DATABASE_HOST)
          .add(FIREHOSE_HOST_MONITOR_DATABASE_TYPE)
          .add(FIREHOSE_HOST_MONITOR_DATABASE_NAME)
          .add(FIREHOSE_HOST_MONITOR_DATABASE_USER)
          .add(FIREHOSE_HOST_MONITOR_DATABASE_PASSWORD)
          .add(FIREHOSE_TLS_ENABLED)
          .add(FIREHOSE_KEYCLOAK_ADAPTER_CONFIG)
          .add(TIME_SERIES_CACHE_RETENTION_PERIOD_MINUTES)
          .build();

  // ---------------------------------------------------------------------------------------------
  // Event server.

  public static final MemoryParamSpec EVENTSERVER_HEAPSIZE =
      heapSize("event_server_heapsize", EVENT_SERVER, 1024L * 1024 * 1024,
          RoleNames.EVENTSERVER);

  /**
   * Emitted only for EVENTSERVER; the single role is wrapped in a set because javaOpts takes a
   * set.
   */
  public static final StringParamSpec EVENTSERVER_JAVA_OPTS =
      javaOpts("event_server_java_opts", EVENT_SERVER, ImmutableSet.of(RoleNames.EVENTSERVER));

  /**
   * The event server's listen port defaults to 7184 and its HTTP port (next) to 7185.
   */
  public static final PortNumberParamSpec EVENTSERVER_LISTEN_PORT =
      port("event_server_port", EVENT_SERVER, 7184L, RoleNames.EVENTSERVER);

  public static final PortNumberParamSpec EVENTSERVER_HTTP_PORT =
      port("event_server_http_port", EVENT_SERVER, 7185L, RoleNames.EVENTSERVER);

  /**
   * The debug port defaults to 8084.
   */
  public static final PortNumberParamSpec EVENTSERVER_DEBUG_PORT =
      port("eventserver_debug_port", EVENT_SERVER, 8084L, RoleNames.EVENTSERVER);

  /** Milliseconds a query of the event server may run. */
  public static final NumericParamSpec EVENTSERVER_QUERY_TIMEOUT =
      NumericParamSpec.builder()
          .templateName("event_server_query_timeout")
          .i18nKeyPrefix("config.mgmt.event_server_query_timeout")
          .units(ParamUnits.MILLISECONDS)
          .defaultValue(30000L)
          .min(1L)
          .roleTypesToEmitFor(RoleNames.EVENTSERVER)
          .authority(DEFAULT_AUTHORITY)
          .build();

  /**
   * Required, defaulting to "/var/lib/wellerix-scm-eventserver".
   */
  public static final PathParamSpec EVENTSERVER_INDEX_DIR =
      dataDir("eventserver_index_dir", EVENT_SERVER, "/var/lib/wellerix-scm-eventserver",
          RoleNames.EVENTSERVER);

  /**
   * The lowest health that a health event must reach to be alerted on ("Bad" or "Concerning"),
   * read by the event server's HealthAlertPredicate.
   */
  public static final StringEnumParamSpec EVENTSERVER_ALERT_THRESHOLD_FOR_HEALTH_EVENTS =
      StringEnumParamSpec.builder()
          .templateName("eventserver_health_events_alert_threshold")
          .i18nKeyPrefix("config.mgmt.eventserver_health_events_alert_threshold")
          .validValues(ImmutableSet.of("BAD", "CONCERNING"))
          .defaultValue("BAD")
          .required(true)
          .roleTypesToEmitFor(RoleNames.EVENTSERVER)
          .authority(DEFAULT_AUTHORITY)
          .build();

  /** Whether a health test that leaves an alerting health is alerted on too. */
  public static final BooleanParamSpec
      EVENTSERVER_ALERT_ON_TRANSITION_OUT_OF_ALERTING_HEALTH_ENABLED =
      BooleanParamSpec.builder()
          .templateName("eventserver_alert_on_transition_out_of_alerting_health_enabled")
          .i18nKeyPrefix(
              "config.mgmt.eventserver_alert_on_transition_out_of_alerting_health_enabled")
          .defaultValue(false)
          .roleTypesToEmitFor(RoleNames.EVENTSERVER)
          .authority(DEFAULT_AUTHORITY)
          .build();

  /**
   * ImmutableSet.of rejects nulls, so every event server spec must be declared above this set.
   */
  public static final Set<ParamSpec<?>> EVENTSERVER_PARAMS = ImmutableSet.<ParamSpec<?>>of(
      EVENTSERVER_LOG_WHITELIST,
      EVENTSERVER_LOG_DIR,
      EVENTSERVER_HEAPSIZE,
      EVENTSERVER_JAVA_OPTS,
      EVENTSERVER_LISTEN_PORT,
      EVENTSERVER_HTTP_PORT,
      EVENTSERVER_DEBUG_PORT,
      EVENTSERVER_QUERY_TIMEOUT,
      EVENTSERVER_INDEX_DIR,
      EVENTSERVER_ALERT_THRESHOLD_FOR_HEALTH_EVENTS,
      EVENTSERVER_ALERT_ON_TRANSITION_OUT_OF_ALERTING_HEALTH_ENABLED);

  // ---------------------------------------------------------------------------------------------
  // Navigator audit server.

  public static final MemoryParamSpec NAVIGATOR_HEAPSIZE =
      heapSize("navigator_heapsize", NAVIGATOR, 1024L * 1024 * 1024, RoleNames.NAVIGATOR);

  /**
   * The template begins with "navigator_", so authority() returns AUTH_NAVIGATOR for this spec and
   * for the port specs below.
   */
  public static final StringParamSpec NAVIGATOR_JAVA_OPTS =
      javaOpts("navigator_java_opts", NAVIGATOR, ImmutableSet.of(RoleNames.NAVIGATOR));

  /**
   * The navigator server port defaults to 7186 and the debug port (next) to 8089.
   */
  public static final PortNumberParamSpec NAVIGATOR_SERVER_PORT =
      port("navigator_server_port", NAVIGATOR, 7186L, RoleNames.NAVIGATOR);

  public static final PortNumberParamSpec NAVIGATOR_DEBUG_PORT =
      port("navigator_debug_port", NAVIGATOR, 8089L, RoleNames.NAVIGATOR);

  /**
   * TLS is off by default and needs the Navigator authority.
   */
  public static final BooleanParamSpec NAVIGATOR_SSL_ENABLED =
      BooleanParamSpec.builder()
          .templateName("navigator_ssl_enabled")
          .i18nKeyPrefix("config.mgmt.navigator_ssl_enabled")
          .defaultValue(false)
          .roleTypesToEmitFor(RoleNames.NAVIGATOR)
          .authority(NAVIGATOR_AUTHORITY)
          .build();

  /**
   * A local data file path with directory monitoring turned off; it is optional.
   */
  public static final PathParamSpec NAVIGATOR_KEYSTORE_PATH =
      PathParamSpec.builder()
          .templateName("navigator_ssl_server_keystore_location")
          .i18nKeyPrefix("config.mgmt.navigator_keystore_path")
          .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
          .isMonitoredDirectory(false)
          .required(false)
          .roleTypesToEmitFor(RoleNames.NAVIGATOR)
          .authority(NAVIGATOR_AUTHORITY)
          .build();

  /**
   * Optional, so an empty keystore password passes the spec.
   */
  public static final PasswordParamSpec NAVIGATOR_KEYSTORE_PASSWORD =
      PasswordParamSpec.builder()
          .templateName("navigator_ssl_server_keystore_password")
          .i18nKeyPrefix("config.mgmt.navigator_keystore_password")
          .required(false)
          .roleTypesToEmitFor(RoleNames.NAVIGATOR)
          .authority(NAVIGATOR_AUTHORITY)
          .build();

  /**
   * Regular expression of the values that the navigator masks as personally identifiable
   * information; a change is pushed to the running servers.
   */
  public static final StringParamSpec NAVIGATOR_PII_MASKING_REGEX =
      StringParamSpec.builder()
          .templateName("navigator_pii_masking_regex")
          .i18nKeyPrefix("config.mgmt.navigator_pii_masking_regex")
          .defaultValue("(4[0-9]{12}(?:[0-9]{3})?)|(5[1-5][0-9]{14})|(3[47][0-9]{13})|"
              + "(3(?:0[0-5]|[68][0-9])[0-9]{11})|(6(?:011|5[0-9]{2})[0-9]{12})|"
              + "((?:2131|1800|35\\d{3})\\d{11})")
          .required(false)
          .roleTypesToEmitFor(RoleNames.NAVIGATOR)
          .authority(NAVIGATOR_AUTHORITY)
          .build();

  /**
   * The navigator's database specs appear in the wizards, and the name and user both default to
   * "nav".
   */
  public static final StringParamSpec NAVIGATOR_DATABASE_HOST =
      dbHost("navigator_database_host", NAVIGATOR, RoleNames.NAVIGATOR,
          AutoConfigWizard.ADD_SERVICE_AND_EXPRESS);

  /**
   * A required type, limited to DB_TYPES.
   */
  public static final StringEnumParamSpec NAVIGATOR_DATABASE_TYPE =
      dbType("navigator_database_type", NAVIGATOR, RoleNames.NAVIGATOR,
          AutoConfigWizard.ADD_SERVICE_AND_EXPRESS);

  /**
   * The database name, defaulting to "nav".
   */
  public static final StringParamSpec NAVIGATOR_DATABASE_NAME =
      dbString("navigator_database_name", "config.mgmt.database_name", NAVIGATOR, "nav",
          RoleNames.NAVIGATOR, AutoConfigWizard.ADD_SERVICE_AND_EXPRESS);

  /**
   * The database user, also defaulting to "nav".
   */
  public static final StringParamSpec NAVIGATOR_DATABASE_USER =
      dbString("navigator_database_user", "config.mgmt.database_user", NAVIGATOR, "nav",
          RoleNames.NAVIGATOR, AutoConfigWizard.ADD_SERVICE_AND_EXPRESS);

  /**
   * The optional database password.
   */
  public static final PasswordParamSpec NAVIGATOR_DATABASE_PASSWORD =
      dbPassword("navigator_database_password", NAVIGATOR, RoleNames.NAVIGATOR,
          AutoConfigWizard.ADD_SERVICE_AND_EXPRESS);

  /** Safety valve of the navigator server's configuration file. */
  public static final ParamSpec<String> NAVIGATOR_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(RoleNames.NAVIGATOR,
          "navigator_config_safety_valve", "cloudera-navigator.properties",
          (ProductState.Feature) null, NAVIGATOR_AUTHORITY);

  /** Safety valve of the navigator server's database configuration file. */
  public static final ParamSpec<String> NAVIGATOR_DB_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(RoleNames.NAVIGATOR,
          "navigator_db_safety_valve", "db.navigator.properties",
          (ProductState.Feature) null, NAVIGATOR_AUTHORITY);

  /**
   * The builder keeps insertion order, with the two safety valves last.
   */
  public static final Set<ParamSpec<?>> NAVIGATOR_PARAMS = ImmutableSet.<ParamSpec<?>>builder()
      .add(NAVIGATOR_LOG_WHITELIST)
      .add(NAVIGATOR_LOG_DIR)
      .add(NAVIGATOR_HEAPSIZE)
      .add(NAVIGATOR_JAVA_OPTS)
      .add(NAVIGATOR_SERVER_PORT)
      .add(NAVIGATOR_DEBUG_PORT)
      .add(NAVIGATOR_SSL_ENABLED)
      .add(NAVIGATOR_KEYSTORE_PATH)
      .add(NAVIGATOR_KEYSTORE_PASSWORD)
      .add(NAVIGATOR_PII_MASKING_REGEX)
      .add(NAVIGATOR_DATABASE_HOST)
      .add(NAVIGATOR_DATABASE_TYPE)
      .add(NAVIGATOR_DATABASE_NAME)
      .add(NAVIGATOR_DATABASE_USER)
      .add(NAVIGATOR_DATABASE_PASSWORD)
      .add(NAVIGATOR_CONFIG_SAFETY_VALVE)
      .add(NAVIGATOR_DB_SAFETY_VALVE)
      .build();

  // ---------------------------------------------------------------------------------------------
  // Telemetry publisher.

  public static final MemoryParamSpec TELEMETRYPUBLISHER_HEAPSIZE =
      heapSize("telemetrypublisher_heapsize", TELEMETRY_PUBLISHER, 1024L * 1024 * 1024,
          RoleNames.TELEMETRYPUBLISHER);

  /**
   * Emitted only for TELEMETRYPUBLISHER.
   */
  public static final StringParamSpec TELEMETRYPUBLISHER_JAVA_OPTS =
      javaOpts("telemetrypublisher_java_opts", TELEMETRY_PUBLISHER,
          ImmutableSet.of(RoleNames.TELEMETRYPUBLISHER));

  /**
   * The server port defaults to 10110 and the debug port (next) to 10111.
   */
  public static final PortNumberParamSpec TELEMETRYPUBLISHER_SERVER_PORT =
      port("telemetrypublisher_server_port", TELEMETRY_PUBLISHER, 10110L,
          RoleNames.TELEMETRYPUBLISHER);

  public static final PortNumberParamSpec TELEMETRYPUBLISHER_DEBUG_PORT =
      port("telemetrypublisher_debug_port", TELEMETRY_PUBLISHER, 10111L,
          RoleNames.TELEMETRYPUBLISHER);

  /**
   * TLS is off by default.
   */
  public static final BooleanParamSpec TELEMETRYPUBLISHER_SSL_ENABLED =
      BooleanParamSpec.builder()
          .templateName("telemetrypublisher_ssl_enabled")
          .i18nKeyPrefix("config.mgmt.telemetrypublisher_ssl_enabled")
          .defaultValue(false)
          .roleTypesToEmitFor(RoleNames.TELEMETRYPUBLISHER)
          .authority(DEFAULT_AUTHORITY)
          .build();

  /** Seconds between two polls of the telemetry publisher for new data to export. */
  public static final NumericParamSpec TELEMETRYPUBLISHER_POLL_PERIOD =
      NumericParamSpec.builder()
          .templateName("telemetrypublisher_poll_period")
          .i18nKeyPrefix("config.mgmt.telemetrypublisher_poll_period")
          .units(ParamUnits.SECONDS)
          .defaultValue(60L)
          .min(1L)
          .roleTypesToEmitFor(RoleNames.TELEMETRYPUBLISHER)
          .authority(DEFAULT_AUTHORITY)
          .build();

  /**
   * Required, defaulting to "/var/lib/wellerix-scm-telemetrypublisher".
   */
  public static final PathParamSpec TELEMETRYPUBLISHER_DATA_DIR =
      dataDir("telemetrypublisher_data_dir", TELEMETRY_PUBLISHER,
          "/var/lib/wellerix-scm-telemetrypublisher", RoleNames.TELEMETRYPUBLISHER);

  /** Whether the telemetry publisher redacts the query texts in the logs it exports. */
  public static final BooleanParamSpec TELEMETRYPUBLISHER_LOG_QUERY_REDACTION =
      BooleanParamSpec.builder()
          .templateName("telemetrypublisher_log_query_redaction")
          .i18nKeyPrefix("config.mgmt.telemetrypublisher_log_query_redaction")
          .defaultValue(true)
          .roleTypesToEmitFor(RoleNames.TELEMETRYPUBLISHER)
          .authority(DEFAULT_AUTHORITY)
          .build();

  /**
   * Defaults to "telemetrypublisher". The HDFS principal below is a separate template that
   * defaults to "hdfs".
   */
  public static final StringParamSpec TELEMETRYPUBLISHER_KERBEROS_PRINC =
      kerberosPrincipal("kerberos_role_princ_name", "config.mgmt.kerberos_role_princ_name",
          TELEMETRY_PUBLISHER, "telemetrypublisher", RoleNames.TELEMETRYPUBLISHER);

  /** Principal with which the telemetry publisher reads from the HDFS services. */
  public static final StringParamSpec TELEMETRY_PUBLISHER_HDFS_KERBEROS_PRINC =
      kerberosPrincipal("telemetrypublisher_hdfs_kerberos_principal",
          "config.mgmt.telemetrypublisher_hdfs_kerberos_principal", TELEMETRY_PUBLISHER, "hdfs",
          RoleNames.TELEMETRYPUBLISHER);

  /**
   * The proxy is off by default. The server, port, user and password below are all optional and
   * have no defaults.
   */
  public static final BooleanParamSpec TELEMETRYPUBLISHER_PROXY_ENABLED =
      BooleanParamSpec.builder()
          .templateName("telemetrypublisher_proxy_enabled")
          .i18nKeyPrefix("config.mgmt.telemetrypublisher_proxy_enabled")
          .defaultValue(false)
          .roleTypesToEmitFor(RoleNames.TELEMETRYPUBLISHER)
          .authority(DEFAULT_AUTHORITY)
          .build();

  /**
   * The proxy server, optional with no default.
   */
  public static final StringParamSpec TELEMETRYPUBLISHER_PROXY_SERVER =
      StringParamSpec.builder()
          .templateName("telemetrypublisher_proxy_server")
          .i18nKeyPrefix("config.mgmt.telemetrypublisher_proxy_server")
          .required(false)
          .roleTypesToEmitFor(RoleNames.TELEMETRYPUBLISHER)
          .authority(DEFAULT_AUTHORITY)
          .build();

  /**
   * Built with the outbound-port builder, unlike the listening ports above, and with no default.
   */
  public static final PortNumberParamSpec TELEMETRYPUBLISHER_PROXY_PORT =
      PortNumberParamSpec.builderForOutboundPort()
          .templateName("telemetrypublisher_proxy_port")
          .i18nKeyPrefix("config.mgmt.telemetrypublisher_proxy_port")
          .required(false)
          .roleTypesToEmitFor(RoleNames.TELEMETRYPUBLISHER)
          .authority(DEFAULT_AUTHORITY)
          .build();

  /**
   * The proxy user, optional.
   */
  public static final StringParamSpec TELEMETRYPUBLISHER_PROXY_USER =
      StringParamSpec.builder()
          .templateName("telemetrypublisher_proxy_user")
          .i18nKeyPrefix("config.mgmt.telemetrypublisher_proxy_user")
          .required(false)
          .roleTypesToEmitFor(RoleNames.TELEMETRYPUBLISHER)
          .authority(DEFAULT_AUTHORITY)
          .build();

  /**
   * The proxy password, optional.
   */
  public static final PasswordParamSpec TELEMETRYPUBLISHER_PROXY_PASSWORD =
      PasswordParamSpec.builder()
          .templateName("telemetrypublisher_proxy_password")
          .i18nKeyPrefix("config.mgmt.telemetrypublisher_proxy_password")
          .required(false)
          .roleTypesToEmitFor(RoleNames.TELEMETRYPUBLISHER)
          .authority(DEFAULT_AUTHORITY)
          .build();

  /**
   * The builder drops repeats and keeps the order listed.
   */
  public static final Set<ParamSpec<?>> TELEMETRYPUBLISHER_PARAMS =
      ImmutableSet.<ParamSpec<?>>builder()
          .add(TELEMETRYPUBLISHER_LOG_WHITELIST)
          .add(TELEMETRYPUBLISHER_LOG_DIR)
          .add(TELEMETRYPUBLISHER_HEAPSIZE)
          .add(TELEMETRYPUBLISHER_JAVA_OPTS)
          .add(TELEMETRYPUBLISHER_SERVER_PORT)
          .add(TELEMETRYPUBLISHER_DEBUG_PORT)
          .add(TELEMETRYPUBLISHER_SSL_ENABLED)
          .add(TELEMETRYPUBLISHER_POLL_PERIOD)
          .add(TELEMETRYPUBLISHER_DATA_DIR)
          .add(TELEMETRYPUBLISHER_LOG_QUERY_REDACTION)
          .add(TELEMETRYPUBLISHER_KERBEROS_PRINC)
          .add(TELEMETRY_PUBLISHER_HDFS_KERBEROS_PRINC)
          .add(TELEMETRYPUBLISHER_PROXY_ENABLED)
          .add(TELEMETRYPUBLISHER_PROXY_SERVER)
          .add(TELEMETRYPUBLISHER_PROXY_PORT)
          .add(TELEMETRYPUBLISHER_PROXY_USER)
          .add(TELEMETRYPUBLISHER_PROXY_PASSWORD)
          .build();

  // ---------------------------------------------------------------------------------------------
  // Alert publisher.

  public static final MemoryParamSpec ALERTPUBLISHER_HEAPSIZE =
      heapSize("alertpublisher_heapsize", ALERT_PUBLISHER, 256L * 1024 * 1024,
          RoleNames.ALERTPUBLISHER);

  /**
   * Emitted only for ALERTPUBLISHER.
   */
  public static final StringParamSpec ALERTPUBLISHER_JAVA_OPTS =
      javaOpts("alertpublisher_java_opts", ALERT_PUBLISHER,
          ImmutableSet.of(RoleNames.ALERTPUBLISHER));

  /** The port of the alert publisher's internal API, which the server sends alerts to. */
  public static final PortNumberParamSpec ALERTPUBLISHER_API_PORT =
      port("alertpublisher_api_port", ALERT_PUBLISHER, 10101L, RoleNames.ALERTPUBLISHER);

  /**
   * The debug port defaults to 10102, next to the API port's 10101.
   */
  public static final PortNumberParamSpec ALERTPUBLISHER_DEBUG_PORT =
      port("alertpublisher_debug_port", ALERT_PUBLISHER, 10102L, RoleNames.ALERTPUBLISHER);

  /** The alert publisher's settings: how alerts are mailed, or the script that gets them. */
  public enum AlertPublisherParams {
    /**
     * Required, either "smtp" or "smtps", defaulting to "smtp".
     */
    ALERT_MAILSERVER_PROTOCOL(StringEnumParamSpec.builder()
        .templateName("alert_mailserver_protocol")
        .i18nKeyPrefix("config.mgmt.alert_mailserver_protocol")
        .validValues(ImmutableSet.of("smtp", "smtps"))
        .defaultValue("smtp")
        .required(true)
        .roleTypesToEmitFor(RoleNames.ALERTPUBLISHER)
        .authority(DEFAULT_AUTHORITY)
        .build()),
    /**
     * The mail server host defaults to "localhost".
     */
    ALERT_MAILSERVER_HOSTNAME(StringParamSpec.builder()
        .templateName("alert_mailserver_hostname")
        .i18nKeyPrefix("config.mgmt.alert_mailserver_hostname")
        .defaultValue("localhost")
        .roleTypesToEmitFor(RoleNames.ALERTPUBLISHER)
        .authority(DEFAULT_AUTHORITY)
        .build()),
    /**
     * An outbound port, optional with no default.
     */
    ALERT_MAILSERVER_PORT(PortNumberParamSpec.builderForOutboundPort()
        .templateName("alert_mailserver_port")
        .i18nKeyPrefix("config.mgmt.alert_mailserver_port")
        .required(false)
        .roleTypesToEmitFor(RoleNames.ALERTPUBLISHER)
        .authority(DEFAULT_AUTHORITY)
        .build()),
    /**
     * The mail server user name, optional.
     */
    ALERT_MAILSERVER_USERNAME(StringParamSpec.builder()
        .templateName("alert_mailserver_username")
        .i18nKeyPrefix("config.mgmt.alert_mailserver_username")
        .required(false)
        .roleTypesToEmitFor(RoleNames.ALERTPUBLISHER)
        .authority(DEFAULT_AUTHORITY)
        .build()),
    /**
     * Optional. Because this is a PasswordParamSpec, the alert publisher's config evaluator marks
     * it as sensitive.
     */
    ALERT_MAILSERVER_PASSWORD(PasswordParamSpec.builder()
        .templateName("alert_mailserver_password")
        .i18nKeyPrefix("config.mgmt.alert_mailserver_password")
        .required(false)
        .roleTypesToEmitFor(RoleNames.ALERTPUBLISHER)
        .authority(DEFAULT_AUTHORITY)
        .build()),
    /**
     * A list of recipients; since it is not required, the list may be empty.
     */
    ALERT_MAILSERVER_RECIPIENTS(StringListParamSpec.builder()
        .templateName("alert_mailserver_recipients")
        .i18nKeyPrefix("config.mgmt.alert_mailserver_recipients")
        .required(false)
        .roleTypesToEmitFor(RoleNames.ALERTPUBLISHER)
        .authority(DEFAULT_AUTHORITY)
        .build()),
    /**
     * Required, either "text" or "json", defaulting to "text".
     */
    ALERT_MAIL_FORMAT(StringEnumParamSpec.builder()
        .templateName("alert_mail_format")
        .i18nKeyPrefix("config.mgmt.alert_mail_format")
        .validValues(ImmutableSet.of("text", "json"))
        .defaultValue("text")
        .required(true)
        .roleTypesToEmitFor(RoleNames.ALERTPUBLISHER)
        .authority(DEFAULT_AUTHORITY)
        .build()),
    /**
     * An optional local file path with directory monitoring turned off.
     */
    ALERT_SCRIPT_PATH(PathParamSpec.builder()
        .templateName("alert_script_path")
        .i18nKeyPrefix("config.mgmt.alert_script_path")
        .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
        .isMonitoredDirectory(false)
        .required(false)
        .roleTypesToEmitFor(RoleNames.ALERTPUBLISHER)
        .authority(DEFAULT_AUTHORITY)
        .build());

    /** Every alert publisher spec, in declaration order. */
    public static final Set<ParamSpec<?>> PARAM_SPECS;

    static {
      // Runs after every constant is built, so no spec is null here.
      ImmutableSet.Builder<ParamSpec<?>> specs = ImmutableSet.builder();
      // values() follows declaration order, so PARAM_SPECS and the alert publisher config file
      // list the settings in that order.
      for (AlertPublisherParams p : values()) {
        specs.add(p.getParamSpec());
      }
      PARAM_SPECS = specs.build();
    }

    /**
     * Set once by the constructor and shared by every reader of the constant.
     */
    private final ParamSpec<?> paramSpec;

    AlertPublisherParams(ParamSpec<?> paramSpec) {
      this.paramSpec = paramSpec;
    }

    /**
     * Returns the same spec instance every time.
     */
    public ParamSpec<?> getParamSpec() {
      return paramSpec;
    }
  }
}
