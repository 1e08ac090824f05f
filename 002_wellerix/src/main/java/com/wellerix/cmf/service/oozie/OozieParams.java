/*
 * Declares the Oozie settings as static constants. Most are builder chains; the rest come from
 * small private helpers that apply the shared parts (an i18n prefix made from the template name,
 * emitting for OOZIE_SERVER, minimum values) and take only name, property and default from the
 * caller. Defaults that depend on the release are ImmutableRangeMaps keyed by Release. Static
 * fields initialize in textual order, so the three sets at the end, which group the constants into
 * service settings, server-role settings and settings shared across servers, must stay below every
 * field they list. The helpers read no static field of this class, so initializers placed above
 * their declarations can call them.
 */
package com.wellerix.cmf.service.oozie;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.config.AutoConfigWizard;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.DatabaseParamSpecs;
import com.wellerix.cmf.service.config.DatabaseParamSpecs.DBType;
import com.wellerix.cmf.service.config.EnumParamSpec;
import com.wellerix.cmf.service.config.HostPortParamSpec;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecLabel;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.ServiceTypeParamSpec;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.oozie.OozieServiceHandler.RoleNames;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;

import java.util.List;
import java.util.Set;

/**
 * The parameters of the Oozie service and its Oozie Server role. Each field describes one setting
 * of oozie-site.xml or of the server's environment: template name, property name, default and
 * the releases that support it.
 */
public class OozieParams {

  /**
   * Used only as the target file of OOZIE_CONFIG_SAFETY_VALVE near the end.
   */
  private static final String OOZIE_SITE_XML = "oozie-site.xml";

  // ---- Dependencies on other services.

  public static final ServiceTypeParamSpec MAPREDUCE_YARN = ServiceTypeParamSpec.builder()
      .i18nKeyPrefix("config.oozie.mapreduce_yarn_service")
      .templateName("mapreduce_yarn_service")
      .required(true)
      .addServiceType("MAPREDUCE")
      .addServiceType("YARN")
      .build();

  /** The ZooKeeper service the Oozie Servers coordinate through when highly available. */
  public static final ServiceTypeParamSpec ZOOKEEPER = ServiceTypeParamSpec.builder()
      .i18nKeyPrefix("config.oozie.zookeeper_service")
      .templateName("zookeeper_service")
      .required(false)
      .addServiceType("ZOOKEEPER")
      .build();

