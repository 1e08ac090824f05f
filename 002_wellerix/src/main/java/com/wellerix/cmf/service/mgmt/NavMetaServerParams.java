/*
 * Declares the Navigator Metadata Server role's settings as static spec objects and groups them
 * into ConfigEvaluator lists for the files its role handler writes. Most specs come from three
 * private helpers that share one pattern. Each helper sets the template name and an i18n prefix of
 * config.navms plus that name. Each passes the property name to supportedVersions, marks the spec
 * optional, emits it for the NAVMS role type and gives it the AUTH_NAVIGATOR authority.
 * SERVER_PARAMS then collects every spec declared here into one set. Static fields initialize top
 * to bottom, so each list and the set must stay below every spec it names.
 */
package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.externalAccounts.ExternalAccountParams;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.config.AutoConfigWizard;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CMURLEvaluator;
import com.wellerix.cmf.service.config.CMUserPasswordEvaluator;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.DatabaseParamSpecs;
import com.wellerix.cmf.service.config.EnumParamSpec;
import com.wellerix.cmf.service.config.ExternalAccountEvaluator;
import com.wellerix.cmf.service.config.ExternalAccountParamSpec;
import com.wellerix.cmf.service.config.LogEventWhitelistDefaults;
import com.wellerix.cmf.service.config.LogEventWhitelistParamSpec;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecEvaluator;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler.RoleNames;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

/**
 * Configuration specs of the Navigator Metadata Server role of the management service, and the
 * evaluators of the files that its role handler writes from them.
 */
public class NavMetaServerParams {

  /**
   * Label passed as the display and description argument to the heap size, Java options and shared
   * database specs, so the common config.mgmt texts name this role.
   */
  private static final String ROLE = "Navigator Metadata Server";
  /**
   * Authority given to every spec in this class, whether through the helpers, a builder call or a
   * CommonParamSpecs argument.
   */
  private static final String DEFAULT_AUTHORITY = "AUTH_NAVIGATOR";
  /**
   * Role type that the helpers and most builders emit for; KERBEROS_PRINC receives its name() as a
   * string instead.
   */
  private static final RoleNames NAVMS = RoleNames.NAVIGATORMETASERVER;

  /** Which user stores the metadata server authenticates against, and in which order. */
  public enum AuthBackendOrder {
    /**
     * Default of AUTH_BACKEND_ORDER.
     */
    CM_ONLY,
    CM_THEN_EXTERNAL,
    EXTERNAL_THEN_CM,
    EXTERNAL_ONLY
  }

  /** The kind of external user store. */
  public enum ExternalAuthType {
    LDAP,
    /**
     * Default of EXTERNAL_AUTH_TYPE, so the external type has a value even when the backend order
     * never consults an external store.
     */
    ACTIVE_DIRECTORY,
    SAML
  }

  /** A setting of cloudera-navigator.properties, written under the given property name. */
  private static StringParamSpec.Builder<?> string(String templateName, String propertyName) {
    // Returns the builder unbuilt so callers can chain more settings before build(), such as a
    // default, required(true) or a config.mgmt i18n prefix. For example, string("ldap_url",
    // "nav.ldap.url") gives template ldap_url, prefix config.navms.ldap_url and property
    // nav.ldap.url.
    return StringParamSpec.builder()
        .templateName(templateName)
        .i18nKeyPrefix("config.navms." + templateName)
        .supportedVersions(propertyName)
        .required(false)
        .roleTypesToEmitFor(NAVMS)
        .authority(DEFAULT_AUTHORITY);
  }

  /**
   * Unlike string(), returns a built spec, so a password made here can take no default, display
   * group or wizard. That is why the database password is built without this helper.
   */
  private static PasswordParamSpec password(String templateName, String propertyName) {
    return PasswordParamSpec.builder()
        .templateName(templateName)
        .i18nKeyPrefix("config.navms." + templateName)
        .supportedVersions(propertyName)
        .required(false)
        .roleTypesToEmitFor(NAVMS)
        .authority(DEFAULT_AUTHORITY)
        .build();
  }

