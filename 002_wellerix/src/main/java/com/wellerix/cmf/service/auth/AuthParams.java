/*
 * Declares the authentication service's parameter specs as static constants, each built once when
 * the class loads, either through a spec builder or a shared factory in CommonParamSpecs,
 * DatabaseParamSpecs or SSLParams. It then groups them into three immutable sets: service-wide,
 * authentication-server role and load-balancer role. Every spec in the two role sets carries the
 * ROLE_ADMIN authority, and the specs built here with roleTypesToEmitFor name the one role they
 * are emitted for. The five server safety valves come from one private helper that derives every
 * key from a section name. The class has no instances; callers read only the constants and the
 * sets.
 */
package com.wellerix.cmf.service.auth;

import com.google.common.collect.ImmutableSet;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.service.SSLParams;
import com.wellerix.cmf.service.auth.AuthServiceHandler.RoleNames;
import com.wellerix.cmf.service.config.AutoConfigWizard;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.CommandConstants;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.DatabaseParamSpecs;
import com.wellerix.cmf.service.config.EnumParamSpec;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecLabel;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.config.TLSCipherParamSpec;
import com.wellerix.cmf.service.config.TLSProtocolParamSpec;
import com.wellerix.cmf.service.config.XmlParagraphParamSpec;

import java.util.Set;

/**
 * Configuration of the authentication service: its database, administrator passwords and TLS
 * settings (service-wide), the authentication server role (port, JVM, logging, safety valves of
 * its configuration sections) and the httpd load balancer in front of the servers.
 */
public class AuthParams {

  /**
   * Joined with a template name to form an i18n key prefix; for example, "authsrv_port" gives
   * "config.auth.authsrv_port".
   */
  private static final String I18N_PREFIX = "config.auth.";
  /** The roles' settings are administrator settings, as the service handler's default. */
  private static final String ROLE_AUTHORITY = "ROLE_ADMIN";
  /**
   * Display group shared by the passwords and the load balancer's PEM files, so they appear
   * together with the security settings.
   */
  private static final String SECURITY_GROUP = "config.common.security.display_group";

  /** Whether the servers and the load balancer serve HTTPS. */
  public static final BooleanParamSpec ENABLE_TLS = SSLParams.sslEnabledBuilder(
      "Authentication Service")
      .templateName("auth_enable_tls")
      .supportedVersions("authsrv_enable_tls")
      .build();

  /**
   * Only MySQL, PostgreSQL and Oracle can be chosen, and the default is PostgreSQL. The default
   * port below is 5432, PostgreSQL's well-known port, so changing the default type leaves that
   * port in place.
   */
  public static final EnumParamSpec<DatabaseParamSpecs.DBType> DATABASE_TYPE =
      DatabaseParamSpecs.databaseType("authsrv_database_type", "authsrv_database_type",
          ImmutableSet.of(DatabaseParamSpecs.DBType.MYSQL, DatabaseParamSpecs.DBType.POSTGRESQL,
              DatabaseParamSpecs.DBType.ORACLE),
          DatabaseParamSpecs.DBType.POSTGRESQL, AutoConfigWizard.ADD_SERVICE_AND_EXPRESS);

  /**
   * Host of the database, with no default value, passed to the shared database factory like the
   * other database specs.
   */
  public static final StringParamSpec DATABASE_HOST =
      DatabaseParamSpecs.databaseHost("authsrv_database_host", null, true,
          AutoConfigWizard.ADD_SERVICE_AND_EXPRESS);

  /**
   * Defaults to 5432 to match the default database type.
   */
  public static final PortNumberParamSpec DATABASE_PORT =
      DatabaseParamSpecs.databasePort("authsrv_database_port", null, 5432L, true,
          AutoConfigWizard.ADD_SERVICE_AND_EXPRESS);

  /**
   * The database name defaults to "auth".
   */
  public static final StringParamSpec DATABASE_NAME =
      DatabaseParamSpecs.databaseName("authsrv_database_name", null, "auth", true,
          AutoConfigWizard.ADD_SERVICE_AND_EXPRESS);

  /**
   * The database user defaults to "auth". This factory takes the default as its second argument,
   * ahead of the supported-version key.
   */
  public static final StringParamSpec DATABASE_USER = DatabaseParamSpecs.databaseUser(
      "authsrv_database_user", "auth", "authsrv_database_user", true,
          AutoConfigWizard.ADD_SERVICE_AND_EXPRESS);

  /**
   * Built from the shared database password builder without further settings and listed only in
   * SERVICE_PARAMS.
   */
  public static final PasswordParamSpec DATABASE_PASSWORD = DatabaseParamSpecs.databasePasswordBuilder(
      "authsrv_database_password", "authsrv_database_password", true,
          AutoConfigWizard.ADD_SERVICE_AND_EXPRESS).build();