  /** The Hive service whose HCatalog tables coordinators may wait on; from CDH 5.1. */
  public static final ServiceTypeParamSpec HIVE = ServiceTypeParamSpec.builder()
      .i18nKeyPrefix("config.oozie.hive_service")
      .templateName("hive_service")
      .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH5_1_0)
      .required(false)
      .addServiceType("HIVE")
      .build();

  /** The Spark service whose client configuration Spark actions use; from CDH 5.4. */
  public static final ServiceTypeParamSpec SPARK_ON_YARN = ServiceTypeParamSpec.builder()
      .i18nKeyPrefix("config.oozie.spark_on_yarn_service")
      .templateName("spark_on_yarn_service")
      .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH5_4_0)
      .required(false)
      .addServiceType("SPARK_ON_YARN")
      .build();

  // ---- Plugins (oozie.services.ext).

  /** The services that highly available Oozie Servers need, CDH 5.0 to 5.3. */
  public static final List<String> OOZIE5_TO_5_3_HA_PLUGINS = ImmutableList.of(
      "org.apache.oozie.service.ZKLocksService",
      "org.apache.oozie.service.ZKXLogStreamingService",
      "org.apache.oozie.service.ZKJobsConcurrencyService");

  /** The services that highly available Oozie Servers need from CDH 5.4 on. */
  public static final List<String> OOZIE_HA_PLUGINS = ImmutableList.<String>builder()
      .addAll(OOZIE5_TO_5_3_HA_PLUGINS)
      .add("org.apache.oozie.service.ZKUUIDService")
      .build();

  /**
   * Starts empty. maxLen is set to Integer.MAX_VALUE, in effect no cap, as on every list spec in
   * this class, so long class lists fit.
   */
  public static final StringListParamSpec OOZIE_PLUGINS = StringListParamSpec.builder()
      .templateName("oozie_plugins_list")
      .i18nKeyPrefix("config.oozie.oozie_plugins_list")
      .supportedVersions("oozie.services.ext")
      .roleTypesToEmitFor(RoleNames.OOZIE_SERVER)
      .defaultValue(ImmutableList.<String>of())
      .maxLen(Integer.MAX_VALUE)
      .build();

  /**
   * This field and the next are blank finals: the static block below must assign each exactly
   * once, or the class does not compile.
   */
  public static final StringListParamSpec OOZIE_EXECUTOR_EXTENSION_CLASSES;
  public static final StringListParamSpec OOZIE_WORKFLOW_EXTENSION_SCHEMAS;
  static {
    // The five executors that every release gets; the map below adds a sixth from CDH5_2_0 on.
    List<String> executors = ImmutableList.of(
        "org.apache.oozie.action.hadoop.HiveActionExecutor",
        "org.apache.oozie.action.hadoop.SqoopActionExecutor",
        "org.apache.oozie.action.email.EmailActionExecutor",
        "org.apache.oozie.action.hadoop.ShellActionExecutor",
        "org.apache.oozie.action.hadoop.DistcpActionExecutor");
    // The release picks the default: below CDH5_2_0 the list has 5 executors, and within
    // SERVICE_VERSIONS_SINCE_CDH5_2_0 it has 6, with the Hive2 executor last. Guava's builder
    // throws at build() if ranges overlap, which would fail class loading, so the two ranges must
    // stay disjoint.
    OOZIE_EXECUTOR_EXTENSION_CLASSES = StringListParamSpec.builder()
        .templateName("oozie_executor_extension_classes")
        .i18nKeyPrefix("config.oozie.oozie_executor_extension_classes")
        .supportedVersions("oozie.service.ActionService.executor.ext.classes")
        .roleTypesToEmitFor(RoleNames.OOZIE_SERVER)
        .defaultValue(ImmutableRangeMap.<Release, List<String>>builder()
            .put(Range.lessThan(CdhReleases.CDH5_2_0), executors)
            .put(Constants.SERVICE_VERSIONS_SINCE_CDH5_2_0, ImmutableList.<String>builder()
                .addAll(executors)
                .add("org.apache.oozie.action.hadoop.Hive2ActionExecutor")
                .build())
            .build())
        .maxLen(Integer.MAX_VALUE)
        .build();
    // Seventeen schema files; the map below appends hive2-action-0.1.xsd, giving 18 entries from
    // CDH5_2_0 on.
    List<String> schemas = ImmutableList.of(
        "hive-action-0.2.xsd", "sqoop-action-0.2.xsd", "email-action-0.1.xsd",
        "distcp-action-0.1.xsd", "shell-action-0.1.xsd", "ssh-action-0.1.xsd",
        "distcp-action-0.2.xsd", "hive-action-0.3.xsd", "hive-action-0.4.xsd",
        "hive-action-0.5.xsd", "oozie-sla-0.1.xsd", "oozie-sla-0.2.xsd",
        "sqoop-action-0.3.xsd", "sqoop-action-0.4.xsd", "shell-action-0.2.xsd",
        "shell-action-0.3.xsd", "ssh-action-0.2.xsd");
    // Uses the same release split as the executors, so the Hive2 executor and its schema always
    // appear together.
    OOZIE_WORKFLOW_EXTENSION_SCHEMAS = StringListParamSpec.builder()
        .templateName("oozie_workflow_extension_schemas")
        .i18nKeyPrefix("config.oozie.oozie_workflow_extension_schemas")
        .supportedVersions("oozie.service.SchemaService.wf.ext.schemas")
        .roleTypesToEmitFor(RoleNames.OOZIE_SERVER)
        .defaultValue(ImmutableRangeMap.<Release, List<String>>builder()
            .put(Range.lessThan(CdhReleases.CDH5_2_0), schemas)
            .put(Constants.SERVICE_VERSIONS_SINCE_CDH5_2_0, ImmutableList.<String>builder()
                .addAll(schemas)
                .add("hive2-action-0.1.xsd")
                .build())
            .build())
        .maxLen(Integer.MAX_VALUE)
        .build();
  }

  /**
   * Each entry is name=class; there are three credential types by default.
   */
  public static final StringListParamSpec OOZIE_CREDENTIAL_CLASSES = StringListParamSpec.builder()
      .templateName("oozie_credential_classes")
      .i18nKeyPrefix("config.oozie.oozie_credential_classes")
      .supportedVersions("oozie.credentials.credentialclasses")
      .roleTypesToEmitFor(RoleNames.OOZIE_SERVER)
      .defaultValue(ImmutableList.of(
          "hcat=org.apache.oozie.action.hadoop.HCatCredentials",
          "hbase=org.apache.oozie.action.hadoop.HbaseCredentials",
          "hive2=org.apache.oozie.action.hadoop.Hive2Credentials"))
      .maxLen(Integer.MAX_VALUE)
      .build();

  /**
   * serverFlag takes only a template name and a default. Both of these switches default off, while
   * metric instrumentation below defaults on.
   */
  public static final BooleanParamSpec OOZIE_USE_JMS = serverFlag("oozie_use_jms", false);
  public static final BooleanParamSpec OOZIE_USE_SLA = serverFlag("oozie_use_sla", false);
  public static final BooleanParamSpec OOZIE_USE_METRIC_INSTRUMENTATION =
      serverFlag("oozie_use_metric_instrumentation", true);

  /** A role-level switch that feeds the plugin list rather than a property of its own. */
  private static BooleanParamSpec serverFlag(String templateName, boolean defaultValue) {
    // There is no supportedVersions call, so these flags carry no property name of their own.
    return BooleanParamSpec.builder()
        .templateName(templateName)
        .i18nKeyPrefix("config.oozie." + templateName)
        .roleTypesToEmitFor(RoleNames.OOZIE_SERVER)
        .defaultValue(defaultValue)
        .build();
  }

  /**
   * The default is one connection definition: a "default=" prefix, then key#value pairs joined by
   * ';'.
   */
  public static final StringParamSpec OOZIE_JMS_BROKER = StringParamSpec.builder()
      .templateName("oozie_jms_broker")
      .i18nKeyPrefix("config.oozie.oozie_jms_broker")
      .supportedVersions("oozie.jms.producer.connection.properties")
      .roleTypesToEmitFor(RoleNames.OOZIE_SERVER)
      .defaultValue("default=java.naming.factory.initial#"
          + "org.apache.activemq.jndi.ActiveMQInitialContextFactory;"
          + "java.naming.provider.url#tcp://localhost:61616")
      .build();

  /**
   * Empty by default, so no listener is set until one is added.
   */
  public static final StringListParamSpec OOZIE_EVENT_LISTENERS = StringListParamSpec.builder()
      .templateName("oozie_event_listeners")
      .i18nKeyPrefix("config.oozie.oozie_event_listeners")
      .supportedVersions("oozie.service.EventHandlerService.event.listeners")
      .roleTypesToEmitFor(RoleNames.OOZIE_SERVER)
      .defaultValue(ImmutableList.<String>of())
      .maxLen(Integer.MAX_VALUE)
      .build();

  // ---- Ports, TLS and the load balancer.

  public static final PortNumberParamSpec OOZIE_HTTP_PORT = port("oozie_http_port", 11000L);
  /**
   * Built by port(), like the HTTP port above: 11000 for HTTP, 11443 for HTTPS, both inbound and
   * required.
   */
  public static final PortNumberParamSpec OOZIE_HTTPS_PORT = port("oozie_https_port", 11443L);

  /** The Tomcat admin port of releases before CDH 6. */
  public static final PortNumberParamSpec OOZIE_ADMIN_PORT = PortNumberParamSpec.builderForInboundPort()
      .templateName("oozie_admin_port")
      .i18nKeyPrefix("config.oozie.oozie_admin_port")
      .supportedVersions(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH6_0_0)
      .roleTypesToEmitFor(RoleNames.OOZIE_SERVER)
      .defaultValue(11001L)
      .required(true)
      .build();

  /**
   * The shared shape of the two server ports: inbound, required, emitted for OOZIE_SERVER, and no
   * property name or version range.
   */
  private static PortNumberParamSpec port(String templateName, long defaultValue) {
    return PortNumberParamSpec.builderForInboundPort()
        .templateName(templateName)
        .i18nKeyPrefix("config.oozie." + templateName)
        .roleTypesToEmitFor(RoleNames.OOZIE_SERVER)
        .defaultValue(defaultValue)
        .required(true)
        .build();
  }

  /**
   * This has no roleTypesToEmitFor and is listed in SERVICE_PARAMS, so TLS is switched once for
   * the whole service rather than per server.
   */
  public static final BooleanParamSpec OOZIE_USE_SSL = BooleanParamSpec.builder()
      .templateName("oozie_use_ssl")
      .i18nKeyPrefix("config.oozie.oozie_use_ssl")
      .defaultValue(false)
      .build();

  /**
   * The property name is null, so path() skips supportedVersions; only the ZooKeeper store paths
   * below carry a property. The labels mark the file as a JKS keystore.
   */
  public static final PathParamSpec OOZIE_HTTPS_KEYSTORE_FILE = path("oozie_https_keystore_file", null,
      ParamSpecLabel.TLS_JKS, ParamSpecLabel.TLS_KEYSTORE);
  /**
   * Same null property as the keystore path; the labels pair this password with its store.
   */
  public static final PasswordParamSpec OOZIE_HTTPS_KEYSTORE_PASSWORD =
      password("oozie_https_keystore_password", null,
      ParamSpecLabel.TLS_JKS, ParamSpecLabel.TLS_KS_PASSWORD);
  /**
   * The truststore pair mirrors the keystore pair, with truststore labels.
   */
  public static final PathParamSpec OOZIE_HTTPS_TRUSTSTORE_FILE = path("oozie_https_truststore_file", null,
      ParamSpecLabel.TLS_JKS, ParamSpecLabel.TLS_TRUSTSTORE);
  public static final PasswordParamSpec OOZIE_HTTPS_TRUSTSTORE_PASSWORD =
      password("oozie_https_truststore_password", null,
      ParamSpecLabel.TLS_JKS, ParamSpecLabel.TLS_TS_PASSWORD);

  /** Keystore and truststore of the TLS connection to ZooKeeper. */
  public static final PathParamSpec OOZIE_ZK_HTTPS_KEYSTORE_FILE = path("oozie_zk_https_keystore_file",
      "oozie.zookeeper.ssl.keyStore.location", ParamSpecLabel.TLS_JKS, ParamSpecLabel.TLS_KEYSTORE);
  /**
   * The ZooKeeper variants pass property names, so password() and path() hand them to
   * supportedVersions.
   */
  public static final PasswordParamSpec OOZIE_ZK_HTTPS_KEYSTORE_PASSWORD =
      password("oozie_zk_https_keystore_password", "oozie.zookeeper.ssl.keyStore.password", ParamSpecLabel.TLS_JKS,
      ParamSpecLabel.TLS_KS_PASSWORD);
  public static final PathParamSpec OOZIE_ZK_HTTPS_TRUSTSTORE_FILE = path("oozie_zk_https_truststore_file",
      "oozie.zookeeper.ssl.trustStore.location", ParamSpecLabel.TLS_JKS,
      ParamSpecLabel.TLS_TRUSTSTORE);
  public static final PasswordParamSpec OOZIE_ZK_HTTPS_TRUSTSTORE_PASSWORD =
      password("oozie_zk_https_truststore_password", "oozie.zookeeper.ssl.trustStore.password", ParamSpecLabel.TLS_JKS,
      ParamSpecLabel.TLS_TS_PASSWORD);

  /**
   * The shared shape of the store paths: local data files, not monitored, emitted for
   * OOZIE_SERVER, tagged with the given labels.
   */
  private static PathParamSpec path(String templateName, String propertyName,
      ParamSpecLabel... labels) {
    PathParamSpec.Builder<?> b = PathParamSpec.builder()
        .templateName(templateName)
        .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
        .isMonitoredDirectory(false)
        .i18nKeyPrefix("config.oozie." + templateName)
        .roleTypesToEmitFor(RoleNames.OOZIE_SERVER)
        .label(labels);
    // A null property name leaves supportedVersions uncalled instead of passing null to it.
    if (propertyName != null) {
      b.supportedVersions(propertyName);
    }
    return b.build();
  }

  /**
   * The labels vararg may be empty; the SMTP password passes none.
   */
  private static PasswordParamSpec password(String templateName, String propertyName,
      ParamSpecLabel... labels) {
    PasswordParamSpec.Builder<?> b = PasswordParamSpec.builder()
        .templateName(templateName)
        .i18nKeyPrefix("config.oozie." + templateName)
        .roleTypesToEmitFor(RoleNames.OOZIE_SERVER)
        .label(labels);
    if (propertyName != null) {
      b.supportedVersions(propertyName);
    }
    return b.build();
  }

  /**
   * Set only from CDH6 on; TLSv1.2 unless changed.
   */
  public static final StringParamSpec OOZIE_HTTPS_INCLUDE_PROTOCOLS = StringParamSpec.builder()
      .templateName("oozie_https_include_protocols")
      .i18nKeyPrefix("config.oozie.oozie_https_include_protocols")
      .supportedVersions("oozie.https.include.protocols", Constants.SERVICE_VERSIONS_SINCE_CDH6)
      .roleTypesToEmitFor(RoleNames.OOZIE_SERVER)
      .defaultValue("TLSv1.2")
      .build();

  /**
   * From CDH6 on with no default, so no suite is excluded unless one is set.
   */
  public static final StringParamSpec OOZIE_HTTPS_EXCLUDE_CIPHER_SUITES = StringParamSpec.builder()
      .templateName("oozie_https_exclude_cipher_suites")
      .i18nKeyPrefix("config.oozie.oozie_https_exclude_cipher_suites")
      .supportedVersions("oozie.https.exclude.cipher.suites", Constants.SERVICE_VERSIONS_SINCE_CDH6)
      .roleTypesToEmitFor(RoleNames.OOZIE_SERVER)
      .build();

  /** Host (and optional port) of the load balancer in front of highly available servers. */
  public static final StringParamSpec OOZIE_LOAD_BALANCER = StringParamSpec.builder()
      .templateName("oozie_load_balancer")
      .i18nKeyPrefix("config.oozie.oozie_load_balancer")
      .supportedVersions("oozie.base.url")
      .build();

  /**
   * Outbound, with no default, not required and no role to emit for; like its HTTPS twin it
   * belongs to SERVICE_PARAMS.
   */
  public static final PortNumberParamSpec OOZIE_LOAD_BALANCER_HTTP_PORT =
      PortNumberParamSpec.builderForOutboundPort()
          .templateName("oozie_load_balancer_http_port")
          .i18nKeyPrefix("config.oozie.oozie_load_balancer_http_port")
          .build();

  public static final PortNumberParamSpec OOZIE_LOAD_BALANCER_HTTPS_PORT =
      PortNumberParamSpec.builderForOutboundPort()
          .templateName("oozie_load_balancer_https_port")
          .i18nKeyPrefix("config.oozie.oozie_load_balancer_https_port")
          .build();

  /**
   * The ZooKeeper namespace defaults to "oozie".
   */
  public static final StringParamSpec OOZIE_ZOOKEEPER_NAMESPACE = StringParamSpec.builder()
      .templateName("oozie_zookeeper_namespace")
      .i18nKeyPrefix("config.oozie.oozie_zookeeper_namespace")
      .supportedVersions("oozie.zookeeper.namespace")
      .roleTypesToEmitFor(RoleNames.OOZIE_SERVER)
      .defaultValue("oozie")
      .build();

  /**
   * ZooKeeper security is off by default.
   */
  public static final BooleanParamSpec OOZIE_ZK_SECURE = BooleanParamSpec.builder()
      .templateName("oozie_zk_secure")
      .i18nKeyPrefix("config.oozie.oozie_zk_secure")
      .supportedVersions("oozie.zookeeper.secure")
      .roleTypesToEmitFor(RoleNames.OOZIE_SERVER)
      .defaultValue(false)
      .build();

  // ---- Database.

  public static final EnumParamSpec<DBType> OOZIE_DATABASE_TYPE = DatabaseParamSpecs.databaseType(
      "oozie_database_type", "oozie.service.JPAService.jdbc.driver",
      ImmutableSet.of(DBType.DERBY, DBType.MYSQL, DBType.POSTGRESQL, DBType.ORACLE),
      DBType.DERBY, AutoConfigWizard.ADD_SERVICE_AND_EXPRESS);

  /**
   * Built by the shared DatabaseParamSpecs factories with the same wizard setting as the rest of
   * the database group, and listed in OOZIE_SERVER_ROLETYPE_PARAMS.
   */
  public static final HostPortParamSpec OOZIE_DATABASE_HOST_PORT =
      DatabaseParamSpecs.databaseHostPort("oozie_database_host", false,
          AutoConfigWizard.ADD_SERVICE_AND_EXPRESS);

  public static final StringParamSpec OOZIE_DATABASE_NAME =
      DatabaseParamSpecs.databaseName("oozie_database_name", null, "oozie", false,
          AutoConfigWizard.ADD_SERVICE_AND_EXPRESS);

  public static final StringParamSpec OOZIE_DATABASE_USER = DatabaseParamSpecs.databaseUser(
      "oozie_database_user", "sa", "oozie.service.JPAService.jdbc.username", false,
          AutoConfigWizard.ADD_SERVICE_AND_EXPRESS);

  /**
   * The factory returns a builder, and build() is called at once because nothing is added to it.
   */
  public static final PasswordParamSpec OOZIE_DATABASE_PASSWORD = DatabaseParamSpecs.databasePasswordBuilder(
      "oozie_database_password", "oozie.service.JPAService.jdbc.password", false,
          AutoConfigWizard.ADD_SERVICE_AND_EXPRESS).build();

  /** The file the database dump and load commands write and read; from CDH 5.3. */
  public static final PathParamSpec OOZIE_DATABASE_DUMP_FILE = PathParamSpec.builder()
      .templateName("oozie_database_dump_file")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
      .i18nKeyPrefix("config.oozie.oozie_database_dump_file")
      .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH5_3_0)
      .defaultValue("/tmp/oozie_database_dump.zip")
      .build();

  /** The directory of the embedded Derby database and other server data. */
  public static final PathParamSpec OOZIE_DATA_DIR = PathParamSpec.builder()
      .templateName("oozie_data_dir")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
      .i18nKeyPrefix("config.oozie.oozie_data_dir")
      .roleTypesToEmitFor(RoleNames.OOZIE_SERVER)
      .defaultValue("/var/lib/oozie/data")
      .mode(0755)
      .required(true)
      .build();

  // ---- The server process.

  public static final PathParamSpec OOZIE_LOG_DIR =
      CommonParamSpecs.hadoopLogDirectory("Oozie Server", "oozie_log_dir", "/var/log/oozie", 0755);

  /**
   * 1024L makes the product long: 1024 * 1024 * 1024 = 1,073,741,824 bytes, that is 1 GiB.
   */
  public static final MemoryParamSpec OOZIE_JAVA_HEAPSIZE = CommonParamSpecs.javaHeapSizeParamSpec(
      "Oozie Server", "oozie_java_heapsize", 1024L * 1024 * 1024);

  /** Extra JVM options; G1 tuning from CDH 6.2 on. */
  public static final StringParamSpec OOZIE_JAVA_OPTS = StringParamSpec.builder()
      .templateName("oozie_java_opts")
      .i18nKeyPrefix("config.oozie.oozie_java_opts")
      .roleTypesToEmitFor(RoleNames.OOZIE_SERVER)
      .defaultValue(ImmutableRangeMap.<Release, String>builder()
          .put(Range.lessThan(CdhReleases.CDH6_2_0), "")
          .put(Range.atLeast(CdhReleases.CDH6_2_0), "-XX:+UseG1GC -XX:MaxGCPauseMillis=20"
              + " -XX:InitiatingHeapOccupancyPercent=35 -XX:G1HeapRegionSize=16M"
              + " -XX:MinMetaspaceFreeRatio=50 -XX:MaxMetaspaceFreeRatio=80"
              + " -XX:+DisableExplicitGC")
          .build())
      .build();

  /**
   * The web console is off by default.
   */
  public static final BooleanParamSpec OOZIE_WEB_CONSOLE = BooleanParamSpec.builder()
      .templateName("oozie_web_console")
      .i18nKeyPrefix("config.oozie.oozie_web_console")
      .roleTypesToEmitFor(RoleNames.OOZIE_SERVER)
      .defaultValue(false)
      .build();

  /**
   * From CDH6 on; the default directory sits under /var/lib/oozie.
   */
  public static final PathParamSpec OOZIE_JSP_TMP_DIR = PathParamSpec.builder()
      .templateName("oozie_jsp_tmp_dir")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
      .i18nKeyPrefix("config.oozie.oozie_jsp_tmp_dir")
      .supportedVersions("oozie.jsp.tmp.dir", Constants.SERVICE_VERSIONS_SINCE_CDH6)
      .roleTypesToEmitFor(RoleNames.OOZIE_SERVER)
      .defaultValue("/var/lib/oozie/tomcat-deployment/tmp")
      .build();

  /**
   * Callbacks need no authentication unless this is turned on.
   */
  public static final BooleanParamSpec OOZIE_SERVLET_CALLBACK_AUTH_REQUIRED = BooleanParamSpec.builder()
      .templateName("oozie_servlet_callback_auth_required")
      .i18nKeyPrefix("config.oozie.oozie_servlet_callback_auth_required")
      .supportedVersions("oozie.servlet.CallbackServlet.authentication.required")
      .roleTypesToEmitFor(RoleNames.OOZIE_SERVER)
      .defaultValue(false)
      .build();

  // ---- Sharelib.

  /** The HDFS directory whose share/lib holds the action libraries. */
  public static final PathParamSpec OOZIE_SHARELIB_ROOTDIR = PathParamSpec.builder()
      .templateName("oozie_sharelib_rootdir")
      .pathType(PathParamSpec.PathType.SERVICE_SPECIFIC)
      .i18nKeyPrefix("config.oozie.oozie_sharelib_rootdir")
      .supportedVersions("oozie.service.WorkflowAppService.system.libpath")
      .defaultValue("/user/oozie")
      .build();

  /**
   * A service-level setting with min 0, so 0 passes here, unlike the min of 1 on most numbers in
   * this class; the default is 270 seconds.
   */
  public static final NumericParamSpec OOZIE_UPLOAD_SHARELIB_CMD_TIMEOUT = NumericParamSpec.builder()
      .templateName("oozie_upload_sharelib_cmd_timeout")
      .i18nKeyPrefix("config.oozie.oozie_upload_sharelib_cmd_timeout")
      .defaultValue(270L)
      .min(0L)
      .units(ParamUnits.SECONDS)
      .build();

  /**
   * From CDH5_5_0 on, at least 1 and 8 by default.
   */
  public static final NumericParamSpec OOZIE_UPLOAD_SHARELIB_CONCURRENCY = NumericParamSpec.builder()
      .templateName("oozie_upload_sharelib_concurrency")
      .i18nKeyPrefix("config.oozie.oozie_upload_sharelib_concurrency")
      .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH5_5_0)
      .defaultValue(8L)
      .min(1L)
      .build();

  // ---- Launcher jobs.

  public static final NumericParamSpec LAUNCHER_DEFAULT_VCORES =
      launcher("oozie_launcher_default_vcores", "oozie.launcher.default.vcores", 1L);
  /**
   * Built by launcher(): 2 attempts by default, and vcores default to 1.
   */
  public static final NumericParamSpec LAUNCHER_DEFAULT_MAX_ATTEMPTS =
      launcher("oozie_launcher_default_max_attempts", "oozie.launcher.default.max.attempts", 2L);

  /**
   * Built inline rather than through launcher() because it adds MEGABYTES units; 2048 MB is 2 GiB.
   */
  public static final NumericParamSpec LAUNCHER_DEFAULT_MEMORY = NumericParamSpec.builder()
      .templateName("oozie_launcher_default_memory_mb")
      .i18nKeyPrefix("config.oozie.oozie_launcher_default_memory_mb")
      .supportedVersions("oozie.launcher.default.memory.mb", Constants.SERVICE_VERSIONS_SINCE_CDH6)
      .roleTypesToEmitFor(RoleNames.OOZIE_SERVER)
      .defaultValue(2048L)
      .min(1L)
      .units(ParamUnits.MEGABYTES)
      .build();

  /**
   * Launcher jobs go to the queue named "default" unless set.
   */
  public static final StringParamSpec LAUNCHER_DEFAULT_QUEUE = StringParamSpec.builder()
      .templateName("oozie_launcher_default_queue")
      .i18nKeyPrefix("config.oozie.oozie_launcher_default_queue")
      .supportedVersions("oozie.launcher.default.queue", Constants.SERVICE_VERSIONS_SINCE_CDH6)
      .roleTypesToEmitFor(RoleNames.OOZIE_SERVER)
      .defaultValue("default")
      .build();

  /**
   * The shared shape of the launcher numbers: a property from CDH6 on, emitted for OOZIE_SERVER,
   * min 1, no units.
   */
  private static NumericParamSpec launcher(String templateName, String propertyName, long defaultValue) {
    return NumericParamSpec.builder()
        .templateName(templateName)
        .i18nKeyPrefix("config.oozie." + templateName)
        .supportedVersions(propertyName, Constants.SERVICE_VERSIONS_SINCE_CDH6)
        .roleTypesToEmitFor(RoleNames.OOZIE_SERVER)
        .defaultValue(defaultValue)
        .min(1L)
        .build();
  }

  // ---- E-mail actions.

  public static final StringParamSpec OOZIE_EMAIL_SMTP_HOST =
      email("oozie_email_smtp_host", "oozie.email.smtp.host", "localhost");
  /**
   * The sender defaults to oozie@localhost, and the SMTP host above to localhost.
   */
  public static final StringParamSpec OOZIE_EMAIL_FROM_ADDRESS =
      email("oozie_email_from_address", "oozie.email.from.address", "oozie@localhost");
  /**
   * The default is null, so email() leaves defaultValue unset and the username has no default.
   */
  public static final StringParamSpec OOZIE_EMAIL_SMTP_USERNAME =
      email("oozie_email_smtp_username", "oozie.email.smtp.username", null);

  /**
   * Outbound, port 25 by default.
   */
  public static final PortNumberParamSpec OOZIE_EMAIL_SMTP_PORT = PortNumberParamSpec.builderForOutboundPort()
      .templateName("oozie_email_smtp_prt")
      .i18nKeyPrefix("config.oozie.oozie_email_smtp_prt")
      .supportedVersions("oozie.email.smtp.port")
      .roleTypesToEmitFor(RoleNames.OOZIE_SERVER)
      .defaultValue(25L)
      .build();

  /**
   * SMTP authentication is off by default.
   */
  public static final BooleanParamSpec OOZIE_EMAIL_SMTP_AUTH = BooleanParamSpec.builder()
      .templateName("oozie_email_smtp_auth")
      .i18nKeyPrefix("config.oozie.oozie_email_smtp_auth")
      .supportedVersions("oozie.email.smtp.auth")
      .roleTypesToEmitFor(RoleNames.OOZIE_SERVER)
      .defaultValue(false)
      .build();

  /**
   * No labels are passed, so password() gets an empty array, and the property name makes it call
   * supportedVersions.
   */
  public static final PasswordParamSpec OOZIE_EMAIL_SMTP_PASSWORD =
      password("oozie_email_smtp_password", "oozie.email.smtp.password");

  /**
   * The shared shape of the e-mail strings: property name with no version range, emitted for
   * OOZIE_SERVER.
   */
  private static StringParamSpec email(String templateName, String propertyName, String defaultValue) {
    StringParamSpec.Builder<?> b = StringParamSpec.builder()
        .templateName(templateName)
        .i18nKeyPrefix("config.oozie." + templateName)
        .supportedVersions(propertyName)
        .roleTypesToEmitFor(RoleNames.OOZIE_SERVER);
    // Null means no default, so defaultValue is not called.
    if (defaultValue != null) {
      b.defaultValue(defaultValue);
    }
    return b.build();
  }

  // ---- Server tuning and purging.

  public static final NumericParamSpec OOZIE_SERVICE_CALLABLEQUEUESERVICE_QUEUE_SIZE =
      tuning("oozie_service_callablequeueservice_queue_size",
          "oozie.service.CallableQueueService.queue.size", 10000L, null);
  /**
   * Unitless counts via tuning(): 50 threads, 10 for callable concurrency, 10000 for the queue
   * size above.
   */
  public static final NumericParamSpec OOZIE_SERVICE_CALLABLEQUEUESERVICE_THREADS =
      tuning("oozie_service_callablequeueservice_threads",
          "oozie.service.CallableQueueService.threads", 50L, null);
  public static final NumericParamSpec OOZIE_SERVICE_CALLABLEQUEUESERVICE_CALLABLE_CONCURRENCY =
      tuning("oozie_service_callablequeueservice_callable_concurrency",
          "oozie.service.CallableQueueService.callable.concurrency", 10L, null);
  /**
   * 120 in MINUTES, that is two hours.
   */
  public static final NumericParamSpec OOZIE_SERVICE_COORD_NORMAL_DEFAULT_TIMEOUT =
      tuning("oozie_service_coord_normal_default_timeout",
          "oozie.service.coord.normal.default.timeout", 120L, ParamUnits.MINUTES);
  /**
   * 300 in SECONDS, that is five minutes.
   */
  public static final NumericParamSpec OOZIE_SERVICE_COORD_LOOKUP_INTERVAL =
      tuning("oozie_service_coord_lookup_interval",
          "oozie.service.CoordMaterializeTriggerService.lookup.interval", 300L, ParamUnits.SECONDS);
  /**
   * Unitless like the queue counts; 150 by default.
   */
  public static final NumericParamSpec OOZIE_SERVICE_THREADPOOL_MAX_THREADS =
      tuning("oozie_service_threadpool_max_threads",
          "oozie.server.threadpool.max.threads", 150L, null);
  /**
   * Built by headerSize(), as is the response header size below.
   */
  public static final NumericParamSpec OOZIE_SERVICE_HTTP_REQUEST_HEADER_SIZE =
      headerSize("oozie_http_request_header_size", "oozie.http.request.header.size");
  public static final NumericParamSpec OOZIE_SERVICE_HTTP_RESPONSE_HEADER_SIZE =
      headerSize("oozie_http_response_header_size", "oozie.http.response.header.size");

  /**
   * Purge ages in DAYS: 30 for the general setting, and 7 each for the coordinator and bundle
   * settings below.
   */
  public static final NumericParamSpec OOZIE_PURGESERVICE_OLDER_THAN =
      tuning("purgeservice_older_than", "oozie.service.PurgeService.older.than", 30L, ParamUnits.DAYS);
  public static final NumericParamSpec OOZIE_PURGESERVICE_COORD_OLDER_THAN = tuning(
      "purgeservice_coord_older_than", "oozie.service.PurgeService.coord.older.than", 7L, ParamUnits.DAYS);
  public static final NumericParamSpec OOZIE_PURGESERVICE_BUNDLE_OLDER_THAN = tuning(
      "purgeservice_bundle_older_than", "oozie.service.PurgeService.bundle.older.than", 7L, ParamUnits.DAYS);

  /**
   * From CDH5_9_0 on, off by default.
   */
  public static final BooleanParamSpec OOZIE_PURGESERVICE_PURGE_OLD_COORD_ACTION = BooleanParamSpec.builder()
      .templateName("purgeservice_purge_old_coord_action")
      .i18nKeyPrefix("config.oozie.purgeservice_purge_old_coord_action")
      .supportedVersions("oozie.service.PurgeService.purge.old.coord.action",
          Constants.SERVICE_VERSIONS_SINCE_CDH5_9_0)
      .roleTypesToEmitFor(RoleNames.OOZIE_SERVER)
      .defaultValue(false)
      .build();

  /**
   * Every tuning value has min 1, so 0 threads or a purge age of 0 days falls below the minimum.
   * Null units leave the value unitless, as for the counts above.
   */
  private static NumericParamSpec tuning(String templateName, String propertyName,
      long defaultValue, ParamUnits units) {
    NumericParamSpec.Builder<?> b = NumericParamSpec.builder()
        .templateName(templateName)
        .i18nKeyPrefix("config.oozie." + templateName)
        .supportedVersions(propertyName)
        .roleTypesToEmitFor(RoleNames.OOZIE_SERVER)
        .defaultValue(defaultValue)
        .min(1L);
    if (units != null) {
      b.units(units);
    }
    return b.build();
  }

  /**
   * The default is 64L * 1024 = 65,536 bytes, in BYTES units, from CDH6 on.
   */
  private static NumericParamSpec headerSize(String templateName, String propertyName) {
    return NumericParamSpec.builder()
        .templateName(templateName)
        .i18nKeyPrefix("config.oozie." + templateName)
        .supportedVersions(propertyName, Constants.SERVICE_VERSIONS_SINCE_CDH6)
        .roleTypesToEmitFor(RoleNames.OOZIE_SERVER)
        .defaultValue(64L * 1024)
        .min(1L)
        .units(ParamUnits.BYTES)
        .build();
  }

  // ---- Safety valves.

  public static final ParamSpec<String> OOZIE_CONFIG_SAFETY_VALVE = CommonParamSpecs.roleTypeSafetyValve(
      RoleNames.OOZIE_SERVER, "oozie_config_safety_valve", OOZIE_SITE_XML);

  /** Defaults handed to every action, written to action-conf/default.xml from CDH 5.14. */
  public static final ParamSpec<String> OOZIE_ACTION_CONFIG_DEFAULT_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(RoleNames.OOZIE_SERVER,
          "oozie_action_config_default_safety_valve", "action-conf/default.xml");

  /**
   * The process runs as the user oozie, and the group below is also oozie.
   */
  public static final StringParamSpec OOZIE_PROCESS_USER_NAME = CommonParamSpecs.processUserName("oozie");

  public static final StringParamSpec OOZIE_PROCESS_GROUP_NAME = CommonParamSpecs.processGroupName("oozie");

  // ---- The parameters of each entity.

  public static final StringParamSpec OOZIE_KERBEROS_PRINC =
      CommonParamSpecs.serviceKerberosPrincipal("oozie");

  /**
   * Service-level settings. ImmutableSet.of throws NullPointerException on a null element, so a
   * field listed here but declared below it would still be null at this point and would break
   * class loading.
   */
  public static final Set<ParamSpec<?>> SERVICE_PARAMS = ImmutableSet.<ParamSpec<?>>of(
      OOZIE_KERBEROS_PRINC, OOZIE_PROCESS_USER_NAME, OOZIE_PROCESS_GROUP_NAME,
      MAPREDUCE_YARN, ZOOKEEPER, HIVE, SPARK_ON_YARN, OOZIE_USE_SSL, OOZIE_LOAD_BALANCER,
      OOZIE_LOAD_BALANCER_HTTP_PORT, OOZIE_LOAD_BALANCER_HTTPS_PORT, OOZIE_SHARELIB_ROOTDIR,
      OOZIE_UPLOAD_SHARELIB_CMD_TIMEOUT, OOZIE_UPLOAD_SHARELIB_CONCURRENCY,
      OOZIE_DATABASE_DUMP_FILE, MonitoringParams.OOZIE_JOB_METRICS_COLLECTION_INTERVAL);

  /**
   * Role-level settings, added section by section. The builder drops any duplicate entry, so
   * listing a field twice changes nothing.
   */
  public static final Set<ParamSpec<?>> OOZIE_SERVER_PARAMS = ImmutableSet.<ParamSpec<?>>builder()
      .add(OOZIE_PLUGINS, OOZIE_EXECUTOR_EXTENSION_CLASSES, OOZIE_WORKFLOW_EXTENSION_SCHEMAS,
          OOZIE_CREDENTIAL_CLASSES, OOZIE_USE_JMS, OOZIE_USE_SLA, OOZIE_USE_METRIC_INSTRUMENTATION,
          OOZIE_JMS_BROKER, OOZIE_EVENT_LISTENERS)
      .add(OOZIE_HTTP_PORT, OOZIE_HTTPS_PORT, OOZIE_ADMIN_PORT, OOZIE_HTTPS_KEYSTORE_FILE,
          OOZIE_HTTPS_KEYSTORE_PASSWORD, OOZIE_HTTPS_TRUSTSTORE_FILE,
          OOZIE_HTTPS_TRUSTSTORE_PASSWORD, OOZIE_ZK_HTTPS_KEYSTORE_FILE,
          OOZIE_ZK_HTTPS_KEYSTORE_PASSWORD, OOZIE_ZK_HTTPS_TRUSTSTORE_FILE,
          OOZIE_ZK_HTTPS_TRUSTSTORE_PASSWORD, OOZIE_HTTPS_INCLUDE_PROTOCOLS,
          OOZIE_HTTPS_EXCLUDE_CIPHER_SUITES, OOZIE_ZOOKEEPER_NAMESPACE, OOZIE_ZK_SECURE)
      .add(OOZIE_DATABASE_TYPE, OOZIE_DATABASE_HOST_PORT, OOZIE_DATABASE_NAME,
          OOZIE_DATABASE_USER, OOZIE_DATABASE_PASSWORD, OOZIE_DATA_DIR)
      .add(OOZIE_LOG_DIR, OOZIE_JAVA_HEAPSIZE, OOZIE_JAVA_OPTS, OOZIE_WEB_CONSOLE,
          OOZIE_JSP_TMP_DIR, OOZIE_SERVLET_CALLBACK_AUTH_REQUIRED)
      .add(LAUNCHER_DEFAULT_VCORES, LAUNCHER_DEFAULT_MAX_ATTEMPTS, LAUNCHER_DEFAULT_MEMORY,
          LAUNCHER_DEFAULT_QUEUE)
      .add(OOZIE_EMAIL_SMTP_HOST, OOZIE_EMAIL_SMTP_PORT, OOZIE_EMAIL_FROM_ADDRESS,
          OOZIE_EMAIL_SMTP_AUTH, OOZIE_EMAIL_SMTP_USERNAME, OOZIE_EMAIL_SMTP_PASSWORD)
      .add(OOZIE_SERVICE_CALLABLEQUEUESERVICE_QUEUE_SIZE, OOZIE_SERVICE_CALLABLEQUEUESERVICE_THREADS,
          OOZIE_SERVICE_CALLABLEQUEUESERVICE_CALLABLE_CONCURRENCY,
          OOZIE_SERVICE_COORD_NORMAL_DEFAULT_TIMEOUT, OOZIE_SERVICE_COORD_LOOKUP_INTERVAL,
          OOZIE_SERVICE_THREADPOOL_MAX_THREADS, OOZIE_SERVICE_HTTP_REQUEST_HEADER_SIZE,
          OOZIE_SERVICE_HTTP_RESPONSE_HEADER_SIZE, OOZIE_PURGESERVICE_OLDER_THAN,
          OOZIE_PURGESERVICE_COORD_OLDER_THAN, OOZIE_PURGESERVICE_BUNDLE_OLDER_THAN,
          OOZIE_PURGESERVICE_PURGE_OLD_COORD_ACTION)
      .add(OOZIE_CONFIG_SAFETY_VALVE, OOZIE_ACTION_CONFIG_DEFAULT_SAFETY_VALVE)
      .build();

  /**
   * Settings that must be equal on every Oozie Server: the servers share one database and, when
   * highly available, one plugin list behind one load balancer.
   */
  public static final Set<ParamSpec<?>> OOZIE_SERVER_ROLETYPE_PARAMS = ImmutableSet.<ParamSpec<?>>of(
      OOZIE_PLUGINS, OOZIE_DATABASE_TYPE, OOZIE_DATABASE_HOST_PORT, OOZIE_DATABASE_NAME,
      OOZIE_DATABASE_USER, OOZIE_DATABASE_PASSWORD, OOZIE_HTTP_PORT, OOZIE_HTTPS_PORT);
}