  /**
   * Derives two flags from the arguments instead of taking them separately. A path is required
   * exactly when it has a default, and it is a monitored directory only when its type is
   * LOCAL_DATA_DIR. For example, DATA_DIR is required and monitored, while KEYSTORE_PATH, a
   * LOCAL_DATA_FILE with a null default, is optional, unmonitored and has no default.
   */
  private static PathParamSpec path(String templateName, String propertyName,
      PathParamSpec.PathType type, String defaultValue) {
    // Held in a local because the default is applied conditionally before build().
    PathParamSpec.Builder<?> b = PathParamSpec.builder()
        .templateName(templateName)
        .i18nKeyPrefix("config.navms." + templateName)
        .supportedVersions(propertyName)
        .pathType(type)
        .isMonitoredDirectory(type == PathParamSpec.PathType.LOCAL_DATA_DIR)
        .required(defaultValue != null)
        .roleTypesToEmitFor(NAVMS)
        .authority(DEFAULT_AUTHORITY);
    // Skips defaultValue entirely for a null default rather than passing null to the builder.
    if (defaultValue != null) {
      b.defaultValue(defaultValue);
    }
    return b.build();
  }

  // ---------------------------------------------------------------------------------------------
  // The process.

  public static final MemoryParamSpec JAVA_HEAPSIZE =
      CommonParamSpecs.javaHeapSizeParamSpecBuilder(ROLE, "navigator_heapsize",
          1536L * 1024 * 1024, 512L * 1024 * 1024)
          .roleTypesToEmitFor(NAVMS)
          .authority(DEFAULT_AUTHORITY)
          .build();

  /**
   * Built by the shared CommonParamSpecs builder with ROLE as its label, then given an empty
   * default and bound to this role and authority. Like the heap size, it appears in no evaluator
   * list here, only in SERVER_PARAMS.
   */
  public static final StringParamSpec JAVA_OPTS =
      CommonParamSpecs.javaAdditionalOptionsBuilder(ROLE, "navigator_java_opts")
          .defaultValue("")
          .roleTypesToEmitFor(NAVMS)
          .authority(DEFAULT_AUTHORITY)
          .build();

  /** Installation directory of the metadata server, handed to it as NAVIGATOR_HOME. */
  public static final PathParamSpec NAV_INSTALL_DIR = path("navigator_install_dir",
      "nav.install.dir", PathParamSpec.PathType.SERVICE_SPECIFIC,
      "/usr/share/cmf/wellerix-navigator-server");

  /** Local directory of the metadata server's index and state. */
  public static final PathParamSpec DATA_DIR = path("data_dir", "nav.data.dir",
      PathParamSpec.PathType.LOCAL_DATA_DIR, "/var/lib/wellerix-scm-navigator");

  /**
   * Inbound port builder with default 7187, written to the server properties as nav.http.port
   * through SERVER_CONFIG.
   */
  public static final PortNumberParamSpec SERVER_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .templateName("navms_server_port")
          .i18nKeyPrefix("config.navms.navms_server_port")
          .supportedVersions("nav.http.port")
          .defaultValue(7187L)
          .roleTypesToEmitFor(NAVMS)
          .authority(DEFAULT_AUTHORITY)
          .build();

  /** Principal with which the metadata server reads the HDFS services. */
  public static final StringParamSpec NAVIGATOR_HDFS_KERBEROS_PRINC =
      string("nav_hdfs_kerberos_princ", "nav.hdfs.kerberos.principal")
          .defaultValue("hdfs")
          .required(true)
          .build();

  /** The principal of the metadata server itself (HueKrbShortNameEvaluator reads it). */
  public static final StringParamSpec KERBEROS_PRINC =
      CommonParamSpecs.roleKerberosPrincipal("navigator", NAVMS.name(), DEFAULT_AUTHORITY);

  // ---------------------------------------------------------------------------------------------
  // TLS of the web server.

  public static final BooleanParamSpec SSL_ENABLED =
      BooleanParamSpec.builder()
          .templateName("navms_ssl_enabled")
          .i18nKeyPrefix("config.navms.navms_ssl_enabled")
          .supportedVersions("nav.ssl.enabled")
          .defaultValue(false)
          .roleTypesToEmitFor(NAVMS)
          .authority(DEFAULT_AUTHORITY)
          .build();

  /**
   * Optional keystore file with no default. Nothing in this class makes it required when
   * SSL_ENABLED is true.
   */
  public static final PathParamSpec KEYSTORE_PATH = path("navms_ssl_server_keystore_location",
      "nav.ssl.keystore.path", PathParamSpec.PathType.LOCAL_DATA_FILE, null);