  /** Password of the administrator account that the server manages the realm with. */
  public static final PasswordParamSpec ADMIN_PASSWORD = PasswordParamSpec.builder()
      .templateName("authsrv_admin_password")
      .i18nKeyPrefix(I18N_PREFIX + "authsrv_admin_password")
      .supportedVersions("authsrv_admin_password")
      .displayGroupKey(SECURITY_GROUP)
      .build();

  /** Password of the account that the monitors log in with. */
  public static final PasswordParamSpec MONITOR_USER_PASSWORD = PasswordParamSpec.builder()
      .templateName("authsrv_monitor_user_password")
      .i18nKeyPrefix(I18N_PREFIX + "authsrv_monitor_user_password")
      .displayGroupKey(SECURITY_GROUP)
      .build();

  /**
   * The server role's keystore path comes from the shared SSL builder, labelled "Authentication
   * Server". Its supportedVersions key is the name under which the path reaches the server
   * configuration.
   */
  public static final PathParamSpec JKS_KEYSTORE_PATH =
      SSLParams.serverJksKeystorePathBuilder("Authentication Server")
          .supportedVersions("authsrv_keystore_path")
          .authority(ROLE_AUTHORITY)
          .build();

  /**
   * The keystore password belongs to the same role and authority as the keystore path above.
   */
  public static final PasswordParamSpec JKS_KEYSTORE_PASSWORD =
      SSLParams.serverJksKeystorePasswordBuilder("Authentication Server")
          .supportedVersions("authsrv_keystore_password")
          .authority(ROLE_AUTHORITY)
          .build();

  /**
   * The truststore the server uses as a client, labelled like the keystore.
   */
  public static final PathParamSpec JKS_TRUSTSTORE_PATH =
      SSLParams.clientJksTruststorePathBuilder("Authentication Server")
          .supportedVersions("authsrv_truststore_path")
          .authority(ROLE_AUTHORITY)
          .build();

  /**
   * The truststore password, listed in AUTHSVC_PARAMS with the three JKS specs above.
   */
  public static final PasswordParamSpec JKS_TRUSTSTORE_PASSWORD =
      SSLParams.clientJksTruststorePasswordBuilder("Authentication Server")
          .supportedVersions("authsrv_truststore_password")
          .authority(ROLE_AUTHORITY)
          .build();

  /**
   * The TLS protocol versions are service-wide, so every role of the service shares one value.
   */
  public static final TLSProtocolParamSpec TLS_PROTOS = SSLParams.tlsVersionBuilder()
      .supportedVersions("authsrv_tls_protocols")
      .build();

  /**
   * The TLS cipher list is service-wide like the protocols.
   */
  public static final TLSCipherParamSpec TLS_CIPHERS = SSLParams.tlsCipherBuilder()
      .supportedVersions("authsrv_tls_ciphers")
      .build();

  /** The load balancer's certificate, in PEM form for httpd. */
  public static final PathParamSpec PEM_CERT = PathParamSpec.builder()
      .templateName("auth_lb_ssl_certificate")
      .i18nKeyPrefix(I18N_PREFIX + "auth_lb_ssl_certificate")
      .supportedVersions("SSLCertificateFile")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
      .displayGroupKey(SECURITY_GROUP)
      .roleTypesToEmitFor(RoleNames.AUTH_LOAD_BALANCER)
      .label(ParamSpecLabel.TLS_CERT)
      .authority(ROLE_AUTHORITY)
      .build();

  /**
   * The private key matching PEM_CERT, emitted only for the load balancer under the
   * SSLCertificateKeyFile key.
   */
  public static final PathParamSpec PEM_PRIVATE_KEY = PathParamSpec.builder()
      .templateName("auth_lb_ssl_certificate_key")
      .i18nKeyPrefix(I18N_PREFIX + "auth_lb_ssl_certificate_key")
      .supportedVersions("SSLCertificateKeyFile")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
      .displayGroupKey(SECURITY_GROUP)
      .roleTypesToEmitFor(RoleNames.AUTH_LOAD_BALANCER)
      .label(ParamSpecLabel.TLS_PKEY)
      .authority(ROLE_AUTHORITY)
      .build();

