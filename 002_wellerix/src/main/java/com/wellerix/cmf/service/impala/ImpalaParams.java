/*
 * Defines, as public static final specs built once at class load, every configuration parameter of
 * the Impala service and of its four role types: Impala Daemon, StateStore, Catalog Server and
 * Llama. Each spec comes from a builder or a shared factory that sets its template name, i18n key
 * prefix, the name and release range it goes out under, the role types it is emitted for, its
 * default and its bounds. The sets at the end gather the specs by service and by role, so a new
 * spec must also be added to one of them. Several initializers read fields declared above them
 * (LLAMA_VERSIONS, the role sets, HUMANIZED_SERVICE_NAME, RANGER_PLUGIN_TYPE, YARN_FOR_RM). Java
 * runs static initializers in textual order, so moving a field below its users would hand them
 * null. The only logic is a memory consumption function that estimates what an Impala Daemon takes
 * from its host.
 */
package com.wellerix.cmf.service.impala;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.NavigatorClientParams;
import com.wellerix.cmf.service.ResourceManagementParams;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.atlas.AtlasConnector;
import com.wellerix.cmf.service.config.AtlasHookParams;
import com.wellerix.cmf.service.config.AutoConfigWizard;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.FSConfigParamSpec;
import com.wellerix.cmf.service.config.FSParamSpec;
import com.wellerix.cmf.service.config.FSRulesParamSpec;
import com.wellerix.cmf.service.config.HostPortParamSpec;
import com.wellerix.cmf.service.config.LogEventWhitelistDefaults;
import com.wellerix.cmf.service.config.LogEventWhitelistParamSpec;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpecLabel;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.RangerPluginParams;
import com.wellerix.cmf.service.config.ServiceConnectorParamSpec;
import com.wellerix.cmf.service.config.ServiceTypeParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.config.URIParamSpec;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hive.HMSConnector;
import com.wellerix.cmf.service.ranger.RangerConnector;
import com.wellerix.cmf.service.sentry.SentryConnector;
import com.wellerix.cmf.service.yarn.SchedulableAllocations;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.navigator.ipc.AvroImpalaAuditEvent;
import com.wellerix.server.web.common.Humanize;

import java.util.Map;
import java.util.Set;

/**
 * The parameters of the Impala service and its roles (Impala Daemon, StateStore, Catalog Server
 * and, on the releases that allow it, the Llama ApplicationMaster). Most daemon parameters are
 * command-line flags of the daemons (their property name is the flag name); the others go to the
 * hadoop configuration files the daemons read.
 */
public class ImpalaParams {

  /** Humanized display name of the Impala service type. */
  public static final String HUMANIZED_SERVICE_NAME = Humanize.humanizeServiceType("IMPALA");

  /** Releases whose Impala may run with Llama. */
  private static final Range<Release> LLAMA_VERSIONS = ImpalaServiceHandler.LLAMA_ALLOWED;

  /** The Ranger plugin of Impala is the Hive plugin: Impala shares the Hive policies. */
  private static final RangerPluginParams.PluginType RANGER_PLUGIN_TYPE =
      RangerPluginParams.PluginType.HIVE;

  /** The Impala daemons that read the gflags files. */
  private static final Set<Enum<?>> IMPALA_DAEMON_ROLES = ImmutableSet.<Enum<?>>of(
      ImpalaServiceHandler.RoleNames.IMPALAD,
      ImpalaServiceHandler.RoleNames.STATESTORE,
      ImpalaServiceHandler.RoleNames.CATALOGSERVER);

  /** The Impala daemons that load the catalog and check authorization. */
  private static final Set<Enum<?>> IMPALA_CATALOG_ROLES = ImmutableSet.<Enum<?>>of(
      ImpalaServiceHandler.RoleNames.IMPALAD,
      ImpalaServiceHandler.RoleNames.CATALOGSERVER);

  /** The HDFS (or other file system) service Impala reads its data from. */
  public static final ServiceConnectorParamSpec DFS_CONNECTOR = ServiceConnectorParamSpec.builder()
      .i18nKeyPrefix("config.common.name_of_service_dependency")
      .displayNameArguments("HDFS")
      .descriptionArguments("HDFS", "Impala")
      .templateName("hdfs_service")
      .required(true)
      .addServiceConnectorType(DfsConnector.TYPE)
      .build();

  /** The HDFS dependency; the same spec as {@link #DFS_CONNECTOR}. */
  public static final ServiceConnectorParamSpec HDFS = DFS_CONNECTOR;

  /** The Hive service whose metastore holds the table metadata of Impala. */
  public static final ServiceConnectorParamSpec HIVE = ServiceConnectorParamSpec.builder()
      .i18nKeyPrefix("config.common.name_of_service_dependency")
      .displayNameArguments("Hive")
      .descriptionArguments("Hive", "Impala")
      .templateName("hive_service")
      .required(true)
      .addServiceConnectorType(HMSConnector.TYPE)
      .build();

  /** The HBase service whose tables Impala can query. */
  public static final ServiceTypeParamSpec HBASE = ServiceTypeParamSpec.builder()
      .i18nKeyPrefix("config.impala.hbase_service")
      .templateName("hbase_service")
      .required(false)
      .addServiceType("HBASE")
      .build();