  /**
   * Its evaluator in SERVER_CONFIG takes the extra true argument, as the evaluator of every
   * password spec in these lists does. A new password spec should follow the same pattern.
   */
  public static final PasswordParamSpec KEYSTORE_PASSWORD =
      password("navms_ssl_server_keystore_password", "nav.ssl.keystore.password");

  /**
   * Written beside KEYSTORE_PASSWORD as nav.ssl.keystore.key.password, again with the true
   * evaluator argument.
   */
  public static final PasswordParamSpec KEYSTORE_KEY_PASSWORD =
      password("navms_ssl_server_keystore_keypassword", "nav.ssl.keystore.key.password");

  // ---------------------------------------------------------------------------------------------
  // Authentication.

  public static final EnumParamSpec<AuthBackendOrder> AUTH_BACKEND_ORDER =
      EnumParamSpec.builder(AuthBackendOrder.class)
          .templateName("auth_backend_order")
          .i18nKeyPrefix("config.navms.auth_backend_order")
          .supportedVersions("auth.backend.order")
          .defaultValue(AuthBackendOrder.CM_ONLY)
          .required(true)
          .roleTypesToEmitFor(NAVMS)
          .authority(DEFAULT_AUTHORITY)
          .build();

  /**
   * Required, with a default, and set independently of AUTH_BACKEND_ORDER; no code here ties the
   * two settings together.
   */
  public static final EnumParamSpec<ExternalAuthType> EXTERNAL_AUTH_TYPE =
      EnumParamSpec.builder(ExternalAuthType.class)
          .templateName("external_auth_type")
          .i18nKeyPrefix("config.navms.external_auth_type")
          .supportedVersions("nav.external.auth.type")
          .defaultValue(ExternalAuthType.ACTIVE_DIRECTORY)
          .required(true)
          .roleTypesToEmitFor(NAVMS)
          .authority(DEFAULT_AUTHORITY)
          .build();

  /**
   * The LDAP and Active Directory settings below all come straight from string() with no extra
   * calls. Each is therefore optional with no default and is written only under its property name.
   */
  public static final StringParamSpec LDAP_URL = string("ldap_url", "nav.ldap.url").build();

  /**
   * Bind identity used together with LDAP_BIND_PW; both appear in SERVER_CONFIG.
   */
  public static final StringParamSpec LDAP_BIND_DN =
      string("ldap_bind_dn", "nav.ldap.bind.dn").build();

  /**
   * Built by password(), so it cannot carry a default; its SERVER_CONFIG evaluator takes the true
   * argument.
   */
  public static final PasswordParamSpec LDAP_BIND_PW =
      password("ldap_bind_pw", "nav.ldap.bind.pwd");

  /** Domain of the Active Directory users. */
  public static final StringParamSpec NT_DOMAIN = string("nt_domain", "nav.nt_domain").build();

  /**
   * Written as nav.ldap.user.dn.pattern; optional and without default like its neighbours.
   */
  public static final StringParamSpec LDAP_DN_PATTERN =
      string("ldap_dn_pattern", "nav.ldap.user.dn.pattern").build();

  /**
   * Written as nav.ldap.user.search.base.
   */
  public static final StringParamSpec LDAP_USER_SEARCH_BASE =
      string("ldap_user_search_base", "nav.ldap.user.search.base").build();

  /**
   * Written as nav.ldap.user.search.filter.
   */
  public static final StringParamSpec LDAP_USER_SEARCH_FILTER =
      string("ldap_user_search_filter", "nav.ldap.user.search.filter").build();

  /**
   * Written as nav.ldap.group.search.filter; its template name says groups while the property says
   * group.
   */
  public static final StringParamSpec LDAP_GROUPS_SEARCH_FILTER =
      string("ldap_groups_search_filter", "nav.ldap.group.search.filter").build();

  /** The identity provider's metadata file; required with SAML. */
  public static final PathParamSpec SAML_METADATA = path("nav_saml_metadata_path",
      "nav.saml.metadata.path", PathParamSpec.PathType.LOCAL_DATA_FILE, null);

