/*
 * Builds, as static constants at class load, the configuration parameter specs of the Hue service
 * and its roles, then gathers them into one set per entity. Each spec comes from a fluent builder
 * or from a shared factory in CommonParamSpecs, DatabaseParamSpecs or NavigatorClientParams. Many
 * specs are bound to a Guava Range of releases, so they apply only to some versions. Three private
 * helpers, ldapString, navUser and navPassword, stamp out groups of specs with the same shape and
 * derive each i18n key prefix from the template name. The five sets at the end, SERVICE_PARAMS and
 * the four role sets, are where the specs are sorted by the entity they belong to.
 */
package com.wellerix.cmf.service.hue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.service.NavigatorClientParams;
import com.wellerix.cmf.service.atlas.AtlasConnector;
import com.wellerix.cmf.service.config.AutoConfigWizard;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.DatabaseParamSpecs;
import com.wellerix.cmf.service.config.DatabaseParamSpecs.DBType;
import com.wellerix.cmf.service.config.EnumParamSpec;
import com.wellerix.cmf.service.config.ExternalAccountParamSpec;
import com.wellerix.cmf.service.config.HdfsWebInterfaceRoleParamSpec;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecLabel;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.ServiceConnectorParamSpec;
import com.wellerix.cmf.service.config.ServiceTypeParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hue.HueServiceHandler.RoleNames;
import com.wellerix.cmf.service.sentry.SentryConnector;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.navigator.ipc.AvroGenericAuditEvent;

import java.util.Set;

/**
 * The parameters of the Hue service and its roles (Hue Server, Kerberos Ticket Renewer and the
 * Beeswax and Job Designer servers of old releases). Each field describes one setting of hue.ini
 * (or of a file beside it): template name, property name, default and the roles that emit it.
 */
public class HueParams {

  /**
   * Both the service-level and the Hue Server safety valves further down take this file name, so
   * changing it here moves both of them at once.
   */
  private static final String HUE_INI = "hue_safety_valve.ini";

  /** Hue releases from CDH 7 on. */
  private static final Range<Release> SINCE_CDH7 = Constants.SERVICE_VERSIONS_SINCE_CDH7_0_0;

  // ---- Dependencies on other services.

  public static final ServiceTypeParamSpec OOZIE = ServiceTypeParamSpec.builder()
      .i18nKeyPrefix("config.hue.oozie_service")
      .templateName("oozie_service")
      // Oozie is optional from CDH 6.2.1 on.
      .required(ImmutableRangeMap.of(Range.lessThan(CdhReleases.CDH6_2_1), true))
      .addServiceType("OOZIE")
      .build();

  /**
   * Unlike the other service dependencies, this one is required on every release. Any of three
   * service types satisfies it, so a Hue service can point at a plain Hive, a Hive on Tez or a
   * Hive exec service.
   */
  public static final ServiceTypeParamSpec HIVE = ServiceTypeParamSpec.builder()
      .i18nKeyPrefix("config.hue.hive_service")
      .templateName("hive_service")
      .required(true)
      .addServiceType("HIVE")
      .addServiceType("HIVE_ON_TEZ")
      .addServiceType("HIVE_EXEC")
      .build();

  /** The Hive service whose metastore Hue browses. */
  public static final ServiceTypeParamSpec HMS = ServiceTypeParamSpec.builder()
      .i18nKeyPrefix("config.hue.hms_service")
      .templateName("hms_service")
      .required(false)
      .addServiceType("HIVE")
      .build();

  /**
   * Optional, like IMPALA, SOLR and ZOOKEEPER below. None of these four calls supportedVersions,
   * so none of them is limited to a range of releases.
   */
  public static final ServiceTypeParamSpec HBASE = ServiceTypeParamSpec.builder()
      .i18nKeyPrefix("config.hue.hbase_service")
      .templateName("hbase_service")
      .required(false)
      .addServiceType("HBASE")
      .build();

  public static final ServiceTypeParamSpec IMPALA = ServiceTypeParamSpec.builder()
      .i18nKeyPrefix("config.hue.impala_service")
      .templateName("impala_service")
      .required(false)
      .addServiceType("IMPALA")
      .build();

  public static final ServiceTypeParamSpec SOLR = ServiceTypeParamSpec.builder()
      .i18nKeyPrefix("config.hue.solr_service")
      .templateName("solr_service")
      .required(false)
      .addServiceType("SOLR")
      .build();

  /** Sqoop 2, whose server Hue talks to; gone with CDH 6. */
  public static final ServiceTypeParamSpec SQOOP = ServiceTypeParamSpec.builder()
      .i18nKeyPrefix("config.hue.sqoop_service")
      .templateName("sqoop_service")
      .supportedVersions(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH6_0_0)
      .required(false)
      .addServiceType("SQOOP")
      .build();

  public static final ServiceTypeParamSpec ZOOKEEPER = ServiceTypeParamSpec.builder()
      .i18nKeyPrefix("config.hue.zookeeper_service")
      .templateName("zookeeper_service")
      .required(false)
      .addServiceType("ZOOKEEPER")
      .build();

  /** The MapReduce service of releases before CDH 5 (the job browser's JobTracker). */
  public static final ServiceTypeParamSpec MAPREDUCE = ServiceTypeParamSpec.builder()
      .i18nKeyPrefix("config.hue.mapreduce_service")
      .templateName("mapreduce_service")
      .supportedVersions(Range.lessThan(CdhReleases.CDH5_0_0))
      .required(false)
      .addServiceType("MAPREDUCE")
      .build();

  /** Sentry, from CDH 5.1 until CDH 7. */
  public static final ServiceConnectorParamSpec SENTRY = ServiceConnectorParamSpec.builder()
      .i18nKeyPrefix("config.common.name_of_service_dependency")
      .displayNameArguments("Sentry")
      .descriptionArguments("Sentry", "Hue")
      .templateName("sentry_service")
      .supportedVersions(Range.closedOpen(CdhReleases.CDH5_1_0, CdhReleases.CDH7_0_0))
      .required(false)
      .addServiceConnectorType(SentryConnector.TYPE)
      .build();

  /**
   * The range is the SINCE_CDH7 alias that ATLAS also uses, so the two connectors share one
   * version window. SENTRY above stops at CDH7_0_0 through closedOpen, which leaves that release
   * itself out.
   */
  public static final ServiceConnectorParamSpec DFS_CONNECTOR = ServiceConnectorParamSpec.builder()
      .i18nKeyPrefix("config.common.name_of_service_dependency")
      .displayNameArguments("HDFS")
      .descriptionArguments("HDFS", "Hue")
      .templateName("hdfs_service")
      .supportedVersions(SINCE_CDH7)
      .required(false)
      .addServiceConnectorType(DfsConnector.TYPE)
      .build();

