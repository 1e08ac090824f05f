package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.LogEventWhitelistDefaults;
import com.wellerix.cmf.service.config.LogEventWhitelistParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.ProxyUserParamSpecs;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.config.UserParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.web.common.Humanize;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import java.util.Set;

/**
 * Declarative HBase configuration specs: each field describes one setting (template name, config
 * key, default, bounds, the roles that emit it and the releases that support it), and other code
 * reads these fields rather than the literal keys.
 */
public class HbaseParams {

    /**
     * Master and RegionServer are the roles that most specs below emit for; a spec that names this
     * set is never written into the REST or Thrift server configs.
     */
    public static final Set<? extends Enum<?>> hbasePrimaryRoles = ImmutableSet.of(HbaseServiceHandler.RoleNames.MASTER, HbaseServiceHandler.RoleNames.REGIONSERVER);

    /**
     * Value is in seconds, so the default of 3600 is one hour. The range starts at 0 with no
     * practical upper bound, and it is emitted only for Master and RegionServer.
     */
    public static final NumericParamSpec HBASE_METRICS_EXTENDED_PERIOD = NumericParamSpec.builder().i18nKeyPrefix("config.hbase.metrics.hbase_extendedperiod").displayGroupKey("config.common.metrics.display_group").templateName("hbase_metrics_extended_period").defaultValue(3600L).units(ParamUnits.SECONDS).min(0L).max(Long.MAX_VALUE).supportedVersions("hbase.extendedperiod").roleTypesToEmitFor(hbasePrimaryRoles).build();

    /**
     * Shares the common event-capture spec from MonitoringParams instead of defining an
     * HBase-specific one.
     */
    static final BooleanParamSpec HBASE_CATCH_EVENTS = MonitoringParams.enableEventCaptureParamSpec();

    /**
     * Shares the common log event retry frequency spec from MonitoringParams.
     */
    static final NumericParamSpec HBASE_EVENT_RETRY_FREQUENCY = MonitoringParams.logEventRetryFrequency();

    // hbase.security.authentication sets the authentication type for Hbase
    // (e.g. Kerberos or simple).
    public static final StringEnumParamSpec HBASE_SECURE_AUTHENTICATION = StringEnumParamSpec.builder().i18nKeyPrefix("config.hbase.service.hbase_security_authentication").displayGroupKey("config.common.security.display_group").templateName("hbase_security_authentication").supportedVersions("hbase.security.authentication").defaultValue("simple").feature(ProductState.Feature.KERBEROS).validValues(SecurityParams.AUTHENTICATION_TYPE_SET).clientConfig(true).build();

    // hbase.security.authorization indicates whether authorization is enabled or not.
    public static final BooleanParamSpec HBASE_SECURE_AUTHORIZATION = BooleanParamSpec.builder().i18nKeyPrefix("config.hbase.service.hbase_security_authorization").displayGroupKey("config.common.security.display_group").templateName("hbase_security_authorization").supportedVersions("hbase.security.authorization").roleTypesToEmitFor(hbasePrimaryRoles).defaultValue(false).feature(ProductState.Feature.KERBEROS).build();

    // hbase.security.authentication.spnego.admin.groups allows specifying a set of
    // groups who have admin permissions over Hbase
    public static final ParamSpec<String> HBASE_SPNEGO_ADMIN_GROUPS = StringParamSpec.builder().i18nKeyPrefix("config.hbase.service.hbase_security_authentication_spnego_admin_groups").displayGroupKey("config.common.security.display_group").templateName("hbase_security_authentication_spnego_admin_groups").roleTypesToEmitFor(hbasePrimaryRoles).supportedVersions("hbase.security.authentication.spnego.admin.groups", Constants.SERVICE_VERSIONS_SINCE_CDH7_1_1).feature(ProductState.Feature.KERBEROS).conformRegex("^(([\\-\\_\\.A-Za-z0-9]+(,[\\-\\_\\.A-Za-z0-9]*)*)|\\*)$").required(false).build();