  /**
   * Same shape as SAML_METADATA: a LOCAL_DATA_FILE path with a null default, hence optional and
   * unmonitored.
   */
  public static final PathParamSpec SAML_KEYSTORE = path("nav_saml_keystore_path",
      "nav.saml.keystore.path", PathParamSpec.PathType.LOCAL_DATA_FILE, null);

  /**
   * Keystore password, written with the true evaluator argument like the other passwords.
   */
  public static final PasswordParamSpec SAML_KEYSTORE_PASSWORD =
      password("nav_saml_keystore_password", "nav.saml.keystore.password");

  /**
   * Plain optional string from string(); written as nav.saml.key.alias.
   */
  public static final StringParamSpec SAML_KEY_ALIAS =
      string("nav_saml_key_alias", "nav.saml.key.alias").build();

  /**
   * Key password, written with the true evaluator argument.
   */
  public static final PasswordParamSpec SAML_KEY_PASSWORD =
      password("nav_saml_key_password", "nav.saml.key.password");

  // ---------------------------------------------------------------------------------------------
  // Health thresholds of the metadata server's search index.

  public static final NumericParamSpec SOLR_ELEMENT_COUNT_THRESHOLD =
      NumericParamSpec.builder()
          .templateName("navigator_solr_element_count_threshold")
          .i18nKeyPrefix("config.navms.navigator_solr_element_count_threshold")
          .defaultValue(2000000000L)
          .min(0L)
          .roleTypesToEmitFor(NAVMS)
          .authority(DEFAULT_AUTHORITY)
          .build();

  /**
   * Same limits as the element count threshold: default 2,000,000,000 and minimum 0. Neither
   * threshold sets supportedVersions or sits in an evaluator list; both reach only SERVER_PARAMS.
   */
  public static final NumericParamSpec SOLR_RELATION_COUNT_THRESHOLD =
      NumericParamSpec.builder()
          .templateName("navigator_solr_relation_count_threshold")
          .i18nKeyPrefix("config.navms.navigator_solr_relation_count_threshold")
          .defaultValue(2000000000L)
          .min(0L)
          .roleTypesToEmitFor(NAVMS)
          .authority(DEFAULT_AUTHORITY)
          .build();

  // ---------------------------------------------------------------------------------------------
  // The metadata server's own audit log.

  public static final BooleanParamSpec NAVMS_AUDIT_ENABLED =
      BooleanParamSpec.builder()
          .templateName("navigator_audit_enabled")
          .i18nKeyPrefix("config.navms.navigator_audit_enabled")
          .defaultValue(true)
          .roleTypesToEmitFor(NAVMS)
          .authority(DEFAULT_AUTHORITY)
          .build();

  /**
   * Built directly rather than through path(), so it has no supportedVersions property name. It is
   * a required LOG_DIR with a default, and, like the audit flag and size, it appears in no
   * evaluator list here.
   */
  public static final PathParamSpec NAVMS_AUDIT_LOG_DIR = PathParamSpec.builder()
      .templateName("audit_event_log_dir")
      .i18nKeyPrefix("config.navms.audit_event_log_dir")
      .pathType(PathParamSpec.PathType.LOG_DIR)
      .defaultValue("/var/log/wellerix-scm-navigator/audit")
      .required(true)
      .roleTypesToEmitFor(NAVMS)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /** Size, in megabytes, at which an audit log file is rolled. */
  public static final NumericParamSpec NAVMS_AUDIT_MAX_AUDIT_LOG_SIZE =
      NumericParamSpec.builder()
          .templateName("navigator_audit_log_max_file_size")
          .i18nKeyPrefix("config.navms.navigator_audit_log_max_file_size")
          .units(ParamUnits.MEGABYTES)
          .defaultValue(100L)
          .min(1L)
          .roleTypesToEmitFor(NAVMS)
          .authority(DEFAULT_AUTHORITY)
          .build();

  /**
   * Role-type safety valve for navigator.client.properties. The null feature is cast so that the
   * argument has a definite parameter type.
   */
  public static final ParamSpec<String> NAVMS_CLIENT_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(NAVMS, "navigator_client_config_safety_valve",
          "navigator.client.properties", (ProductState.Feature) null,
          DEFAULT_AUTHORITY);

  // ---------------------------------------------------------------------------------------------
  // Database.