  /** The Kudu service whose tables Impala can query, from CDH 5.10. */
  public static final ServiceTypeParamSpec KUDU = ServiceTypeParamSpec.builder()
      .i18nKeyPrefix("config.impala.kudu_service")
      .templateName("kudu_service")
      .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH5_10_0)
      .required(false)
      .addServiceType("KUDU")
      .build();

  /** The Sentry service that authorizes Impala, from CDH 5.1 until CDH 7. */
  public static final ServiceConnectorParamSpec SENTRY = ServiceConnectorParamSpec.builder()
      .i18nKeyPrefix("config.common.name_of_service_dependency")
      .displayNameArguments("Sentry")
      .descriptionArguments("Sentry", "Impala")
      .templateName("sentry_service")
      .supportedVersions(Range.closedOpen(CdhReleases.CDH5_1_0, CdhReleases.CDH7_0_0))
      .required(false)
      .addServiceConnectorType(SentryConnector.TYPE)
      .build();

  /** The Ranger service that authorizes Impala. */
  public static final ServiceConnectorParamSpec RANGER = ServiceConnectorParamSpec.builder()
      .i18nKeyPrefix("config.common.name_of_service_dependency")
      .displayNameArguments("Ranger")
      .descriptionArguments("Ranger", "Impala")
      .templateName("ranger_service")
      .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH7_0_0)
      .required(false)
      .addServiceConnectorType(RangerConnector.TYPE)
      .build();

  /** The Atlas service that the Impala hook reports lineage to. */
  public static final ServiceConnectorParamSpec ATLAS = ServiceConnectorParamSpec.builder()
      .i18nKeyPrefix("config.common.name_of_service_dependency")
      .displayNameArguments("Atlas")
      .descriptionArguments("Atlas", "Impala")
      .templateName("atlas_service")
      .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH7_1_0)
      .required(false)
      .addServiceConnectorType(AtlasConnector.TYPE)
      .build();

  /** The YARN service whose resources Llama requests for Impala queries. */
  public static final ServiceTypeParamSpec YARN_FOR_RM = ServiceTypeParamSpec.builder()
      .i18nKeyPrefix("config.impala.yarn_service")
      .templateName("yarn_service")
      .required(false)
      .autoConfigWizard(AutoConfigWizard.RM)
      .addServiceType("YARN")
      .build();

  /** The ZooKeeper service that Llama uses for high availability. */
  public static final ServiceTypeParamSpec ZOOKEEPER_FOR_LLAMA_HA = ServiceTypeParamSpec.builder()
      .i18nKeyPrefix("config.impala.zookeeper_service")
      .templateName("zookeeper_service")
      .required(false)
      .supportedVersions(LLAMA_VERSIONS)
      .addServiceType("ZOOKEEPER")
      .build();

  /**
   * Built by the shared CommonParamSpecs factory from the short name impala; it sits in
   * SERVICE_PARAMS, so one value covers the whole service rather than each role.
   */
  public static final StringParamSpec IMPALA_KERBEROS_PRINC = CommonParamSpecs.serviceKerberosPrincipal("impala");

  /**
   * Same factory pattern as the principal above; the user name is set once for the service and
   * belongs to no single role's set.
   */
  public static final StringParamSpec IMPALA_PROCESS_USER_NAME = CommonParamSpecs.processUserName("impala");

  /**
   * Group counterpart of the process user, built by the same factory with the same short name and
   * also listed only in SERVICE_PARAMS.
   */
  public static final StringParamSpec IMPALA_PROCESS_GROUP_NAME = CommonParamSpecs.processGroupName("impala");

  /**
   * Goes out as kerberos_reinit_interval to the three daemons only, not to Llama. Default 60 in
   * MINUTES units, i.e. one hour; min(1) rejects zero and negatives.
   */
  public static final NumericParamSpec IMPALA_KERBEROS_REINIT_INTERVAL = NumericParamSpec.builder()
      .templateName("impala_kerberos_reinit_interval")
      .i18nKeyPrefix("config.impala.impala_kerberos_reinit_interval")
      .supportedVersions("kerberos_reinit_interval")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD, ImpalaServiceHandler.RoleNames.STATESTORE, ImpalaServiceHandler.RoleNames.CATALOGSERVER)
      .defaultValue(60L)
      .min(1L)
      .units(ParamUnits.MINUTES)
      .displayGroupKey("config.common.security.display_group")
      .build();

  /**
   * Goes out as load_auth_to_local_rules to the same three daemons as the reinit interval, off by
   * default, and is shown in the security group next to the other Kerberos settings.
   */
  public static final BooleanParamSpec IMPALA_LOAD_AUTH_TO_LOCAL_RULES = BooleanParamSpec.builder()
      .templateName("impala_load_auth_to_local_rules")
      .i18nKeyPrefix("config.impala.impala_load_auth_to_local_rules")
      .supportedVersions("load_auth_to_local_rules")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD, ImpalaServiceHandler.RoleNames.STATESTORE, ImpalaServiceHandler.RoleNames.CATALOGSERVER)
      .defaultValue(false)
      .displayGroupKey("config.common.security.display_group")
      .build();

  /** Whether the Impala daemons write core dumps when they crash. */
  public static final BooleanParamSpec IMPALA_ENABLE_CORE_DUMP = BooleanParamSpec.builder()
      .templateName("impala_enable_core_dump")
      .i18nKeyPrefix("config.impala.impala_enable_core_dump")
      .defaultValue(false)
      .build();

  /** Whether the daemons run the debug build of the Impala binaries. */
  public static final BooleanParamSpec IMPALA_USE_DEBUG_BUILD = BooleanParamSpec.builder()
      .templateName("impala_use_debug_build")
      .i18nKeyPrefix("config.impala.impala_use_debug_build")
      .defaultValue(false)
      .build();

  /**
   * Emitted as statestore_subscriber_timeout_seconds for the Impala Daemon and the Catalog Server
   * but not the StateStore role itself. Default 30, min 1, in SECONDS, matching the unit suffix of
   * the flag name.
   */
  public static final NumericParamSpec IMPALA_STATESTORE_SUBSCRIBER_TIMEOUT = NumericParamSpec.builder()
      .templateName("impala_statestore_subscriber_timeout")
      .i18nKeyPrefix("config.impala.impala_statestore_subscriber_timeout")
      .supportedVersions("statestore_subscriber_timeout_seconds")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD, ImpalaServiceHandler.RoleNames.CATALOGSERVER)
      .defaultValue(30L)
      .min(1L)
      .units(ParamUnits.SECONDS)
      .build();

  /**
   * supportedVersions takes a release range as well as the name, so shutdown_deadline_s exists
   * only from CDH 7. Default 3600 seconds is one hour; emitted for the Impala Daemon alone.
   */
  public static final NumericParamSpec IMPALA_GRACEFUL_SHUTDOWN_DEADLINE = NumericParamSpec.builder()
      .templateName("impala_graceful_shutdown_deadline")
      .i18nKeyPrefix("config.impala.impala_graceful_shutdown_deadline")
      .supportedVersions("shutdown_deadline_s", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue(3600L)
      .min(1L)
      .units(ParamUnits.SECONDS)
      .build();

  /**
   * Two defaultValue calls, each bound to a release range: releases before CDH 7 get hue=*,
   * releases from CDH 7 get hue=*;knox=*. The service's release picks which default applies; a set
   * value overrides both.
   */
  public static final StringParamSpec IMPALA_AUTHORIZE_PROXY_USER_CONFIG = StringParamSpec.builder()
      .templateName("impala_authorize_proxy_user_config")
      .i18nKeyPrefix("config.impala.impala_authorize_proxy_user_config")
      .supportedVersions("authorized_proxy_user_config")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue("hue=*", Constants.SERVICE_VERSIONS_PRIOR_TO_CDH7_0_0)
      .defaultValue("hue=*;knox=*", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .displayGroupKey("config.common.security.display_group")
      .build();

  /**
   * Group counterpart of the proxy user list with the same name pattern and Impala Daemon target,
   * but with no default at all, so nothing is emitted until a value is set, if the builder skips
   * unset values.
   */
  public static final StringParamSpec IMPALA_AUTHORIZE_PROXY_GROUP_CONFIG = StringParamSpec.builder()
      .templateName("impala_authorize_proxy_group_config")
      .i18nKeyPrefix("config.impala.impala_authorize_proxy_group_config")
      .supportedVersions("authorized_proxy_group_config")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .displayGroupKey("config.common.security.display_group")
      .build();

  /**
   * Shared by the Impala Daemon and Catalog Server, the two roles that open HBase tables. Default
   * 3; min(0) accepts zero retries.
   */
  public static final NumericParamSpec IMPALA_HBASE_CLIENT_RETRIES_NUMBER = NumericParamSpec.builder()
      .templateName("impala_hbase_client_retries_number")
      .i18nKeyPrefix("config.impala.impala_hbase_client_retries_number")
      .supportedVersions("hbase.client.retries.number")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD, ImpalaServiceHandler.RoleNames.CATALOGSERVER)
      .defaultValue(3L)
      .min(0L)
      .build();

  /**
   * Default 3000 MILLISECONDS, i.e. 3 seconds, for the same two roles as the retry count; min(0)
   * lets zero through, so no positive timeout is enforced here.
   */
  public static final NumericParamSpec IMPALA_HBASE_RPC_TIMEOUT = NumericParamSpec.builder()
      .templateName("impala_hbase_rpc_timeout")
      .i18nKeyPrefix("config.impala.impala_hbase_rpc_timeout")
      .supportedVersions("hbase.rpc.timeout")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD, ImpalaServiceHandler.RoleNames.CATALOGSERVER)
      .defaultValue(3000L)
      .min(0L)
      .units(ParamUnits.MILLISECONDS)
      .build();

  /** Whether Impala admission control uses the dynamic resource pools (fair-scheduler.xml and llama-site.xml). */
  public static final BooleanParamSpec DYNAMIC_RESOURCE_POOLS_ENABLED = BooleanParamSpec.builder()
      .templateName("dynamic_resource_pools_enabled")
      .i18nKeyPrefix("config.impala.dynamic_resource_pools_enabled")
      .defaultValue(false)
      .build();

  /** Whether the Impala daemons admit queries through admission control. */
  public static final BooleanParamSpec ADMISSION_CONTROL_ENABLED = BooleanParamSpec.builder()
      .templateName("admission_control_enabled")
      .i18nKeyPrefix("config.impala.admission_control_enabled")
      .defaultValue(true)
      .build();

  /**
   * Goes out as queue_wait_timeout_ms to the Impala Daemon; default 60000 ms is one minute, and
   * min(1) rules out zero.
   */
  public static final NumericParamSpec ADMISSION_CONTROL_QUEUE_TIMEOUT = NumericParamSpec.builder()
      .templateName("admission_control_queue_timeout")
      .i18nKeyPrefix("config.impala.admission_control_queue_timeout")
      .supportedVersions("queue_wait_timeout_ms")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue(60000L)
      .min(1L)
      .units(ParamUnits.MILLISECONDS)
      .build();

  /**
   * Both the default and the minimum are -1, so -1 is the lowest value the spec accepts and is
   * also what a new service starts with.
   */
  public static final NumericParamSpec ADMISSION_CONTROL_SINGLE_POOL_MAX_REQUESTS = NumericParamSpec.builder()
      .templateName("admission_control_single_pool_max_requests")
      .i18nKeyPrefix("config.impala.admission_control_single_pool_max_requests")
      .supportedVersions("default_pool_max_requests")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue(-1L)
      .min(-1L)
      .build();

  /**
   * Unlike the request limit, this one defaults to 200 while still allowing -1 as its lowest
   * value; emitted as default_pool_max_queued.
   */
  public static final NumericParamSpec ADMISSION_CONTROL_SINGLE_POOL_MAX_QUEUED = NumericParamSpec.builder()
      .templateName("admission_control_single_pool_max_queued")
      .i18nKeyPrefix("config.impala.admission_control_single_pool_max_queued")
      .supportedVersions("default_pool_max_queued")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue(200L)
      .min(-1L)
      .build();

  /**
   * A MemoryParamSpec in BYTES whose default and minimum are both -1, the same pattern as the
   * request limit two specs up.
   */
  public static final MemoryParamSpec ADMISSION_CONTROL_SINGLE_POOL_MEM_LIMIT = MemoryParamSpec.builder()
      .templateName("admission_control_single_pool_mem_limit")
      .i18nKeyPrefix("config.impala.admission_control_single_pool_mem_limit")
      .supportedVersions("default_pool_mem_limit")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue(-1L)
      .min(-1L)
      .units(ParamUnits.BYTES)
      .build();

  /** The resource pools of admission control; defaults to the single default pool. */
  public static final FSConfigParamSpec IMPALA_FS_SCHEDULED_ALLOCATIONS = FSConfigParamSpec.builder()
      .i18nKeyPrefix("config.impala.fs_scheduled_allocations")
      .templateName("impala_scheduled_allocations")
      .required(false)
      .defaultValue(SchedulableAllocations.newDefaultValueForImpala())
      .displayGroupKey("config.common.advanced.display_group")
      .build();

  /** A draft copy of {@link #IMPALA_FS_SCHEDULED_ALLOCATIONS}; it has no default. */
  public static final FSConfigParamSpec IMPALA_FS_SCHEDULED_ALLOCATIONS_DRAFT = FSConfigParamSpec.builder()
      .i18nKeyPrefix("config.impala.fs_scheduled_allocations_draft")
      .templateName("impala_scheduled_allocations_draft")
      .required(false)
      .displayGroupKey("config.common.advanced.display_group")
      .build();

  /** The placement rules of admission control; empty by default. */
  public static final FSRulesParamSpec IMPALA_FS_SCHEDULE_RULES = FSRulesParamSpec.builder()
      .i18nKeyPrefix("config.impala.fs_schedule_rules")
      .templateName("impala_schedule_rules")
      .required(false)
      .displayGroupKey("config.common.advanced.display_group")
      .defaultValue(Lists.newArrayList())
      .build();

  /** A draft copy of {@link #IMPALA_FS_SCHEDULE_RULES}; it has no default. */
  public static final FSRulesParamSpec IMPALA_FS_SCHEDULE_RULES_DRAFT = FSRulesParamSpec.builder()
      .i18nKeyPrefix("config.impala.fs_schedule_rules_draft")
      .templateName("impala_schedule_rules_draft")
      .required(false)
      .displayGroupKey("config.common.advanced.display_group")
      .build();

  /** Whether the client services of Impala (Beeswax, HiveServer2) use TLS. */
  public static final BooleanParamSpec IMPALA_CLIENT_SERVICES_SSL_ENABLED = BooleanParamSpec.builder()
      .templateName("impala_client_services_ssl_enabled")
      .i18nKeyPrefix("config.impala.impala_client_services_ssl_enabled")
      .defaultValue(false)
      .displayGroupKey("config.common.security.display_group")
      .label(ParamSpecLabel.TLS_AUTO, ParamSpecLabel.TLS_ENABLED)
      .build();

  /**
   * Emitted as ssl_server_certificate to all three daemons; the TLS_AUTO and TLS_CERT labels pair
   * it with the enable switch above, which carries TLS_AUTO and TLS_ENABLED.
   */
  public static final PathParamSpec IMPALA_CLIENT_SERVICES_SSL_SERVER_CERT = PathParamSpec.builder()
      .templateName("impala_client_services_ssl_server_cert")
      .i18nKeyPrefix("config.impala.impala_client_services_ssl_server_cert")
      .supportedVersions("ssl_server_certificate")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD, ImpalaServiceHandler.RoleNames.STATESTORE, ImpalaServiceHandler.RoleNames.CATALOGSERVER)
      .displayGroupKey("config.common.security.display_group")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
      .label(ParamSpecLabel.TLS_AUTO, ParamSpecLabel.TLS_CERT)
      .build();

  /**
   * Key file for the certificate above, with the same three roles and LOCAL_DATA_FILE path type;
   * its TLS_PKEY label matches the one on the key password spec that follows.
   */
  public static final PathParamSpec IMPALA_CLIENT_SERVICES_SSL_PRIVATE_KEY = PathParamSpec.builder()
      .templateName("impala_client_services_ssl_private_key")
      .i18nKeyPrefix("config.impala.impala_client_services_ssl_private_key")
      .supportedVersions("ssl_private_key")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD, ImpalaServiceHandler.RoleNames.STATESTORE, ImpalaServiceHandler.RoleNames.CATALOGSERVER)
      .displayGroupKey("config.common.security.display_group")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
      .label(ParamSpecLabel.TLS_AUTO, ParamSpecLabel.TLS_PKEY)
      .build();

  /** Password of the TLS private key; handed to the daemons through ssl_private_key_password_cmd. */
  public static final PasswordParamSpec IMPALA_CLIENT_SERVICES_SSL_PRIVATE_KEY_PASSWORD = PasswordParamSpec.builder()
      .templateName("impala_client_services_ssl_private_key_password")
      .i18nKeyPrefix("config.impala.impala_client_services_ssl_private_key_password")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD, ImpalaServiceHandler.RoleNames.STATESTORE, ImpalaServiceHandler.RoleNames.CATALOGSERVER)
      .displayGroupKey("config.common.security.display_group")
      .label(ParamSpecLabel.TLS_AUTO, ParamSpecLabel.TLS_PKEY_PASSWORD)
      .build();

  /**
   * Emitted as ssl_client_ca_certificate to the three daemons; the TLS_CACERTS label distinguishes
   * it from the server certificate and key among the TLS_AUTO specs.
   */
  public static final PathParamSpec IMPALA_CLIENT_SERVICES_SSL_CA_CERTS = PathParamSpec.builder()
      .templateName("impala_client_services_ssl_ca_certs")
      .i18nKeyPrefix("config.impala.impala_client_services_ssl_ca_certs")
      .supportedVersions("ssl_client_ca_certificate")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD, ImpalaServiceHandler.RoleNames.STATESTORE, ImpalaServiceHandler.RoleNames.CATALOGSERVER)
      .displayGroupKey("config.common.security.display_group")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
      .label(ParamSpecLabel.TLS_AUTO, ParamSpecLabel.TLS_CACERTS)
      .build();

  /**
   * Listed in SERVICE_PARAMS yet emitted as enable_ldap_auth for the Impala Daemon alone, so one
   * service-wide switch reaches each daemon; default false.
   */
  public static final BooleanParamSpec IMPALA_ENABLE_LDAP_AUTH = BooleanParamSpec.builder()
      .templateName("impala_enable_ldap_auth")
      .i18nKeyPrefix("config.impala.impala_enable_ldap_auth")
      .supportedVersions("enable_ldap_auth")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue(false)
      .displayGroupKey("config.common.security.display_group")
      .build();

  /**
   * ldap_uri has no default, so it carries a value only once set; like the other LDAP specs it
   * targets the Impala Daemon only.
   */
  public static final StringParamSpec IMPALA_LDAP_URI = StringParamSpec.builder()
      .templateName("impala_ldap_uri")
      .i18nKeyPrefix("config.impala.impala_ldap_uri")
      .supportedVersions("ldap_uri")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .displayGroupKey("config.common.security.display_group")
      .build();

  /**
   * Off by default; emitted as ldap_tls for the Impala Daemon, alongside the URI it applies to.
   */
  public static final BooleanParamSpec IMPALA_ENABLE_LDAP_TLS = BooleanParamSpec.builder()
      .templateName("impala_enable_ldap_tls")
      .i18nKeyPrefix("config.impala.impala_enable_ldap_tls")
      .supportedVersions("ldap_tls")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue(false)
      .displayGroupKey("config.common.security.display_group")
      .build();

  /**
   * The Java field says BIND_BASEDN but the emitted name is ldap_baseDN, with a capitalised DN;
   * keep the string exactly as it is when editing.
   */
  public static final StringParamSpec IMPALA_LDAP_BIND_BASEDN = StringParamSpec.builder()
      .templateName("impala_ldap_bind_basedn")
      .i18nKeyPrefix("config.impala.impala_ldap_bind_basedn")
      .supportedVersions("ldap_baseDN")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .displayGroupKey("config.common.security.display_group")
      .build();

  /**
   * Emitted as ldap_domain, again without a default; field and emitted names differ in the same
   * way as the base DN spec above.
   */
  public static final StringParamSpec IMPALA_LDAP_BIND_DOMAIN = StringParamSpec.builder()
      .templateName("impala_ldap_bind_domain")
      .i18nKeyPrefix("config.impala.impala_ldap_bind_domain")
      .supportedVersions("ldap_domain")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .displayGroupKey("config.common.security.display_group")
      .build();

  /**
   * ldap_bind_pattern, no default, Impala Daemon only, shown in the security display group like
   * the rest of the LDAP block.
   */
  public static final StringParamSpec IMPALA_LDAP_BIND_PATTERN = StringParamSpec.builder()
      .templateName("impala_ldap_bind_pattern")
      .i18nKeyPrefix("config.impala.impala_ldap_bind_pattern")
      .supportedVersions("ldap_bind_pattern")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .displayGroupKey("config.common.security.display_group")
      .build();

  /**
   * Despite the IMPALAD_ prefix it is a service-wide spec in SERVICE_PARAMS; LOCAL_DATA_FILE marks
   * the value as a file path on each host.
   */
  public static final PathParamSpec IMPALAD_LDAP_CA_CERTIFICATE = PathParamSpec.builder()
      .templateName("impalad_ldap_ca_certificate")
      .i18nKeyPrefix("config.impala.impalad_ldap_ca_certificate")
      .supportedVersions("ldap_ca_certificate")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .displayGroupKey("config.common.security.display_group")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
      .build();

  /** Whether a Sentry policy file authorizes Impala (without a Sentry service). */
  public static final BooleanParamSpec SENTRY_ENABLED = BooleanParamSpec.builder()
      .templateName("sentry_enabled")
      .i18nKeyPrefix("config.impala.sentry_enabled")
      .defaultValue(false)
      .displayGroupKey("config.common.security.display_group")
      .build();

  /**
   * The service-wide sentry-site.xml valve reaches IMPALA_CATALOG_ROLES, the Impala Daemon and
   * Catalog Server, and not the StateStore or Llama.
   */
  public static final ParamSpec<String> SENTRY_SAFETY_VALVE = CommonParamSpecs.serviceSafetyValve(
      "Impala", "impala_sentry_safety_valve", "sentry-site.xml", IMPALA_CATALOG_ROLES);

  /**
   * Service-wide gflags valve for IMPALA_DAEMON_ROLES, the three daemons; each of those roles also
   * has its own gflags valve further down, so text can be set for all daemons here or for one role
   * type there.
   */
  public static final ParamSpec<String> IMPALA_CMD_ARGS_SAFETY_VALVE = CommonParamSpecs.serviceSafetyValve(
      "Impala", "impala_cmd_args_safety_valve", "gflags", IMPALA_DAEMON_ROLES);

  /**
   * Built from the versionless audit-collection factory with true passed in; the
   * NAVIGATOR_AUDIT_COLLECTION_ENABLED alias below points at this same object, so the two names
   * always agree.
   */
  public static final BooleanParamSpec NAVIGATOR_COLLECTION_ENABLED =
      NavigatorClientParams.enableAuditCollectionParamSpecVersionless(true).build();

  /** The audit switch of Impala; the same spec as {@link #NAVIGATOR_COLLECTION_ENABLED}. */
  public static final BooleanParamSpec NAVIGATOR_AUDIT_COLLECTION_ENABLED = NAVIGATOR_COLLECTION_ENABLED;

  /**
   * The audit event filter is typed by AvroImpalaAuditEvent, so its event fields follow that Avro
   * record; IMPALA names the service for the factory.
   */
  public static final StringParamSpec NAVIGATOR_EVENT_FILTER =
      NavigatorClientParams.auditEventFilterParamSpecVersionless("IMPALA", AvroImpalaAuditEvent.class, true);

  /**
   * Event tracker built from the same service name and Avro class as the filter above, with the
   * same trailing true flag.
   */
  public static final StringParamSpec NAVIGATOR_EVENT_TRACKER =
      NavigatorClientParams.eventTrackerParamSpecVersionless("IMPALA", AvroImpalaAuditEvent.class, true);

  /**
   * Queue policy comes from a versionless factory that takes no Impala-specific arguments, so it
   * is the shared spec shape under this class's field name.
   */
  public static final StringEnumParamSpec NAVIGATOR_QUEUE_POLICY =
      NavigatorClientParams.eventQueuePolicyParamSpecVersionless();

  /**
   * Safety valve for the Navigator client configuration, keyed by the IMPALA service type like the
   * filter and tracker.
   */
  public static final ParamSpec<String> NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE =
      NavigatorClientParams.safetyValveParamSpecVersionless("IMPALA");

  /**
   * The lineage factory returns a builder, so the role restriction to the Impala Daemon and a
   * default of true are added here before build.
   */
  public static final BooleanParamSpec NAVIGATOR_LINEAGE_COLLECTION_ENABLED =
      NavigatorClientParams.enableLineageCollectionParamSpecBuilder()
          .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
          .defaultValue(true)
          .build();

  /**
   * Lineage safety valve, made available for SERVICE_ALL_VERSIONS_RANGE, every release, unlike the
   * versionless audit specs above.
   */
  public static final ParamSpec<String> NAVIGATOR_LINEAGE_CLIENT_CONFIG_SAFETY_VALVE =
      NavigatorClientParams.lineageSafetyValveParamSpec("IMPALA", Constants.SERVICE_ALL_VERSIONS_RANGE);

  /** Whether the Impala daemons send their query profiles to the telemetry publisher. */
  public static final BooleanParamSpec ENABLE_TELEPUB_PROFILE_COLLECTION = BooleanParamSpec.builder()
      .templateName("enable_telepub_profile_collection")
      .i18nKeyPrefix("config.impala.enable_telepub_profile_collection")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue(false)
      .build();

  /**
   * RANGER_PLUGIN_TYPE is HIVE, so this and the other Ranger factory specs below are the Hive
   * plugin specs applied to Impala.
   */
  public static final PathParamSpec RANGER_POLICY_CACHE_DIR =
      RangerPluginParams.makePolicyCacheDir(RANGER_PLUGIN_TYPE);

  /**
   * Audit HDFS path from the same plugin type; it must stay below RANGER_PLUGIN_TYPE or the
   * factory would receive null.
   */
  public static final URIParamSpec RANGER_AUDIT_HDFS_PATH =
      RangerPluginParams.makeAuditHdfsPath(RANGER_PLUGIN_TYPE);

  /**
   * Unlike the type-driven specs around it, this factory takes only the default spool path, which
   * sits under the Impala Daemon log tree.
   */
  public static final PathParamSpec RANGER_AUDIT_HDFS_SPOOL =
      RangerPluginParams.makeAuditHdfsSpoolPath("/var/log/impalad/audit/hdfs/spool");

  /**
   * Solr spool counterpart of the HDFS spool above, also given an Impala-specific default under
   * /var/log/impalad.
   */
  public static final PathParamSpec RANGER_AUDIT_SOLR_SPOOL =
      RangerPluginParams.makeAuditSolrSpoolPath("/var/log/impalad/audit/solr/spool");

  /**
   * Built from the plugin type; pairs with the trusted proxy address list that follows.
   */
  public static final BooleanParamSpec RANGER_PLUGIN_USE_X_FORWARDED_IPADDRESS =
      RangerPluginParams.addUseXForwardedIpaddress(RANGER_PLUGIN_TYPE);

  /**
   * The factory name is used as it stands; it returns the string spec for trusted proxy addresses
   * of the same plugin type.
   */
  public static final StringParamSpec RANGER_PLUGIN_TRUSTED_PROXY_IPADDRESS =
      RangerPluginParams.addTrustedPoxyIpaddress(RANGER_PLUGIN_TYPE);

  /**
   * HUMANIZED_SERVICE_NAME is computed at the top of the class, before this line runs, and gives
   * the valve its display name.
   */
  public static final ParamSpec<String> RANGER_AUDIT_SAFETY_VALVE =
      RangerPluginParams.makeAuditSafetyValve(HUMANIZED_SERVICE_NAME, RANGER_PLUGIN_TYPE);

  /**
   * Security safety valve built the same way as the audit valve, from the display name and plugin
   * type.
   */
  public static final ParamSpec<String> RANGER_SECURITY_SAFETY_VALVE =
      RangerPluginParams.makeSecuritySafetyValve(HUMANIZED_SERVICE_NAME, RANGER_PLUGIN_TYPE);

  /**
   * Policy manager SSL safety valve, the third valve built from the display name and plugin type.
   */
  public static final ParamSpec<String> RANGER_POLICY_MGR_SSL_SAFETY_VALVE =
      RangerPluginParams.makePolicyMgrSSLSafetyValve(HUMANIZED_SERVICE_NAME, RANGER_PLUGIN_TYPE);

  /**
   * Emitted from CDH 7 as xasecure.policymgr.clientssl.truststore for the Impala Daemon and
   * Catalog Server, the same two roles as IMPALA_CATALOG_ROLES.
   */
  public static final PathParamSpec RANGER_TRUSTSTORE_FILE = PathParamSpec.builder()
      .templateName("ranger_truststore_file")
      .i18nKeyPrefix("config.impala.ranger_truststore_file")
      .supportedVersions("xasecure.policymgr.clientssl.truststore", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD, ImpalaServiceHandler.RoleNames.CATALOGSERVER)
      .displayGroupKey("config.common.security.display_group")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
      .label(ParamSpecLabel.TLS_AUTO, ParamSpecLabel.TLS_TRUSTSTORE)
      .build();

  /**
   * Password for the truststore above, with the same release range and roles; the TLS_TS_PASSWORD
   * label ties it to the TLS_TRUSTSTORE file.
   */
  public static final PasswordParamSpec RANGER_TRUSTSTORE_PASSWORD = PasswordParamSpec.builder()
      .templateName("ranger_truststore_password")
      .i18nKeyPrefix("config.impala.ranger_truststore_password")
      .supportedVersions("xasecure.policymgr.clientssl.truststore.password", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD, ImpalaServiceHandler.RoleNames.CATALOGSERVER)
      .displayGroupKey("config.common.security.display_group")
      .label(ParamSpecLabel.TLS_AUTO, ParamSpecLabel.TLS_TS_PASSWORD)
      .build();

  /**
   * The IMPALA hook type selects the Atlas hook settings; the display name comes from
   * HUMANIZED_SERVICE_NAME as for the Ranger valves.
   */
  public static final ParamSpec<String> ATLAS_APPLICATION_PROPERTIES_SAFETY_VALVE =
      AtlasHookParams.makeAtlasApplicationPropertiesSafetyValve(
          HUMANIZED_SERVICE_NAME, AtlasHookParams.HookType.IMPALA);

  /**
   * Required inbound port 21000; it is one of the three specs in IMPALAD_ROLETYPE_PARAMS at the
   * end of the class.
   */
  public static final PortNumberParamSpec IMPALAD_BEESWAX_PORT = PortNumberParamSpec.builderForInboundPort()
      .templateName("impalad_beeswax_port")
      .i18nKeyPrefix("config.impala.impalad_beeswax_port")
      .supportedVersions("beeswax_port")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue(21000L)
      .required(true)
      .build();

  /**
   * Required, default 21050, and also in IMPALAD_ROLETYPE_PARAMS with the Beeswax and HTTP client
   * ports.
   */
  public static final PortNumberParamSpec IMPALAD_HS2_PORT = PortNumberParamSpec.builderForInboundPort()
      .templateName("impalad_hs2_port")
      .i18nKeyPrefix("config.impala.impalad_hs2_port")
      .supportedVersions("hs2_port")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue(21050L)
      .required(true)
      .build();

  /**
   * From CDH 7 only and not marked required, yet it is the third member of
   * IMPALAD_ROLETYPE_PARAMS; default 28000.
   */
  public static final PortNumberParamSpec IMPALAD_HS2_HTTP_PORT = PortNumberParamSpec.builderForInboundPort()
      .templateName("impalad_hs2_http_port")
      .i18nKeyPrefix("config.impala.impalad_hs2_http_port")
      .supportedVersions("hs2_http_port", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue(28000L)
      .build();

  /**
   * be_port, required, default 22000, Impala Daemon only.
   */
  public static final PortNumberParamSpec IMPALAD_BACKEND_PORT = PortNumberParamSpec.builderForInboundPort()
      .templateName("impalad_backend_port")
      .i18nKeyPrefix("config.impala.impalad_backend_port")
      .supportedVersions("be_port")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue(22000L)
      .required(true)
      .build();

  /**
   * krpc_port has a default of 27000 but, unlike be_port, is not marked required.
   */
  public static final PortNumberParamSpec IMPALAD_KRPC_PORT = PortNumberParamSpec.builderForInboundPort()
      .templateName("impalad_krpc_port")
      .i18nKeyPrefix("config.impala.impalad_krpc_port")
      .supportedVersions("krpc_port")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue(27000L)
      .build();

  /**
   * The Impala Daemon, StateStore and Catalog Server each have a webserver_port spec; their
   * defaults 25000, 25010 and 25020 differ, and each is emitted for its own role.
   */
  public static final PortNumberParamSpec IMPALAD_HTTP_PORT = PortNumberParamSpec.builderForInboundPort()
      .templateName("impalad_http_port")
      .i18nKeyPrefix("config.impala.impalad_http_port")
      .supportedVersions("webserver_port")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue(25000L)
      .build();

  /**
   * Emitted as state_store_subscriber_port, default 23000; the StateStore's own state_store_port
   * further down defaults to 24000.
   */
  public static final PortNumberParamSpec IMPALAD_STATESTORE_SUBSCRIBER_PORT = PortNumberParamSpec.builderForInboundPort()
      .templateName("impalad_statestore_subscriber_port")
      .i18nKeyPrefix("config.impala.impalad_statestore_subscriber_port")
      .supportedVersions("state_store_subscriber_port")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue(23000L)
      .build();

  /**
   * Bound to LLAMA_VERSIONS through the two-argument supportedVersions, so llama_callback_port
   * exists only on releases that allow Llama.
   */
  public static final PortNumberParamSpec IMPALAD_LLAMA_CALLBACK_PORT = PortNumberParamSpec.builderForInboundPort()
      .templateName("impalad_llama_callback_port")
      .i18nKeyPrefix("config.impala.impalad_llama_callback_port")
      .supportedVersions("llama_callback_port", LLAMA_VERSIONS)
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue(28000L)
      .build();

  /**
   * Llama request attempts: default 5, min 1 so at least one attempt is made; Llama releases only.
   */
  public static final NumericParamSpec IMPALAD_LLAMA_MAX_REQUEST_ATTEMPTS = NumericParamSpec.builder()
      .templateName("impalad_llama_max_request_attempts")
      .i18nKeyPrefix("config.impala.impalad_llama_max_request_attempts")
      .supportedVersions("llama_max_request_attempts", LLAMA_VERSIONS)
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue(5L)
      .min(1L)
      .build();

  /**
   * Unlike the neighbouring Llama settings, the minimum here is -1, so -1 is accepted besides
   * positive seconds; default 30.
   */
  public static final NumericParamSpec IMPALAD_LLAMA_REGISTRATION_TIMEOUT_SECS = NumericParamSpec.builder()
      .templateName("impalad_llama_registration_timeout_secs")
      .i18nKeyPrefix("config.impala.impalad_llama_registration_timeout_secs")
      .supportedVersions("llama_registration_timeout_secs", LLAMA_VERSIONS)
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue(30L)
      .min(-1L)
      .units(ParamUnits.SECONDS)
      .build();

  /**
   * Wait between registration tries: default 3 seconds, min 1.
   */
  public static final NumericParamSpec IMPALAD_LLAMA_REGISTRATION_WAIT_SECS = NumericParamSpec.builder()
      .templateName("impalad_llama_registration_wait_secs")
      .i18nKeyPrefix("config.impala.impalad_llama_registration_wait_secs")
      .supportedVersions("llama_registration_wait_secs", LLAMA_VERSIONS)
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue(3L)
      .min(1L)
      .units(ParamUnits.SECONDS)
      .build();

  /**
   * A llama-site.xml valve for the Impala Daemon role; Llama itself has its own llama-site.xml
   * valve under LLAMA_SAFETY_VALVE.
   */
  public static final ParamSpec<String> IMPALAD_LLAMA_SITE_SAFETY_VALVE = CommonParamSpecs.roleTypeSafetyValve(
      ImpalaServiceHandler.RoleNames.IMPALAD, "impalad_llama_site_safety_valve", "llama-site.xml");

  /**
   * What an Impala Daemon takes: nothing counted here where YARN manages Impala's resources; else
   * its limit, or unset 80% of its host's memory (all of it for -1, no limit), or 200 MiB where
   * the host's memory is not known.
   */
  private static class ImpaladMemoryConsumption implements MemoryParamSpec.ConsumptionFunction {
    /**
     * Works from the role's raw config map and its service's release, checking in order: a YARN
     * dependency, then the memory limit, then the host's memory. Example on a host with
     * 68719476736 bytes (64 GiB): a limit of 8589934592 returns 8589934592; an unset limit returns
     * 54975581388; a limit of -1 returns 68719476736. A ParamParseException from either extraction
     * passes to the caller unhandled.
     */
    @Override
    public Long getConsumption(MemoryParamSpec ps, DbRole role) throws ParamParseException {
      // Read once and used for both extractions, so the YARN check and the limit see the same
      // snapshot of the role's configs.
      Map<String, String> configs = role.getConfigsMap();
      // The release is passed to each extraction so that version-bound specs resolve against this
      // role's service.
      Release version = role.getService().getServiceVersion();
      // Any non-null YARN dependency value makes the method return before the limit is read,
      // whatever the limit is set to.
      if (YARN_FOR_RM.extractFromStringMap(configs, version) != null) {
        return null;
      }
      // ps is the spec this function is attached to, the memory limit, so the limit is read
      // through the spec handed in rather than by field name.
      Long limit = ps.extractFromStringMap(configs, version);
      // The null check runs first, so the Long is never unboxed when null; limit != -1L then
      // unboxes and compares numbers, not references. Any other value, 0 included, is returned as
      // is.
      if (limit != null && limit != -1L) {
        return limit;
      }
      // Reached only when the limit is unset or -1; both cases need the host's total physical
      // memory.
      Long hostMemory = role.getHost().getTotalPhysMemBytes();
      // A host whose memory is not known yields a fixed 200L * 1024 * 1024 = 209715200 bytes, for
      // an unset limit and for -1 alike; the long literal keeps the product in long arithmetic.
      if (hostMemory == null) {
        return 200L * 1024 * 1024;
      }
      // Here limit is null or exactly -1. Null takes 80%: 68719476736 * 0.8 = 54975581388.8 in
      // double, and the cast truncates to 54975581388. For -1 the whole host memory is returned.
      return limit == null ? (long) (hostMemory * 0.8) : hostMemory;
    }
  }

  /** The memory limit of an Impala daemon in bytes; unset lets the daemon take 80% of the host memory. */
  public static final MemoryParamSpec IMPALAD_MEMORY_LIMIT = MemoryParamSpec.builder()
      .templateName("impalad_memory_limit")
      .i18nKeyPrefix("config.impala.impalad_memory_limit")
      .supportedVersions("mem_limit")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .min(-1L)
      .units(ParamUnits.BYTES)
      .consumptionFunction(new ImpaladMemoryConsumption())
      .displayGroupKey(ResourceManagementParams.RM_DISPLAY_GROUP)
      .build();

  /**
   * The template name is plain scratch_dirs, not impalad_ prefixed like the i18n key;
   * maxLen(Integer.MAX_VALUE) puts no practical cap on the list length.
   */
  public static final StringListParamSpec IMPALAD_SCRATCH_DIRS = StringListParamSpec.builder()
      .templateName("scratch_dirs")
      .i18nKeyPrefix("config.impala.impalad_scratch_dirs")
      .supportedVersions("scratch_dirs")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .maxLen(Integer.MAX_VALUE)
      .build();

  /** Whether the daemon is both coordinator and executor, or only one of them. */
  public static final StringEnumParamSpec IMPALAD_SPECIALIZATION = StringEnumParamSpec.builder()
      .templateName("impalad_specialization")
      .i18nKeyPrefix("config.impala.impalad_specialization")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue("NO_SPECIALIZATION")
      .validValues(ImmutableSet.of("NO_SPECIALIZATION", "COORDINATOR_ONLY", "EXECUTOR_ONLY"))
      .build();

  /**
   * Default 0 and min 0 in SECONDS, so zero is both allowed and the starting value for
   * idle_query_timeout.
   */
  public static final NumericParamSpec IMPALAD_IDLE_QUERY_TIMEOUT = NumericParamSpec.builder()
      .templateName("impalad_idle_query_timeout")
      .i18nKeyPrefix("config.impala.impalad_idle_query_timeout")
      .supportedVersions("idle_query_timeout")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue(0L)
      .min(0L)
      .units(ParamUnits.SECONDS)
      .build();

  /**
   * Session counterpart of the query timeout with the same default, minimum and units.
   */
  public static final NumericParamSpec IMPALAD_IDLE_SESSION_TIMEOUT = NumericParamSpec.builder()
      .templateName("impalad_idle_session_timeout")
      .i18nKeyPrefix("config.impala.impalad_idle_session_timeout")
      .supportedVersions("idle_session_timeout")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue(0L)
      .min(0L)
      .units(ParamUnits.SECONDS)
      .build();

  /**
   * The field speaks of connections while the emitted name is fe_service_threads; default 64, min
   * 1, in the performance display group.
   */
  public static final NumericParamSpec IMPALAD_FRONTEND_MAX_CONNECTIONS = NumericParamSpec.builder()
      .templateName("impalad_frontend_max_connections")
      .i18nKeyPrefix("config.impala.impalad_frontend_max_connections")
      .supportedVersions("fe_service_threads")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue(64L)
      .min(1L)
      .displayGroupKey("config.common.performance.display_group")
      .build();

  /**
   * default_query_options has no default, so nothing is set until a user gives a value.
   */
  public static final StringParamSpec IMPALAD_DEFAULT_QUERY_OPTIONS = StringParamSpec.builder()
      .templateName("impalad_default_query_options")
      .i18nKeyPrefix("config.impala.impalad_default_query_options")
      .supportedVersions("default_query_options")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .build();

  /**
   * LOCAL_DATA_DIR marks /var/lib/impala/udfs as a directory on each daemon host rather than a
   * file.
   */
  public static final PathParamSpec IMPALAD_LOCAL_LIBRARY_DIR = PathParamSpec.builder()
      .templateName("impalad_local_library_dir")
      .i18nKeyPrefix("config.impala.impalad_local_library_dir")
      .supportedVersions("local_library_dir")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue("/var/lib/impala/udfs")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
      .build();

  /**
   * max_result_cache_size defaults to 100000 with min 0; no units are set, so the value is a bare
   * number.
   */
  public static final NumericParamSpec IMPALAD_RESULT_CACHE_MAX_SIZE = NumericParamSpec.builder()
      .templateName("impalad_result_cache_max_size")
      .i18nKeyPrefix("config.impala.impalad_result_cache_max_size")
      .supportedVersions("max_result_cache_size")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue(100000L)
      .min(0L)
      .build();

  /**
   * Default 20000 with min 0, no units, emitted as max_cached_file_handles.
   */
  public static final NumericParamSpec IMPALAD_MAX_CACHED_FILE_HANDLES = NumericParamSpec.builder()
      .templateName("impalad_max_cached_file_handles")
      .i18nKeyPrefix("config.impala.impalad_max_cached_file_handles")
      .supportedVersions("max_cached_file_handles")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue(20000L)
      .min(0L)
      .build();

  /**
   * Default 21600 seconds is 6 hours (21600 / 3600); min 0 allows zero.
   */
  public static final NumericParamSpec IMPALAD_UNUSED_FILE_HANDLE_TIMEOUT = NumericParamSpec.builder()
      .templateName("impalad_unused_file_handle_timeout")
      .i18nKeyPrefix("config.impala.impalad_unused_file_handle_timeout")
      .supportedVersions("unused_file_handle_timeout_sec")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue(21600L)
      .min(0L)
      .units(ParamUnits.SECONDS)
      .build();

  /**
   * Off by default and shown in the security group, since it concerns data spilled to local disk.
   */
  public static final BooleanParamSpec IMPALAD_DISK_SPILL_ENCRYPTION = BooleanParamSpec.builder()
      .templateName("impalad_disk_spill_encryption")
      .i18nKeyPrefix("config.impala.impalad_disk_spill_encryption")
      .supportedVersions("disk_spill_encryption")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue(false)
      .displayGroupKey("config.common.security.display_group")
      .build();

  /**
   * The only Impala Daemon boolean here that defaults to true while also naming a flag,
   * abort_on_config_error.
   */
  public static final BooleanParamSpec IMPALAD_ABORT_ON_CONFIG_ERROR = BooleanParamSpec.builder()
      .templateName("impalad_abort_on_config_error")
      .i18nKeyPrefix("config.impala.impalad_abort_on_config_error")
      .supportedVersions("abort_on_config_error")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue(true)
      .build();

  /** Whether the daemon caches remote data on local disks (data_cache). */
  public static final BooleanParamSpec IMPALAD_DATACACHE_ENABLED = BooleanParamSpec.builder()
      .templateName("impalad_datacache_enabled")
      .i18nKeyPrefix("config.impala.impalad_datacache_enabled")
      .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue(false)
      .build();

  /** The local directories of the data cache. */
  public static final StringParamSpec IMPALAD_DATACACHE_DIRS = StringParamSpec.builder()
      .templateName("impalad_datacache_dirs")
      .i18nKeyPrefix("config.impala.impalad_datacache_dirs")
      .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .build();

  /** The capacity of the data cache in each directory. */
  public static final NumericParamSpec IMPALAD_DATACACHE_CAPACITY = NumericParamSpec.builder()
      .templateName("impalad_datacache_capacity")
      .i18nKeyPrefix("config.impala.impalad_datacache_capacity")
      .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue(10737418240L)
      .min(0L)
      .units(ParamUnits.BYTES)
      .build();

  /**
   * Built for the Impala Daemon role with true passed in, yet added to SERVICE_PARAMS rather than
   * IMPALAD_PARAMS.
   */
  public static final BooleanParamSpec IMPALAD_DFS_CLIENT_READ_SHORTCIRCUIT =
      CommonParamSpecs.hdfsShortCircuit(ImpalaServiceHandler.RoleNames.IMPALAD, true);

  /**
   * Uses the builder form of the heap factory so that roleTypesToEmitFor can be added before
   * build; the Catalog Server heap uses the plain factory instead.
   */
  public static final MemoryParamSpec IMPALAD_EMBEDDED_JAVA_HEAPSIZE =
      CommonParamSpecs.javaHeapSizeParamSpecBuilder("Impala Daemon", "impalad_embedded_jvm_heapsize", 0L, 0L)
          .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
          .build();

  /**
   * The empty string gives the embedded JVM of the Impala Daemon no extra options by default.
   */
  public static final StringParamSpec IMPALAD_EMBEDDED_JAVA_OPTS = CommonParamSpecs.javaAdditionalOptions(
      "Impala Daemon", "impalad_embedded_jvm_opts", "");

  /** Whether the daemon writes audit events (audit_event_log_dir). */
  public static final BooleanParamSpec IMPALAD_ENABLE_IMPALA_AUDITING = BooleanParamSpec.builder()
      .templateName("impalad_enable_impala_auditing")
      .i18nKeyPrefix("config.impala.impalad_enable_impala_auditing")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue(true)
      .build();

  /**
   * isMonitoredDirectory(false) marks the audit directory as not monitored, unlike a plain path
   * spec; default /var/log/impalad/audit.
   */
  public static final PathParamSpec IMPALAD_AUDIT_LOG_DIR = PathParamSpec.builder()
      .templateName("impalad_audit_log_dir")
      .i18nKeyPrefix("config.impala.impalad_audit_log_dir")
      .supportedVersions("audit_event_log_dir")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue("/var/log/impalad/audit")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
      .isMonitoredDirectory(false)
      .displayGroupKey("config.common.logs.display_group")
      .build();

  /**
   * Default 5000 with min 1 and no units, emitted as max_audit_event_log_file_size.
   */
  public static final NumericParamSpec IMPALAD_MAX_AUDIT_LOG_SIZE = NumericParamSpec.builder()
      .templateName("impalad_max_audit_log_size")
      .i18nKeyPrefix("config.impala.impalad_max_audit_log_size")
      .supportedVersions("max_audit_event_log_file_size")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue(5000L)
      .min(1L)
      .build();

  /** Whether the daemon writes lineage events (lineage_event_log_dir). */
  public static final BooleanParamSpec IMPALAD_ENABLE_IMPALA_LINEAGE = BooleanParamSpec.builder()
      .templateName("impalad_enable_impala_lineage")
      .i18nKeyPrefix("config.impala.impalad_enable_impala_lineage")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue(true)
      .build();

  /**
   * Carries authority AUTH_NAVIGATOR, set on this and the lineage size spec but not on the audit
   * pair above.
   */
  public static final PathParamSpec IMPALAD_LINEAGE_LOG_DIR = PathParamSpec.builder()
      .templateName("impalad_lineage_log_dir")
      .i18nKeyPrefix("config.impala.impalad_lineage_log_dir")
      .supportedVersions("lineage_event_log_dir")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue("/var/log/impalad/lineage")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
      .isMonitoredDirectory(false)
      .displayGroupKey("config.common.logs.display_group")
      .authority("AUTH_NAVIGATOR")
      .build();

  /**
   * Same default, minimum and authority pattern as the lineage directory it belongs with.
   */
  public static final NumericParamSpec IMPALAD_MAX_LINEAGE_LOG_SIZE = NumericParamSpec.builder()
      .templateName("impalad_max_lineage_log_size")
      .i18nKeyPrefix("config.impala.impalad_max_lineage_log_size")
      .supportedVersions("max_lineage_log_file_size")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue(5000L)
      .min(1L)
      .authority("AUTH_NAVIGATOR")
      .build();

  /**
   * The Catalog Server has its own spec with the same emitted name and default, so the two roles
   * can be set apart.
   */
  public static final NumericParamSpec IMPALAD_HIVE_METASTORE_TIMEOUT = NumericParamSpec.builder()
      .templateName("impalad_hive_metastore_timeout")
      .i18nKeyPrefix("config.impala.impalad_hive_metastore_timeout")
      .supportedVersions("hive.metastore.client.socket.timeout")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue(3600L)
      .min(1L)
      .units(ParamUnits.SECONDS)
      .build();

  /**
   * Connect retries for the Impala Daemon: default 5, min 0 so retries can be turned off.
   */
  public static final NumericParamSpec IMPALAD_HIVE_METASTORE_CONNECT_RETRIES = NumericParamSpec.builder()
      .templateName("impalad_hive_metastore_connect_retries")
      .i18nKeyPrefix("config.impala.impalad_hive_metastore_connect_retries")
      .supportedVersions("hive.metastore.connect.retries")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue(5L)
      .min(0L)
      .build();

  /** Host and port of a load balancer in front of the Impala daemons. */
  public static final HostPortParamSpec IMPALAD_LOAD_BALANCER = HostPortParamSpec.builder()
      .templateName("impalad_load_balancer")
      .i18nKeyPrefix("config.impala.impalad_load_balancer")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .required(false)
      .build();

  /**
   * Default true; each daemon role has its own enable_webserver switch, this one for the Impala
   * Daemon.
   */
  public static final BooleanParamSpec IMPALAD_ENABLE_WEB_SERVER = BooleanParamSpec.builder()
      .templateName("impalad_enable_web_server")
      .i18nKeyPrefix("config.impala.impalad_enable_web_server")
      .supportedVersions("enable_webserver")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue(true)
      .build();

  /** User name of the basic authentication of the web server. */
  public static final StringParamSpec IMPALAD_WEBSERVER_HTPASSWORD_USER = StringParamSpec.builder()
      .templateName("webserver_htpassword_user")
      .i18nKeyPrefix("config.impala.impalad_webserver_htpassword_user")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .displayGroupKey("config.common.security.display_group")
      .build();

  /** Password of the basic authentication of the web server. */
  public static final PasswordParamSpec IMPALAD_WEBSERVER_HTPASSWORD_PASSWD = PasswordParamSpec.builder()
      .templateName("webserver_htpassword_password")
      .i18nKeyPrefix("config.impala.impalad_webserver_htpassword_passwd")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .displayGroupKey("config.common.security.display_group")
      .build();

  /**
   * The web server certificate is a LOCAL_DATA_FILE that is not monitored, with the TLS_CERT label
   * shared with the client-services certificate.
   */
  public static final PathParamSpec IMPALAD_WEBSERVER_SSL_CERT = PathParamSpec.builder()
      .templateName("impalad_webserver_ssl_cert")
      .i18nKeyPrefix("config.impala.impalad_webserver_ssl_cert")
      .supportedVersions("webserver_certificate_file")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .displayGroupKey("config.common.security.display_group")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
      .isMonitoredDirectory(false)
      .label(ParamSpecLabel.TLS_AUTO, ParamSpecLabel.TLS_CERT)
      .build();

  /**
   * Key file for the certificate above with the same roles and flags; TLS_PKEY ties it to the key
   * password spec below.
   */
  public static final PathParamSpec IMPALAD_WEBSERVER_SSL_KEYFILE = PathParamSpec.builder()
      .templateName("impalad_webserver_ssl_keyfile")
      .i18nKeyPrefix("config.impala.impalad_webserver_ssl_keyfile")
      .supportedVersions("webserver_private_key_file")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .displayGroupKey("config.common.security.display_group")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
      .isMonitoredDirectory(false)
      .label(ParamSpecLabel.TLS_AUTO, ParamSpecLabel.TLS_PKEY)
      .build();

  /** Password of the private key of the web server; handed over through webserver_private_key_password_cmd. */
  public static final PasswordParamSpec IMPALAD_WEBSERVER_SSL_KEYFILE_PASS = PasswordParamSpec.builder()
      .templateName("impalad_webserver_private_key_password")
      .i18nKeyPrefix("config.impala.impalad_webserver_private_key_password")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .displayGroupKey("config.common.security.display_group")
      .label(ParamSpecLabel.TLS_AUTO, ParamSpecLabel.TLS_PKEY_PASSWORD)
      .build();

  /**
   * The log directory mode is the octal literal 0755 (decimal 493): owner may write, others may
   * read and enter.
   */
  public static final PathParamSpec IMPALAD_LOG_DIR =
      CommonParamSpecs.hadoopLogDirectory("Impala Daemon", "impalad_log_dir", "/var/log/impalad", 0755);

  /**
   * Log threshold from the shared factory, named for the Impala Daemon display name.
   */
  public static final StringEnumParamSpec IMPALAD_LOG_THRESHOLD = CommonParamSpecs.logThresholdParamSpec("Impala Daemon");

  /**
   * Emitted as v, the glog verbosity name; default 1, min 0.
   */
  public static final NumericParamSpec IMPALAD_VERBOSE_LOG_LEVEL = NumericParamSpec.builder()
      .templateName("impalad_verbose_log_level")
      .i18nKeyPrefix("config.impala.impalad_verbose_log_level")
      .supportedVersions("v")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue(1L)
      .min(0L)
      .displayGroupKey("config.common.logs.display_group")
      .build();

  /**
   * logbuflevel defaults to 0 and accepts -1 as its lowest value.
   */
  public static final NumericParamSpec IMPALAD_LOG_BUF_LEVEL = NumericParamSpec.builder()
      .templateName("impalad_log_buf_level")
      .i18nKeyPrefix("config.impala.impalad_log_buf_level")
      .supportedVersions("logbuflevel")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue(0L)
      .min(-1L)
      .displayGroupKey("config.common.logs.display_group")
      .build();

  /**
   * Default 10 files, min 0, in the logs display group.
   */
  public static final NumericParamSpec IMPALAD_MAX_LOG_FILES = NumericParamSpec.builder()
      .templateName("impalad_max_log_files")
      .i18nKeyPrefix("config.impala.impalad_max_log_files")
      .supportedVersions("max_log_files")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue(10L)
      .min(0L)
      .displayGroupKey("config.common.logs.display_group")
      .build();

  /**
   * 200 in MEGABYTES units, min 1, emitted as max_log_size.
   */
  public static final NumericParamSpec IMPALAD_MAX_LOG_SIZE = NumericParamSpec.builder()
      .templateName("impalad_max_log_size")
      .i18nKeyPrefix("config.impala.impalad_max_log_size")
      .supportedVersions("max_log_size")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue(200L)
      .min(1L)
      .units(ParamUnits.MEGABYTES)
      .displayGroupKey("config.common.logs.display_group")
      .build();

  /**
   * Log event whitelist seeded from LogEventWhitelistDefaults.IMPALAD_DEFAULT; the StateStore has
   * its own default.
   */
  public static final LogEventWhitelistParamSpec IMPALAD_LOG_WHITELIST =
      MonitoringParams.logEventWhitelist(LogEventWhitelistDefaults.IMPALAD_DEFAULT);

  /**
   * All three daemons default their minidump_path to the same /var/log/impala-minidumps directory.
   */
  public static final PathParamSpec IMPALAD_BREAKPAD_DUMP_DIR = PathParamSpec.builder()
      .templateName("impalad_breakpad_dump_dir")
      .i18nKeyPrefix("config.impala.impalad_breakpad_dump_dir")
      .supportedVersions("minidump_path")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue("/var/log/impala-minidumps")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
      .build();

  /**
   * Default 9 with min -1, the same pair as the other two daemons' max_minidumps specs.
   */
  public static final NumericParamSpec IMPALAD_BREAKPAD_MAX_FILES = NumericParamSpec.builder()
      .templateName("impalad_breakpad_max_files")
      .i18nKeyPrefix("config.impala.impalad_breakpad_max_files")
      .supportedVersions("max_minidumps")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue(9L)
      .min(-1L)
      .build();

  /** Directory the Impala daemon writes core dumps to. */
  public static final PathParamSpec IMPALAD_CORE_DUMP_DIR = PathParamSpec.builder()
      .templateName("impalad_core_dump_dir")
      .i18nKeyPrefix("config.impala.impalad_core_dump_dir")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue("/var/log/impalad")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
      .build();

  /**
   * Per-role gflags valve for the Impala Daemon, next to the service-wide
   * IMPALA_CMD_ARGS_SAFETY_VALVE that reaches all three daemons.
   */
  public static final ParamSpec<String> IMPALAD_CMD_ARGS_SAFETY_VALVE = CommonParamSpecs.roleTypeSafetyValve(
      ImpalaServiceHandler.RoleNames.IMPALAD, "impalad_cmd_args_safety_valve", "gflags");

  /**
   * hdfs-site.xml valve for the Impala Daemon; the Catalog Server has a matching one.
   */
  public static final ParamSpec<String> IMPALAD_HDFS_SITE_SAFETY_VALVE = CommonParamSpecs.roleTypeSafetyValve(
      ImpalaServiceHandler.RoleNames.IMPALAD, "impalad_hdfs_site_safety_valve", "hdfs-site.xml");

  /**
   * core-site.xml valve, built the same way as the hdfs-site.xml one above.
   */
  public static final ParamSpec<String> IMPALAD_CORE_SITE_SAFETY_VALVE = CommonParamSpecs.roleTypeSafetyValve(
      ImpalaServiceHandler.RoleNames.IMPALAD, "impalad_core_site_safety_valve", "core-site.xml");

  /**
   * The template name starts impala_ rather than impalad_, unlike the hdfs and core valves; keep
   * it as is when editing.
   */
  public static final ParamSpec<String> IMPALAD_HIVE_SAFETY_VALVE = CommonParamSpecs.roleTypeSafetyValve(
      ImpalaServiceHandler.RoleNames.IMPALAD, "impala_hive_conf_safety_valve", "hive-site.xml");

  /**
   * hbase-site.xml valve, with the same impala_ template prefix as the hive valve above.
   */
  public static final ParamSpec<String> IMPALAD_HBASE_SAFETY_VALVE = CommonParamSpecs.roleTypeSafetyValve(
      ImpalaServiceHandler.RoleNames.IMPALAD, "impala_hbase_conf_safety_valve", "hbase-site.xml");

  /**
   * An FSParamSpec marked as a safety valve and not required; Llama has a matching fair scheduler
   * valve.
   */
  public static final FSParamSpec IMPALAD_FAIR_SCHEDULER_SAFETY_VALVE = FSParamSpec.builder()
      .templateName("impalad_fair_scheduler_safety_valve")
      .i18nKeyPrefix("config.impala.impalad_fair_scheduler_safety_valve")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD)
      .required(false)
      .safetyValve(true)
      .build();

  /**
   * Required port 24000; no roleTypesToEmitFor is given, unlike the StateStore HTTP port just
   * below.
   */
  public static final PortNumberParamSpec STATESTORE_PORT = PortNumberParamSpec.builderForInboundPort()
      .templateName("statestore_port")
      .i18nKeyPrefix("config.impala.statestore_port")
      .supportedVersions("state_store_port")
      .defaultValue(24000L)
      .required(true)
      .build();

  /**
   * StateStore webserver_port, default 25010, ten above the Impala Daemon's 25000.
   */
  public static final PortNumberParamSpec STATESTORE_HTTP_PORT = PortNumberParamSpec.builderForInboundPort()
      .templateName("statestore_http_port")
      .i18nKeyPrefix("config.impala.statestore_http_port")
      .supportedVersions("webserver_port")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.STATESTORE)
      .defaultValue(25010L)
      .build();

  /**
   * statestore_num_update_threads defaults to 10 and needs at least 1.
   */
  public static final NumericParamSpec STATESTORE_WORKER_THREADS = NumericParamSpec.builder()
      .templateName("statestore_worker_threads")
      .i18nKeyPrefix("config.impala.statestore_worker_threads")
      .supportedVersions("statestore_num_update_threads")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.STATESTORE)
      .defaultValue(10L)
      .min(1L)
      .build();

  /**
   * The field and template name spell pendiing while the emitted name is
   * statestore_pending_task_count_max; a search by one spelling misses the other. Default 0, min
   * 0.
   */
  public static final NumericParamSpec STATESTORE_PENDIING_TASK_COUNT_MAX = NumericParamSpec.builder()
      .templateName("statestore_pendiing_task_count_max")
      .i18nKeyPrefix("config.impala.statestore_pendiing_task_count_max")
      .supportedVersions("statestore_pending_task_count_max")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.STATESTORE)
      .defaultValue(0L)
      .min(0L)
      .build();

  /**
   * The StateStore's own enable_webserver switch, default true.
   */
  public static final BooleanParamSpec STATESTORE_ENABLE_WEB_SERVER = BooleanParamSpec.builder()
      .templateName("statestore_enable_web_server")
      .i18nKeyPrefix("config.impala.statestore_enable_web_server")
      .supportedVersions("enable_webserver")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.STATESTORE)
      .defaultValue(true)
      .build();

  /** User name of the basic authentication of the web server. */
  public static final StringParamSpec STATESTORE_WEBSERVER_HTPASSWORD_USER = StringParamSpec.builder()
      .templateName("webserver_htpassword_user")
      .i18nKeyPrefix("config.impala.statestore_webserver_htpassword_user")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.STATESTORE)
      .displayGroupKey("config.common.security.display_group")
      .build();

  /** Password of the basic authentication of the web server. */
  public static final PasswordParamSpec STATESTORE_WEBSERVER_HTPASSWORD_PASSWD = PasswordParamSpec.builder()
      .templateName("webserver_htpassword_password")
      .i18nKeyPrefix("config.impala.statestore_webserver_htpassword_passwd")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.STATESTORE)
      .displayGroupKey("config.common.security.display_group")
      .build();

  /**
   * StateStore web server certificate with the same file type, monitoring flag and TLS labels as
   * the Impala Daemon one.
   */
  public static final PathParamSpec STATESTORE_WEBSERVER_SSL_CERT = PathParamSpec.builder()
      .templateName("statestore_webserver_ssl_cert")
      .i18nKeyPrefix("config.impala.statestore_webserver_ssl_cert")
      .supportedVersions("webserver_certificate_file")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.STATESTORE)
      .displayGroupKey("config.common.security.display_group")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
      .isMonitoredDirectory(false)
      .label(ParamSpecLabel.TLS_AUTO, ParamSpecLabel.TLS_CERT)
      .build();

  /**
   * Key file for the StateStore web server, paired by TLS_PKEY with its password spec below.
   */
  public static final PathParamSpec STATESTORE_WEBSERVER_SSL_KEYFILE = PathParamSpec.builder()
      .templateName("statestore_webserver_ssl_keyfile")
      .i18nKeyPrefix("config.impala.statestore_webserver_ssl_keyfile")
      .supportedVersions("webserver_private_key_file")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.STATESTORE)
      .displayGroupKey("config.common.security.display_group")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
      .isMonitoredDirectory(false)
      .label(ParamSpecLabel.TLS_AUTO, ParamSpecLabel.TLS_PKEY)
      .build();

  /** Password of the private key of the web server. */
  public static final PasswordParamSpec STATESTORE_WEBSERVER_SSL_KEYFILE_PASS = PasswordParamSpec.builder()
      .templateName("statestore_webserver_private_key_password")
      .i18nKeyPrefix("config.impala.statestore_webserver_private_key_password")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.STATESTORE)
      .displayGroupKey("config.common.security.display_group")
      .label(ParamSpecLabel.TLS_AUTO, ParamSpecLabel.TLS_PKEY_PASSWORD)
      .build();

  /**
   * Log threshold from the shared factory, named Impala StateStore.
   */
  public static final StringEnumParamSpec STATESTORE_LOG_THRESHOLD = CommonParamSpecs.logThresholdParamSpec("Impala StateStore");

  /**
   * Verbosity v for the StateStore: default 1, min 0.
   */
  public static final NumericParamSpec STATESTORE_VERBOSE_LOG_LEVEL = NumericParamSpec.builder()
      .templateName("statestore_verbose_log_level")
      .i18nKeyPrefix("config.impala.statestore_verbose_log_level")
      .supportedVersions("v")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.STATESTORE)
      .defaultValue(1L)
      .min(0L)
      .displayGroupKey("config.common.logs.display_group")
      .build();

  /**
   * logbuflevel for the StateStore: default 0, min -1.
   */
  public static final NumericParamSpec STATESTORE_LOG_BUF_LEVEL = NumericParamSpec.builder()
      .templateName("statestore_log_buf_level")
      .i18nKeyPrefix("config.impala.statestore_log_buf_level")
      .supportedVersions("logbuflevel")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.STATESTORE)
      .defaultValue(0L)
      .min(-1L)
      .displayGroupKey("config.common.logs.display_group")
      .build();

  /**
   * Default 10 files, min 0.
   */
  public static final NumericParamSpec STATESTORE_MAX_LOG_FILES = NumericParamSpec.builder()
      .templateName("statestore_max_log_files")
      .i18nKeyPrefix("config.impala.statestore_max_log_files")
      .supportedVersions("max_log_files")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.STATESTORE)
      .defaultValue(10L)
      .min(0L)
      .displayGroupKey("config.common.logs.display_group")
      .build();

  /**
   * 200 MEGABYTES, min 1, as for the other daemons.
   */
  public static final NumericParamSpec STATESTORE_MAX_LOG_SIZE = NumericParamSpec.builder()
      .templateName("statestore_max_log_size")
      .i18nKeyPrefix("config.impala.statestore_max_log_size")
      .supportedVersions("max_log_size")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.STATESTORE)
      .defaultValue(200L)
      .min(1L)
      .units(ParamUnits.MEGABYTES)
      .displayGroupKey("config.common.logs.display_group")
      .build();

  /**
   * Whitelist seeded from STATESTORE_DEFAULT instead of the Impala Daemon defaults.
   */
  public static final LogEventWhitelistParamSpec STATESTORE_LOG_WHITELIST =
      MonitoringParams.logEventWhitelist(LogEventWhitelistDefaults.STATESTORE_DEFAULT);

  /**
   * Shares the /var/log/impala-minidumps default with the other two daemons.
   */
  public static final PathParamSpec STATESTORE_BREAKPAD_DUMP_DIR = PathParamSpec.builder()
      .templateName("statestore_breakpad_dump_dir")
      .i18nKeyPrefix("config.impala.statestore_breakpad_dump_dir")
      .supportedVersions("minidump_path")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.STATESTORE)
      .defaultValue("/var/log/impala-minidumps")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
      .build();

  /**
   * Default 9, min -1.
   */
  public static final NumericParamSpec STATESTORE_BREAKPAD_MAX_FILES = NumericParamSpec.builder()
      .templateName("statestore_breakpad_max_files")
      .i18nKeyPrefix("config.impala.statestore_breakpad_max_files")
      .supportedVersions("max_minidumps")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.STATESTORE)
      .defaultValue(9L)
      .min(-1L)
      .build();

  /**
   * Log directory /var/log/statestore with octal mode 0755.
   */
  public static final PathParamSpec STATESTORE_LOG_DIR = CommonParamSpecs.hadoopLogDirectory(
      "Impala StateStore", "statestore_log_dir", "/var/log/statestore", 0755);

  /**
   * 200L * 1024 * 1024 = 209715200 bytes, the same figure the Impala Daemon consumption function
   * falls back to when host memory is unknown.
   */
  public static final MemoryParamSpec STATESTORE_NON_JAVA_MEMORY = CommonParamSpecs.nonJavaMemoryBuilder(
      "Impala StateStore", "statestore_non_java_memory_bytes", 200L * 1024 * 1024).build();

  /** Directory the StateStore writes core dumps to. */
  public static final PathParamSpec STATESTORE_CORE_DUMP_DIR = PathParamSpec.builder()
      .templateName("statestore_core_dump_dir")
      .i18nKeyPrefix("config.impala.statestore_core_dump_dir")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.STATESTORE)
      .defaultValue("/var/log/statestore")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
      .build();

  /**
   * Per-role gflags valve for the StateStore.
   */
  public static final ParamSpec<String> STATESTORE_CMD_ARGS_SAFETY_VALVE = CommonParamSpecs.roleTypeSafetyValve(
      ImpalaServiceHandler.RoleNames.STATESTORE, "statestore_cmd_args_safety_valve", "gflags");

  /**
   * Required port 26000 with no roleTypesToEmitFor, like the StateStore's state_store_port.
   */
  public static final PortNumberParamSpec CATALOGSERVER_PORT = PortNumberParamSpec.builderForInboundPort()
      .templateName("catalogserver_port")
      .i18nKeyPrefix("config.impala.catalogserver_port")
      .supportedVersions("catalog_service_port")
      .defaultValue(26000L)
      .required(true)
      .build();

  /**
   * Catalog Server webserver_port, default 25020.
   */
  public static final PortNumberParamSpec CATALOGSERVER_HTTP_PORT = PortNumberParamSpec.builderForInboundPort()
      .templateName("catalogserver_http_port")
      .i18nKeyPrefix("config.impala.catalogserver_http_port")
      .supportedVersions("webserver_port")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.CATALOGSERVER)
      .defaultValue(25020L)
      .build();

  /**
   * load_catalog_in_background is off by default.
   */
  public static final BooleanParamSpec CATALOGSERVER_LOAD_CATALOG_IN_BACKGROUND = BooleanParamSpec.builder()
      .templateName("catalogserver_load_catalog_in_background")
      .i18nKeyPrefix("config.impala.catalogserver_load_catalog_in_background")
      .supportedVersions("load_catalog_in_background")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.CATALOGSERVER)
      .defaultValue(false)
      .build();

  /**
   * From CDH 7 only; default 2 seconds, and min 0 lets zero through.
   */
  public static final NumericParamSpec CATALOGSERVER_HIVE_METASTORE_EVENT_POLLING_INTERVAL = NumericParamSpec.builder()
      .templateName("catalogserver_hive_metastore_event_polling_interval")
      .i18nKeyPrefix("config.impala.catalogserver_hive_metastore_event_polling_interval")
      .supportedVersions("hms_event_polling_interval_s", Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.CATALOGSERVER)
      .defaultValue(2L)
      .min(0L)
      .units(ParamUnits.SECONDS)
      .build();

  /**
   * The Catalog Server's own copy of the metastore socket timeout: 3600 seconds, one hour.
   */
  public static final NumericParamSpec CATALOGSERVER_HIVE_METASTORE_TIMEOUT = NumericParamSpec.builder()
      .templateName("catalogserver_hive_metastore_timeout")
      .i18nKeyPrefix("config.impala.catalogserver_hive_metastore_timeout")
      .supportedVersions("hive.metastore.client.socket.timeout")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.CATALOGSERVER)
      .defaultValue(3600L)
      .min(1L)
      .units(ParamUnits.SECONDS)
      .build();

  /**
   * Catalog Server connect retries: default 5, min 0.
   */
  public static final NumericParamSpec CATALOGSERVER_HIVE_METASTORE_CONNECT_RETRIES = NumericParamSpec.builder()
      .templateName("catalogserver_hive_metastore_connect_retries")
      .i18nKeyPrefix("config.impala.catalogserver_hive_metastore_connect_retries")
      .supportedVersions("hive.metastore.connect.retries")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.CATALOGSERVER)
      .defaultValue(5L)
      .min(0L)
      .build();

  /** Whether the coordinators fetch metadata on demand (catalog_topic_mode=minimal, use_local_catalog=true). */
  public static final BooleanParamSpec LOCAL_CATALOG_ENABLED = BooleanParamSpec.builder()
      .templateName("local_catalog_enabled")
      .i18nKeyPrefix("config.impala.local_catalog_enabled")
      .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH7)
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD, ImpalaServiceHandler.RoleNames.CATALOGSERVER)
      .defaultValue(false)
      .build();

  /**
   * 4L * 1024 * 1024 * 1024 = 4294967296 bytes (4 GiB); the L suffix keeps the product in long,
   * since in int it would overflow to 0.
   */
  public static final MemoryParamSpec CATALOGSERVER_JAVA_HEAPSIZE =
      CommonParamSpecs.javaHeapSizeParamSpec("Catalog Server", "catalogd_embedded_jvm_heapsize", 4L * 1024 * 1024 * 1024);

  /** What the Catalog Server takes outside its embedded Java heap. */
  public static final MemoryParamSpec CATALOGSERVER_NON_JAVA_MEMORY = CommonParamSpecs.nonJavaMemoryBuilder(
      "Catalog Server", "catalogd_non_java_memory_bytes", 16L * 1024 * 1024).build();

  /**
   * No extra JVM options for the Catalog Server by default.
   */
  public static final StringParamSpec CATALOGSERVER_JAVA_OPTS = CommonParamSpecs.javaAdditionalOptions(
      "Catalog Server", "catalogd_embedded_jvm_opts", "");

  /**
   * The Catalog Server's enable_webserver switch, default true.
   */
  public static final BooleanParamSpec CATALOGSERVER_ENABLE_WEB_SERVER = BooleanParamSpec.builder()
      .templateName("catalogserver_enable_web_server")
      .i18nKeyPrefix("config.impala.catalogserver_enable_web_server")
      .supportedVersions("enable_webserver")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.CATALOGSERVER)
      .defaultValue(true)
      .build();

  /** User name of the basic authentication of the web server. */
  public static final StringParamSpec CATALOGSERVER_WEBSERVER_HTPASSWORD_USER = StringParamSpec.builder()
      .templateName("webserver_htpassword_user")
      .i18nKeyPrefix("config.impala.catalogserver_webserver_htpassword_user")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.CATALOGSERVER)
      .displayGroupKey("config.common.security.display_group")
      .build();

  /** Password of the basic authentication of the web server. */
  public static final PasswordParamSpec CATALOGSERVER_WEBSERVER_HTPASSWORD_PASSWD = PasswordParamSpec.builder()
      .templateName("webserver_htpassword_password")
      .i18nKeyPrefix("config.impala.catalogserver_webserver_htpassword_passwd")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.CATALOGSERVER)
      .displayGroupKey("config.common.security.display_group")
      .build();

  /**
   * Catalog Server web server certificate, same pattern as the other two daemons.
   */
  public static final PathParamSpec CATALOGSERVER_WEBSERVER_SSL_CERT = PathParamSpec.builder()
      .templateName("catalogserver_webserver_ssl_cert")
      .i18nKeyPrefix("config.impala.catalogserver_webserver_ssl_cert")
      .supportedVersions("webserver_certificate_file")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.CATALOGSERVER)
      .displayGroupKey("config.common.security.display_group")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
      .isMonitoredDirectory(false)
      .label(ParamSpecLabel.TLS_AUTO, ParamSpecLabel.TLS_CERT)
      .build();

  /**
   * Catalog Server key file, labelled TLS_PKEY.
   */
  public static final PathParamSpec CATALOGSERVER_WEBSERVER_SSL_KEYFILE = PathParamSpec.builder()
      .templateName("catalogserver_webserver_ssl_keyfile")
      .i18nKeyPrefix("config.impala.catalogserver_webserver_ssl_keyfile")
      .supportedVersions("webserver_private_key_file")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.CATALOGSERVER)
      .displayGroupKey("config.common.security.display_group")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
      .isMonitoredDirectory(false)
      .label(ParamSpecLabel.TLS_AUTO, ParamSpecLabel.TLS_PKEY)
      .build();

  /** Password of the private key of the web server. */
  public static final PasswordParamSpec CATALOGSERVER_WEBSERVER_SSL_KEYFILE_PASS = PasswordParamSpec.builder()
      .templateName("catalogserver_webserver_private_key_password")
      .i18nKeyPrefix("config.impala.catalogserver_webserver_private_key_password")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.CATALOGSERVER)
      .displayGroupKey("config.common.security.display_group")
      .label(ParamSpecLabel.TLS_AUTO, ParamSpecLabel.TLS_PKEY_PASSWORD)
      .build();

  /**
   * Log threshold named Catalog Server.
   */
  public static final StringEnumParamSpec CATALOGSERVER_LOG_THRESHOLD = CommonParamSpecs.logThresholdParamSpec("Catalog Server");

  /**
   * Verbosity v: default 1, min 0.
   */
  public static final NumericParamSpec CATALOGSERVER_VERBOSE_LOG_LEVEL = NumericParamSpec.builder()
      .templateName("catalogserver_verbose_log_level")
      .i18nKeyPrefix("config.impala.catalogserver_verbose_log_level")
      .supportedVersions("v")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.CATALOGSERVER)
      .defaultValue(1L)
      .min(0L)
      .displayGroupKey("config.common.logs.display_group")
      .build();

  /**
   * logbuflevel: default 0, min -1.
   */
  public static final NumericParamSpec CATALOGSERVER_LOG_BUF_LEVEL = NumericParamSpec.builder()
      .templateName("catalogserver_log_buf_level")
      .i18nKeyPrefix("config.impala.catalogserver_log_buf_level")
      .supportedVersions("logbuflevel")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.CATALOGSERVER)
      .defaultValue(0L)
      .min(-1L)
      .displayGroupKey("config.common.logs.display_group")
      .build();

  /**
   * Default 10 files, min 0.
   */
  public static final NumericParamSpec CATALOGSERVER_MAX_LOG_FILES = NumericParamSpec.builder()
      .templateName("catalogserver_max_log_files")
      .i18nKeyPrefix("config.impala.catalogserver_max_log_files")
      .supportedVersions("max_log_files")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.CATALOGSERVER)
      .defaultValue(10L)
      .min(0L)
      .displayGroupKey("config.common.logs.display_group")
      .build();

  /**
   * 200 MEGABYTES, min 1.
   */
  public static final NumericParamSpec CATALOGSERVER_MAX_LOG_SIZE = NumericParamSpec.builder()
      .templateName("catalogserver_max_log_size")
      .i18nKeyPrefix("config.impala.catalogserver_max_log_size")
      .supportedVersions("max_log_size")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.CATALOGSERVER)
      .defaultValue(200L)
      .min(1L)
      .units(ParamUnits.MEGABYTES)
      .displayGroupKey("config.common.logs.display_group")
      .build();

  /**
   * Shares the minidump directory default with the other daemons.
   */
  public static final PathParamSpec CATALOGSERVER_BREAKPAD_DUMP_DIR = PathParamSpec.builder()
      .templateName("catalogserver_breakpad_dump_dir")
      .i18nKeyPrefix("config.impala.catalogserver_breakpad_dump_dir")
      .supportedVersions("minidump_path")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.CATALOGSERVER)
      .defaultValue("/var/log/impala-minidumps")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
      .build();

  /**
   * Default 9, min -1.
   */
  public static final NumericParamSpec CATALOGSERVER_BREAKPAD_MAX_FILES = NumericParamSpec.builder()
      .templateName("catalogserver_breakpad_max_files")
      .i18nKeyPrefix("config.impala.catalogserver_breakpad_max_files")
      .supportedVersions("max_minidumps")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.CATALOGSERVER)
      .defaultValue(9L)
      .min(-1L)
      .build();

  /**
   * /var/log/catalogd with octal mode 0755; the core dump directory below uses the same path.
   */
  public static final PathParamSpec CATALOGSERVER_LOG_DIR = CommonParamSpecs.hadoopLogDirectory(
      "Catalog Server", "catalogd_log_dir", "/var/log/catalogd", 0755);

  /** Directory the Catalog Server writes core dumps to. */
  public static final PathParamSpec CATALOGSERVER_CORE_DUMP_DIR = PathParamSpec.builder()
      .templateName("catalogserver_core_dump_dir")
      .i18nKeyPrefix("config.impala.catalogserver_core_dump_dir")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.CATALOGSERVER)
      .defaultValue("/var/log/catalogd")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
      .build();

  /**
   * Per-role gflags valve for the Catalog Server.
   */
  public static final ParamSpec<String> CATALOGSERVER_CMD_ARGS_SAFETY_VALVE = CommonParamSpecs.roleTypeSafetyValve(
      ImpalaServiceHandler.RoleNames.CATALOGSERVER, "catalogd_cmd_args_safety_valve", "gflags");

  /**
   * hdfs-site.xml valve for the Catalog Server.
   */
  public static final ParamSpec<String> CATALOGSERVER_HDFS_SITE_SAFETY_VALVE = CommonParamSpecs.roleTypeSafetyValve(
      ImpalaServiceHandler.RoleNames.CATALOGSERVER, "catalogd_hdfs_site_safety_valve", "hdfs-site.xml");

  /**
   * core-site.xml valve for the Catalog Server.
   */
  public static final ParamSpec<String> CATALOGSERVER_CORE_SITE_SAFETY_VALVE = CommonParamSpecs.roleTypeSafetyValve(
      ImpalaServiceHandler.RoleNames.CATALOGSERVER, "catalogd_core_site_safety_valve", "core-site.xml");

  /**
   * hive-site.xml valve; here the template prefix is catalogd_, consistent with the two above.
   */
  public static final ParamSpec<String> CATALOGSERVER_HIVE_SAFETY_VALVE = CommonParamSpecs.roleTypeSafetyValve(
      ImpalaServiceHandler.RoleNames.CATALOGSERVER, "catalogd_hive_conf_safety_valve", "hive-site.xml");

  /**
   * hbase-site.xml valve for the Catalog Server.
   */
  public static final ParamSpec<String> CATALOGSERVER_HBASE_SAFETY_VALVE = CommonParamSpecs.roleTypeSafetyValve(
      ImpalaServiceHandler.RoleNames.CATALOGSERVER, "catalogd_hbase_conf_safety_valve", "hbase-site.xml");

  /**
   * The only Llama spec emitted for the Impala Daemon as well as Llama, so both roles see
   * llama.am.server.thrift.address. Required, default 15000.
   */
  public static final PortNumberParamSpec LLAMA_PORT = PortNumberParamSpec.builderForInboundPort()
      .templateName("llama_port")
      .i18nKeyPrefix("config.impala.llama_port")
      .supportedVersions("llama.am.server.thrift.address", LLAMA_VERSIONS)
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.LLAMA, ImpalaServiceHandler.RoleNames.IMPALAD)
      .defaultValue(15000L)
      .required(true)
      .build();

  /**
   * Default 15001, one above the main Llama port; Llama role only.
   */
  public static final PortNumberParamSpec LLAMA_HTTP_PORT = PortNumberParamSpec.builderForInboundPort()
      .templateName("llama_http_port")
      .i18nKeyPrefix("config.impala.llama_http_port")
      .supportedVersions("llama.am.server.thrift.http.address", LLAMA_VERSIONS)
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.LLAMA)
      .defaultValue(15001L)
      .build();

  /**
   * Default 15002, completing the three consecutive Llama ports.
   */
  public static final PortNumberParamSpec LLAMA_ADMIN_PORT = PortNumberParamSpec.builderForInboundPort()
      .templateName("llama_admin_port")
      .i18nKeyPrefix("config.impala.llama_admin_port")
      .supportedVersions("llama.am.server.thrift.admin.address", LLAMA_VERSIONS)
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.LLAMA)
      .defaultValue(15002L)
      .build();

  /** Whether Llama binds its ports to the wildcard address instead of the host name. */
  public static final BooleanParamSpec LLAMA_BIND_TO_WILDCARD_ADDRESS = BooleanParamSpec.builder()
      .templateName("llama_bind_to_wildcard_address")
      .i18nKeyPrefix("config.impala.llama_bind_to_wildcard_address")
      .supportedVersions(LLAMA_VERSIONS)
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.LLAMA)
      .defaultValue(true)
      .build();

  /**
   * Default 10 threads, min 1; nothing here checks it against the max thread count below.
   */
  public static final NumericParamSpec LLAMA_AM_SERVER_THRIFT_SERVER_MIN_THREADS = NumericParamSpec.builder()
      .templateName("llama_am_server_thrift_server_min_threads")
      .i18nKeyPrefix("config.impala.llama_am_server_thrift_server_min_threads")
      .supportedVersions("llama.am.server.thrift.server.min.threads", LLAMA_VERSIONS)
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.LLAMA)
      .defaultValue(10L)
      .min(1L)
      .build();

  /**
   * Default 50, min 1.
   */
  public static final NumericParamSpec LLAMA_AM_SERVER_THRIFT_SERVER_MAX_THREADS = NumericParamSpec.builder()
      .templateName("llama_am_server_thrift_server_max_threads")
      .i18nKeyPrefix("config.impala.llama_am_server_thrift_server_max_threads")
      .supportedVersions("llama.am.server.thrift.server.max.threads", LLAMA_VERSIONS)
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.LLAMA)
      .defaultValue(50L)
      .min(1L)
      .build();

  /**
   * 60000 ms, one minute; min 0 allows zero.
   */
  public static final NumericParamSpec LLAMA_AM_SERVER_THRIFT_TRANSPORT_TIMEOUT_MS = NumericParamSpec.builder()
      .templateName("llama_am_server_thrift_transport_timeout_ms")
      .i18nKeyPrefix("config.impala.llama_am_server_thrift_transport_timeout_ms")
      .supportedVersions("llama.am.server.thrift.transport.timeout.ms", LLAMA_VERSIONS)
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.LLAMA)
      .defaultValue(60000L)
      .min(0L)
      .units(ParamUnits.MILLISECONDS)
      .build();

  /**
   * 5000 ms heartbeat, min 1.
   */
  public static final NumericParamSpec LLAMA_AM_SERVER_THRIFT_CLIENT_NOTIFIER_HEARTBEAT_MS = NumericParamSpec.builder()
      .templateName("llama_am_server_thrift_client_notifier_heartbeat_ms")
      .i18nKeyPrefix("config.impala.llama_am_server_thrift_client_notifier_heartbeat_ms")
      .supportedVersions("llama.am.server.thrift.client.notifier.heartbeat.ms", LLAMA_VERSIONS)
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.LLAMA)
      .defaultValue(5000L)
      .min(1L)
      .units(ParamUnits.MILLISECONDS)
      .build();

  /**
   * Default 5, min 0 so retries can be turned off.
   */
  public static final NumericParamSpec LLAMA_AM_SERVER_THRIFT_CLIENT_NOTIFIER_MAX_RETRIES = NumericParamSpec.builder()
      .templateName("llama_am_server_thrift_client_notifier_max_retries")
      .i18nKeyPrefix("config.impala.llama_am_server_thrift_client_notifier_max_retries")
      .supportedVersions("llama.am.server.thrift.client.notifier.max.retries", LLAMA_VERSIONS)
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.LLAMA)
      .defaultValue(5L)
      .min(0L)
      .build();

  /**
   * 5000 ms between retries, min 1.
   */
  public static final NumericParamSpec LLAMA_AM_SERVER_THRIFT_CLIENT_NOTIFIER_RETRY_INTERVAL_MS = NumericParamSpec.builder()
      .templateName("llama_am_server_thrift_client_notifier_retry_interval_ms")
      .i18nKeyPrefix("config.impala.llama_am_server_thrift_client_notifier_retry_interval_ms")
      .supportedVersions("llama.am.server.thrift.client.notifier.retry.interval.ms", LLAMA_VERSIONS)
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.LLAMA)
      .defaultValue(5000L)
      .min(1L)
      .units(ParamUnits.MILLISECONDS)
      .build();

  /**
   * Default * for the client ACL, in the security group.
   */
  public static final StringParamSpec LLAMA_CLIENT_ACL = StringParamSpec.builder()
      .templateName("llama_client_acl")
      .i18nKeyPrefix("config.impala.llama_client_acl")
      .supportedVersions("llama.am.server.thrift.client.acl", LLAMA_VERSIONS)
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.LLAMA)
      .defaultValue("*")
      .displayGroupKey("config.common.security.display_group")
      .build();

  /**
   * Admin ACL with the same * default as the client ACL.
   */
  public static final StringParamSpec LLAMA_ADMIN_ACL = StringParamSpec.builder()
      .templateName("llama_admin_acl")
      .i18nKeyPrefix("config.impala.llama_admin_acl")
      .supportedVersions("llama.am.server.thrift.admin.acl", LLAMA_VERSIONS)
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.LLAMA)
      .defaultValue("*")
      .displayGroupKey("config.common.security.display_group")
      .build();

  /**
   * llama.am.core.queues has no default.
   */
  public static final StringParamSpec LLAMA_AM_CORE_QUEUES = StringParamSpec.builder()
      .templateName("llama_am_core_queues")
      .i18nKeyPrefix("config.impala.llama_am_core_queues")
      .supportedVersions("llama.am.core.queues", LLAMA_VERSIONS)
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.LLAMA)
      .build();

  /**
   * The Llama cache is on by default.
   */
  public static final BooleanParamSpec LLAMA_AM_CACHE_ENABLED = BooleanParamSpec.builder()
      .templateName("llama_am_cache_enabled")
      .i18nKeyPrefix("config.impala.llama_am_cache_enabled")
      .supportedVersions("llama.am.cache.enabled", LLAMA_VERSIONS)
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.LLAMA)
      .defaultValue(true)
      .build();

  /**
   * 30000 ms, 30 seconds; min 0.
   */
  public static final NumericParamSpec LLAMA_AM_CACHE_IDLE_TIMEOUT = NumericParamSpec.builder()
      .templateName("llama_am_cache_idle_timeout")
      .i18nKeyPrefix("config.impala.llama_am_cache_idle_timeout")
      .supportedVersions("llama.am.cache.eviction.timeout.policy.idle.timeout.ms", LLAMA_VERSIONS)
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.LLAMA)
      .defaultValue(30000L)
      .min(0L)
      .units(ParamUnits.MILLISECONDS)
      .build();

  /**
   * 300000 ms is 5 minutes; min 0.
   */
  public static final NumericParamSpec LLAMA_AM_QUEUE_EXPIRE_MS = NumericParamSpec.builder()
      .templateName("llama_am_queue_expire_ms")
      .i18nKeyPrefix("config.impala.llama_am_queue_expire_ms")
      .supportedVersions("llama.am.queue.expire.ms", LLAMA_VERSIONS)
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.LLAMA)
      .defaultValue(300000L)
      .min(0L)
      .units(ParamUnits.MILLISECONDS)
      .build();

  /**
   * Normalizing is on by default.
   */
  public static final BooleanParamSpec LLAMA_AM_RESOURCE_NORMALIZING_ENABLED = BooleanParamSpec.builder()
      .templateName("llama_am_resource_normalizing_enabled")
      .i18nKeyPrefix("config.impala.llama_am_resource_normalizing_enabled")
      .supportedVersions("llama.am.resource.normalizing.enabled", LLAMA_VERSIONS)
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.LLAMA)
      .defaultValue(true)
      .build();

  /**
   * 30000 ms, min 0.
   */
  public static final NumericParamSpec LLAMA_AM_GANG_ANTI_DEADLOCK_NO_ALLOCATION_LIMIT_MS = NumericParamSpec.builder()
      .templateName("llama_am_gang_anti_deadlock_no_allocation_limit_ms")
      .i18nKeyPrefix("config.impala.llama_am_gang_anti_deadlock_no_allocation_limit_ms")
      .supportedVersions("llama.am.gang.anti.deadlock.no.allocation.limit.ms", LLAMA_VERSIONS)
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.LLAMA)
      .defaultValue(30000L)
      .min(0L)
      .units(ParamUnits.MILLISECONDS)
      .build();

  /**
   * The only numeric spec in this class with a max: values must lie from 0 to 100; default 30.
   */
  public static final NumericParamSpec LLAMA_AM_GANG_ANTI_DEADLOCK_BACKOFF_PERCENT = NumericParamSpec.builder()
      .templateName("llama_am_gang_anti_deadlock_backoff_percent")
      .i18nKeyPrefix("config.impala.llama_am_gang_anti_deadlock_backoff_percent")
      .supportedVersions("llama.am.gang.anti.deadlock.backoff.percent", LLAMA_VERSIONS)
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.LLAMA)
      .defaultValue(30L)
      .min(0L)
      .max(100L)
      .build();

  /**
   * 10000 ms, min 0; not checked against the max delay below.
   */
  public static final NumericParamSpec LLAMA_AM_GANG_ANTI_DEADLOCK_MIN_DELAY_MS = NumericParamSpec.builder()
      .templateName("llama_am_gang_anti_deadlock_min_delay_ms")
      .i18nKeyPrefix("config.impala.llama_am_gang_anti_deadlock_min_delay_ms")
      .supportedVersions("llama.am.gang.anti.deadlock.backoff.min.delay.ms", LLAMA_VERSIONS)
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.LLAMA)
      .defaultValue(10000L)
      .min(0L)
      .units(ParamUnits.MILLISECONDS)
      .build();

  /**
   * 30000 ms, min 0.
   */
  public static final NumericParamSpec LLAMA_AM_GANG_ANTI_DEADLOCK_MAX_DELAY_MS = NumericParamSpec.builder()
      .templateName("llama_am_gang_anti_deadlock_max_delay_ms")
      .i18nKeyPrefix("config.impala.llama_am_gang_anti_deadlock_max_delay_ms")
      .supportedVersions("llama.am.gang.anti.deadlock.backoff.max.delay.ms", LLAMA_VERSIONS)
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.LLAMA)
      .defaultValue(30000L)
      .min(0L)
      .units(ParamUnits.MILLISECONDS)
      .build();

  /** Secret of the ZooKeeper digest that protects the Llama HA znodes; generated when the service is created. */
  public static final PasswordParamSpec LLAMA_AM_HA_ZK_AUTH_SECRET_KEY = PasswordParamSpec.builder()
      .templateName("llama_am_ha_zk_auth_secret_key")
      .i18nKeyPrefix("config.impala.llama_am_ha_zk_auth_secret_key")
      .supportedVersions(LLAMA_VERSIONS)
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.LLAMA)
      .displayGroupKey("config.common.security.display_group")
      .build();

  /**
   * 268435456 bytes is 256 MiB (256 * 1024 * 1024).
   */
  public static final MemoryParamSpec LLAMA_JAVA_HEAPSIZE =
      CommonParamSpecs.javaHeapSizeParamSpec("Impala Llama ApplicationMaster", "llama_java_heapsize", 268435456L);

  /**
   * The two literals are joined with a leading space on the second, so the four JVM flags stay
   * separated when concatenated.
   */
  public static final StringParamSpec LLAMA_JAVA_OPTS = CommonParamSpecs.javaAdditionalOptions(
      "Impala Llama ApplicationMaster", "llama_java_opts", "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC"
          + " -XX:CMSInitiatingOccupancyFraction=70 -XX:+CMSParallelRemarkEnabled");

  /**
   * /var/log/impala-llama with octal mode 0755.
   */
  public static final PathParamSpec LLAMA_LOG_DIR =
      CommonParamSpecs.hadoopLogDirectory("Impala Llama ApplicationMaster", "llama_log_dir", "/var/log/impala-llama", 0755);

  /**
   * The template name is llama_config_valve, not suffixed safety_valve like the other valves; it
   * targets llama-site.xml on the Llama role.
   */
  public static final ParamSpec<String> LLAMA_SAFETY_VALVE = CommonParamSpecs.roleTypeSafetyValve(
      ImpalaServiceHandler.RoleNames.LLAMA, "llama_config_valve", "llama-site.xml");

  /**
   * Llama counterpart of the Impala Daemon fair scheduler valve, also an optional FSParamSpec
   * safety valve.
   */
  public static final FSParamSpec LLAMA_FAIR_SCHEDULER_SAFETY_VALVE = FSParamSpec.builder()
      .templateName("llama_fair_scheduler_safety_valve")
      .i18nKeyPrefix("config.impala.llama_fair_scheduler_safety_valve")
      .roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.LLAMA)
      .required(false)
      .safetyValve(true)
      .build();

  /** The service-wide parameters of Impala. */
  public static final Set<ParamSpec<?>> SERVICE_PARAMS = ImmutableSet.<ParamSpec<?>>builder()
      .add(DFS_CONNECTOR)
      .add(IMPALAD_DFS_CLIENT_READ_SHORTCIRCUIT)
      .add(HIVE)
      .add(HBASE)
      .add(KUDU)
      .add(SENTRY)
      .add(RANGER)
      .add(ATLAS)
      .add(YARN_FOR_RM)
      .add(ZOOKEEPER_FOR_LLAMA_HA)
      .add(IMPALA_KERBEROS_PRINC)
      .add(IMPALA_PROCESS_USER_NAME)
      .add(IMPALA_PROCESS_GROUP_NAME)
      .add(IMPALA_KERBEROS_REINIT_INTERVAL)
      .add(SecurityParams.SECURE_WEB_UI)
      .add(IMPALA_LOAD_AUTH_TO_LOCAL_RULES)
      .add(IMPALA_ENABLE_CORE_DUMP)
      .add(IMPALA_USE_DEBUG_BUILD)
      .add(IMPALA_STATESTORE_SUBSCRIBER_TIMEOUT)
      .add(IMPALA_GRACEFUL_SHUTDOWN_DEADLINE)
      .add(IMPALA_AUTHORIZE_PROXY_USER_CONFIG)
      .add(IMPALA_AUTHORIZE_PROXY_GROUP_CONFIG)
      .add(IMPALA_HBASE_CLIENT_RETRIES_NUMBER)
      .add(IMPALA_HBASE_RPC_TIMEOUT)
      .add(DYNAMIC_RESOURCE_POOLS_ENABLED)
      .add(ADMISSION_CONTROL_ENABLED)
      .add(ADMISSION_CONTROL_QUEUE_TIMEOUT)
      .add(ADMISSION_CONTROL_SINGLE_POOL_MAX_REQUESTS)
      .add(ADMISSION_CONTROL_SINGLE_POOL_MAX_QUEUED)
      .add(ADMISSION_CONTROL_SINGLE_POOL_MEM_LIMIT)
      .add(IMPALA_FS_SCHEDULED_ALLOCATIONS)
      .add(IMPALA_FS_SCHEDULED_ALLOCATIONS_DRAFT)
      .add(IMPALA_FS_SCHEDULE_RULES)
      .add(IMPALA_FS_SCHEDULE_RULES_DRAFT)
      .add(IMPALA_CLIENT_SERVICES_SSL_ENABLED)
      .add(IMPALA_CLIENT_SERVICES_SSL_SERVER_CERT)
      .add(IMPALA_CLIENT_SERVICES_SSL_PRIVATE_KEY)
      .add(IMPALA_CLIENT_SERVICES_SSL_PRIVATE_KEY_PASSWORD)
      .add(IMPALA_CLIENT_SERVICES_SSL_CA_CERTS)
      .add(IMPALA_ENABLE_LDAP_AUTH)
      .add(IMPALA_LDAP_URI)
      .add(IMPALA_ENABLE_LDAP_TLS)
      .add(IMPALA_LDAP_BIND_BASEDN)
      .add(IMPALA_LDAP_BIND_DOMAIN)
      .add(IMPALA_LDAP_BIND_PATTERN)
      .add(IMPALAD_LDAP_CA_CERTIFICATE)
      .add(SENTRY_ENABLED)
      .add(SENTRY_SAFETY_VALVE)
      .add(IMPALA_CMD_ARGS_SAFETY_VALVE)
      .add(NAVIGATOR_COLLECTION_ENABLED)
      .add(NAVIGATOR_EVENT_FILTER)
      .add(NAVIGATOR_EVENT_TRACKER)
      .add(NAVIGATOR_QUEUE_POLICY)
      .add(NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE)
      .add(NAVIGATOR_LINEAGE_COLLECTION_ENABLED)
      .add(NAVIGATOR_LINEAGE_CLIENT_CONFIG_SAFETY_VALVE)
      .add(ENABLE_TELEPUB_PROFILE_COLLECTION)
      .add(RANGER_POLICY_CACHE_DIR)
      .add(RANGER_AUDIT_HDFS_PATH)
      .add(RANGER_AUDIT_HDFS_SPOOL)
      .add(RANGER_AUDIT_SOLR_SPOOL)
      .add(RANGER_PLUGIN_USE_X_FORWARDED_IPADDRESS)
      .add(RANGER_PLUGIN_TRUSTED_PROXY_IPADDRESS)
      .add(RANGER_AUDIT_SAFETY_VALVE)
      .add(RANGER_SECURITY_SAFETY_VALVE)
      .add(RANGER_POLICY_MGR_SSL_SAFETY_VALVE)
      .add(RANGER_TRUSTSTORE_FILE)
      .add(RANGER_TRUSTSTORE_PASSWORD)
      .add(ATLAS_APPLICATION_PROPERTIES_SAFETY_VALVE)
      .add(LLAMA_AM_HA_ZK_AUTH_SECRET_KEY)
      .add(MonitoringParams.IMPALA_AGGREGATES_CONFIG, MonitoringParams.IMPALA_ADMIN_QUERY_LIST_SETTING,
          MonitoringParams.IMPALA_NON_ADMIN_QUERY_LIST_SETTING)
      .build();

  /** The parameters of the Impala Daemon role. */
  public static final Set<ParamSpec<?>> IMPALAD_PARAMS = ImmutableSet.<ParamSpec<?>>builder()
      .add(IMPALAD_BEESWAX_PORT)
      .add(IMPALAD_HS2_PORT)
      .add(IMPALAD_HS2_HTTP_PORT)
      .add(IMPALAD_BACKEND_PORT)
      .add(IMPALAD_KRPC_PORT)
      .add(IMPALAD_HTTP_PORT)
      .add(IMPALAD_STATESTORE_SUBSCRIBER_PORT)
      .add(IMPALAD_LLAMA_CALLBACK_PORT)
      .add(IMPALAD_LLAMA_MAX_REQUEST_ATTEMPTS)
      .add(IMPALAD_LLAMA_REGISTRATION_TIMEOUT_SECS)
      .add(IMPALAD_LLAMA_REGISTRATION_WAIT_SECS)
      .add(IMPALAD_LLAMA_SITE_SAFETY_VALVE)
      .add(IMPALAD_MEMORY_LIMIT)
      .add(IMPALAD_SCRATCH_DIRS)
      .add(IMPALAD_SPECIALIZATION)
      .add(IMPALAD_IDLE_QUERY_TIMEOUT)
      .add(IMPALAD_IDLE_SESSION_TIMEOUT)
      .add(IMPALAD_FRONTEND_MAX_CONNECTIONS)
      .add(IMPALAD_DEFAULT_QUERY_OPTIONS)
      .add(IMPALAD_LOCAL_LIBRARY_DIR)
      .add(IMPALAD_RESULT_CACHE_MAX_SIZE)
      .add(IMPALAD_MAX_CACHED_FILE_HANDLES)
      .add(IMPALAD_UNUSED_FILE_HANDLE_TIMEOUT)
      .add(IMPALAD_DISK_SPILL_ENCRYPTION)
      .add(IMPALAD_ABORT_ON_CONFIG_ERROR)
      .add(IMPALAD_DATACACHE_ENABLED)
      .add(IMPALAD_DATACACHE_DIRS)
      .add(IMPALAD_DATACACHE_CAPACITY)
      .add(IMPALAD_EMBEDDED_JAVA_HEAPSIZE)
      .add(IMPALAD_EMBEDDED_JAVA_OPTS)
      .add(IMPALAD_ENABLE_IMPALA_AUDITING)
      .add(IMPALAD_AUDIT_LOG_DIR)
      .add(IMPALAD_MAX_AUDIT_LOG_SIZE)
      .add(IMPALAD_ENABLE_IMPALA_LINEAGE)
      .add(IMPALAD_LINEAGE_LOG_DIR)
      .add(IMPALAD_MAX_LINEAGE_LOG_SIZE)
      .add(IMPALAD_HIVE_METASTORE_TIMEOUT)
      .add(IMPALAD_HIVE_METASTORE_CONNECT_RETRIES)
      .add(IMPALAD_LOAD_BALANCER)
      .add(IMPALAD_ENABLE_WEB_SERVER)
      .add(IMPALAD_WEBSERVER_HTPASSWORD_USER)
      .add(IMPALAD_WEBSERVER_HTPASSWORD_PASSWD)
      .add(IMPALAD_WEBSERVER_SSL_CERT)
      .add(IMPALAD_WEBSERVER_SSL_KEYFILE)
      .add(IMPALAD_WEBSERVER_SSL_KEYFILE_PASS)
      .add(IMPALAD_LOG_DIR)
      .add(IMPALAD_LOG_THRESHOLD)
      .add(IMPALAD_VERBOSE_LOG_LEVEL)
      .add(IMPALAD_LOG_BUF_LEVEL)
      .add(IMPALAD_MAX_LOG_FILES)
      .add(IMPALAD_MAX_LOG_SIZE)
      .add(IMPALAD_LOG_WHITELIST)
      .add(IMPALAD_BREAKPAD_DUMP_DIR)
      .add(IMPALAD_BREAKPAD_MAX_FILES)
      .add(IMPALAD_CORE_DUMP_DIR)
      .add(IMPALAD_CMD_ARGS_SAFETY_VALVE)
      .add(IMPALAD_HDFS_SITE_SAFETY_VALVE)
      .add(IMPALAD_CORE_SITE_SAFETY_VALVE)
      .add(IMPALAD_HIVE_SAFETY_VALVE)
      .add(IMPALAD_HBASE_SAFETY_VALVE)
      .add(IMPALAD_FAIR_SCHEDULER_SAFETY_VALVE)
      .add(MonitoringParams.IMPALAD_CONNECTIVITY_HEALTH_ENABLED,
          MonitoringParams.IMPALAD_FRONTEND_CONNECTIONS_HEALTH_THRESHOLDS,
          MonitoringParams.IMPALAD_CONNECTIVITY_TOLERANCE, MonitoringParams.IMPALAD_READY_STATUS_CHECK_ENABLED,
          MonitoringParams.IMPALAD_READY_STATUS_CHECK_STARTUP_TOLERANCE,
          MonitoringParams.IMPALAD_QUERY_MONITORING_STATUS_CHECK_ENABLED,
          MonitoringParams.IMPALAD_QUERY_MONITORING_FAILURE_WINDOW,
          MonitoringParams.IMPALAD_QUERY_MONITORING_FAILURE_THESHOLDS,
          MonitoringParams.IMPALAD_EXECUTING_QUERIES_TIMEOUT, MonitoringParams.IMPALAD_QUERY_MONITORING_PERIOD,
          MonitoringParams.IMPALAD_QUERY_MONITORING_FULL_SYNC_PERIOD)
      // The Impala Daemon logs with glog but also writes the log4j.properties of its Java frontend.
      .add(CommonParamSpecs.log4jSafetyValve(ImpalaServiceHandler.RoleNames.IMPALAD, "IMPALAD"))
      .build();

  /** The parameters of the StateStore role. */
  public static final Set<ParamSpec<?>> STATESTORE_PARAMS = ImmutableSet.<ParamSpec<?>>builder()
      .add(STATESTORE_PORT)
      .add(STATESTORE_HTTP_PORT)
      .add(STATESTORE_WORKER_THREADS)
      .add(STATESTORE_PENDIING_TASK_COUNT_MAX)
      .add(STATESTORE_ENABLE_WEB_SERVER)
      .add(STATESTORE_WEBSERVER_HTPASSWORD_USER)
      .add(STATESTORE_WEBSERVER_HTPASSWORD_PASSWD)
      .add(STATESTORE_WEBSERVER_SSL_CERT)
      .add(STATESTORE_WEBSERVER_SSL_KEYFILE)
      .add(STATESTORE_WEBSERVER_SSL_KEYFILE_PASS)
      .add(STATESTORE_LOG_DIR)
      .add(STATESTORE_NON_JAVA_MEMORY)
      .add(STATESTORE_LOG_THRESHOLD)
      .add(STATESTORE_VERBOSE_LOG_LEVEL)
      .add(STATESTORE_LOG_BUF_LEVEL)
      .add(STATESTORE_MAX_LOG_FILES)
      .add(STATESTORE_MAX_LOG_SIZE)
      .add(STATESTORE_LOG_WHITELIST)
      .add(STATESTORE_BREAKPAD_DUMP_DIR)
      .add(STATESTORE_BREAKPAD_MAX_FILES)
      .add(STATESTORE_CORE_DUMP_DIR)
      .add(STATESTORE_CMD_ARGS_SAFETY_VALVE)
      .add(MonitoringParams.STATESTORE_STARTUP_TOLERANCE)
      .build();

  /** The parameters of the Catalog Server role. */
  public static final Set<ParamSpec<?>> CATALOGSERVER_PARAMS = ImmutableSet.<ParamSpec<?>>builder()
      .add(CATALOGSERVER_PORT)
      .add(CATALOGSERVER_HTTP_PORT)
      .add(CATALOGSERVER_LOAD_CATALOG_IN_BACKGROUND)
      .add(CATALOGSERVER_HIVE_METASTORE_EVENT_POLLING_INTERVAL)
      .add(CATALOGSERVER_HIVE_METASTORE_TIMEOUT)
      .add(CATALOGSERVER_HIVE_METASTORE_CONNECT_RETRIES)
      .add(LOCAL_CATALOG_ENABLED)
      .add(CATALOGSERVER_JAVA_HEAPSIZE)
      .add(CATALOGSERVER_NON_JAVA_MEMORY)
      .add(CATALOGSERVER_JAVA_OPTS)
      .add(CATALOGSERVER_ENABLE_WEB_SERVER)
      .add(CATALOGSERVER_WEBSERVER_HTPASSWORD_USER)
      .add(CATALOGSERVER_WEBSERVER_HTPASSWORD_PASSWD)
      .add(CATALOGSERVER_WEBSERVER_SSL_CERT)
      .add(CATALOGSERVER_WEBSERVER_SSL_KEYFILE)
      .add(CATALOGSERVER_WEBSERVER_SSL_KEYFILE_PASS)
      .add(CATALOGSERVER_LOG_DIR)
      .add(CATALOGSERVER_LOG_THRESHOLD)
      .add(CATALOGSERVER_VERBOSE_LOG_LEVEL)
      .add(CATALOGSERVER_LOG_BUF_LEVEL)
      .add(CATALOGSERVER_MAX_LOG_FILES)
      .add(CATALOGSERVER_MAX_LOG_SIZE)
      .add(CATALOGSERVER_BREAKPAD_DUMP_DIR)
      .add(CATALOGSERVER_BREAKPAD_MAX_FILES)
      .add(CATALOGSERVER_CORE_DUMP_DIR)
      .add(CATALOGSERVER_CMD_ARGS_SAFETY_VALVE)
      .add(CATALOGSERVER_HDFS_SITE_SAFETY_VALVE)
      .add(CATALOGSERVER_CORE_SITE_SAFETY_VALVE)
      .add(CATALOGSERVER_HIVE_SAFETY_VALVE)
      .add(CATALOGSERVER_HBASE_SAFETY_VALVE)
      .add(MonitoringParams.CATALOGSERVER_CONNECTIVITY_HEALTH_ENABLED,
          MonitoringParams.CATALOGSERVER_CONNECTIVITY_TOLERANCE, MonitoringParams.CATALOGSERVER_STARTUP_TOLERANCE)
      .build();

  /** The parameters of the Llama ApplicationMaster role. */
  public static final Set<ParamSpec<?>> LLAMA_PARAMS = ImmutableSet.<ParamSpec<?>>builder()
      .add(LLAMA_PORT)
      .add(LLAMA_HTTP_PORT)
      .add(LLAMA_ADMIN_PORT)
      .add(LLAMA_BIND_TO_WILDCARD_ADDRESS)
      .add(LLAMA_AM_SERVER_THRIFT_SERVER_MIN_THREADS)
      .add(LLAMA_AM_SERVER_THRIFT_SERVER_MAX_THREADS)
      .add(LLAMA_AM_SERVER_THRIFT_TRANSPORT_TIMEOUT_MS)
      .add(LLAMA_AM_SERVER_THRIFT_CLIENT_NOTIFIER_HEARTBEAT_MS)
      .add(LLAMA_AM_SERVER_THRIFT_CLIENT_NOTIFIER_MAX_RETRIES)
      .add(LLAMA_AM_SERVER_THRIFT_CLIENT_NOTIFIER_RETRY_INTERVAL_MS)
      .add(LLAMA_CLIENT_ACL)
      .add(LLAMA_ADMIN_ACL)
      .add(LLAMA_AM_CORE_QUEUES)
      .add(LLAMA_AM_CACHE_ENABLED)
      .add(LLAMA_AM_CACHE_IDLE_TIMEOUT)
      .add(LLAMA_AM_QUEUE_EXPIRE_MS)
      .add(LLAMA_AM_RESOURCE_NORMALIZING_ENABLED)
      .add(LLAMA_AM_GANG_ANTI_DEADLOCK_NO_ALLOCATION_LIMIT_MS)
      .add(LLAMA_AM_GANG_ANTI_DEADLOCK_BACKOFF_PERCENT)
      .add(LLAMA_AM_GANG_ANTI_DEADLOCK_MIN_DELAY_MS)
      .add(LLAMA_AM_GANG_ANTI_DEADLOCK_MAX_DELAY_MS)
      .add(LLAMA_JAVA_HEAPSIZE)
      .add(LLAMA_JAVA_OPTS)
      .add(LLAMA_LOG_DIR)
      .add(LLAMA_SAFETY_VALVE)
      .add(LLAMA_FAIR_SCHEDULER_SAFETY_VALVE)
      .build();

  /**
   * The Impala Daemon parameters that must be the same on every daemon: the client ports, which
   * clients and load balancers expect on each host.
   */
  public static final Set<ParamSpec<?>> IMPALAD_ROLETYPE_PARAMS = ImmutableSet.<ParamSpec<?>>of(
      IMPALAD_BEESWAX_PORT, IMPALAD_HS2_PORT, IMPALAD_HS2_HTTP_PORT);
}
