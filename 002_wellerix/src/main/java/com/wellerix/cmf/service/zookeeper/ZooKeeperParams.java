/*
 * Builds every ZooKeeper setting once, at class initialization, as an immutable spec from a fluent
 * builder or a shared factory in CommonParamSpecs or MonitoringParams. Each spec carries a
 * template name and a message-key prefix; server-level specs are also limited to the server role
 * type through SERVER, while service-level ones name no role type. Static fields initialize in
 * textual order, so SERVER must stay above the specs that read it and the two collections must
 * stay below every spec they hold. Each spec declared here belongs to exactly one of the two
 * collections, and the class is never instantiated.
 */
package com.wellerix.cmf.service.zookeeper;

import com.google.common.collect.ImmutableSet;
import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.LogEventWhitelistDefaults;
import com.wellerix.cmf.service.config.LogEventWhitelistParamSpec;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler.RoleNames;

import java.util.Set;

/**
 * Declarative ZooKeeper configuration specs: the service-wide settings (security, TLS) and the
 * settings of the ZooKeeper Server role (zoo.cfg values, ports, JMX, heap and directories). They
 * are collected in SERVICE_PARAMS and SERVER_PARAMS, which the handlers serve.
 */
public class ZooKeeperParams {

  /**
   * Name of the server configuration file; the safety-valve spec below takes it so that its
   * free-form lines are aimed at this file. It is public and a compile-time constant.
   */
  public static final String ZOO_CFG = "zoo.cfg";

  /**
   * Display name of the role, handed to the shared CommonParamSpecs factories for the heap size,
   * the Java options and the log directory. As a compile-time constant it is inlined, so its
   * position among the static fields does not matter.
   */
  private static final String SERVER_NAME = "ZooKeeper Server";

  /**
   * The role types that server-level specs are emitted for, passed to each roleTypesToEmitFor
   * call. Unlike SERVER_NAME it is not a compile-time constant, so it must stay declared above
   * those specs: moved below them, they would read it while it is still null during static
   * initialization.
   */
  private static final Set<RoleNames> SERVER = ImmutableSet.of(RoleNames.SERVER);

  // ---- Service-wide settings ----

  /** Whether clients and servers authenticate through Kerberos (SASL). */
  public static final BooleanParamSpec ZOOKEEPER_ENABLE_SECURITY =
      BooleanParamSpec.builder()
          .templateName("enableSecurity")
          .i18nKeyPrefix("config.zookeeper.service.enableSecurity")
          .defaultValue(false)
          .build();

  /** Short name of the Kerberos principal of the ZooKeeper servers. */
  public static final StringParamSpec ZOOKEEPER_KERBEROS_PRINC =
      StringParamSpec.builder()
          .templateName(CommonParamSpecs.KERBEROS_PRINC_KEY)
          .i18nKeyPrefix("config.zookeeper.service.zookeeper_principal_name")
          .defaultValue("zookeeper")
          .required(true)
          .build();

  /** Whether the servers of the quorum authenticate each other through SASL. */
  public static final BooleanParamSpec ZOOKEEPER_QUORUM_AUTH_ENABLE_SASL =
      BooleanParamSpec.builder()
          .templateName("quorum_auth_enable_sasl")
          .i18nKeyPrefix("config.zookeeper.service.quorum_auth_enable_sasl")
          .supportedVersions("quorum.auth.enableSasl", Constants.SERVICE_VERSIONS_SINCE_CDH5_11_0)
          .defaultValue(false)
          .build();

  /** Whether the servers accept TLS connections from clients on the secure client port. */
  public static final BooleanParamSpec ZOOKEEPER_TLS_ENABLED =
      BooleanParamSpec.builder()
          .templateName("zookeeper_tls_enabled")
          .i18nKeyPrefix("config.zookeeper.service.zookeeper_tls_enabled")
          .defaultValue(false)
          .build();

  /**
   * Optional path of the keystore for server TLS, typed as a local data file. It has
   * required(false) and no default value, so the spec holds nothing until a path is configured.
   */
  public static final PathParamSpec ZOOKEEPER_TLS_KEYSTORE =
      PathParamSpec.builder()
          .templateName("zookeeper_tls_keystore")
          .i18nKeyPrefix("config.zookeeper.service.zookeeper_tls_keystore")
          .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
          .required(false)
          .build();