  /** A file holding the pass phrase of the private key, if it has one. */
  public static final PathParamSpec PEM_SSL_PASSPHRASE_DIALOG = PathParamSpec.builder()
      .templateName("auth_lb_ssl_passphrase_file")
      .i18nKeyPrefix(I18N_PREFIX + "auth_lb_ssl_passphrase_file")
      .supportedVersions("SSLPassPhraseDialog")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
      .displayGroupKey(SECURITY_GROUP)
      .roleTypesToEmitFor(RoleNames.AUTH_LOAD_BALANCER)
      .label(ParamSpecLabel.TLS_PASSPHRASE)
      .authority(ROLE_AUTHORITY)
      .build();

  /** The HTTP(S) port of an authentication server. */
  public static final PortNumberParamSpec AUTHSRV_PORT = PortNumberParamSpec.builderForInboundPort()
      .templateName("authsrv_port")
      .i18nKeyPrefix(I18N_PREFIX + "authsrv_port")
      .supportedVersions("authsrv_port")
      .roleTypesToEmitFor(RoleNames.AUTHSERVER)
      .defaultValue(7190L)
      .required(true)
      .authority(ROLE_AUTHORITY)
      .build();

  /**
   * The default heap is 1024L * 1024 * 1024 = 1073741824 bytes (1 GiB). The leading 1024L makes
   * the product a long.
   */
  public static final MemoryParamSpec AUTHSRV_JAVA_HEAPSIZE =
      CommonParamSpecs.javaHeapSizeParamSpecBuilder("Authentication Server",
          "authsrv_java_heapsize", 1024L * 1024 * 1024).authority(ROLE_AUTHORITY).build();

  /**
   * Defaults to the empty string, so no extra JVM options are added unless set.
   */
  public static final StringParamSpec AUTHSRV_JAVA_OPTS =
      CommonParamSpecs.javaAdditionalOptionsBuilder("Authentication Server", "authsrv_java_opts")
          .defaultValue("").authority(ROLE_AUTHORITY).build();

  /**
   * The server's log directory defaults to /var/log/auth-server and is emitted under the
   * "authsrv_log_dir" key.
   */
  public static final PathParamSpec AUTHSRV_LOG_DIR =
      CommonParamSpecs.cmLogDirBuilder(RoleNames.AUTHSERVER)
          .templateName("authsrv_log_dir")
          .supportedVersions("authsrv_log_dir")
          .defaultValue("/var/log/auth-server")
          .authority(ROLE_AUTHORITY)
          .build();

  /**
   * The log threshold comes from the shared builder, given its own template and supported-version
   * key.
   */
  public static final StringEnumParamSpec AUTHSRV_LOG_THRESHOLD =
      CommonParamSpecs.logThresholdParamSpecBuilder("Authentication Server")
          .templateName("authsrv_log_threshold")
          .supportedVersions("authsrv_log_threshold")
          .authority(ROLE_AUTHORITY)
          .build();

  /**
   * Each safety valve below differs only in its section name; the helper turns "logging" into the
   * key "authsrv_logging_safety_valve".
   */
  public static final XmlParagraphParamSpec AUTHSRV_LOGGING_SAFETY_VALVE =
      authServerSafetyValve("logging");

  public static final XmlParagraphParamSpec AUTHSRV_DATABASE_SAFETY_VALVE =
      authServerSafetyValve("database");

  /**
   * The section "ha" gives "authsrv_ha_safety_valve".
   */
  public static final XmlParagraphParamSpec AUTHSRV_HA_SAFETY_VALVE = authServerSafetyValve("ha");

  public static final XmlParagraphParamSpec AUTHSRV_INTERFACES_SAFETY_VALVE =
      authServerSafetyValve("interfaces");

  public static final XmlParagraphParamSpec AUTHSRV_SOCKET_SAFETY_VALVE =
      authServerSafetyValve("socket");

  /** The port the load balancer listens on (httpd Listen). */
  public static final PortNumberParamSpec AUTH_LB_PORT = PortNumberParamSpec.builderForInboundPort()
      .templateName("auth_lb_port")
      .i18nKeyPrefix(I18N_PREFIX + "auth_lb_port")
      .supportedVersions("Listen")
      .roleTypesToEmitFor(RoleNames.AUTH_LOAD_BALANCER)
      .defaultValue(7191L)
      .required(true)
      .authority(ROLE_AUTHORITY)
      .build();

  /**
   * Unlike the server's log directory, this one sets no supportedVersions key.
   */
  public static final PathParamSpec AUTH_LB_LOG_DIR =
      CommonParamSpecs.cmLogDirBuilder(RoleNames.AUTH_LOAD_BALANCER)
          .templateName("auth_lb_log_dir")
          .defaultValue("/var/log/auth-load-balancer")
          .authority(ROLE_AUTHORITY)
          .build();