  public static final StringParamSpec NAV_METASERVER_DATABASE_HOST =
      string("nav_metaserver_database_host", "nav.db.host")
          .i18nKeyPrefix("config.mgmt.database_host")
          .displayNameArguments(ROLE)
          .descriptionArguments(ROLE)
          .displayGroupKey(DatabaseParamSpecs.DATABASE_DISPLAY_GROUP)
          .autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
          .build();

  /** The database test-connection registry reads its DBType values and DB_TYPE label. */
  public static final EnumParamSpec<DatabaseParamSpecs.DBType> NAV_METASERVER_DATABASE_TYPE =
      DatabaseParamSpecs.databaseTypeBuilder("nav_metaserver_database_type", "nav.db.type",
          ImmutableSet.of(DatabaseParamSpecs.DBType.MYSQL, DatabaseParamSpecs.DBType.POSTGRESQL,
              DatabaseParamSpecs.DBType.ORACLE),
          DatabaseParamSpecs.DBType.MYSQL, AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
          .i18nKeyPrefix("config.mgmt.database_type")
          .displayNameArguments(ROLE)
          .descriptionArguments(ROLE)
          .required(true)
          .roleTypesToEmitFor(NAVMS)
          .authority(DEFAULT_AUTHORITY)
          .build();

  /**
   * Starts from string() but replaces the i18n prefix with the shared config.mgmt key, filled in
   * with ROLE. It also joins the database display group and the wizard, and defaults to navms.
   */
  public static final StringParamSpec NAV_METASERVER_DATABASE_NAME =
      string("nav_metaserver_database_name", "nav.db.name")
          .i18nKeyPrefix("config.mgmt.database_name")
          .displayNameArguments(ROLE)
          .descriptionArguments(ROLE)
          .displayGroupKey(DatabaseParamSpecs.DATABASE_DISPLAY_GROUP)
          .autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
          .defaultValue("navms")
          .build();

  /**
   * Same overrides as the database name, also defaulting to navms; host, name and user differ only
   * in template, property and default.
   */
  public static final StringParamSpec NAV_METASERVER_DATABASE_USER =
      string("nav_metaserver_database_user", "nav.db.user")
          .i18nKeyPrefix("config.mgmt.database_user")
          .displayNameArguments(ROLE)
          .descriptionArguments(ROLE)
          .displayGroupKey(DatabaseParamSpecs.DATABASE_DISPLAY_GROUP)
          .autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
          .defaultValue("navms")
          .build();

  /**
   * Built directly because password() returns a finished spec that could not take the display
   * group, wizard or ROLE arguments. It is still optional and written with the true evaluator
   * argument.
   */
  public static final PasswordParamSpec NAV_METASERVER_DATABASE_PASSWORD =
      PasswordParamSpec.builder()
          .templateName("nav_metaserver_database_password")
          .i18nKeyPrefix("config.mgmt.database_password")
          .displayNameArguments(ROLE)
          .descriptionArguments(ROLE)
          .displayGroupKey(DatabaseParamSpecs.DATABASE_DISPLAY_GROUP)
          .autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
          .supportedVersions("nav.db.password")
          .required(false)
          .roleTypesToEmitFor(NAVMS)
          .authority(DEFAULT_AUTHORITY)
          .build();

  // ---------------------------------------------------------------------------------------------
  // Cloud accounts.

  /** Account whose object store the metadata server extracts metadata from. */
  public static final ExternalAccountParamSpec EXTRACTION_EXTERNAL_ACCOUNT =
      ExternalAccountParamSpec.builder()
          .templateName("nav_extraction_external_account")
          .i18nKeyPrefix("config.navms.nav_extraction_external_account")
          .required(false)
          .accountTypes(ImmutableList.of(DbExternalAccountType.AWS_ACCESS_KEY_AUTH))
          .roleTypesToEmitFor(NAVMS)
          .authority(DEFAULT_AUTHORITY)
          .build();

  /** Account whose object store receives the metadata server's telemetry. */
  public static final ExternalAccountParamSpec TELEMETRY_EXTERNAL_ACCOUNT =
      ExternalAccountParamSpec.builder()
          .templateName("nav_telemetry_external_account")
          .i18nKeyPrefix("config.navms.nav_telemetry_external_account")
          .required(false)
          .accountTypes(ImmutableList.of(DbExternalAccountType.AWS_ACCESS_KEY_AUTH))
          .roleTypesToEmitFor(NAVMS)
          .authority(DEFAULT_AUTHORITY)
          .build();

  /**
   * Optional bucket name written with the server settings in SERVER_CONFIG. The telemetry
   * account's keys go through NAV_EXT_ACCOUNTS_EVALS instead.
   */
  public static final StringParamSpec NAV_TELEMETRY_BUCKET_NAME =
      string("nav_telemetry_bucket_name", "nav.telemetry.bucket.name").build();

  // ---------------------------------------------------------------------------------------------
  // Log events.

  public static final LogEventWhitelistParamSpec NAVMETASERVER_LOG_WHITELIST =
      MonitoringParams.logEventWhitelistBuilder(LogEventWhitelistDefaults.NAVMETASERVER_DEFAULT)
          .authority(DEFAULT_AUTHORITY).build();

  /** Writes the log event whitelist as event-filter-rules.json. */
  public static final ConfigEvaluator NAVMETASERVER_LOG_WHITELIST_EVALUATOR =
      new ParamSpecEvaluator<>(NAVMETASERVER_LOG_WHITELIST);

  // ---------------------------------------------------------------------------------------------
  // The files the role handler writes.

  /** log4j.properties of the metadata server, with its audit log appender. */
  public static final List<ConfigEvaluator> LOGGING_CONFIG =
      NavigatorConfigFileDefinitions.LOG4J_PROPERTIES;

  /** cloudera-navigator.properties: the server settings, each under its property name. */
  public static final List<ConfigEvaluator> SERVER_CONFIG = ImmutableList.<ConfigEvaluator>of(
      new ParamSpecEvaluator<>(NAV_INSTALL_DIR),
      new ParamSpecEvaluator<>(DATA_DIR),
      new ParamSpecEvaluator<>(SERVER_PORT),
      new ParamSpecEvaluator<>(NAVIGATOR_HDFS_KERBEROS_PRINC),
      new ParamSpecEvaluator<>(SSL_ENABLED),
      new ParamSpecEvaluator<>(KEYSTORE_PATH),
      new ParamSpecEvaluator<>(KEYSTORE_PASSWORD, true),
      new ParamSpecEvaluator<>(KEYSTORE_KEY_PASSWORD, true),
      new ParamSpecEvaluator<>(AUTH_BACKEND_ORDER),
      new ParamSpecEvaluator<>(EXTERNAL_AUTH_TYPE),
      new ParamSpecEvaluator<>(LDAP_URL),
      new ParamSpecEvaluator<>(LDAP_BIND_DN),
      new ParamSpecEvaluator<>(LDAP_BIND_PW, true),
      new ParamSpecEvaluator<>(NT_DOMAIN),
      new ParamSpecEvaluator<>(LDAP_DN_PATTERN),
      new ParamSpecEvaluator<>(LDAP_USER_SEARCH_BASE),
      new ParamSpecEvaluator<>(LDAP_USER_SEARCH_FILTER),
      new ParamSpecEvaluator<>(LDAP_GROUPS_SEARCH_FILTER),
      new ParamSpecEvaluator<>(SAML_METADATA),
      new ParamSpecEvaluator<>(SAML_KEYSTORE),
      new ParamSpecEvaluator<>(SAML_KEYSTORE_PASSWORD, true),
      new ParamSpecEvaluator<>(SAML_KEY_ALIAS),
      new ParamSpecEvaluator<>(SAML_KEY_PASSWORD, true),
      new ParamSpecEvaluator<>(NAV_TELEMETRY_BUCKET_NAME));

  /** cloudera-navigator-cm-auth.properties: how the metadata server reaches this server. */
  public static final List<ConfigEvaluator> CM_CONNECTION_INFO = ImmutableList.<ConfigEvaluator>of(
      new CMURLEvaluator("nav.cm.url"),
      new CMUserPasswordEvaluator("nav.cm.username", "nav.cm.password"));

  /** db.navms.properties: the metadata server's database. */
  public static final List<ConfigEvaluator> NAV_METASERVER_DB = ImmutableList.<ConfigEvaluator>of(
      new ParamSpecEvaluator<>(NAV_METASERVER_DATABASE_TYPE),
      new ParamSpecEvaluator<>(NAV_METASERVER_DATABASE_HOST),
      new ParamSpecEvaluator<>(NAV_METASERVER_DATABASE_NAME),
      new ParamSpecEvaluator<>(NAV_METASERVER_DATABASE_USER),
      new ParamSpecEvaluator<>(NAV_METASERVER_DATABASE_PASSWORD, true));

  /** cm-ext-accounts.properties: the credentials of the linked cloud accounts. */
  public static final List<ConfigEvaluator> NAV_EXT_ACCOUNTS_EVALS =
      ImmutableList.<ConfigEvaluator>of(
          new ExternalAccountEvaluator(EXTRACTION_EXTERNAL_ACCOUNT,
              ImmutableMap.<ParamSpec<?>, String>of(
                  ExternalAccountParams.AWS_ACCESS_KEY, "nav.extraction.aws_access_key",
                  ExternalAccountParams.AWS_SECRET_KEY, "nav.extraction.aws_secret_key")),
          new ExternalAccountEvaluator(TELEMETRY_EXTERNAL_ACCOUNT,
              ImmutableMap.<ParamSpec<?>, String>of(
                  ExternalAccountParams.AWS_ACCESS_KEY, "nav.telemetry.aws_access_key",
                  ExternalAccountParams.AWS_SECRET_KEY, "nav.telemetry.aws_secret_key")));

  /**
   * Gathers every spec declared above, including those with no evaluator: heap size, Java options,
   * KERBEROS_PRINC, the thresholds, the audit settings, the safety valve, the accounts and the
   * whitelist. A new spec must be added here as well as to its file list. The set is built last
   * because a field referenced before its initializer would still be null, and Guava's builder
   * rejects null with an exception. ImmutableSet keeps insertion order and silently drops a spec
   * added twice.
   */
  public static final Set<ParamSpec<?>> SERVER_PARAMS = ImmutableSet.<ParamSpec<?>>builder()
      .add(JAVA_HEAPSIZE)
      .add(JAVA_OPTS)
      .add(NAV_INSTALL_DIR)
      .add(DATA_DIR)
      .add(SERVER_PORT)
      .add(KERBEROS_PRINC)
      .add(NAVIGATOR_HDFS_KERBEROS_PRINC)
      .add(SSL_ENABLED)
      .add(KEYSTORE_PATH)
      .add(KEYSTORE_PASSWORD)
      .add(KEYSTORE_KEY_PASSWORD)
      .add(AUTH_BACKEND_ORDER)
      .add(EXTERNAL_AUTH_TYPE)
      .add(LDAP_URL)
      .add(LDAP_BIND_DN)
      .add(LDAP_BIND_PW)
      .add(NT_DOMAIN)
      .add(LDAP_DN_PATTERN)
      .add(LDAP_USER_SEARCH_BASE)
      .add(LDAP_USER_SEARCH_FILTER)
      .add(LDAP_GROUPS_SEARCH_FILTER)
      .add(SAML_METADATA)
      .add(SAML_KEYSTORE)
      .add(SAML_KEYSTORE_PASSWORD)
      .add(SAML_KEY_ALIAS)
      .add(SAML_KEY_PASSWORD)
      .add(SOLR_ELEMENT_COUNT_THRESHOLD)
      .add(SOLR_RELATION_COUNT_THRESHOLD)
      .add(NAVMS_AUDIT_ENABLED)
      .add(NAVMS_AUDIT_LOG_DIR)
      .add(NAVMS_AUDIT_MAX_AUDIT_LOG_SIZE)
      .add(NAVMS_CLIENT_CONFIG_SAFETY_VALVE)
      .add(NAV_METASERVER_DATABASE_HOST)
      .add(NAV_METASERVER_DATABASE_TYPE)
      .add(NAV_METASERVER_DATABASE_NAME)
      .add(NAV_METASERVER_DATABASE_USER)
      .add(NAV_METASERVER_DATABASE_PASSWORD)
      .add(EXTRACTION_EXTERNAL_ACCOUNT)
      .add(TELEMETRY_EXTERNAL_ACCOUNT)
      .add(NAV_TELEMETRY_BUCKET_NAME)
      .add(NAVMETASERVER_LOG_WHITELIST)
      .build();
}