  /**
   * Password of the keystore above; like the path it is optional with no default, and it is a
   * PasswordParamSpec rather than a StringParamSpec.
   */
  public static final PasswordParamSpec ZOOKEEPER_TLS_KEYSTORE_PASSWORD =
      PasswordParamSpec.builder()
          .templateName("zookeeper_tls_keystore_password")
          .i18nKeyPrefix("config.zookeeper.service.zookeeper_tls_keystore_password")
          .required(false)
          .build();

  /**
   * Truststore counterpart of the keystore path, with the same local-data-file path type and the
   * same optional, no-default rule.
   */
  public static final PathParamSpec ZOOKEEPER_TLS_TRUSTSTORE =
      PathParamSpec.builder()
          .templateName("zookeeper_tls_truststore")
          .i18nKeyPrefix("config.zookeeper.service.zookeeper_tls_truststore")
          .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
          .required(false)
          .build();

  /**
   * Password of the truststore; optional with no default, like the keystore password.
   */
  public static final PasswordParamSpec ZOOKEEPER_TLS_TRUSTSTORE_PASSWORD =
      PasswordParamSpec.builder()
          .templateName("zookeeper_tls_truststore_password")
          .i18nKeyPrefix("config.zookeeper.service.zookeeper_tls_truststore_password")
          .required(false)
          .build();

  // ---- ZooKeeper Server settings ----

  /** The server's id in the quorum (myid); assigned on role creation, unique in the service. */
  public static final NumericParamSpec SERVER_ID =
      NumericParamSpec.builder()
          .templateName("serverId")
          .i18nKeyPrefix("config.zookeeper.server.serverId")
          .roleTypesToEmitFor(SERVER)
          .required(false)
          .min(1L)
          .max(255L)
          .build();

  /**
   * Inbound client port with default 2181. Its supportedVersions call passes only a property name,
   * while QUORUM_PORT and ELECTION_PORT make no such call. The port defaults in this class (2181,
   * 2182, 3181, 4181 and 9010) are pairwise distinct.
   */
  public static final PortNumberParamSpec CLIENT_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .templateName("clientPort")
          .i18nKeyPrefix("config.zookeeper.server.clientPort")
          .supportedVersions("clientPort")
          .roleTypesToEmitFor(SERVER)
          .defaultValue(2181L)
          .displayGroupKey(CommonParamSpecs.PORTS_ADDRESSES_DISPLAY_GROUP)
          .build();

  /** Port of TLS client connections, used when ZOOKEEPER_TLS_ENABLED is set. */
  public static final PortNumberParamSpec SECURE_CLIENT_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .templateName("secureClientPort")
          .i18nKeyPrefix("config.zookeeper.server.secureClientPort")
          .supportedVersions("secureClientPort")
          .roleTypesToEmitFor(SERVER)
          .defaultValue(2182L)
          .displayGroupKey(CommonParamSpecs.PORTS_ADDRESSES_DISPLAY_GROUP)
          .build();

  /** Port on which followers connect to the leader. */
  public static final PortNumberParamSpec QUORUM_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .templateName("quorumPort")
          .i18nKeyPrefix("config.zookeeper.server.quorumPort")
          .roleTypesToEmitFor(SERVER)
          .defaultValue(3181L)
          .displayGroupKey(CommonParamSpecs.PORTS_ADDRESSES_DISPLAY_GROUP)
          .build();

  /** Port used for leader election. */
  public static final PortNumberParamSpec ELECTION_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .templateName("electionPort")
          .i18nKeyPrefix("config.zookeeper.server.electionPort")
          .roleTypesToEmitFor(SERVER)
          .defaultValue(4181L)
          .displayGroupKey(CommonParamSpecs.PORTS_ADDRESSES_DISPLAY_GROUP)
          .build();

  /** Directory of the snapshots (and of myid); passed to zkserver.sh. */
  public static final PathParamSpec DATA_DIR =
      PathParamSpec.builder()
          .templateName("dataDir")
          .i18nKeyPrefix("config.zookeeper.server.dataDir")
          .supportedVersions("dataDir")
          .roleTypesToEmitFor(SERVER)
          .defaultValue("/var/lib/zookeeper")
          .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
          .mode(0755)
          .build();