  /**
   * Built the same way as DFS_CONNECTOR, with only the connector type and the display and
   * description arguments changed.
   */
  public static final ServiceConnectorParamSpec ATLAS = ServiceConnectorParamSpec.builder()
      .i18nKeyPrefix("config.common.name_of_service_dependency")
      .displayNameArguments("Atlas")
      .descriptionArguments("Atlas", "Hue")
      .templateName("atlas_service")
      .supportedVersions(SINCE_CDH7)
      .required(false)
      .addServiceConnectorType(AtlasConnector.TYPE)
      .build();

  /** The NameNode or HttpFS role whose WebHDFS interface the file browser uses. */
  public static final HdfsWebInterfaceRoleParamSpec WEBHDFS = HdfsWebInterfaceRoleParamSpec.builder()
      .templateName("hue_webhdfs")
      .i18nKeyPrefix("config.hue.hue_webhdfs")
      .supportedVersions("webhdfs_url")
      .roleTypesToEmitFor(RoleNames.HUE_SERVER)
      .build();

  /** The HBase Thrift Server the HBase browser talks to. */
  public static final HbaseThriftServerRoleParamSpec HBASE_THRIFT =
      HbaseThriftServerRoleParamSpec.builder()
          .templateName("hue_hbase_thrift")
          .i18nKeyPrefix("config.hue.hue_hbase_thrift")
          .roleTypesToEmitFor(RoleNames.HUE_SERVER)
          .required(false)
          .build();

  // ---- Process, principals and ports.

  public static final StringParamSpec HUE_PROCESS_USER_NAME = CommonParamSpecs.processUserName("hue");

  /**
   * The user name, the group name and the Kerberos principal all come from shared factories given
   * the name "hue". All three are listed in SERVICE_PARAMS rather than in a role's set.
   */
  public static final StringParamSpec HUE_PROCESS_GROUP_NAME = CommonParamSpecs.processGroupName("hue");

  public static final StringParamSpec HUE_KERBEROS_PRINC = CommonParamSpecs.serviceKerberosPrincipal("hue");

  /**
   * An inbound port with a default of 8888, emitted only for the Hue Server role and marked
   * required. The Beeswax and Job Designer defaults of 8002 and 8001 keep clear of it.
   */
  public static final PortNumberParamSpec HUE_HTTP_PORT = PortNumberParamSpec.builderForInboundPort()
      .templateName("hue_http_port")
      .i18nKeyPrefix("config.hue.hue_http_port")
      .supportedVersions("http_port")
      .roleTypesToEmitFor(RoleNames.HUE_SERVER)
      .defaultValue(8888L)
      .required(true)
      .build();

  /**
   * The role is passed as the string RoleNames.HUE_SERVER.name(), whereas the builders here take
   * the enum constant itself. The factory builds the spec under the name
   * "hue_server_bind_wildcard".
   */
  public static final BooleanParamSpec HUE_BIND_WILDCARD =
      CommonParamSpecs.enableWildcard(RoleNames.HUE_SERVER.name(), "hue_server_bind_wildcard");

  /**
   * The default is 50 threads, and min(1) puts zero and negative counts below the allowed lower
   * bound.
   */
  public static final NumericParamSpec HUE_WEB_SERVER_THREADS = NumericParamSpec.builder()
      .templateName("cherrypy_server_threads")
      .i18nKeyPrefix("config.hue.cherrypy_server_threads")
      .supportedVersions("cherrypy_server_threads")
      .roleTypesToEmitFor(RoleNames.HUE_SERVER)
      .defaultValue(50L)
      .min(1L)
      .build();

  /**
   * The Beeswax and Job Designer specs set no roleTypesToEmitFor. They are grouped instead in
   * BEESWAX_PARAMS and JOBSUBD_PARAMS at the end of the class.
   */
  public static final PortNumberParamSpec BEESWAX_SERVER_PORT = PortNumberParamSpec.builderForInboundPort()
      .templateName("beeswax_server_port")
      .i18nKeyPrefix("config.hue.beeswax_server_port")
      .supportedVersions("beeswax_server_port")
      .defaultValue(8002L)
      .build();

  /**
   * The default heap is 1024L * 1024 * 1024 = 1,073,741,824 bytes (1 GiB). The L on the first
   * factor keeps the product in long arithmetic; in int, 4 * 1024 * 1024 * 1024 would wrap around
   * to 0.
   */
  public static final MemoryParamSpec BEESWAX_SERVER_HEAPSIZE = CommonParamSpecs.javaHeapSizeParamSpec(
      "Beeswax Server", "beeswax_server_heapsize", 1024L * 1024 * 1024);

  /**
   * The default group name is "hue"'s counterpart for Hive, "hive". There is no version range and
   * no role list.
   */
  public static final StringParamSpec BEESWAX_HIVE_GROUP = StringParamSpec.builder()
      .templateName("beeswax_hive_group")
      .i18nKeyPrefix("config.hue.beeswax_hive_group")
      .defaultValue("hive")
      .build();

  /**
   * A SERVICE_SPECIFIC path with no file system type, unlike HUE_SERVER_REMOTE_DATA_DIR, which
   * names HDFS.
   */
  public static final PathParamSpec BEESWAX_HIVE_WAREHOUSE_DIRECTORY = PathParamSpec.builder()
      .templateName("beeswax_hive_warehouse_directory")
      .pathType(PathParamSpec.PathType.SERVICE_SPECIFIC)
      .i18nKeyPrefix("config.hue.beeswax_hive_warehouse_directory")
      .defaultValue("/user/hive/warehouse")
      .build();

  public static final PortNumberParamSpec JOBSUBD_PORT = PortNumberParamSpec.builderForInboundPort()
      .templateName("jobsubd_port")
      .i18nKeyPrefix("config.hue.jobsubd_port")
      .defaultValue(8001L)
      .build();

  /**
   * 256L * 1024 * 1024 = 268,435,456 bytes, which is a quarter of the Beeswax Server's default
   * heap.
   */
  public static final MemoryParamSpec JOBSUBD_FIXED_HEAPSIZE = CommonParamSpecs.javaHeapSizeParamSpec(
      "Job Designer Server", "jobsubd_fixed_heapsize", 256L * 1024 * 1024);

  /**
   * Shares both the string "remote_data_dir" and the default "/user/hue/jobsub" with
   * HUE_SERVER_REMOTE_DATA_DIR. The two sit in different sets, JOBSUBD_PARAMS and
   * HUE_SERVER_PARAMS.
   */
  public static final PathParamSpec JOBSUBD_REMOTE_DATA_DIR = PathParamSpec.builder()
      .templateName("jobsubd_remote_data_dir")
      .pathType(PathParamSpec.PathType.SERVICE_SPECIFIC)
      .i18nKeyPrefix("config.hue.jobsubd_remote_data_dir")
      .supportedVersions("remote_data_dir")
      .defaultValue("/user/hue/jobsub")
      .build();

