/*
 * Declares, as static constants, the configuration parameter specs for a Solr service, its Solr
 * Server roles and its client configuration. Each spec is built once during class initialization,
 * through a fluent builder or a shared factory in helper classes. Java runs static initializers in
 * textual order, so any field that reads another field must stay below it; the three sets at the
 * end depend on this most. The one piece of runtime logic is a memory consumption function. It
 * reports the direct memory setting only when both HDFS blockcache switches in a role's
 * configuration are on.
 */
package com.wellerix.cmf.service.solr;

import static com.wellerix.cmf.Constants.SERVICE_VERSIONS_FROM_CDH5_4_0_TO_CDH6_0_0;
import static com.wellerix.cmf.Constants.SERVICE_VERSIONS_PRIOR_TO_CDH7_0_0;
import static com.wellerix.cmf.Constants.SERVICE_VERSIONS_PRIOR_TO_CDH7_2_1;
import static com.wellerix.cmf.Constants.SERVICE_VERSIONS_SINCE_CDH5_5_0;
import static com.wellerix.cmf.Constants.SERVICE_VERSIONS_SINCE_CDH6_0_0;
import static com.wellerix.cmf.Constants.SERVICE_VERSIONS_SINCE_CDH7_0_0;
import static com.wellerix.cmf.service.config.RangerPluginParams.addTrustedPoxyIpaddress;
import static com.wellerix.cmf.service.config.RangerPluginParams.addUseXForwardedIpaddress;
import static com.wellerix.cmf.version.CdhReleases.CDH4_0_0;
import static com.wellerix.cmf.version.CdhReleases.CDH5_8_0;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.LdapParams;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.NavigatorClientParams;
import com.wellerix.cmf.service.SSLParams;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.config.AutoConfigWizard;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.HostPortParamSpec;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.MemoryParamSpec.ConsumptionFunction;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecLabel;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.RangerPluginParams;
import com.wellerix.cmf.service.config.RangerPluginParams.PluginType;
import com.wellerix.cmf.service.config.ServiceConnectorParamSpec;
import com.wellerix.cmf.service.config.ServiceTypeParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.config.URIParamSpec;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.ranger.RangerConnector;
import com.wellerix.cmf.service.solr.components.SolrServerRoleParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.navigator.ipc.AvroGenericAuditEvent;
import com.wellerix.server.web.common.Humanize;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Contains constants and parameter specs for the Solr services
 */
@SuppressWarnings("WeakerAccess")
public class SolrParams {

  /**
   * A bare file name with no directory; it is a plain string, not a ParamSpec, so it belongs to
   * none of the sets at the end of the class.
   */
  public static final String SOLR_KEYTAB_FILE_NAME = "solr.keytab";

  /**
   * Computed once from the service type string "SOLR" and passed to the three Ranger safety valves
   * below. It must stay declared above them, because a static field read before its initializer
   * runs is still null.
   */
  public static final String HUMANIZED_SERVICE_NAME = Humanize.humanizeServiceType("SOLR");

  /**
   * A required dependency on a ZooKeeper service, matched by service type; the description
   * arguments name the dependent service "Search".
   */
  public static final ServiceTypeParamSpec ZOOKEEPER = ServiceTypeParamSpec.builder()
      .i18nKeyPrefix("config.common.name_of_service_dependency")
      .templateName("zookeeper_service")
      .displayNameArguments("ZooKeeper")
      .descriptionArguments("ZooKeeper", "Search")
      .required(true)
      .addServiceType("ZOOKEEPER")
      .build();

  /**
   * The HDFS dependency is matched by connector type (DfsConnector.TYPE) rather than by service
   * type as ZOOKEEPER is, and it is also required.
   */
  public static final ServiceConnectorParamSpec DFS_CONNECTOR = ServiceConnectorParamSpec.builder()
      .i18nKeyPrefix("config.common.name_of_service_dependency")
      .templateName("hdfs_service")
      .displayNameArguments("HDFS")
      .descriptionArguments("HDFS", "Search")
      .required(true)
      .addServiceConnectorType(DfsConnector.TYPE)
      .build();