  /** Directory of the transaction log. */
  public static final PathParamSpec DATA_LOG_DIR =
      PathParamSpec.builder()
          .templateName("dataLogDir")
          .i18nKeyPrefix("config.zookeeper.server.dataLogDir")
          .supportedVersions("dataLogDir")
          .roleTypesToEmitFor(SERVER)
          .defaultValue("/var/lib/zookeeper")
          .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
          .mode(0755)
          .build();

  /** Whether the server creates a missing data directory itself on start. */
  public static final BooleanParamSpec ZOOKEEPER_DATADIR_AUTOCREATE =
      BooleanParamSpec.builder()
          .templateName("zookeeper_datadir_autocreate")
          .i18nKeyPrefix("config.zookeeper.server.zookeeper_datadir_autocreate")
          .roleTypesToEmitFor(SERVER)
          .defaultValue(false)
          .build();

  /** Longest session timeout the server grants to a client. */
  public static final NumericParamSpec MAX_SESSION_TIMEOUT =
      NumericParamSpec.builder()
          .templateName("maxSessionTimeout")
          .i18nKeyPrefix("config.zookeeper.server.maxSessionTimeout")
          .supportedVersions("maxSessionTimeout")
          .roleTypesToEmitFor(SERVER)
          .units(ParamUnits.MILLISECONDS)
          .defaultValue(40000L)
          .min(1L)
          .build();

  /** Hours between purges of old snapshots and logs; 0 disables the purge. */
  public static final NumericParamSpec AUTOPURGE_INTERVAL =
      NumericParamSpec.builder()
          .templateName("autopurgeInterval")
          .i18nKeyPrefix("config.zookeeper.server.autopurgeInterval")
          .supportedVersions("autopurge.purgeInterval")
          .roleTypesToEmitFor(SERVER)
          .units(ParamUnits.HOURS)
          .defaultValue(24L)
          .min(0L)
          .build();

  /** Largest data size of a znode; servers and clients must agree on it. */
  public static final NumericParamSpec JUTE_MAX_BUFFER =
      NumericParamSpec.builder()
          .templateName("jute_maxbuffer")
          .i18nKeyPrefix("config.zookeeper.server.jute_maxbuffer")
          .supportedVersions("jute.maxbuffer")
          .roleTypesToEmitFor(SERVER)
          .units(ParamUnits.BYTES)
          .defaultValue(0xfffffL)
          .min(1L)
          .build();

  /**
   * The factory gets the role name, the template key and 1024 * 1024 * 1024L: the first product is
   * the int 1,048,576, and multiplying by the long 1024L gives 1,073,741,824 (2^30) as a long,
   * with no int overflow. roleTypesToEmitFor is applied to the returned builder before build,
   * limiting the spec to the server role.
   */
  public static final MemoryParamSpec SERVER_JAVA_HEAPSIZE =
      CommonParamSpecs.javaHeapSizeParamSpecBuilder(SERVER_NAME,
          "zookeeper_server_java_heapsize", 1024 * 1024 * 1024L)
          .roleTypesToEmitFor(SERVER)
          .build();

  /**
   * Taken straight from the shared factory with the role name and a template key; unlike the heap
   * spec, no roleTypesToEmitFor call is made on it here.
   */
  public static final StringParamSpec ZOOKEEPER_SERVER_JAVA_OPTS =
      CommonParamSpecs.javaAdditionalOptions(SERVER_NAME, "zk_server_java_opts");

  /**
   * Shared log-directory factory with a default path and mode 0755, an octal literal in Java
   * (owner read, write and execute; group and others read and execute), the same mode the data
   * directory specs use.
   */
  public static final PathParamSpec SERVER_LOG_DIR =
      CommonParamSpecs.hadoopLogDirectory(SERVER_NAME, "zk_server_log_dir",
          "/var/log/zookeeper", 0755);

  /** Extra lines of zoo.cfg. */
  public static final ParamSpec<String> ZOOKEEPER_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(RoleNames.SERVER,
          "zookeeper_config_safety_valve", ZOO_CFG);

  // ---- JMX of the ZooKeeper Server ----