  /**
   * Differs from JOBSUBD_REMOTE_DATA_DIR in three ways: it names HDFS as the file system, it is
   * emitted for the Hue Server, and it sets translateToBaseHdfs(true).
   */
  public static final PathParamSpec HUE_SERVER_REMOTE_DATA_DIR = PathParamSpec.builder()
      .templateName("hue_server_remote_data_dir")
      .pathType(PathParamSpec.PathType.SERVICE_SPECIFIC)
      .fileSystemType(PathParamSpec.FileSystemType.HDFS)
      .i18nKeyPrefix("config.hue.hue_server_remote_data_dir")
      .supportedVersions("remote_data_dir")
      .roleTypesToEmitFor(RoleNames.HUE_SERVER)
      .defaultValue("/user/hue/jobsub")
      .translateToBaseHdfs(true)
      .build();

  /** Directory on HDFS for temporary files. */
  public static final PathParamSpec HDFS_TMP_DIR = PathParamSpec.builder()
      .templateName("hdfs_tmp_dir")
      .pathType(PathParamSpec.PathType.SERVICE_SPECIFIC)
      .fileSystemType(PathParamSpec.FileSystemType.HDFS)
      .i18nKeyPrefix("config.hue.hdfs_tmp_dir")
      .supportedVersions("temp_dir")
      .roleTypesToEmitFor(RoleNames.HUE_SERVER)
      .defaultValue("/tmp")
      .build();

  /** The Kerberos credentials cache written by the ticket renewer and read by the server. */
  public static final PathParamSpec HUE_CCACHE_PATH = PathParamSpec.builder()
      .templateName("hue_ccache_path")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
      .isMonitoredDirectory(false)
      .i18nKeyPrefix("config.hue.hue_ccache_path")
      .supportedVersions("ccache_path")
      .roleTypesToEmitFor(RoleNames.HUE_SERVER, RoleNames.KT_RENEWER)
      .defaultValue("/var/run/hue/hue_krb5_ccache")
      .mode(0755)
      .build();

  /**
   * The default is 3600 seconds, one hour, and min(1L) makes one second the shortest allowed
   * interval. The spec is emitted only for the ticket renewer, and only KT_RENEWER_PARAMS lists
   * it.
   */
  public static final NumericParamSpec KEYTAB_REINIT_FREQUENCY = NumericParamSpec.builder()
      .templateName("keytab_reinit_frequency")
      .i18nKeyPrefix("config.hue.keytab_reinit_frequency")
      .supportedVersions("reinit_frequency")
      .roleTypesToEmitFor(RoleNames.KT_RENEWER)
      .defaultValue(3600L)
      .min(1L)
      .units(ParamUnits.SECONDS)
      .build();

  // ---- TLS.

  public static final BooleanParamSpec HUE_SSL_ENABLE = BooleanParamSpec.builder()
      .templateName("ssl_enable")
      .i18nKeyPrefix("config.hue.ssl_enable")
      .roleTypesToEmitFor(RoleNames.HUE_SERVER)
      .defaultValue(false)
      .build();

  /**
   * The certificate and the private key both carry the TLS_PEM label plus a label of their own,
   * and neither has a defaultValue. Both are emitted only for the Hue Server.
   */
  public static final PathParamSpec HUE_SSL_CERT = PathParamSpec.builder()
      .templateName("ssl_certificate")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
      .isMonitoredDirectory(false)
      .i18nKeyPrefix("config.hue.ssl_certificate")
      .label(ParamSpecLabel.TLS_PEM, ParamSpecLabel.TLS_CERT)
      .supportedVersions("ssl_certificate")
      .roleTypesToEmitFor(RoleNames.HUE_SERVER)
      .build();

  public static final PathParamSpec HUE_SSL_PRIVATE_KEY = PathParamSpec.builder()
      .templateName("ssl_private_key")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
      .isMonitoredDirectory(false)
      .i18nKeyPrefix("config.hue.ssl_private_key")
      .label(ParamSpecLabel.TLS_PEM, ParamSpecLabel.TLS_PKEY)
      .supportedVersions("ssl_private_key")
      .roleTypesToEmitFor(RoleNames.HUE_SERVER)
      .build();

  /**
   * Shares the TLS_PEM label with the certificate and key specs. The string given to
   * supportedVersions, "ssl_password", differs from the template name "ssl_private_key_password".
   */
  public static final PasswordParamSpec HUE_SSL_PRIVATE_KEY_PASSWORD = PasswordParamSpec.builder()
      .templateName("ssl_private_key_password")
      .i18nKeyPrefix("config.hue.ssl_private_key_password")
      .label(ParamSpecLabel.TLS_PEM, ParamSpecLabel.TLS_PKEY_PASSWORD)
      .supportedVersions("ssl_password")
      .roleTypesToEmitFor(RoleNames.HUE_SERVER)
      .build();

  /** CA certificates Hue trusts when it connects to other services over TLS. */
  public static final PathParamSpec HUE_SSL_CACERTS = PathParamSpec.builder()
      .templateName("ssl_cacerts")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
      .i18nKeyPrefix("config.hue.ssl_cacerts")
      .label(ParamSpecLabel.TLS_PEM, ParamSpecLabel.TLS_CACERTS)
      .supportedVersions("ssl_cacerts")
      .build();

  // ---- Desktop settings of the service.

  public static final PasswordParamSpec SECRET_KEY = PasswordParamSpec.builder()
      .templateName("secret_key")
      .i18nKeyPrefix("config.hue.secret_key")
      .supportedVersions("secret_key")
      .roleTypesToEmitFor(RoleNames.HUE_SERVER)
      .build();

  /**
   * The default is the IANA zone ID "America/Los_Angeles". No role list is set, and the spec sits
   * in SERVICE_PARAMS.
   */
  public static final StringParamSpec TIME_ZONE = StringParamSpec.builder()
      .templateName("time_zone")
      .i18nKeyPrefix("config.hue.time_zone")
      .supportedVersions("time_zone")
      .defaultValue("America/Los_Angeles")
      .build();

  /**
   * The default string is "utf".
   */
  public static final StringParamSpec DEFAULT_SITE_ENCODING = StringParamSpec.builder()
      .templateName("default_site_encoding")
      .i18nKeyPrefix("config.hue.default_site_encoding")
      .supportedVersions("default_site_encoding")
      .defaultValue("utf")
      .build();