    // hbase.row.level.authorization indicates whether row level authorization
    // is enabled or not.
    public static final BooleanParamSpec HBASE_ROW_LEVEL_AUTHORIZATION = BooleanParamSpec.builder().i18nKeyPrefix("config.hbase.service.hbase_row_level_authorization").displayGroupKey("config.common.security.display_group").templateName("hbase_row_level_authorization").supportedVersions("hbase.row.level.authorization", Constants.SERVICE_VERSIONS_SINCE_CDH5_2_0).roleTypesToEmitFor(hbasePrimaryRoles).defaultValue(false).feature(ProductState.Feature.KERBEROS).build();

    // hbase.security.access.early_out indicates whether cell acl authorization
    // is enabled or not.
    public static final BooleanParamSpec HBASE_CELL_ACL_AUTHORIZATION = BooleanParamSpec.builder().i18nKeyPrefix("config.hbase.service.hbase_cell_acl_authorization").displayGroupKey("config.common.security.display_group").templateName("hbase_cell_acl_authorization").supportedVersions("hbase.security.access.early_out", Constants.SERVICE_VERSIONS_SINCE_CDH6_0_0).roleTypesToEmitFor(hbasePrimaryRoles).defaultValue(false).feature(ProductState.Feature.KERBEROS).build();