  /** Whether the server opens a remote JMX agent; the monitoring reads the server through it. */
  public static final BooleanParamSpec ENABLE_JMX_AGENT =
      BooleanParamSpec.builder()
          .templateName("enable_jmx_agent")
          .i18nKeyPrefix("config.zookeeper.server.enable_jmx_agent")
          .roleTypesToEmitFor(SERVER)
          .defaultValue(true)
          .required(true)
          .build();

  /**
   * Required switch for authentication on the JMX agent, off by default; the read-only and
   * read-write user and password specs below hold the credentials.
   */
  public static final BooleanParamSpec ENABLE_JMX_AUTHENTICATION =
      BooleanParamSpec.builder()
          .templateName("enable_jmx_authentication")
          .i18nKeyPrefix("config.zookeeper.server.enable_jmx_authentication")
          .roleTypesToEmitFor(SERVER)
          .defaultValue(false)
          .required(true)
          .build();

  /**
   * Inbound port of the JMX agent, default 9010, grouped with the other ports for display.
   */
  public static final PortNumberParamSpec JMX_AGENT_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .templateName("server_jmx_agent_port")
          .i18nKeyPrefix("config.zookeeper.server.server_jmx_agent_port")
          .roleTypesToEmitFor(SERVER)
          .defaultValue(9010L)
          .displayGroupKey(CommonParamSpecs.PORTS_ADDRESSES_DISPLAY_GROUP)
          .build();

  /**
   * RMI port of the JMX agent. Unset, the agent port serves RMI too; 0 or less leaves the RMI
   * port to the JVM.
   */
  public static final PortNumberParamSpec JMX_RMI_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .templateName("server_jmx_rmi_port")
          .i18nKeyPrefix("config.zookeeper.server.server_jmx_rmi_port")
          .roleTypesToEmitFor(SERVER)
          .allowZero(true)
          .required(false)
          .displayGroupKey(CommonParamSpecs.PORTS_ADDRESSES_DISPLAY_GROUP)
          .build();

  /**
   * Required switch for TLS on the JMX connection, off by default.
   */
  public static final BooleanParamSpec JMX_TLS_ENABLED =
      BooleanParamSpec.builder()
          .templateName("jmx_tls_enabled")
          .i18nKeyPrefix("config.zookeeper.server.jmx_tls_enabled")
          .roleTypesToEmitFor(SERVER)
          .defaultValue(false)
          .required(true)
          .build();

  /**
   * Whether JMX over TLS also demands client authentication; off by default, and unlike the other
   * JMX switches it is not marked required.
   */
  public static final BooleanParamSpec JMX_TLS_CLIENT_AUTH_ENABLED =
      BooleanParamSpec.builder()
          .templateName("jmx_tls_client_auth_enabled")
          .i18nKeyPrefix("config.zookeeper.server.jmx_tls_client_auth_enabled")
          .roleTypesToEmitFor(SERVER)
          .defaultValue(false)
          .build();

  /** JMX user with read-only access (jmxremote.access), with its password (jmxremote.password). */
  public static final StringParamSpec JMX_PASSWD_FILE_AUTH_READONLY_USER =
      StringParamSpec.builder()
          .templateName("jmx_passwd_file_readonly_user")
          .i18nKeyPrefix("config.zookeeper.server.jmx_passwd_file_readonly_user")
          .roleTypesToEmitFor(SERVER)
          .defaultValue("monitorRole")
          .build();

  /**
   * Password of the read-only JMX user; optional with no default, while the user name itself
   * defaults to monitorRole.
   */
  public static final PasswordParamSpec JMX_PASSWD_FILE_AUTH_READONLY_USER_PASSWORD =
      PasswordParamSpec.builder()
          .templateName("jmx_passwd_file_readonly_user_password")
          .i18nKeyPrefix("config.zookeeper.server.jmx_passwd_file_readonly_user_password")
          .roleTypesToEmitFor(SERVER)
          .required(false)
          .build();

  /** JMX user with read-write access, with its password. */
  public static final StringParamSpec JMX_PASSWD_FILE_AUTH_READWRITE_USER =
      StringParamSpec.builder()
          .templateName("jmx_passwd_file_readwrite_user")
          .i18nKeyPrefix("config.zookeeper.server.jmx_passwd_file_readwrite_user")
          .roleTypesToEmitFor(SERVER)
          .defaultValue("controlRole")
          .build();