  /**
   * Off by default, like HTTP_500_DEBUG_ENABLE below.
   */
  public static final BooleanParamSpec DJANGO_DEBUG_ENABLE = BooleanParamSpec.builder()
      .templateName("django_debug_enable")
      .i18nKeyPrefix("config.hue.django_debug_enable")
      .supportedVersions("django_debug_mode")
      .defaultValue(false)
      .build();

  public static final BooleanParamSpec HTTP_500_DEBUG_ENABLE = BooleanParamSpec.builder()
      .templateName("http_500_debug_enable")
      .i18nKeyPrefix("config.hue.http_500_debug_enable")
      .supportedVersions("http_500_debug_mode")
      .defaultValue(false)
      .build();

  /**
   * The default is -1 seconds. No min is set, unlike HUE_HS2_CONN_TIMEOUT, so nothing here places
   * a lower bound on this value.
   */
  public static final NumericParamSpec HUE_IDLE_SESSION_TIMEOUT = NumericParamSpec.builder()
      .templateName("idle_session_timeout")
      .i18nKeyPrefix("config.hue.idle_session_timeout")
      .supportedVersions("ttl")
      .defaultValue(-1L)
      .units(ParamUnits.SECONDS)
      .build();

  /**
   * On by default.
   */
  public static final BooleanParamSpec HUE_USAGE_DATA_COLLECTION_ENABLE = BooleanParamSpec.builder()
      .templateName("usage_data_collection_enable")
      .i18nKeyPrefix("config.hue.usage_data_collection_enable")
      .supportedVersions("collect_usage")
      .defaultValue(true)
      .build();

  /**
   * No default, like DEFAULT_USER_GROUP below.
   */
  public static final StringParamSpec BANNER_HTML = StringParamSpec.builder()
      .templateName("banner_html")
      .i18nKeyPrefix("config.hue.banner_html")
      .supportedVersions("banner_top_html")
      .build();

  public static final StringParamSpec DEFAULT_USER_GROUP = StringParamSpec.builder()
      .templateName("default_user_group")
      .i18nKeyPrefix("config.hue.default_user_group")
      .supportedVersions("default_user_group")
      .build();

  /** Applications Hue does not load, as a Python tuple. */
  public static final StringParamSpec BLACKLIST = StringParamSpec.builder()
      .templateName("hue_blacklist")
      .i18nKeyPrefix("config.hue.hue_blacklist")
      .supportedVersions("app_blacklist")
      .defaultValue("()")
      .build();

  /** Hosts and networks that may reach the server, as regular expressions. */
  public static final StringParamSpec WHITELIST = StringParamSpec.builder()
      .templateName("hue_whitelist")
      .i18nKeyPrefix("config.hue.hue_whitelist")
      .supportedVersions("whitelist")
      .defaultValue("(localhost|127\\.0\\.0\\.1):(50030|50070|50060|50075)")
      .build();

  /**
   * The default is 120 seconds, two minutes, and min(1L) keeps one second as the floor.
   */
  public static final NumericParamSpec HUE_HS2_CONN_TIMEOUT = NumericParamSpec.builder()
      .templateName("hs2_conn_timeout")
      .i18nKeyPrefix("config.hue.hs2_conn_timeout")
      .supportedVersions("server_conn_timeout")
      .defaultValue(120L)
      .min(1L)
      .units(ParamUnits.SECONDS)
      .build();

  /**
   * On by default, alongside QUERY_HISTORY_UPLOAD_LIMIT, which caps how much history is uploaded.
   */
  public static final BooleanParamSpec AUTO_UPLOAD_QUERIES = BooleanParamSpec.builder()
      .templateName("auto_upload_queries")
      .i18nKeyPrefix("config.hue.auto_upload_queries")
      .supportedVersions("auto_upload_queries")
      .defaultValue(true)
      .build();

  /**
   * min(0L) admits zero, unlike the other numeric specs here, whose minimums are 1 or higher.
   */
  public static final NumericParamSpec QUERY_HISTORY_UPLOAD_LIMIT = NumericParamSpec.builder()
      .templateName("query_history_upload_limit")
      .i18nKeyPrefix("config.hue.query_history_upload_limit")
      .supportedVersions("query_history_upload_limit")
      .defaultValue(10000L)
      .min(0L)
      .build();

  /** Turns the query optimizer's upload on; needs an Altus account. */
  public static final BooleanParamSpec ENABLE_NAVOPT = BooleanParamSpec.builder()
      .templateName("enable_navopt")
      .i18nKeyPrefix("config.hue.enable_navopt")
      .supportedVersions("is_enabled", Constants.SERVICE_VERSIONS_SINCE_CDH5_12_0)
      .defaultValue(true)
      .build();