    /**
     * Emitted only for CDH4.3.0 up to but not including CDH6.0.0, and only for RegionServers; from
     * CDH6 on this key is never generated, so a changed default has no effect on those clusters.
     */
    public static final PathParamSpec HBASE_BULKLOAD_STAGING_DIR = PathParamSpec.builder().i18nKeyPrefix("config.hbase.service.hbase_bulkload_staging_dir").templateName("hbase_bulkload_staging_dir").supportedVersions("hbase.bulkload.staging.dir", Range.closedOpen(CdhReleases.CDH4_3_0, CdhReleases.CDH6_0_0)).roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.REGIONSERVER)).defaultValue("/tmp/hbase-staging").displayGroupKey("config.common.security.display_group").pathType(PathParamSpec.PathType.SERVICE_SPECIFIC).isMonitoredDirectory(false).build();

    // The following QOP constants are used
    // - for HBASE_THRIFTSERVER_SECURE_AUTHENTICATION
    public static final String HBASE_QOP_NONE = "none";

    public static final String HBASE_QOP_AUTH = "auth";

    public static final String HBASE_QOP_AUTH_INT = "auth-int";

    public static final String HBASE_QOP_AUTH_CONF = "auth-conf";

    /**
     * The only values HBASE_THRIFTSERVER_SECURE_AUTHENTICATION accepts, ordered from no protection
     * up to authentication with integrity and confidentiality.
     */
    public static final ImmutableSet<String> THRIFT_PROTECTION_TYPE_SET = ImmutableSet.of(HBASE_QOP_NONE, HBASE_QOP_AUTH, HBASE_QOP_AUTH_INT, HBASE_QOP_AUTH_CONF);

    /**
     * Defaults to "none" and is required, so a value is always emitted from CDH5.2.0 on. A new QOP
     * level is accepted only if it is also added to THRIFT_PROTECTION_TYPE_SET.
     */
    public static final StringEnumParamSpec HBASE_THRIFTSERVER_SECURE_AUTHENTICATION = StringEnumParamSpec.builder().i18nKeyPrefix("config.hbase.service.hbase_thriftserver_security_authentication").displayGroupKey("config.common.security.display_group").templateName("hbase_thriftserver_security_authentication").supportedVersions("hbase.thrift.security.qop", Constants.SERVICE_VERSIONS_SINCE_CDH5_2_0).feature(ProductState.Feature.KERBEROS).defaultValue(HBASE_QOP_NONE).validValues(THRIFT_PROTECTION_TYPE_SET).required(true).build();


    /**
     * Accepts the same authentication types as HBASE_SECURE_AUTHENTICATION and defaults to
     * "simple". It is independent of the service-wide setting, so each one has to be set on its
     * own.
     */
    public static final StringEnumParamSpec HBASE_RESTSERVER_SECURE_AUTHENTICATION = StringEnumParamSpec.builder().i18nKeyPrefix("config.hbase.service.hbase_restserver_security_authentication").displayGroupKey("config.common.security.display_group").templateName("hbase_restserver_security_authentication").supportedVersions("hbase.rest.authentication.type").defaultValue("simple").feature(ProductState.Feature.KERBEROS).validValues(SecurityParams.AUTHENTICATION_TYPE_SET).build();

    /**
     * Proxy user groups and hosts are built by the same factory and differ only in ProxyParamType;
     * both are emitted for Master and RegionServer.
     */
    public static final StringListParamSpec HBASE_PROXY_GROUPS = ProxyUserParamSpecs.proxyUserParamSpec("HBASE", ProxyUserParamSpecs.ProxyUserType.HBASE, ProxyUserParamSpecs.ProxyParamType.GROUPS, hbasePrimaryRoles);

    public static final StringListParamSpec HBASE_PROXY_HOSTS = ProxyUserParamSpecs.proxyUserParamSpec("HBASE", ProxyUserParamSpecs.ProxyUserType.HBASE, ProxyUserParamSpecs.ProxyParamType.HOSTS, hbasePrimaryRoles);

    /**
     * Optional; it has no supportedVersions key, so it is used only through its template name.
     */
    public static final UserParamSpec HBASE_USER_TO_IMPERSONATE = UserParamSpec.builder().i18nKeyPrefix("config.hbase.service.security.hbase_user_to_impersonate").templateName("hbase_user_to_impersonate").displayGroupKey("config.common.advanced.display_group").required(false).build();

    // hbase.secure.rpc.engine indicates whether authorization of RPC operations is enabled or not.
    public static final BooleanParamSpec HBASE_SECURE_RPC_ENGINE = BooleanParamSpec.builder().i18nKeyPrefix("config.hbase.service.security.hbase_secure_rpc_engine").templateName("hbase_secure_rpc_engine").defaultValue(false).supportedVersions("hbase.secure.rpc.engine").required(false).displayGroupKey("config.common.security.display_group").feature(ProductState.Feature.NAVIGATOR).clientConfig(true).build();

    /**
     * Built from the REST server role name and shared by the REST server heap, JVM options and
     * other role-level specs, so they show the same display name.
     */
    public static final String HBASE_RESTSERVER_HUMANIZED_NAME = Humanize.humanizeRoleType(HbaseServiceHandler.RoleNames.HBASERESTSERVER.name());

    /**
     * The default of 1073741824 bytes is 1 GiB (1024 * 1024 * 1024).
     */
    public static final NumericParamSpec HBASE_RESTSERVER_JAVA_HEAPSIZE = CommonParamSpecs.javaHeapSizeParamSpec(HBASE_RESTSERVER_HUMANIZED_NAME, "hbase_restserver_java_heapsize", 1073741824L);

    /**
     * The GC flags depend on the release: CDH4.0.0 up to but not including CDH6.3.0 gets the fixed
     * ParNew/CMS flags, and CDH6.3.0 on gets the {{JAVA_GC_ARGS}} placeholder. The two ranges meet
     * at CDH6.3.0 without overlapping, which ImmutableRangeMap requires; a build with overlapping
     * ranges throws.
     */
    public static final StringParamSpec HBASE_RESTSERVER_JAVA_OPTS = CommonParamSpecs.javaAdditionalOptions(HBASE_RESTSERVER_HUMANIZED_NAME, "hbase_restserver_java_opts", ImmutableRangeMap.<Release, String> builder().put(Range.closedOpen(CdhReleases.CDH4_0_0, CdhReleases.CDH6_3_0), "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC " + "-XX:CMSInitiatingOccupancyFraction=70 -XX:+CMSParallelRemarkEnabled").put(Constants.SERVICE_VERSIONS_SINCE_CDH6_3_0, "{{JAVA_GC_ARGS}}").build());

    /**
     * 0755 is an octal literal, giving the owner rwx and everyone else r-x on the log directory.
     * Without the leading zero it would be read as decimal 755, a different mode.
     */
    public static final StringParamSpec HBASE_RESTSERVER_LOG_DIR = CommonParamSpecs.hadoopLogDirectory(Humanize.humanizeRoleType(HbaseServiceHandler.RoleNames.HBASERESTSERVER.name()), "hbase_restserver_log_dir", "/var/log/hbase", 0755);

    public static final ParamSpec<String> HBASE_RESTSERVER_CONFIG_SAFETY_VALVE = CommonParamSpecs.roleTypeSafetyValve(HbaseServiceHandler.RoleNames.HBASERESTSERVER, "hbase_restserver_config_safety_valve", "hbase-site.xml");

    /**
     * Required with a default of 20550, so the REST port is always set.
     */
    public static final PortNumberParamSpec HBASE_RESTSERVER_PORT = PortNumberParamSpec.builderForInboundPort().i18nKeyPrefix("config.hbase.restserver.hbase_restserver_port").templateName("hbase_restserver_port").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASERESTSERVER)).supportedVersions("hbase.rest.port").defaultValue(20550L).required(true).build();

    public static final ParamSpec<String> HBASE_RESTSERVER_HOST = StringParamSpec.builder().i18nKeyPrefix("config.hbase.restserver.hbase_restserver_host").templateName("hbase_restserver_host").displayGroupKey("config.common.ports.display_group").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASERESTSERVER)).supportedVersions("hbase.rest.host").defaultValue("0.0.0.0").build();

    /**
     * Required with a default of 8085; it must not clash with HBASE_RESTSERVER_PORT on the same
     * host.
     */
    public static final PortNumberParamSpec HBASE_RESTSERVER_INFO_PORT = PortNumberParamSpec.builderForInboundPort().i18nKeyPrefix("config.hbase.restserver.hbase_restserver_info_port").templateName("hbase_restserver_info_port").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASERESTSERVER)).supportedVersions("hbase.rest.info.port").defaultValue(8085L).required(true).build();

    /**
     * Defaults to true, so the REST info server listens on all interfaces unless this is turned
     * off.
     */
    public static final BooleanParamSpec HBASE_RESTSERVER_INFO_BIND_TO_WILDCARD = BooleanParamSpec.builder().i18nKeyPrefix("config.hbase.restserver.hbase_restserver_info_bind_to_wildcard").templateName("hbase_restserver_info_bind_to_wildcard").displayGroupKey("config.common.ports.display_group").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASERESTSERVER)).supportedVersions("hbase.rest.info.bindAddress").defaultValue(true).build();

    /**
     * Defaults to false, so the REST server allows writes unless this is set.
     */
    public static final BooleanParamSpec HBASE_RESTSERVER_READONLY = BooleanParamSpec.builder().i18nKeyPrefix("config.hbase.restserver.hbase_restserver_readonly").templateName("hbase_restserver_readonly").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASERESTSERVER)).supportedVersions("hbase.rest.readonly").defaultValue(false).build();

    /**
     * REST server log event whitelist, filled with the RESTSERVER defaults.
     */
    public static final LogEventWhitelistParamSpec HBASE_RESTSERVER_LOG_WHITELIST = MonitoringParams.logEventWhitelist(LogEventWhitelistDefaults.RESTSERVER_DEFAULT);

    /**
     * Optional; when unset, no DNS interface is emitted for the REST server.
     */
    public static final ParamSpec<String> HBASE_RESTSERVER_DNS_INTERFACE = StringParamSpec.builder().i18nKeyPrefix("config.hbase.restserver.hbase_restserver_dns_interface").templateName("hbase_restserver_dns_interface").displayGroupKey("config.common.ports.display_group").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASERESTSERVER)).supportedVersions("hbase.rest.dns.interface").required(false).build();

    /**
     * Optional, like the DNS interface; both are emitted only for the REST server role.
     */
    public static final ParamSpec<String> HBASE_RESTSERVER_DNS_NAMESERVER = StringParamSpec.builder().i18nKeyPrefix("config.hbase.restserver.hbase_restserver_dns_nameserver").templateName("hbase_restserver_dns_nameserver").displayGroupKey("config.common.ports.display_group").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASERESTSERVER)).supportedVersions("hbase.rest.dns.nameserver").required(false).build();

    /**
     * The minimum of 1 keeps the REST server from being configured with no worker threads; the
     * default is 2.
     */
    public static final NumericParamSpec HBASE_RESTSERVER_THREADS_MIN = NumericParamSpec.builder().i18nKeyPrefix("config.hbase.restserver.hbase_restserver_threads_min").templateName("hbase_restserver_threads_min").displayGroupKey("config.common.performance.display_group").roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASERESTSERVER)).supportedVersions("hbase.rest.threads.min").min(1L).defaultValue(2L).max(Long.MAX_VALUE).required(true).build();

}