  /**
   * An optional Ranger dependency, limited to the SERVICE_VERSIONS_SINCE_CDH7_0_0 range, with
   * autoConfigure turned off.
   */
  public static final ServiceConnectorParamSpec RANGER = ServiceConnectorParamSpec.builder()
      .i18nKeyPrefix("config.common.name_of_service_dependency")
      .displayNameArguments("Ranger")
      .descriptionArguments("Ranger", "Solr")
      .templateName("ranger_service")
      .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH7_0_0)
      .addServiceConnectorType(RangerConnector.TYPE)
      .required(false)
      .autoConfigure(false)
      .build();

  /**
   * Range.closedOpen includes CDH5_8_0 and excludes CDH7_0_0, so a 6.x service offers this
   * dependency and a 7.0.0 service does not.
   */
  public static final ServiceTypeParamSpec SENTRY_SERVICE = ServiceTypeParamSpec.builder()
      .supportedVersions(Range.closedOpen(CDH5_8_0, CdhReleases.CDH7_0_0))
      .i18nKeyPrefix("config.solr.service.sentry_service")
      .templateName("sentry_service")
      .required(false)
      .addServiceType("SENTRY")
      .build();

  /**
   * Default "/solr" is the same string as HDFS_DATA_DIR's default, but no fileSystemType is set
   * here, while HDFS_DATA_DIR sets HDFS.
   */
  public static final PathParamSpec ZOOKEEPER_ZNODE = PathParamSpec.builder()
      .i18nKeyPrefix("config.solr.service.zookeeper_znode")
      .templateName("zookeeper_znode")
      .defaultValue("/solr")
      .required(true)
      .pathType(PathParamSpec.PathType.SERVICE_SPECIFIC)
      .isMonitoredDirectory(false)
        .autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
        .build();

  /**
   * Marked with the HDFS file system type, so the default "/solr" names a directory in HDFS, not
   * on a host's local disk.
   */
  public static final PathParamSpec HDFS_DATA_DIR = PathParamSpec.builder()
      .i18nKeyPrefix("config.solr.service.hdfs_data_dir")
      .templateName("hdfs_data_dir")
      .defaultValue("/solr")
      .required(true)
      .pathType(PathParamSpec.PathType.SERVICE_SPECIFIC)
      .fileSystemType(PathParamSpec.FileSystemType.HDFS)
        .autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
        .build();

  /**
   * The principal spec comes from the shared service principal builder seeded with "solr"; only
   * the auto-config wizard is added here.
   */
  public static final StringParamSpec SOLR_KERBEROS_PRINC =
      CommonParamSpecs.serviceKerberosPrincipalBuilder("solr")
          .autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
          .build();

  /**
   * Built by a shared helper from the name "solr"; it belongs to SERVICE_PARAMS, not to the role
   * set.
   */
  public static final StringParamSpec SOLR_PROCESS_USER_NAME = CommonParamSpecs.processUserName("solr");

  /**
   * Package-private, unlike most specs here, but still listed in SERVICE_PARAMS.
   */
  static final StringParamSpec SOLR_PROCESS_GROUP_NAME = CommonParamSpecs.processGroupName("solr");

  /**
   * supportVersionAndGenerateTemplateNames takes the place of an explicit templateName call, which
   * SOLR_ADMIN_PORT and SOLR_HTTPS_PORT make. The default 8983 differs from the 8984 admin and
   * 8985 HTTPS defaults, so the three ports don't collide on one host by default.
   */
  public static final PortNumberParamSpec SOLR_HTTP_PORT = PortNumberParamSpec.builderForInboundPort()
      .supportVersionAndGenerateTemplateNames("solr_http_port")
      .i18nKeyPrefix("config.solr.solr_server.solr_http_port")
      .defaultValue(8983L)
      .required(true)
        .autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
        .build();

  /**
   * Limited to SERVICE_VERSIONS_PRIOR_TO_CDH7_2_1, so services at or past that range end are not
   * offered this port.
   */
  public static final PortNumberParamSpec SOLR_ADMIN_PORT = PortNumberParamSpec.builderForInboundPort()
      .i18nKeyPrefix("config.solr.solr_server.solr_admin_port")
      .templateName("solr_admin_port")
      .defaultValue(8984L)
      .required(true)
      .supportedVersions(SERVICE_VERSIONS_PRIOR_TO_CDH7_2_1)
      .build();

  /**
   * Its version-free default "/var/log/solr" also seeds SOLR_AUDIT_LOG_DIR's default, so changing
   * it here moves that default too.
   */
  public static final PathParamSpec SOLR_LOG_DIR = PathParamSpec.builder()
      .i18nKeyPrefix("config.common.hadoop_log_directory")
      .displayNameArguments("Solr Server")
      .displayGroupKey("config.common.logs.display_group")
      .descriptionArguments("Solr Server")
      .templateName("solr_log_dir")
      .defaultValue("/var/log/solr")
      .required(true)
      .pathType(PathParamSpec.PathType.LOG_DIR)
        .autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
        .build();

  /**
   * closedOpen(CDH5_8_0, CDH6_0_0) covers 5.8.0 up to, but not including, 6.0.0; the switch
   * defaults to on within that range.
   */
  public static final BooleanParamSpec SOLR_ADVANCED_LOGGING = BooleanParamSpec.builder()
      .displayGroupKey("config.common.logs.display_group")
      .i18nKeyPrefix("config.solr.advanced.logging.enabled")
      .supportedVersions(Range.closedOpen(CDH5_8_0, CdhReleases.CDH6_0_0))
      .templateName("solr_advanced_logging")
      .defaultValue(true)
      .required(true)
      .build();

  /**
   * Only a lower bound of 0 is set; the default is 10,000.
   */
  public static final NumericParamSpec SOLR_MAX_CONNECTOR_THREAD = NumericParamSpec.builder()
      .i18nKeyPrefix("config.solr.solr_server.solr_max_connector_thread")
      .templateName("solr_max_connector_thread")
      .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH5_1_0)
      .displayGroupKey("config.common.performance.display_group")
      .defaultValue(10_000L)
      .min(0L)
      .required(true)
      .build();


  /**
   * A local data directory, with isMonitoredDirectory set to false.
   */
  public static final PathParamSpec SOLR_DATA_DIR = PathParamSpec.builder()
      .i18nKeyPrefix("config.solr.solr_server.solr_data_dir")
      .templateName("solr_data_dir")
      .defaultValue("/var/lib/solr")
      .required(true)
      .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
      .isMonitoredDirectory(false)
        .autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
        .build();

  /*
   * Memory and blockcache settings
   */
  // 8KB block size for the blockcache
  public static final long BLOCK_SIZE_BYTES = 8192L;

  /**
   * Read by SolrDirectMemoryConsumption, together with the next flag, to decide whether the direct
   * memory setting counts at all.
   */
  public static final BooleanParamSpec SOLR_HDFS_BLOCKCACHE_ENABLE = BooleanParamSpec.builder()
      .displayGroupKey("config.common.rm.display_group")
      .supportVersionAndGenerateTemplateNames("solr.hdfs.blockcache.enabled")
      .defaultValue(true)
      .required(true)
      .build();

  /**
   * The second condition in SolrDirectMemoryConsumption. With this flag false, the direct memory
   * size is not reported even when the blockcache itself is enabled.
   */
  public static final BooleanParamSpec SOLR_HDFS_BLOCKCACHE_DIRECT_MEMORY_ALLOCATION = BooleanParamSpec.builder()
      .displayGroupKey("config.common.rm.display_group")
      .supportVersionAndGenerateTemplateNames("solr.hdfs.blockcache.direct.memory.allocation")
      .defaultValue(true)
      .required(true)
      .build();

  /**
   * The bounds are 1 to Long.MAX_VALUE, so zero is rejected here, while the slab count below
   * accepts zero.
   */
  public static final NumericParamSpec SOLR_HDFS_BLOCKCACHE_BLOCKSPERBANK = NumericParamSpec.builder()
      .displayGroupKey("config.common.rm.display_group")
      .supportVersionAndGenerateTemplateNames("solr.hdfs.blockcache.blocksperbank")
      .defaultValue(16_384L)
      .min(1L)
      .max(Long.MAX_VALUE)
      .required(true)
      .build();

  /**
   * Accepts 0 as its minimum, and the default is 1.
   */
  public static final NumericParamSpec SOLR_HDFS_BLOCKCACHE_SLAB_COUNT = NumericParamSpec.builder()
      .displayGroupKey("config.common.rm.display_group")
      .supportVersionAndGenerateTemplateNames("solr.hdfs.blockcache.slab.count")
      .defaultValue(1L)
      .min(0L)
      .max(Long.MAX_VALUE)
      .required(true)
      .build();

  /**
   * The value is in milliseconds. TimeUnit turns the 4 second minimum into 4,000 and the 15 second
   * default into 15,000. The name "zkClientTimeout" is tied to the SERVICE_VERSIONS_SINCE_CDH5_9_0
   * range.
   */
  public static final NumericParamSpec SOLR_ZK_CLIENT_TIMEOUT = NumericParamSpec.builder()
      .displayGroupKey("config.common.advanced.display_group")
      .i18nKeyPrefix("config.solr.zookeeper_client_timeout")
      .templateName("zookeeper_client_timeout")
      .supportedVersions("zkClientTimeout", Constants.SERVICE_VERSIONS_SINCE_CDH5_9_0)
      .units(ParamUnits.MILLISECONDS)
      .min(TimeUnit.SECONDS.toMillis(4L))
      .defaultValue(TimeUnit.SECONDS.toMillis(15L))
      .required(true)
      .build();

  ///////////////////////////////////////////////////////////////////////////
  // Memory allocations, for RM
  ///////////////////////////////////////////////////////////////////////////

  public static final MemoryParamSpec SOLR_JAVA_HEAPSIZE = CommonParamSpecs
      .javaHeapSizeParamSpecBuilder("Solr Server", "solr_java_heapsize", 1024 * 1024 * 1024l, 200 * 1024 * 1024l)
      .autoConfigShare(50)
      .softMax(32l * 1024 * 1024 * 1024)
      .autoConfigWizard(AutoConfigWizard.RM)
      .build();

  /**
   * The SSL switch starts from the shared SSL builder for "Solr" and is tagged TLS_AUTO, as the
   * keystore and truststore specs that follow are.
   */
  public static final BooleanParamSpec SOLR_USE_SSL = SSLParams.sslEnabledBuilder("Solr")
      .templateName("solr_use_ssl")
      .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH5_4_0)
      .i18nKeyPrefix("config.solr.solr_server.enable_ssl")
      .label(ParamSpecLabel.TLS_AUTO)
      .autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
      .build();

  /**
   * Path of the server JKS keystore, limited to the SERVICE_VERSIONS_SINCE_CDH5_4_0 range.
   */
  public static final PathParamSpec SOLR_HTTPS_KEYSTORE_FILE = SSLParams.serverJksKeystorePathBuilder("Solr")
      .templateName("solr_https_keystore_file")
      .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH5_4_0)
      .label(ParamSpecLabel.TLS_AUTO)
      .build();

  /**
   * The version range map gives different property names per range; releases in
   * SERVICE_VERSIONS_SINCE_CDH6_0_0 get "solr.jetty.keystore.password". Credential provider use is
   * enabled for that same range only. Guava's ImmutableRangeMap builder throws on overlapping
   * ranges at build(), which would fail class initialization.
   */
  public static final PasswordParamSpec SOLR_HTTPS_KEYSTORE_PASSWORD = SSLParams
      .serverJksKeystorePasswordBuilder("Solr")
      .templateName("solr_https_keystore_password")
      .supportedVersions(ImmutableRangeMap.<Release, String>builder()
          .put(SERVICE_VERSIONS_FROM_CDH5_4_0_TO_CDH6_0_0, "")
          .put(SERVICE_VERSIONS_SINCE_CDH6_0_0, "solr.jetty.keystore.password")
          .build())
      .roleTypesToEmitFor(SolrServiceHandler.RoleNames.SOLR_SERVER)
      .canUseCredentialProvider(SERVICE_VERSIONS_SINCE_CDH6_0_0)
      .label(ParamSpecLabel.TLS_AUTO)
      .build();

  /**
   * Path of the client JKS truststore, mirroring the keystore path spec above.
   */
  public static final PathParamSpec SOLR_HTTPS_TRUSTSTORE_FILE = SSLParams.clientJksTruststorePathBuilder("Solr")
      .templateName("solr_https_truststore_file")
      .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH5_4_0)
      .label(ParamSpecLabel.TLS_AUTO)
      .build();

  /**
   * Same layout as the keystore password: the 6.0.0-onward range maps to
   * "solr.jetty.truststore.password", and only that range may use a credential provider.
   */
  public static final PasswordParamSpec SOLR_HTTPS_TRUSTSTORE_PASSWORD = SSLParams
      .clientJksTruststorePasswordBuilder("Solr")
      .templateName("solr_https_truststore_password")
      .supportedVersions(ImmutableRangeMap.<Release, String>builder()
          .put(SERVICE_VERSIONS_FROM_CDH5_4_0_TO_CDH6_0_0, "")
          .put(SERVICE_VERSIONS_SINCE_CDH6_0_0, "solr.jetty.truststore.password")
          .build())
      .roleTypesToEmitFor(SolrServiceHandler.RoleNames.SOLR_SERVER)
      .canUseCredentialProvider(SERVICE_VERSIONS_SINCE_CDH6_0_0)
      .label(ParamSpecLabel.TLS_AUTO)
      .build();

  /**
   * Defaults to 8985 and is displayed in the security group, unlike the plain HTTP port.
   */
  public static final PortNumberParamSpec SOLR_HTTPS_PORT = PortNumberParamSpec.builderForInboundPort()
      .templateName("solr_https_port")
      .supportedVersions("solr_https_port", Constants.SERVICE_VERSIONS_SINCE_CDH5_4_0)
      .i18nKeyPrefix("config.solr.solr_server.solr_https_port")
      .defaultValue(8985L)
      .displayGroupKey("config.common.security.display_group")
        .autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
        .build();

  /**
   * The LDAP specs from here through SOLR_LDAP_ENABLE_STARTTLS share one range,
   * SERVICE_VERSIONS_SINCE_CDH5_5_0, and all are emitted only for the SOLR_SERVER role type.
   */
  public static final BooleanParamSpec SOLR_ENABLE_LDAP_AUTH =
      LdapParams.enabled()
          .templateName("solr_enable_ldap_auth")
          .supportedVersions(SERVICE_VERSIONS_SINCE_CDH5_5_0)
          .roleTypesToEmitFor(SolrServiceHandler.RoleNames.SOLR_SERVER)
          .build();

  /**
   * The LDAP URL spec, placed in the security display group.
   */
  public static final StringParamSpec SOLR_LDAP_URI =
      LdapParams.url()
          .templateName("solr_ldap_uri")
          .supportedVersions(SERVICE_VERSIONS_SINCE_CDH5_5_0)
          .roleTypesToEmitFor(SolrServiceHandler.RoleNames.SOLR_SERVER)
          .displayGroupKey("config.common.security.display_group")
          .build();

  /**
   * Base DN from the shared LDAP builder, limited to the same version range.
   */
  public static final StringParamSpec SOLR_LDAP_BASEDN =
      LdapParams.baseDN()
          .templateName("solr_ldap_basedn")
          .supportedVersions(SERVICE_VERSIONS_SINCE_CDH5_5_0)
          .roleTypesToEmitFor(SolrServiceHandler.RoleNames.SOLR_SERVER)
          .build();

  /**
   * The template name "ldap_domain" has no "solr_" prefix, unlike its siblings; templates that
   * read it must use that exact name.
   */
  public static final StringParamSpec SOLR_LDAP_BIND_DOMAIN =
      LdapParams.adDomain()
          .templateName("ldap_domain")
          .roleTypesToEmitFor(SolrServiceHandler.RoleNames.SOLR_SERVER)
          .supportedVersions(SERVICE_VERSIONS_SINCE_CDH5_5_0)
          .displayGroupKey("config.common.security.display_group")
          .build();

  /**
   * Its default is set to false explicitly, overriding whatever the shared startTls builder
   * supplies.
   */
  public static final BooleanParamSpec SOLR_LDAP_ENABLE_STARTTLS =
      LdapParams.startTls()
          .templateName("solr_ldap_enable_starttls")
          .supportedVersions(SERVICE_VERSIONS_SINCE_CDH5_5_0)
          .roleTypesToEmitFor(SolrServiceHandler.RoleNames.SOLR_SERVER)
          .defaultValue(false)
          .build();


  /**
   * Optional, with no default value, and limited to the local file system.
   */
  public static final PathParamSpec SOLR_PLUGINS_DIR = PathParamSpec.builder()
      .i18nKeyPrefix("config.solr.solr_server.solr_plugins_dir")
      .templateName("solr_plugins_dir")
      .roleTypesToEmitFor(SolrServiceHandler.RoleNames.SOLR_SERVER)
      .required(false)
      .pathType(PathParamSpec.PathType.SERVICE_SPECIFIC)
      .fileSystemType(PathParamSpec.FileSystemType.LOCAL)
      .isMonitoredDirectory(false)
      .build();


  /**
   * Supplies the memory figure for SOLR_JAVA_DIRECT_MEMORY_SIZE. The value counts only when the
   * HDFS blockcache is enabled and set to allocate direct memory.
   */
  private static class SolrDirectMemoryConsumption implements ConsumptionFunction {

    @Override
    public Long getConsumption(MemoryParamSpec ps, DbRole role) throws ParamParseException {
      // Both blockcache flags and the size come from the role's own config map, read at its
      // service's version.
      Map<String, String> roleConfigs = role.getConfigsMap();
      Release version = role.getService().getServiceVersion();
      // Short-circuit order means the allocation flag is parsed only when the blockcache flag is
      // true. For example, enabled=true with direct allocation true yields the configured size,
      // such as the default 1,073,741,824; any false yields null.
      if (SOLR_HDFS_BLOCKCACHE_ENABLE.extractFromStringMap(roleConfigs, version) &&
          SOLR_HDFS_BLOCKCACHE_DIRECT_MEMORY_ALLOCATION
              .extractFromStringMap(roleConfigs, version)) {
        // The size is parsed from the same role map, so a malformed value raises
        // ParamParseException to the caller.
        return ps.extractFromStringMap(roleConfigs, version);
      }
      // Returns null rather than zero when either flag is off.
      return null;
    }
  }

  /**
   * Default 1,024l * 1024 * 1024 = 1,073,741,824 bytes, with a minimum of 256l * 1024 * 1024 =
   * 268,435,456 bytes. The consumption function above decides when this size counts. The
   * autoConfigShare value of 50 matches the heap spec's.
   */
  public static final MemoryParamSpec SOLR_JAVA_DIRECT_MEMORY_SIZE = MemoryParamSpec.builder()
      .displayGroupKey("config.common.rm.display_group")
      .i18nKeyPrefix("config.solr.solr_server.direct_memory_size")
      .templateName("solr_java_direct_memory_size")
      .defaultValue(1_024l * 1024 * 1024)
      .min(256l * 1024 * 1024)
      .max(Long.MAX_VALUE)
      .units(ParamUnits.BYTES)
      .consumptionFunction(new SolrDirectMemoryConsumption())
      .autoConfigShare(50)
      .autoConfigWizard(AutoConfigWizard.RM)
      .build();

  ///////////////////////////////////////////////////////////////////////////
  // Misc JVM settings
  ///////////////////////////////////////////////////////////////////////////

  static final StringParamSpec SOLR_JAVA_OPTS = CommonParamSpecs.javaAdditionalOptions("Solr Server",
      "solr_java_opts",
      ImmutableRangeMap.<Release, String>builder()
          .put(Range.closedOpen(CDH4_0_0, CdhReleases.CDH6_3_0),
              "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC -XX:CMSInitiatingOccupancyFraction=70 "
                  + "-XX:+CMSParallelRemarkEnabled")
          .put(Constants.SERVICE_VERSIONS_SINCE_CDH6_3_0, "{{JAVA_GC_ARGS}}")
          .build());

  /**
   * Defaults to "simple" and accepts only values in SecurityParams.AUTHENTICATION_TYPE_SET; the
   * spec is tied to the KERBEROS product feature.
   */
  public static final StringEnumParamSpec SOLR_SECURE_AUTHENTICATION = StringEnumParamSpec.builder()
      .i18nKeyPrefix("config.solr.service.solr_security_authentication")
      .displayGroupKey("config.common.security.display_group")
      .templateName("solr_security_authentication")
      .defaultValue("simple")
      .feature(ProductState.Feature.KERBEROS)
      .validValues(SecurityParams.AUTHENTICATION_TYPE_SET)
      .autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
      .build();

  /**
   * Watchdog settings used by solrd daemon.
   */
  static final BooleanParamSpec SOLRD_ENABLE_WATCHDOG = BooleanParamSpec.builder()
      .i18nKeyPrefix("config.solr.service.solrd_enable_watchdog")
      .templateName("solrd_enable_watchdog")
      .defaultValue(true)
      .displayGroupKey("config.common.advanced.display_group")
      .build();

  /**
   * The hard minimum is 1 second, but softMin equals the default of 70. A value from 1 to 69 is
   * accepted and triggers the soft-limit message key instead of an error.
   */
  static final NumericParamSpec SOLRD_WATCHDOG_TIMEOUT = NumericParamSpec.builder()
      .i18nKeyPrefix("config.solr.service.solrd_watchdog_timeout")
      .templateName("solrd_watchdog_timeout")
      .defaultValue(70L)
      .units(ParamUnits.SECONDS)
      .min(1L)
      .max(Long.MAX_VALUE)
      .softMin(70L)
      .lessThanSoftMinMessage("message.solr.solrd_watchdog_timeout.softlimit_validator")
      .build();

  /**
   * A client configuration priority of 90, from the shared helper.
   */
  public static final NumericParamSpec SOLR_CLIENT_CONFIG_PRIORITY = CommonParamSpecs.clientConfigPriority(90L);

  /**
   * The client configuration root defaults to "/etc/solr".
   */
  public static final PathParamSpec SOLR_CLIENT_CONFIG_ROOT =
      CommonParamSpecs.clientConfigRootBuilder("/etc/solr")
          .autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
          .build();

  /**
   * Off by default and limited to SERVICE_VERSIONS_PRIOR_TO_CDH6_0_0, a narrower range than the
   * provider specs below, which run up to the 7.0.0 bound.
   */
  public static final BooleanParamSpec SENTRY_ENABLED = BooleanParamSpec.builder()
      .templateName("solr_sentry_enabled")
      .i18nKeyPrefix("config.solr.service.sentry_enabled")
      .displayGroupKey("config.common.sentry.display_group")
      .supportedVersions(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH6_0_0)
      .defaultValue(false)
      .build();

  /**
   * Only values in SecurityParams.SENTRY_PROVIDER_VALID_VALUES are accepted; the name
   * "sentry.provider" applies within the pre-7.0.0 range.
   */
  public static final StringEnumParamSpec SENTRY_PROVIDER = StringEnumParamSpec.builder()
      .templateName("solr_sentry_provider")
      .i18nKeyPrefix("config.solr.service.sentry_provider")
      .defaultValue("org.apache.sentry.provider.file.HadoopGroupResourceAuthorizationProvider")
      .validValues(SecurityParams.SENTRY_PROVIDER_VALID_VALUES)
      .displayGroupKey("config.common.sentry.display_group")
      .supportedVersions("sentry.provider", SERVICE_VERSIONS_PRIOR_TO_CDH7_0_0)
      .build();

  /**
   * Built with PathParamSpec's builder but held in a StringParamSpec-typed field, so callers see
   * only the StringParamSpec type.
   */
  public static final StringParamSpec SENTRY_PROVIDER_RESOURCE = PathParamSpec.builder()
      .templateName("sentry_solr_provider_resource")
      .i18nKeyPrefix("config.solr.service.sentry_provider_resource")
      .defaultValue("/user/solr/sentry/sentry-provider.ini")
      .pathType(PathParamSpec.PathType.SERVICE_SPECIFIC)
      .isMonitoredDirectory(false)
      .displayGroupKey("config.common.sentry.display_group")
      .supportedVersions("sentry.solr.provider.resource", SERVICE_VERSIONS_PRIOR_TO_CDH7_0_0)
      .build();

  /**
   * The only safety valve here given an explicit version set, limiting the sentry-site.xml snippet
   * to the pre-7.0.0 range.
   */
  public static final ParamSpec<String> SOLR_SENTRY_SAFETY_VALVE = CommonParamSpecs
      .serviceSafetyValve(Humanize.humanizeServiceType("SOLR"),
          "solr_sentry_safety_valve", "sentry-site.xml",
          null,
          ImmutableSet.of(SERVICE_VERSIONS_PRIOR_TO_CDH7_0_0));

  /**
   * A core-site.xml snippet with no version limit passed.
   */
  public static final ParamSpec<String> SOLR_CORE_SITE_SAFETY_VALVE = CommonParamSpecs
      .serviceSafetyValve(Humanize.humanizeServiceType("SOLR"),
          "solr_core_site_safety_valve", "core-site.xml", null);

  /**
   * An hdfs-site.xml snippet, built the same way as the core-site one.
   */
  public static final ParamSpec<String> SOLR_HDFS_SITE_SAFETY_VALVE = CommonParamSpecs
      .serviceSafetyValve(Humanize.humanizeServiceType("SOLR"),
          "solr_hdfs_site_safety_valve", "hdfs-site.xml", null);

  /**
   * Audit collection is off by default. This and the Navigator specs that follow all share
   * NAVIGATOR_SUPPORT_CDH_RELEASE_RANGE.
   */
  public static final BooleanParamSpec NAVIGATOR_COLLECTION_ENABLED =
      NavigatorClientParams.enableAuditCollectionParamSpecBuilder()
          .supportedVersions("navigator.audit.enabled",
              NavigatorClientParams.NAVIGATOR_SUPPORT_CDH_RELEASE_RANGE)
          .defaultValue(false)
          .build();

  /**
   * The event filter spec is typed to AvroGenericAuditEvent for the "SOLR" service; the trailing
   * false is passed to the shared builder unchanged.
   */
  public static final StringParamSpec NAVIGATOR_EVENT_FILTER =
      NavigatorClientParams.auditEventFilterParamSpecBuilder("SOLR",
          AvroGenericAuditEvent.class,
          NavigatorClientParams.NAVIGATOR_SUPPORT_CDH_RELEASE_RANGE, false)
          .build();

  /**
   * Built the same way as the filter above, but returned complete by the helper, so no build()
   * call is needed.
   */
  public static final StringParamSpec NAVIGATOR_EVENT_TRACKER =
      NavigatorClientParams.eventTrackerParamSpec("SOLR",
          AvroGenericAuditEvent.class,
          NavigatorClientParams.NAVIGATOR_SUPPORT_CDH_RELEASE_RANGE, false);

  /**
   * Queue policy from the Navigator helper, over the same release range.
   */
  public static final StringEnumParamSpec NAVIGATOR_QUEUE_POLICY =
      NavigatorClientParams.eventQueuePolicyParamSpec(NavigatorClientParams.NAVIGATOR_SUPPORT_CDH_RELEASE_RANGE);

  /**
   * Navigator client safety valve for "SOLR", over the same range.
   */
  public static final ParamSpec<String> NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE =
      NavigatorClientParams.safetyValveParamSpec("SOLR", NavigatorClientParams.NAVIGATOR_SUPPORT_CDH_RELEASE_RANGE);

  /**
   * The default is derived rather than hard-coded: new File("/var/log/solr", "audit") gives
   * "/var/log/solr/audit", and getAbsolutePath leaves that absolute path as is. SOLR_LOG_DIR must
   * be initialized above this line, or its null reference throws during class initialization.
   */
  public static final PathParamSpec SOLR_AUDIT_LOG_DIR = NavigatorClientParams.auditDirParamSpec(
      new File(SOLR_LOG_DIR.getDefaultValueNoVersion(), "audit").getAbsolutePath(),
      NavigatorClientParams.NAVIGATOR_SUPPORT_CDH_RELEASE_RANGE);

  /**
   * Maximum audit log file size from the Navigator helper.
   */
  public static final NumericParamSpec SOLR_MAX_AUDIT_LOG_SIZE = NavigatorClientParams
      .auditLogMaxFileSizeParamSpec(NavigatorClientParams.NAVIGATOR_SUPPORT_CDH_RELEASE_RANGE);

  /**
   * An optional host and port, limited to SERVICE_VERSIONS_SINCE_CDH5_5_0.
   */
  public static final HostPortParamSpec SOLR_LOAD_BALANCER = HostPortParamSpec.builder()
      .templateName("solr_load_balancer")
      .i18nKeyPrefix("config.solr.service.solr_load_balancer")
      .required(false)
      .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH5_5_0)
      .build();

  // Default timeout for stopping Solr servers is 3 minutes
  public static final NumericParamSpec SOLR_SERVER_GRACEFUL_STOP_TIMEOUT = NumericParamSpec.builder()
      .templateName("solr_graceful_stop_timeout")
      .i18nKeyPrefix("config.solr.solr_server.solr_graceful_stop_timeout")
      .min(0L)
      .max(Long.MAX_VALUE)
      .defaultValue(180L)
      .units(ParamUnits.SECONDS)
      .required(false)
      .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH5_7_0)
      .build();

  /**
   * The upgrade specs share the SERVICE_VERSIONS_SINCE_CDH5_7_0 range. This one is required, local
   * and defaults to "/var/lib/upgrade/solr_config".
   */
  public static final PathParamSpec SOLR_UPGRADE_METADATA_DIR =
      PathParamSpec.builder()
          .i18nKeyPrefix("config.solr.service.solr_upgrade_metadata_dir")
          .templateName("solr_upgrade_metadata_dir")
          .defaultValue("/var/lib/upgrade/solr_config")
          .required(true)
          .pathType(PathParamSpec.PathType.SERVICE_SPECIFIC)
          .fileSystemType(PathParamSpec.FileSystemType.LOCAL)
          .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH5_7_0)
          .build();

  /**
   * A role-selecting spec built with its own builder class; no default is set.
   */
  public static final SolrServerRoleParamSpec SOLR_SERVER_FOR_UPGRADE =
      SolrServerRoleParamSpec.builder()
          .i18nKeyPrefix("config.solr.service.solr_server_for_upgrade")
          .templateName("solr_server_for_upgrade")
          .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH5_7_0)
          .build();

  /**
   * The backup directory is on HDFS, while the metadata directory above is local.
   */
  public static final PathParamSpec SOLR_UPGRADE_BACKUP_DIR = PathParamSpec.builder()
      .i18nKeyPrefix("config.solr.service.solr_upgrade_backup_dir")
      .templateName("solr_upgrade_backup_dir")
      .defaultValue("/user/solr/upgrade_backup")
      .pathType(PathParamSpec.PathType.SERVICE_SPECIFIC)
      .fileSystemType(PathParamSpec.FileSystemType.HDFS)
      .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH5_7_0)
      .build();

  /**
   * Off by default and limited to SERVICE_VERSIONS_SINCE_CDH7_0_0, the same range as the RANGER
   * dependency.
   */
  public static final BooleanParamSpec RANGER_AUTHORIZATION_ENABLE =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.solr.enable_ranger_authorization")
          .templateName("enable_ranger_authorization")
          .supportedVersions(SERVICE_VERSIONS_SINCE_CDH7_0_0)
          .displayGroupKey("config.common.security.display_group")
          .defaultValue(false)
          .build();

  /**
   * The policy cache directory comes from the shared Ranger helper for PluginType.SOLR.
   */
  public static final PathParamSpec RANGER_POLICY_CACHE_DIR =
      RangerPluginParams
          .makePolicyCacheDirBuilder(PluginType.SOLR)
          .autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
          .build();

  /**
   * The Ranger audit HDFS path, built as a URI spec.
   */
  public static final URIParamSpec RANGER_AUDIT_HDFS_PATH =
      RangerPluginParams
          .makeAuditHdfsPathBuilder(PluginType.SOLR)
          .autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
          .build();

  /**
   * The spool default is a literal under /var/log/solr and is not derived from SOLR_LOG_DIR, so
   * changing that spec's default leaves this path unchanged.
   */
  public static final PathParamSpec RANGER_AUDIT_HDFS_SPOOL =
      RangerPluginParams
          .makeAuditHdfsSpoolPathBuilder("/var/log/solr/audit/hdfs/spool")
          .autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
          .build();

  /**
   * Also a literal path, with "solr" in place of the "hdfs" segment used above.
   */
  public static final PathParamSpec RANGER_AUDIT_SOLR_SPOOL =
      RangerPluginParams.makeAuditSolrSpoolPathBuilder("/var/log/solr/audit/solr/spool")
          .autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
          .build();

  /**
   * Both proxy-address specs come ready-built from statically imported helpers.
   */
  public static final BooleanParamSpec RANGER_PLUGIN_USE_X_FORWARDED_IPADDRESS =
      addUseXForwardedIpaddress(PluginType.SOLR);

  public static final StringParamSpec RANGER_PLUGIN_TRUSTED_PROXY_IPADDRESS =
      addTrustedPoxyIpaddress(PluginType.SOLR);

  /**
   * The three Ranger safety valves below take HUMANIZED_SERVICE_NAME, which is why that field is
   * declared near the top.
   */
  public static final ParamSpec<String> RANGER_AUDIT_SAFETY_VALVE =
      RangerPluginParams.makeAuditSafetyValve(HUMANIZED_SERVICE_NAME, PluginType.SOLR);

  public static final ParamSpec<String> RANGER_POLICY_MGR_SSL_SAFETY_VALVE =
      RangerPluginParams.makePolicyMgrSSLSafetyValve(HUMANIZED_SERVICE_NAME, PluginType.SOLR);

  public static final ParamSpec<String> RANGER_SECURITY_SAFETY_VALVE =
      RangerPluginParams.makeSecuritySafetyValve(HUMANIZED_SERVICE_NAME, PluginType.SOLR);

  ///////////////////////////////////////////////////////////////////////////
  // Params and roles.
  ///////////////////////////////////////////////////////////////////////////

  public static final Set<ParamSpec<?>> SERVICE_PARAMS = ImmutableSet.<ParamSpec<?>>of(
      ZOOKEEPER,
      DFS_CONNECTOR,
      RANGER,
      SENTRY_SERVICE,
      ZOOKEEPER_ZNODE,
      HDFS_DATA_DIR,
      SOLR_KERBEROS_PRINC,
      SOLR_PROCESS_USER_NAME,
      SOLR_PROCESS_GROUP_NAME,
      SOLR_SECURE_AUTHENTICATION,
      SOLRD_ENABLE_WATCHDOG,
      SOLRD_WATCHDOG_TIMEOUT,
      RANGER_AUTHORIZATION_ENABLE,
      SENTRY_ENABLED,
      SENTRY_PROVIDER,
      SENTRY_PROVIDER_RESOURCE,
      SOLR_SENTRY_SAFETY_VALVE,
      SOLR_CORE_SITE_SAFETY_VALVE,
      SOLR_HDFS_SITE_SAFETY_VALVE,
      NAVIGATOR_COLLECTION_ENABLED,
      NAVIGATOR_EVENT_FILTER,
      NAVIGATOR_EVENT_TRACKER,
      NAVIGATOR_QUEUE_POLICY,
      NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE,
      SOLR_AUDIT_LOG_DIR,
      SOLR_MAX_AUDIT_LOG_SIZE,
      SOLR_USE_SSL,
      SOLR_HTTPS_KEYSTORE_FILE,
      SOLR_HTTPS_KEYSTORE_PASSWORD,
      SOLR_HTTPS_TRUSTSTORE_FILE,
      SOLR_HTTPS_TRUSTSTORE_PASSWORD,
      SOLR_ENABLE_LDAP_AUTH,
      SOLR_LDAP_URI,
      SOLR_LDAP_BIND_DOMAIN,
      SOLR_LDAP_BASEDN,
      SOLR_LDAP_ENABLE_STARTTLS,
      SOLR_UPGRADE_METADATA_DIR,
      SOLR_UPGRADE_BACKUP_DIR,
      SOLR_SERVER_FOR_UPGRADE,
      RANGER_POLICY_CACHE_DIR,
      RANGER_AUDIT_HDFS_PATH,
      RANGER_AUDIT_HDFS_SPOOL,
      RANGER_AUDIT_SOLR_SPOOL,
      RANGER_PLUGIN_USE_X_FORWARDED_IPADDRESS,
      RANGER_PLUGIN_TRUSTED_PROXY_IPADDRESS,
      RANGER_AUDIT_SAFETY_VALVE,
      RANGER_SECURITY_SAFETY_VALVE,
      RANGER_POLICY_MGR_SSL_SAFETY_VALVE
  );

  /**
   * The role-level set. It includes two monitoring specs owned by MonitoringParams, and
   * ImmutableSet.of throws on any null element, so every referenced field must already be
   * initialized.
   */
  public static final Set<ParamSpec<?>> SOLR_SERVER_PARAMS = ImmutableSet.<ParamSpec<?>>of(
      SOLR_HTTP_PORT,
      SOLR_HTTPS_PORT,
      SOLR_ADMIN_PORT,
      SOLR_LOG_DIR,
      SOLR_DATA_DIR,
      SOLR_MAX_CONNECTOR_THREAD,
      SOLR_HDFS_BLOCKCACHE_ENABLE,
      SOLR_HDFS_BLOCKCACHE_DIRECT_MEMORY_ALLOCATION,
      SOLR_HDFS_BLOCKCACHE_BLOCKSPERBANK,
      SOLR_HDFS_BLOCKCACHE_SLAB_COUNT,
      SOLR_ZK_CLIENT_TIMEOUT,
      SOLR_JAVA_HEAPSIZE,
      SOLR_JAVA_DIRECT_MEMORY_SIZE,
      SOLR_JAVA_OPTS,
      SOLR_ADVANCED_LOGGING,
      MonitoringParams.SOLR_CORE_STATUS_COLLECTION_HEALTH_ENABLED,
      MonitoringParams.SOLR_CORE_STATUS_COLLECTION_THRESHOLDS,
      SOLR_LOAD_BALANCER,
      SOLR_SERVER_GRACEFUL_STOP_TIMEOUT,
      SOLR_PLUGINS_DIR
  );

  /**
   * Holds only the client configuration priority and root; ImmutableSet.of drops a duplicate
   * element without error.
   */
  static Set<ParamSpec<?>> CLIENT_PARAMS = ImmutableSet.of(
      SOLR_CLIENT_CONFIG_PRIORITY,
      SOLR_CLIENT_CONFIG_ROOT
  );
}