  /**
   * The default is 128L * 1024 * 1024 = 134217728 bytes (128 MiB).
   */
  public static final MemoryParamSpec AUTH_LB_NON_JAVA_MEMORY = CommonParamSpecs.nonJavaMemoryBuilder(
      "Load Balancer", "auth_lb_non_java_memory_bytes", 128L * 1024 * 1024)
      .authority(ROLE_AUTHORITY)
      .build();

  /**
   * Like the load balancer's log directory, this threshold sets only a template name and no
   * supportedVersions key.
   */
  public static final StringEnumParamSpec AUTH_LB_LOG_THRESHOLD =
      CommonParamSpecs.logThresholdParamSpecBuilder("Authentication Load Balancer")
          .templateName("auth_lb_log_threshold")
          .authority(ROLE_AUTHORITY)
          .build();

  /** Lines added to the load balancer's httpd.conf. */
  public static final ParamSpec<String> AUTH_LB_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(RoleNames.AUTH_LOAD_BALANCER,
          "auth_lb_safety_valve", "httpd.conf", (ProductState.Feature) null, ROLE_AUTHORITY);

  /**
   * The process user and group come from CommandConstants and are listed with the service-wide
   * parameters, so all roles of the service share them.
   */
  public static final StringParamSpec AUTH_PROCESS_USER_NAME = CommonParamSpecs.processUserName(CommandConstants.SCM_USER);

  public static final StringParamSpec AUTH_PROCESS_GROUP_NAME = CommonParamSpecs.processGroupName(CommandConstants.SCM_GROUP);

  /** The service-wide parameters. */
  public static final Set<ParamSpec<?>> SERVICE_PARAMS = ImmutableSet.<ParamSpec<?>>of(
      AUTH_PROCESS_USER_NAME, AUTH_PROCESS_GROUP_NAME,
      ENABLE_TLS,
      DATABASE_TYPE,
      DATABASE_HOST,
      DATABASE_PORT,
      DATABASE_NAME,
      DATABASE_USER,
      DATABASE_PASSWORD,
      ADMIN_PASSWORD,
      MONITOR_USER_PASSWORD,
      TLS_PROTOS,
      TLS_CIPHERS);

  /** The parameters of the authentication server role. */
  public static final Set<ParamSpec<?>> AUTHSVC_PARAMS = ImmutableSet.<ParamSpec<?>>of(
      AUTHSRV_PORT,
      AUTHSRV_JAVA_HEAPSIZE,
      AUTHSRV_JAVA_OPTS,
      AUTHSRV_LOG_DIR,
      AUTHSRV_LOG_THRESHOLD,
      JKS_KEYSTORE_PATH,
      JKS_KEYSTORE_PASSWORD,
      JKS_TRUSTSTORE_PATH,
      JKS_TRUSTSTORE_PASSWORD,
      AUTHSRV_LOGGING_SAFETY_VALVE,
      AUTHSRV_DATABASE_SAFETY_VALVE,
      AUTHSRV_HA_SAFETY_VALVE,
      AUTHSRV_INTERFACES_SAFETY_VALVE,
      AUTHSRV_SOCKET_SAFETY_VALVE);

  /** The parameters of the load balancer role. */
  public static final Set<ParamSpec<?>> AUTH_LB_PARAMS = ImmutableSet.<ParamSpec<?>>of(
      AUTH_LB_PORT,
      AUTH_LB_LOG_DIR,
      AUTH_LB_NON_JAVA_MEMORY,
      AUTH_LB_LOG_THRESHOLD,
      AUTH_LB_SAFETY_VALVE,
      PEM_CERT,
      PEM_PRIVATE_KEY,
      PEM_SSL_PASSPHRASE_DIALOG);

  /** A safety valve for one section of the server's configuration (authsrv_<section>_safety_valve). */
  private static XmlParagraphParamSpec authServerSafetyValve(String section) {
    // For example, "socket" gives "authsrv_socket_safety_valve", used as the template name and the
    // supported version, and with I18N_PREFIX as the i18n key prefix.
    String name = "authsrv_" + section + "_safety_valve";
    // Each valve is an advanced, server-only setting that is flagged as a safety valve and carries
    // the admin authority.
    return XmlParagraphParamSpec.builder()
        .templateName(name)
        .i18nKeyPrefix(I18N_PREFIX + name)
        .supportedVersions(name)
        .displayGroupKey(CommonParamSpecs.ADVANCED_DISPLAY_GROUP)
        .roleTypesToEmitFor(RoleNames.AUTHSERVER)
        .safetyValve(true)
        .authority(ROLE_AUTHORITY)
        .build();
  }

  /**
   * The private constructor keeps the class a holder of constants.
   */
  private AuthParams() {
  }
}