  /**
   * Accepts only ALTUS_ACCESS_KEY_AUTH accounts. Its version range is the same constant that
   * ENABLE_NAVOPT passes to supportedVersions.
   */
  public static final ExternalAccountParamSpec ALTUS_ACCOUNT = ExternalAccountParamSpec.builder()
      .templateName("altus_account")
      .i18nKeyPrefix("config.hue.altus_account")
      .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH5_12_0)
      .accountTypes(ImmutableList.of(DbExternalAccountType.ALTUS_ACCESS_KEY_AUTH))
      .build();

  // ---- Authentication.

  private static final String ALLOW_FIRST_USER = "desktop.auth.backend.AllowFirstUserDjangoBackend";
  /**
   * Holds ten single backend class paths. ALLOW_FIRST_USER is both a member of this set and the
   * default of AUTH_BACKEND, so the default is among the valid values on every release.
   */
  private static final Set<String> AUTH_BACKENDS = ImmutableSet.of(
      ALLOW_FIRST_USER,
      "desktop.auth.backend.AllowAllBackend",
      "desktop.auth.backend.LdapBackend",
      "desktop.auth.backend.PamBackend",
      "desktop.auth.backend.SpnegoDjangoBackend",
      "desktop.auth.backend.KnoxSpnegoDjangoBackend",
      "desktop.auth.backend.RemoteUserDjangoBackend",
      "libsaml.backend.SAML2Backend",
      "libopenid.backend.OpenIDBackend",
      "desktop.auth.backend.OAuthBackend");
  /** From CDH 6.0.1, LDAP and PAM may be combined with the first-user backend. */
  private static final Set<String> AUTH_BACKENDS_6_0_1 = ImmutableSet.<String>builder()
      .addAll(AUTH_BACKENDS)
      .add("desktop.auth.backend.LdapBackend," + ALLOW_FIRST_USER)
      .add("desktop.auth.backend.PamBackend," + ALLOW_FIRST_USER)
      .build();

  /**
   * The valid values are chosen by release through a range map split at CDH6_0_1. lessThan
   * excludes that release and atLeast includes it, so 6.0.0 gets the 10 plain values and 6.0.1
   * gets 12. Guava's build() rejects overlapping ranges. Each comma-joined pair is one valid
   * string, not two.
   */
  public static final StringEnumParamSpec AUTH_BACKEND = StringEnumParamSpec.builder()
      .templateName("auth_backend")
      .i18nKeyPrefix("config.hue.auth_backend")
      .supportedVersions("backend")
      .defaultValue(ALLOW_FIRST_USER)
      .validValues(ImmutableRangeMap.<Release, Set<String>>builder()
          .put(Range.lessThan(CdhReleases.CDH6_0_1), AUTH_BACKENDS)
          .put(Range.atLeast(CdhReleases.CDH6_0_1), AUTH_BACKENDS_6_0_1)
          .build())
      .build();

  /** Knox hosts that may proxy users to Hue. */
  public static final StringListParamSpec HUE_KNOX_PROXYHOSTS = StringListParamSpec.builder()
      .templateName("knox_proxyhosts")
      .i18nKeyPrefix("config.hue.knox_proxyhosts")
      .supportedVersions("knox_proxyhosts")
      .build();

  /**
   * On by default.
   */
  public static final BooleanParamSpec CREATE_USERS_ON_LOGIN = BooleanParamSpec.builder()
      .templateName("create_users_on_login")
      .i18nKeyPrefix("config.hue.create_users_on_login")
      .supportedVersions("create_users_on_login")
      .defaultValue(true)
      .build();

  /**
   * The default names the DefaultUserAugmentor class in desktop.auth.backend.
   */
  public static final StringParamSpec USER_AUGMENTOR = StringParamSpec.builder()
      .templateName("user_augmentor")
      .i18nKeyPrefix("config.hue.user_augmentor")
      .supportedVersions("user_augmentor")
      .defaultValue("desktop.auth.backend.DefaultUserAugmentor")
      .build();

  /**
   * The default PAM service name is "login".
   */
  public static final StringParamSpec PAM_AUTH_SERVICE = StringParamSpec.builder()
      .templateName("pam_auth_service")
      .i18nKeyPrefix("config.hue.pam_auth_service")
      .supportedVersions("pam_service")
      .defaultValue("login")
      .build();

  /**
   * Each LDAP string spec comes from ldapString, with no default and no role list. For example,
   * ldapString("nt_domain", "nt_domain") gives the template "nt_domain", the prefix
   * "config.hue.nt_domain" and supportedVersions("nt_domain"). Both arguments are equal in every
   * call in this group.
   */
  public static final StringParamSpec NT_DOMAIN = ldapString("nt_domain", "nt_domain");
  public static final StringParamSpec LDAP_URL = ldapString("ldap_url", "ldap_url");
  public static final StringParamSpec LDAP_USERNAME_PATTERN =
      ldapString("ldap_username_pattern", "ldap_username_pattern");
  public static final StringParamSpec BIND_DN = ldapString("bind_dn", "bind_dn");
  public static final StringParamSpec BASE_DN = ldapString("base_dn", "base_dn");
  /**
   * The template names drop the ldap_ prefix of the field names; for example, LDAP_USER_FILTER
   * uses "user_filter".
   */
  public static final StringParamSpec LDAP_USER_FILTER = ldapString("user_filter", "user_filter");
  public static final StringParamSpec LDAP_GROUP_FILTER = ldapString("group_filter", "group_filter");
  public static final StringParamSpec LDAP_USERNAME_ATTR = ldapString("user_name_attr", "user_name_attr");
  public static final StringParamSpec LDAP_GROUP_NAME_ATTR = ldapString("group_name_attr", "group_name_attr");
  public static final StringParamSpec LDAP_GROUP_MEMBER_ATTR =
      ldapString("group_member_attr", "group_member_attr");
  public static final StringParamSpec TEST_LDAP_USER = ldapString("test_ldap_user", "test_ldap_user");
  public static final StringParamSpec TEST_LDAP_GROUP = ldapString("test_ldap_group", "test_ldap_group");

  /**
   * Built inline because ldapString returns a StringParamSpec, while this spec has to be a
   * PasswordParamSpec.
   */
  public static final PasswordParamSpec BIND_PASSWORD = PasswordParamSpec.builder()
      .templateName("bind_password")
      .i18nKeyPrefix("config.hue.bind_password")
      .supportedVersions("bind_password")
      .build();

  /**
   * A local file path with no default. It is not marked isMonitoredDirectory(false), unlike the
   * TLS files.
   */
  public static final PathParamSpec LDAP_CERT = PathParamSpec.builder()
      .templateName("ldap_cert")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
      .i18nKeyPrefix("config.hue.ldap_cert")
      .supportedVersions("ldap_cert")
      .build();

  /**
   * On by default.
   */
  public static final BooleanParamSpec USE_START_TLS = BooleanParamSpec.builder()
      .templateName("use_start_tls")
      .i18nKeyPrefix("config.hue.use_start_tls")
      .supportedVersions("use_start_tls")
      .defaultValue(true)
      .build();

  /** Whether LDAP logins search for the user's DN before binding. */
  public static final BooleanParamSpec SEARCH_BIND_AUTHENTICATION = BooleanParamSpec.builder()
      .templateName("search_bind_authentication")
      .i18nKeyPrefix("config.hue.search_bind_authentication")
      .supportedVersions("search_bind_authentication")
      .defaultValue(false)
      .build();

  /**
   * Used by the LDAP string fields above it. Because it is a method, its place below those fields
   * does not matter, whereas static fields may not name later fields by simple name.
   */
  private static StringParamSpec ldapString(String templateName, String propertyName) {
    // The template name also serves as the suffix of the i18n prefix. The property name goes to
    // supportedVersions without a range, unlike in navUser and navPassword.
    return StringParamSpec.builder()
        .templateName(templateName)
        .i18nKeyPrefix("config.hue." + templateName)
        .supportedVersions(propertyName)
        .build();
  }

  // ---- Database.

  public static final EnumParamSpec<DBType> DATABASE_TYPE = DatabaseParamSpecs.databaseType(
      "database_type", "engine",
      ImmutableRangeMap.<Release, Set<DBType>>builder()
          .put(Range.lessThan(CdhReleases.CDH5_8_0), ImmutableSet.of(DBType.MYSQL, DBType.SQLITE3))
          .put(Range.atLeast(CdhReleases.CDH5_8_0),
              ImmutableSet.of(DBType.MYSQL, DBType.ORACLE, DBType.POSTGRESQL, DBType.SQLITE3))
          .build(),
      DBType.SQLITE3, AutoConfigWizard.ADD_SERVICE_AND_EXPRESS);

  /**
   * DATABASE_TYPE allows only MySQL and SQLite below CDH5_8_0 and adds Oracle and PostgreSQL from
   * 5.8.0 on. Its default, SQLITE3, is valid in both ranges. The host, port, name and user specs
   * all pass false and ADD_SERVICE_AND_EXPRESS.
   */
  public static final StringParamSpec DATABASE_HOST =
      DatabaseParamSpecs.databaseHost("database_host", "host", false,
          AutoConfigWizard.ADD_SERVICE_AND_EXPRESS);

  /**
   * The default port, 3306, is MySQL's standard port. It is the same whatever DATABASE_TYPE holds.
   */
  public static final PortNumberParamSpec DATABASE_PORT =
      DatabaseParamSpecs.databasePort("database_port", "port", 3306L, false,
          AutoConfigWizard.ADD_SERVICE_AND_EXPRESS);

  /**
   * The default database name is "hue".
   */
  public static final StringParamSpec DATABASE_NAME =
      DatabaseParamSpecs.databaseName("database_name", "name", "hue", false,
          AutoConfigWizard.ADD_SERVICE_AND_EXPRESS);

  public static final StringParamSpec DATABASE_USER =
      DatabaseParamSpecs.databaseUser("database_user", "hue", "user", false,
          AutoConfigWizard.ADD_SERVICE_AND_EXPRESS);

  /** The password; the credential provider hands it over through a script. */
  public static final PasswordParamSpec DATABASE_PASSWORD = DatabaseParamSpecs.databasePasswordBuilder(
      "database_password", "password", false, AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
      .alternateScriptName("password_script")
      .build();

  /** The directory of the embedded SQLite database. */
  public static final PathParamSpec DATABASE_DIR = DatabaseParamSpecs.databaseDir(
      "database_dir", null, "/var/lib/hue", false, AutoConfigWizard.NONE, false);

  /** Where the SQLite database lived before it moved to DATABASE_DIR. */
  public static final PathParamSpec OLD_DATABASE_DIR = PathParamSpec.builder()
      .templateName("database_dir_old")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
      .i18nKeyPrefix("config.hue.database_dir_old")
      .defaultValue("/usr/share/hue/desktop")
      .build();

  /** The file the database dump and load commands write and read. */
  public static final PathParamSpec DATABASE_DUMP_FILE = PathParamSpec.builder()
      .templateName("database_dump_file")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
      .i18nKeyPrefix("config.hue.database_dump_file")
      .defaultValue("/tmp/hue_database_dump.json")
      .build();

  // ---- Audit and lineage for Navigator.

  public static final BooleanParamSpec NAVIGATOR_COLLECTION_ENABLED =
      NavigatorClientParams.enableAuditCollectionParamSpecBuilder()
          .supportedVersions("navigator.audit.enabled", Range.atLeast(CdhReleases.CDH5_2_0))
          .defaultValue(true)
          .build();

  /**
   * The event tracker, the client safety valve, the audit directory and the audit log size all
   * start at CDH5_2_0 through atLeast, which includes 5.2.0, matching
   * NAVIGATOR_COLLECTION_ENABLED.
   */
  public static final StringParamSpec NAVIGATOR_EVENT_TRACKER =
      NavigatorClientParams.eventTrackerParamSpec("HUE", AvroGenericAuditEvent.class,
          Range.atLeast(CdhReleases.CDH5_2_0));

  public static final ParamSpec<String> NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE =
      NavigatorClientParams.safetyValveParamSpec("HUE", Range.atLeast(CdhReleases.CDH5_2_0));

  /**
   * Audit logs default to "/var/log/hue/audit", inside the default Hue log directory.
   */
  public static final PathParamSpec AUDIT_LOG_DIR =
      NavigatorClientParams.auditDirParamSpec("/var/log/hue/audit", Range.atLeast(CdhReleases.CDH5_2_0));

  public static final NumericParamSpec MAX_AUDIT_LOG_SIZE =
      NavigatorClientParams.auditLogMaxFileSizeParamSpec(Range.atLeast(CdhReleases.CDH5_2_0));

  /**
   * Lineage starts at CDH5_12_0 through atLeast, and only this lineage spec names a role, the Hue
   * Server.
   */
  public static final BooleanParamSpec HUE_NAVIGATOR_LINEAGE_COLLECTION_ENABLED =
      NavigatorClientParams.enableLineageCollectionParamSpecBuilder()
          .supportedVersions(Range.atLeast(CdhReleases.CDH5_12_0))
          .roleTypesToEmitFor(RoleNames.HUE_SERVER)
          .defaultValue(true)
          .build();

  /**
   * Uses the same CDH5_12_0 lower bound as HUE_NAVIGATOR_LINEAGE_COLLECTION_ENABLED.
   */
  public static final ParamSpec<String> HUE_NAVIGATOR_LINEAGE_CLIENT_CONFIG_SAFETY_VALVE =
      NavigatorClientParams.lineageSafetyValveParamSpec("HUE", Range.atLeast(CdhReleases.CDH5_12_0));

  /** Whether Hue searches the Navigator Metadata Server. */
  public static final BooleanParamSpec ENABLE_NAVMETADATASERVER = BooleanParamSpec.builder()
      .templateName("navmetaserver_enabled")
      .i18nKeyPrefix("config.hue.navmetaserver_enabled")
      .supportedVersions(Range.closedOpen(CdhReleases.CDH5_11_0, CdhReleases.CDH7_0_0))
      .defaultValue(true)
      .build();

  /** How Hue signs in to the Navigator Metadata Server. */
  @EnumParamSpec.EnumParamClass(descriptionKeyPrefix = "message.hue.navMetaServiceAuthType.")
  public enum NavMetaServiceAuthType {
    /**
     * Each literal's configValue equals its constant name. The descriptionKey is the lower-case
     * form of that name.
     */
    @EnumParamSpec.EnumParamLiteral(descriptionKey = "cmdb", configValue = "CMDB")
    CMDB,
    @EnumParamSpec.EnumParamLiteral(descriptionKey = "ldap", configValue = "LDAP")
    LDAP,
    @EnumParamSpec.EnumParamLiteral(descriptionKey = "saml", configValue = "SAML")
    SAML
  }

  /**
   * The default is CMDB. The version range, closedOpen(CDH5_11_0, CDH7_0_0), is the same as in
   * ENABLE_NAVMETADATASERVER, navUser and navPassword.
   */
  public static final EnumParamSpec<NavMetaServiceAuthType> NAVMETADATASERVER_AUTH_TYPE =
      EnumParamSpec.builder(NavMetaServiceAuthType.class)
          .templateName("navmetaserver_auth_type")
          .i18nKeyPrefix("config.hue.navmetaserver_auth_type")
          .supportedVersions("navmetaserver_auth_type",
              Range.closedOpen(CdhReleases.CDH5_11_0, CdhReleases.CDH7_0_0))
          .defaultValue(NavMetaServiceAuthType.CMDB)
          .build();

  /**
   * CMDB gets only a password spec, while LDAP and SAML each get a user spec and a password spec.
   * In each call here both helper arguments are equal.
   */
  public static final PasswordParamSpec NAVMETADATASERVER_CMDB_PASSWORD =
      navPassword("navmetaserver_cmdb_password", "navmetaserver_cmdb_password");
  public static final StringParamSpec NAVMETADATASERVER_LDAP_USER =
      navUser("navmetaserver_ldap_user", "navmetaserver_ldap_user");
  public static final PasswordParamSpec NAVMETADATASERVER_LDAP_PASSWORD =
      navPassword("navmetaserver_ldap_password", "navmetaserver_ldap_password");
  public static final StringParamSpec NAVMETADATASERVER_SAML_USER =
      navUser("navmetaserver_saml_user", "navmetaserver_saml_user");
  public static final PasswordParamSpec NAVMETADATASERVER_SAML_PASSWORD =
      navPassword("navmetaserver_saml_password", "navmetaserver_saml_password");

  /**
   * Mirrors ldapString but returns a PasswordParamSpec and binds the property to
   * closedOpen(CDH5_11_0, CDH7_0_0). That range includes 5.11.0 itself and ends just before 7.0.0.
   */
  private static PasswordParamSpec navPassword(String templateName, String propertyName) {
    // A new builder is created on each call, so every spec returned is a separate instance.
    return PasswordParamSpec.builder()
        .templateName(templateName)
        .i18nKeyPrefix("config.hue." + templateName)
        .supportedVersions(propertyName,
            Range.closedOpen(CdhReleases.CDH5_11_0, CdhReleases.CDH7_0_0))
        .build();
  }

  /**
   * The StringParamSpec twin of navPassword, with the same prefix rule and the same release range.
   */
  private static StringParamSpec navUser(String templateName, String propertyName) {
    // A new builder is created on each call, so every spec returned is a separate instance.
    return StringParamSpec.builder()
        .templateName(templateName)
        .i18nKeyPrefix("config.hue." + templateName)
        .supportedVersions(propertyName,
            Range.closedOpen(CdhReleases.CDH5_11_0, CdhReleases.CDH7_0_0))
        .build();
  }

  // ---- Metrics.

  public static final PathParamSpec HUE_SERVER_SAMPLE_FILE_LOCATION = PathParamSpec.builder()
      .templateName("hue_metrics_sample_file_location")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
      .isMonitoredDirectory(false)
      .i18nKeyPrefix("config.hue.hue_metrics_sample_file_location")
      .supportedVersions("location", Range.atLeast(CdhReleases.CDH5_5_0))
      .roleTypesToEmitFor(RoleNames.HUE_SERVER)
      .build();

  /**
   * The default is 30000 ms (30 s) and the minimum is 1000 ms (1 s). Like the sample file
   * location, it starts at CDH5_5_0 and is emitted for the Hue Server.
   */
  public static final NumericParamSpec HUE_METRICS_SAMPLE_LOGGING_FREQUENCY = NumericParamSpec.builder()
      .templateName("hue_metrics_sample_logging_frequency")
      .i18nKeyPrefix("config.hue.hue_metrics_sample_logging_frequency")
      .supportedVersions("collection_interval", Range.atLeast(CdhReleases.CDH5_5_0))
      .roleTypesToEmitFor(RoleNames.HUE_SERVER)
      .defaultValue(30000L)
      .min(1000L)
      .units(ParamUnits.MILLISECONDS)
      .build();

  // ---- Safety valves.

  public static final ParamSpec<String> HUE_SERVICE_CONFIG_SAFETY_VALVE = CommonParamSpecs.serviceSafetyValve(
      "Hue", "hue_service_safety_valve", HUE_INI,
      ImmutableSet.of(RoleNames.HUE_SERVER, RoleNames.KT_RENEWER));

  /**
   * A role-level valve that writes into the same HUE_INI file as the service-level valve just
   * above. The service-level one reaches both the Hue Server and the ticket renewer.
   */
  public static final ParamSpec<String> HUE_SERVER_SAFETY_VALVE = CommonParamSpecs.roleTypeSafetyValve(
      RoleNames.HUE_SERVER, "hue_server_hue_safety_valve", HUE_INI);

  /**
   * A service-level valve that writes into sentry-site.xml and is emitted only for the Hue Server.
   * It sits in SERVICE_PARAMS with no version range, while SENTRY stops at CDH7_0_0.
   */
  public static final ParamSpec<String> HUE_SERVICE_SENTRY_SAFETY_VALVE = CommonParamSpecs.serviceSafetyValve(
      "Hue", "hue_sentry_safety_valve", "sentry-site.xml", ImmutableSet.of(RoleNames.HUE_SERVER));

  /**
   * This valve and the two below are role-level valves for the Hue Server, writing into
   * hive-site.xml, impalad_flags and sqoop.properties. All three are listed in HUE_SERVER_PARAMS.
   */
  public static final ParamSpec<String> HUE_SERVER_HIVE_SAFETY_VALVE = CommonParamSpecs.roleTypeSafetyValve(
      RoleNames.HUE_SERVER, "hue_server_hive_safety_valve", "hive-site.xml");

  public static final ParamSpec<String> HUE_IMPALAD_FLAGS_SAFETY_VALVE = CommonParamSpecs.roleTypeSafetyValve(
      RoleNames.HUE_SERVER, "hue_impalad_flags_safety_valve", "impalad_flags");

  public static final ParamSpec<String> HUE_SQOOP2_PROPERTIES_SAFETY_VALVE = CommonParamSpecs.roleTypeSafetyValve(
      RoleNames.HUE_SERVER, "hue_sqoop2_properties_safety_valve", "sqoop.properties");

  // ---- The parameters of each entity.

  public static final Set<ParamSpec<?>> SERVICE_PARAMS = ImmutableSet.<ParamSpec<?>>builder()
      .add(OOZIE, HIVE, HMS, HBASE, IMPALA, SOLR, SQOOP, ZOOKEEPER, MAPREDUCE, SENTRY,
          DFS_CONNECTOR, ATLAS, WEBHDFS, HBASE_THRIFT)
      .add(HUE_PROCESS_USER_NAME, HUE_PROCESS_GROUP_NAME, HUE_KERBEROS_PRINC)
      .add(HUE_SSL_CACERTS, TIME_ZONE, DEFAULT_SITE_ENCODING, DJANGO_DEBUG_ENABLE,
          HTTP_500_DEBUG_ENABLE, HUE_IDLE_SESSION_TIMEOUT, HUE_USAGE_DATA_COLLECTION_ENABLE,
          BANNER_HTML, DEFAULT_USER_GROUP, BLACKLIST, WHITELIST, HUE_HS2_CONN_TIMEOUT,
          AUTO_UPLOAD_QUERIES, QUERY_HISTORY_UPLOAD_LIMIT, ENABLE_NAVOPT, ALTUS_ACCOUNT)
      .add(AUTH_BACKEND, HUE_KNOX_PROXYHOSTS, CREATE_USERS_ON_LOGIN, USER_AUGMENTOR,
          PAM_AUTH_SERVICE, NT_DOMAIN, LDAP_URL, LDAP_USERNAME_PATTERN, BIND_DN, BIND_PASSWORD,
          BASE_DN, LDAP_USER_FILTER, LDAP_GROUP_FILTER, LDAP_USERNAME_ATTR, LDAP_GROUP_NAME_ATTR,
          LDAP_GROUP_MEMBER_ATTR, TEST_LDAP_USER, TEST_LDAP_GROUP, LDAP_CERT, USE_START_TLS,
          SEARCH_BIND_AUTHENTICATION)
      .add(DATABASE_TYPE, DATABASE_HOST, DATABASE_PORT, DATABASE_NAME, DATABASE_USER,
          DATABASE_PASSWORD, DATABASE_DIR, OLD_DATABASE_DIR, DATABASE_DUMP_FILE)
      .add(NAVIGATOR_COLLECTION_ENABLED, NAVIGATOR_EVENT_TRACKER,
          NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE, AUDIT_LOG_DIR, MAX_AUDIT_LOG_SIZE,
          ENABLE_NAVMETADATASERVER, NAVMETADATASERVER_AUTH_TYPE, NAVMETADATASERVER_CMDB_PASSWORD,
          NAVMETADATASERVER_LDAP_USER, NAVMETADATASERVER_LDAP_PASSWORD,
          NAVMETADATASERVER_SAML_USER, NAVMETADATASERVER_SAML_PASSWORD,
          HUE_NAVIGATOR_LINEAGE_COLLECTION_ENABLED, HUE_NAVIGATOR_LINEAGE_CLIENT_CONFIG_SAFETY_VALVE)
      .add(HUE_SERVICE_CONFIG_SAFETY_VALVE, HUE_SERVICE_SENTRY_SAFETY_VALVE)
      .build();

  /**
   * The Hue Server and the ticket renewer both default to "/var/log/hue", and the load balancer
   * defaults to "/var/log/hue-httpd". The octal mode 0755 gives rwxr-xr-x.
   */
  public static final PathParamSpec HUE_SERVER_LOG_DIR = CommonParamSpecs.hadoopLogDirectory(
      "Hue Server", "hue_server_log_dir", "/var/log/hue", 0755);

  public static final PathParamSpec KT_RENEWER_LOG_DIR = CommonParamSpecs.hadoopLogDirectory(
      "Kerberos Ticket Renewer", "kt_renewer_log_dir", "/var/log/hue", 0755);

  public static final PathParamSpec HUE_LOAD_BALANCER_LOG_DIR = CommonParamSpecs.hadoopLogDirectory(
      "Load Balancer", "hue_load_balancer_log_dir", "/var/log/hue-httpd", 0755);

  /**
   * The non-Java memory defaults are 1 GiB for the Hue Server, 64L * 1024 * 1024 = 67,108,864
   * bytes for the ticket renewer and 128 MiB for the load balancer.
   */
  public static final MemoryParamSpec HUE_SERVER_NON_JAVA_MEMORY = CommonParamSpecs.nonJavaMemoryBuilder(
      "Hue Server", "hue_server_non_java_memory_bytes", 1024L * 1024 * 1024).build();

  public static final MemoryParamSpec KT_RENEWER_NON_JAVA_MEMORY = CommonParamSpecs.nonJavaMemoryBuilder(
      "Kerberos Ticket Renewer", "kt_renewer_non_java_memory_bytes", 64L * 1024 * 1024).build();

  public static final MemoryParamSpec HUE_LOAD_BALANCER_NON_JAVA_MEMORY = CommonParamSpecs.nonJavaMemoryBuilder(
      "Load Balancer", "hue_load_balancer_non_java_memory_bytes", 128L * 1024 * 1024).build();

  /**
   * This set and the others follow every field they list, since a static initializer may not name
   * a later field by its simple name. ImmutableSet.of rejects null elements and keeps only one
   * copy of a repeated element.
   */
  public static final Set<ParamSpec<?>> HUE_SERVER_PARAMS = ImmutableSet.<ParamSpec<?>>of(
      HUE_SERVER_LOG_DIR, HUE_SERVER_NON_JAVA_MEMORY,
      HUE_HTTP_PORT, HUE_BIND_WILDCARD, HUE_WEB_SERVER_THREADS,
      HUE_SERVER_REMOTE_DATA_DIR, HDFS_TMP_DIR, HUE_CCACHE_PATH, HUE_SSL_ENABLE, HUE_SSL_CERT,
      HUE_SSL_PRIVATE_KEY, HUE_SSL_PRIVATE_KEY_PASSWORD, SECRET_KEY,
      HUE_SERVER_SAMPLE_FILE_LOCATION, HUE_METRICS_SAMPLE_LOGGING_FREQUENCY,
      HUE_SERVER_SAFETY_VALVE, HUE_SERVER_HIVE_SAFETY_VALVE, HUE_IMPALAD_FLAGS_SAFETY_VALVE,
      HUE_SQOOP2_PROPERTIES_SAFETY_VALVE);

  /**
   * Groups the four Beeswax specs, none of which sets roleTypesToEmitFor.
   */
  public static final Set<ParamSpec<?>> BEESWAX_PARAMS = ImmutableSet.<ParamSpec<?>>of(
      BEESWAX_SERVER_PORT, BEESWAX_SERVER_HEAPSIZE, BEESWAX_HIVE_GROUP,
      BEESWAX_HIVE_WAREHOUSE_DIRECTORY);

  /**
   * Groups the three Job Designer specs, which also set no role list.
   */
  public static final Set<ParamSpec<?>> JOBSUBD_PARAMS = ImmutableSet.<ParamSpec<?>>of(
      JOBSUBD_PORT, JOBSUBD_FIXED_HEAPSIZE, JOBSUBD_REMOTE_DATA_DIR);

  /**
   * Shares HUE_CCACHE_PATH with HUE_SERVER_PARAMS, matching that spec's role list of HUE_SERVER
   * and KT_RENEWER, so both roles carry the same credentials cache path.
   */
  public static final Set<ParamSpec<?>> KT_RENEWER_PARAMS = ImmutableSet.<ParamSpec<?>>of(
      KT_RENEWER_LOG_DIR, KT_RENEWER_NON_JAVA_MEMORY,
      HUE_CCACHE_PATH, KEYTAB_REINIT_FREQUENCY);
}