  /**
   * Password of the read-write JMX user; optional with no default, while the user name itself
   * defaults to controlRole.
   */
  public static final PasswordParamSpec JMX_PASSWD_FILE_AUTH_READWRITE_USER_PASSWORD =
      PasswordParamSpec.builder()
          .templateName("jmx_passwd_file_readwrite_user_password")
          .i18nKeyPrefix("config.zookeeper.server.jmx_passwd_file_readwrite_user_password")
          .roleTypesToEmitFor(SERVER)
          .required(false)
          .build();

  /**
   * Process user name spec from the shared factory, given zookeeper, the same string as the
   * default Kerberos principal name above.
   */
  public static final StringParamSpec ZOOKEEPER_PROCESS_USER_NAME = CommonParamSpecs.processUserName("zookeeper");

  /**
   * Group counterpart of the process user spec, also given zookeeper.
   */
  public static final StringParamSpec ZOOKEEPER_PROCESS_GROUP_NAME = CommonParamSpecs.processGroupName("zookeeper");

  /**
   * Log-event whitelist built by MonitoringParams from the server's default whitelist; it belongs
   * to SERVER_PARAMS, while the process user and group belong to SERVICE_PARAMS.
   */
  public static final LogEventWhitelistParamSpec ZOOKEEPER_SERVER_LOG_WHITELIST =
      MonitoringParams.logEventWhitelist(LogEventWhitelistDefaults.ZOOKEEPER_SERVER_DEFAULT);

  /**
   * The ten service-wide specs. ImmutableSet.of throws NullPointerException on a null element and
   * keeps one entry for duplicates, so this field must follow every spec it names, and listing a
   * spec twice leaves it once.
   */
  public static final Set<ParamSpec<?>> SERVICE_PARAMS = ImmutableSet.<ParamSpec<?>>of(
      ZOOKEEPER_PROCESS_USER_NAME, ZOOKEEPER_PROCESS_GROUP_NAME,
      ZOOKEEPER_ENABLE_SECURITY,
      ZOOKEEPER_KERBEROS_PRINC,
      ZOOKEEPER_QUORUM_AUTH_ENABLE_SASL,
      ZOOKEEPER_TLS_ENABLED,
      ZOOKEEPER_TLS_KEYSTORE,
      ZOOKEEPER_TLS_KEYSTORE_PASSWORD,
      ZOOKEEPER_TLS_TRUSTSTORE,
      ZOOKEEPER_TLS_TRUSTSTORE_PASSWORD);

  /**
   * The twenty-six server-level specs, in insertion order as ImmutableSet keeps it. A spec
   * declared above but added neither here nor to SERVICE_PARAMS belongs to neither collection.
   */
  public static final Set<ParamSpec<?>> SERVER_PARAMS = ImmutableSet.<ParamSpec<?>>of(
      SERVER_ID,
      CLIENT_PORT,
      SECURE_CLIENT_PORT,
      QUORUM_PORT,
      ELECTION_PORT,
      DATA_DIR,
      DATA_LOG_DIR,
      ZOOKEEPER_DATADIR_AUTOCREATE,
      MAX_SESSION_TIMEOUT,
      AUTOPURGE_INTERVAL,
      JUTE_MAX_BUFFER,
      SERVER_JAVA_HEAPSIZE,
      ZOOKEEPER_SERVER_JAVA_OPTS,
      SERVER_LOG_DIR,
      ZOOKEEPER_CONFIG_SAFETY_VALVE,
      ENABLE_JMX_AGENT,
      ENABLE_JMX_AUTHENTICATION,
      JMX_AGENT_PORT,
      JMX_RMI_PORT,
      JMX_TLS_ENABLED,
      JMX_TLS_CLIENT_AUTH_ENABLED,
      JMX_PASSWD_FILE_AUTH_READONLY_USER,
      JMX_PASSWD_FILE_AUTH_READONLY_USER_PASSWORD,
      JMX_PASSWD_FILE_AUTH_READWRITE_USER,
      JMX_PASSWD_FILE_AUTH_READWRITE_USER_PASSWORD,
      ZOOKEEPER_SERVER_LOG_WHITELIST);

  /**
   * Private and empty: the class holds only static members, so no instance is made.
   */
  private ZooKeeperParams() {
  }
}
