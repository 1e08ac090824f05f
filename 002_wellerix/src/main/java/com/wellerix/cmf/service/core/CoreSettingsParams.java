/*
 * Defines the config specs of the core settings service and two sets that group them.
 * SERVICE_PARAMS holds the service-level specs: the default file system, the KMS dependency, the
 * core-site safety valve, the proxy-user pairs, and the security, group-mapping, codec and
 * SSL-client specs shared from SecurityParams, HdfsParams and HadoopSSLParams. CLIENT_PARAMS holds
 * the gateway's client-configuration specs. Most proxy-user specs come from proxy(), which
 * delegates to ProxyUserParamSpecs. The two management users come from mgmtProxy(), which builds
 * the list spec itself. The class only holds constants and cannot be instantiated.
 */
package com.wellerix.cmf.service.core;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.HadoopSSLParams;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.ProxyUserParamSpecs;
import com.wellerix.cmf.service.config.ProxyUserParamSpecs.ProxyParamType;
import com.wellerix.cmf.service.config.ProxyUserParamSpecs.ProxyUserType;
import com.wellerix.cmf.service.config.ServiceTypeParamSpec;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.config.URIParamSpec;
import com.wellerix.cmf.service.core.CoreSettingsServiceHandler.RoleNames;
import com.wellerix.cmf.service.hdfs.HdfsParams;

import java.util.Set;

/**
 * Declarative core-site.xml specs: the default file system, the KMS that encrypts HDFS data, the
 * proxy users (hadoop.proxyuser.&lt;user&gt;.hosts/groups) and the core-site safety valve, which
 * the storage services (HDFS, and CORE_SETTINGS for clusters whose storage is elsewhere) emit, and
 * the client configuration settings of the CORE_SETTINGS gateway.
 */
public class CoreSettingsParams {

  /**
   * Passed to serviceSafetyValve as the file that the safety valve's extra properties belong to.
   */
  public static final String CORE_SITE_XML = "core-site.xml";

  /** The i18n prefix of the proxy user specs: config.hdfs.service.*. */
  private static final String PROXY_SERVICE_TYPE = "HDFS";

  /**
   * Used by the two client-configuration specs so that they are emitted only for the GATEWAY role
   * type.
   */
  private static final Set<RoleNames> GATEWAY = ImmutableSet.of(RoleNames.GATEWAY);

  /** fs.defaultFS of the clients: the URI of the file system that the cluster uses. */
  public static final URIParamSpec CORE_DEFAULT_FS =
      URIParamSpec.builder()
          .templateName("core_defaultfs")
          .i18nKeyPrefix("config.core_settings.service.core_defaultfs")
          .supportedVersions("fs.defaultFS")
          .required(true)
          .build();

  /** The KMS whose keys encrypt HDFS data (hadoop.security.key.provider.path); optional. */
  public static final ServiceTypeParamSpec KMS_CONNECTOR =
      ServiceTypeParamSpec.builder()
          .i18nKeyPrefix("config.common.name_of_service_dependency")
          .displayNameArguments("KMS")
          .descriptionArguments("KMS", "HDFS")
          .templateName("kms_service")
          .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH5_2_0)
          .required(false)
          .addServiceType("KMS")
          .addServiceType("KEYTRUSTEE")
          .addServiceType("THALES_KMS")
          .addServiceType("LUNA_KMS")
          .addServiceType("RANGER_KMS")
          .addServiceType("RANGER_KMS_KTS")
          .build();

  /** Extra properties of core-site.xml. */
  public static final ParamSpec<String> CORE_SITE_SAFETY_VALVE =
      CommonParamSpecs.serviceSafetyValve("Cluster-wide",
          "core_site_safety_valve", CORE_SITE_XML, null);

  /**
   * Each proxy user gets a hosts spec and a groups spec from proxy(), keyed by its ProxyUserType
   * and a ProxyParamType. Every spec built this way is listed once in SERVICE_PARAMS.
   */
  public static final StringListParamSpec HDFS_PROXY_HOSTS = proxy(ProxyUserType.HDFS,
      ProxyParamType.HOSTS);
  public static final StringListParamSpec HDFS_PROXY_GROUPS = proxy(ProxyUserType.HDFS,
      ProxyParamType.GROUPS);
  public static final StringListParamSpec HTTPFS_PROXY_HOSTS = proxy(ProxyUserType.HTTPFS,
      ProxyParamType.HOSTS);
  public static final StringListParamSpec HTTPFS_PROXY_GROUPS = proxy(ProxyUserType.HTTPFS,
      ProxyParamType.GROUPS);
  public static final StringListParamSpec MAPRED_PROXY_HOSTS = proxy(ProxyUserType.MAPRED,
      ProxyParamType.HOSTS);
  public static final StringListParamSpec MAPRED_PROXY_GROUPS = proxy(ProxyUserType.MAPRED,
      ProxyParamType.GROUPS);
  public static final StringListParamSpec HTTP_PROXY_HOSTS = proxy(ProxyUserType.HTTP,
      ProxyParamType.HOSTS);
  public static final StringListParamSpec HTTP_PROXY_GROUPS = proxy(ProxyUserType.HTTP,
      ProxyParamType.GROUPS);
  public static final StringListParamSpec HIVE_PROXY_GROUPS = proxy(ProxyUserType.HIVE,
      ProxyParamType.GROUPS);
  public static final StringListParamSpec HIVE_PROXY_HOSTS = proxy(ProxyUserType.HIVE,
      ProxyParamType.HOSTS);
  public static final StringListParamSpec OOZIE_PROXY_HOSTS = proxy(ProxyUserType.OOZIE,
      ProxyParamType.HOSTS);
  public static final StringListParamSpec OOZIE_PROXY_GROUPS = proxy(ProxyUserType.OOZIE,
      ProxyParamType.GROUPS);
  public static final StringListParamSpec HUE_PROXY_HOSTS = proxy(ProxyUserType.HUE,
      ProxyParamType.HOSTS);
  public static final StringListParamSpec HUE_PROXY_GROUPS = proxy(ProxyUserType.HUE,
      ProxyParamType.GROUPS);
  public static final StringListParamSpec KNOX_PROXY_HOSTS = proxy(ProxyUserType.KNOX,
      ProxyParamType.HOSTS);
  public static final StringListParamSpec KNOX_PROXY_GROUPS = proxy(ProxyUserType.KNOX,
      ProxyParamType.GROUPS);
  public static final StringListParamSpec LIVY_PROXY_HOSTS = proxy(ProxyUserType.LIVY,
      ProxyParamType.HOSTS);
  public static final StringListParamSpec LIVY_PROXY_GROUPS = proxy(ProxyUserType.LIVY,
      ProxyParamType.GROUPS);
  public static final StringListParamSpec PHOENIX_PROXY_HOSTS = proxy(ProxyUserType.PHOENIX,
      ProxyParamType.HOSTS);
  public static final StringListParamSpec PHOENIX_PROXY_GROUPS = proxy(ProxyUserType.PHOENIX,
      ProxyParamType.GROUPS);

  /*
   * The Service Monitor and Telemetry Publisher users are named in the management service, so
   * MgmtProxyUserEvaluator writes their property names itself; "smon" and "tp" only name the specs.
   */
  public static final StringListParamSpec SMON_PROXY_HOSTS = mgmtProxy("smon", ProxyParamType.HOSTS);
  /**
   * For a user u and a ProxyParamType whose getParamType() is t, mgmtProxy builds template
   * "u_proxy_user_t_list" and property "hadoop.proxyuser.u.t". For example, "tp" with t gives
   * "tp_proxy_user_t_list" and "hadoop.proxyuser.tp.t".
   */
  public static final StringListParamSpec SMON_PROXY_GROUPS = mgmtProxy("smon", ProxyParamType.GROUPS);
  public static final StringListParamSpec TP_PROXY_HOSTS = mgmtProxy("tp", ProxyParamType.HOSTS);
  public static final StringListParamSpec TP_PROXY_GROUPS = mgmtProxy("tp", ProxyParamType.GROUPS);

  /** Directory of the deployed client configuration (the hadoop-conf alternative). */
  public static final PathParamSpec CORE_CLIENT_CONFIG_ROOT =
      PathParamSpec.builder()
          .templateName(CommonParamSpecs.CLIENT_CONFIG_ROOT_DIR)
          .i18nKeyPrefix("config.common.client_config_root_dir")
          .roleTypesToEmitFor(GATEWAY)
          .defaultValue("/etc/hadoop")
          .pathType(PathParamSpec.PathType.SERVICE_SPECIFIC)
          .build();

  /** Priority of the client configuration among the hadoop-conf alternatives. */
  public static final NumericParamSpec CORE_CLIENT_CONFIG_PRIORITY =
      NumericParamSpec.builder()
          .templateName(CommonParamSpecs.CLIENT_CONFIG_PRIORITY)
          .i18nKeyPrefix("config.common.client_config_priority")
          .roleTypesToEmitFor(GATEWAY)
          .defaultValue(90L)
          .min(0L)
          .build();

  /**
   * The service's process user and group are both named "hdfs", the argument given to
   * CommonParamSpecs.
   */
  public static final StringParamSpec CORE_SETTINGS_PROCESS_USER_NAME = CommonParamSpecs.processUserName("hdfs");

  public static final StringParamSpec CORE_SETTINGS_PROCESS_GROUP_NAME = CommonParamSpecs.processGroupName("hdfs");

  /**
   * ImmutableSet keeps this declaration order and ignores repeated entries. Hive's pair is listed
   * groups first and HTTP's after Hive, unlike their declaration order above; the set's contents
   * are the same either way.
   */
  public static final Set<ParamSpec<?>> SERVICE_PARAMS = ImmutableSet.<ParamSpec<?>>of(
      CORE_SETTINGS_PROCESS_USER_NAME, CORE_SETTINGS_PROCESS_GROUP_NAME,
      CORE_DEFAULT_FS,
      KMS_CONNECTOR,
      CORE_SITE_SAFETY_VALVE,
      HDFS_PROXY_HOSTS,
      HDFS_PROXY_GROUPS,
      HTTPFS_PROXY_HOSTS,
      HTTPFS_PROXY_GROUPS,
      MAPRED_PROXY_HOSTS,
      MAPRED_PROXY_GROUPS,
      HIVE_PROXY_GROUPS,
      HIVE_PROXY_HOSTS,
      HTTP_PROXY_HOSTS,
      HTTP_PROXY_GROUPS,
      OOZIE_PROXY_HOSTS,
      OOZIE_PROXY_GROUPS,
      HUE_PROXY_HOSTS,
      HUE_PROXY_GROUPS,
      KNOX_PROXY_HOSTS,
      KNOX_PROXY_GROUPS,
      LIVY_PROXY_HOSTS,
      LIVY_PROXY_GROUPS,
      PHOENIX_PROXY_HOSTS,
      PHOENIX_PROXY_GROUPS,
      SMON_PROXY_HOSTS,
      SMON_PROXY_GROUPS,
      TP_PROXY_HOSTS,
      TP_PROXY_GROUPS,
      // Without HDFS, these Hadoop security settings are this service's.
      SecurityParams.SECURE_AUTHENTICATION,
      SecurityParams.SECURE_AUTHORIZATION,
      SecurityParams.RPC_PROTECTION,
      SecurityParams.SECURE_WEB_UI,
      SecurityParams.HTTP_AUTH_SIGNATURE_SECRET,
      SecurityParams.HADOOP_HTTP_AUTH_COOKIE_DOMAIN,
      SecurityParams.HADOOP_AUTHORIZED_USERS,
      SecurityParams.HADOOP_AUTHORIZED_GROUPS,
      SecurityParams.HADOOP_AUTHORIZED_ADMIN_USERS,
      SecurityParams.HADOOP_AUTHORIZED_ADMIN_GROUPS,
      HdfsParams.HADOOP_SECURITY_GROUP_MAPPING,
      HdfsParams.GROUP_MAPPING_LDAP_URL,
      HdfsParams.GROUP_MAPPING_LDAP_BIND_USER,
      HdfsParams.GROUP_MAPPING_LDAP_BIND_PASSWORD,
      HdfsParams.GROUP_MAPPING_LDAP_BASE,
      HdfsParams.GROUP_MAPPING_LDAP_USER_FILTER,
      HdfsParams.GROUP_MAPPING_LDAP_GROUP_FILTER,
      HdfsParams.GROUP_MAPPING_LDAP_MEMBER_ATTR,
      HdfsParams.GROUP_MAPPING_LDAP_GROUP_NAME_ATTR,
      HdfsParams.GROUP_MAPPING_LDAP_USE_SSL,
      HdfsParams.GROUP_MAPPING_LDAP_TRUSTSTORE,
      HdfsParams.GROUP_MAPPING_LDAP_TRUSTSTORE_PASSWORD,
      HdfsParams.CLIENT_IO_COMPRESSION_CODECS,
      // read by the ssl-client.xml of its roles
      HadoopSSLParams.HDFS_SSL_CLIENT_TRUSTSTORE_LOCATION,
      HadoopSSLParams.HDFS_SSL_CLIENT_TRUSTSTORE_PASSWORD,
      HadoopSSLParams.HDFS_SSL_CLIENT_SAFETY_VALVE);

  /**
   * The client-configuration specs. Both are limited to the gateway through roleTypesToEmitFor,
   * and the priority cannot go below 0.
   */
  public static final Set<ParamSpec<?>> CLIENT_PARAMS = ImmutableSet.<ParamSpec<?>>of(
      CORE_CLIENT_CONFIG_ROOT,
      CORE_CLIENT_CONFIG_PRIORITY);

  /** No role types: the evaluators that use them emit for every role type of their file. */
  private static StringListParamSpec proxy(ProxyUserType user, ProxyParamType type) {
    // The empty ImmutableSet is typed to RoleNames and carries no role types. PROXY_SERVICE_TYPE
    // is a compile-time constant, so it is already set when the static fields above call this
    // method.
    return ProxyUserParamSpecs.proxyUserParamSpec(PROXY_SERVICE_TYPE, user, type,
        ImmutableSet.<RoleNames>of());
  }

  private static StringListParamSpec mgmtProxy(String user, ProxyParamType type) {
    // Builds the template name from the user and getParamType(). The same name, prefixed with
    // "config.hdfs.service.", is the i18n key prefix, which matches the prefix that proxy() gets
    // through PROXY_SERVICE_TYPE.
    String templateName = String.format("%s_proxy_user_%s_list", user, type.getParamType());
    // Unlike proxy(), this builder sets the Hadoop property name directly through
    // supportedVersions and gives no role types. The default "*" lets the user proxy from any host
    // or for any group until it is narrowed. The displayGroupKey places these specs in the same
    // display group as the other proxy-user specs.
    return StringListParamSpec.builder()
        .templateName(templateName)
        .i18nKeyPrefix("config.hdfs.service." + templateName)
        .supportedVersions(String.format("hadoop.proxyuser.%s.%s", user, type.getParamType()))
        .defaultValue(ImmutableList.of("*"))
        .maxLen(Integer.MAX_VALUE)
        .displayGroupKey(ProxyUserParamSpecs.PROXY_DISPLAY_GROUP)
        .build();
  }

  /**
   * A private constructor, so the class is used only through its static members.
   */
  private CoreSettingsParams() {
  }
}
