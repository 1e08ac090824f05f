package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.SSLParams;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.EnumParamSpec;
import com.wellerix.cmf.service.config.LogEventWhitelistDefaults;
import com.wellerix.cmf.service.config.LogEventWhitelistParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecLabel;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.web.common.Humanize;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

/**
 * Parameter specifications for the HBase roles.
 */
public class HbaseParams {

  /**
   * The value must be at least 1. The maximum of Long.MAX_VALUE leaves it effectively unbounded
   * above, and the setting is required.
   */
  public static final NumericParamSpec HBASE_RESTSERVER_THREADS_MAX =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.hbase.restserver.hbase_restserver_threads_max")
          .templateName("hbase_restserver_threads_max")
          .displayGroupKey("config.common.performance.display_group")
          .roleTypesToEmitFor(
              ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASERESTSERVER))
          .supportedVersions("hbase.rest.threads.max")
          .min(1L)
          .defaultValue(100L)
          .max(Long.MAX_VALUE)
          .required(true)
          .build();


  /**
   * This is emitted for GATEWAY as well as the REST server, so client configuration carries the
   * same TLS flag as the server.
   */
  public static final BooleanParamSpec HBASE_RESTSERVER_SSL_ENABLE =
      SSLParams.sslEnabledBuilder("HBase REST Server")
          .templateName("hbase_restserver_ssl_enable")
          .roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASERESTSERVER, HbaseServiceHandler.RoleNames.GATEWAY))
          .supportedVersions("hbase.rest.ssl.enabled")
          .label(ParamSpecLabel.TLS_AUTO)
          .build();
  /**
   * This keystore path is emitted only for the REST server, not for GATEWAY, even though the TLS
   * flag reaches both.
   */
  public static final PathParamSpec HBASE_RESTSERVER_KEYSTORE_FILE =
      SSLParams.serverJksKeystorePathBuilder("HBase REST Server")
          .templateName("hbase_restserver_keystore_file")
          .roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASERESTSERVER))
          .supportedVersions("hbase.rest.ssl.keystore.store")
           .label(ParamSpecLabel.TLS_AUTO)
          .build();
  /**
   * Storing this password through a credential provider is allowed only for versions in
   * SERVICE_VERSIONS_SINCE_CDH5_5_0.
   */
  public static final PasswordParamSpec HBASE_RESTSERVER_KEYSTORE_PASSWORD =
      SSLParams.serverJksKeystorePasswordBuilder("HBase REST Server")
          .templateName("hbase_restserver_keystore_password")
          .roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASERESTSERVER))
          .supportedVersions("hbase.rest.ssl.keystore.password")
          .canUseCredentialProvider(Constants.SERVICE_VERSIONS_SINCE_CDH5_5_0)
          .label(ParamSpecLabel.TLS_AUTO)
          .build();
  /**
   * This follows the same credential provider version rule as the keystore password.
   */
  public static final PasswordParamSpec HBASE_RESTSERVER_KEYSTORE_KEYPASSWORD =
      SSLParams.serverJksKeystoreKeyPasswordBuilder("HBase REST Server")
          .templateName("hbase_restserver_keystore_keypassword")
          .roleTypesToEmitFor(ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASERESTSERVER))
          .supportedVersions("hbase.rest.ssl.keystore.keypassword")
          .canUseCredentialProvider(Constants.SERVICE_VERSIONS_SINCE_CDH5_5_0)
          .label(ParamSpecLabel.TLS_AUTO)
          .build();

  // Master shared truststores
  public static final PathParamSpec HBASE_MASTER_TRUSTSTORE_FILE =
      SSLParams.clientJksTruststorePathBuilder("HBase Master")
          .templateName("master_truststore_file")
          .roleTypesToEmitFor(HbaseServiceHandler.RoleNames.MASTER)
          .label(ParamSpecLabel.TLS_AUTO)
          .build();
  /**
   * This is the password for the Master truststore path above. The two settings are emitted for
   * the Master role only.
   */
  public static final PasswordParamSpec HBASE_MASTER_TRUSTSTORE_PASSWORD =
      SSLParams.clientJksTruststorePasswordBuilder("HBase Master")
          .templateName("master_truststore_password")
          .roleTypesToEmitFor(HbaseServiceHandler.RoleNames.MASTER)
          .label(ParamSpecLabel.TLS_AUTO)
          .build();

  // Region Server shared truststores
  public static final PathParamSpec HBASE_REGIONSERVER_TRUSTSTORE_FILE =
      SSLParams.clientJksTruststorePathBuilder("HBase Region Server")
          .templateName("regionserver_truststore_file")
          .roleTypesToEmitFor(HbaseServiceHandler.RoleNames.REGIONSERVER)
          .label(ParamSpecLabel.TLS_AUTO)
          .build();
  /**
   * This is the password for the Region Server truststore path above. The two settings are emitted
   * for the Region Server role only.
   */
  public static final PasswordParamSpec HBASE_REGIONSERVER_TRUSTSTORE_PASSWORD =
      SSLParams.clientJksTruststorePasswordBuilder("HBase Region Server")
          .templateName("regionserver_truststore_password")
          .roleTypesToEmitFor(HbaseServiceHandler.RoleNames.REGIONSERVER)
          .label(ParamSpecLabel.TLS_AUTO)
          .build();

  // ----------------------------------------------------------------------
  // START REGION: Thrift Server
  // ----------------------------------------------------------------------

  public static final String HBASE_THRIFTSERVER_HUMANIZED_NAME =
      Humanize.humanizeRoleType(HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER.name());
  /**
   * The default heap is 1L << 30 = 1073741824 bytes, which is 1 GiB. Keep the long shift, since an
   * int 1 << 31 or larger would overflow.
   */
  public static final NumericParamSpec HBASE_THRIFTSERVER_JAVA_HEAPSIZE =
      CommonParamSpecs.javaHeapSizeParamSpec(
          HBASE_THRIFTSERVER_HUMANIZED_NAME,
          "hbase_thriftserver_java_heapsize",
          1L << 30);
  /**
   * The ranges in this map must not overlap, because Guava's ImmutableRangeMap builder throws on
   * overlap at build time, and that would fail this class's static initialization. CDH4_0_0 is
   * inclusive and CDH6_3_0 is exclusive, so releases from 4.0.0 up to but not including 6.3.0 get
   * the explicit CMS flags. Later releases get the {{JAVA_GC_ARGS}} placeholder instead of fixed
   * collector flags.
   */
  public static final StringParamSpec HBASE_THRIFTSERVER_JAVA_OPTS =
      CommonParamSpecs.javaAdditionalOptions(
          HBASE_THRIFTSERVER_HUMANIZED_NAME,
          "hbase_thriftserver_java_opts",
          ImmutableRangeMap.builder()
          .put(
              Range.closedOpen(
                  CdhReleases.CDH4_0_0, CdhReleases.CDH6_3_0),
              "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC -XX:CMSInitiatingOccupancyFraction=70 -XX:+CMSParallelRemarkEnabled")
          .put(
              Constants.SERVICE_VERSIONS_SINCE_CDH6_3_0,
              "{{JAVA_GC_ARGS}}")
          .build());

  /**
   * The leading zero makes 0755 an octal literal, which gives rwxr-xr-x on the log directory.
   * Writing 755 without the zero would be decimal and give a different mode.
   */
  public static final StringParamSpec HBASE_THRIFTSERVER_LOG_DIR =
      CommonParamSpecs.hadoopLogDirectory(
          Humanize.humanizeRoleType(
              HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER.name()),
          "hbase_thriftserver_log_dir",
          "/var/log/hbase", /* base */
          0755 /* mode */);
  /**
   * Raw text entered here is added to hbase-site.xml for the Thrift server role only.
   */
  public static final ParamSpec<String> HBASE_THRIFTSERVER_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(
          HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER,
          "hbase_thriftserver_config_safety_valve",
          "hbase-site.xml");

  /**
   * This is the command-line flag paired with HBASE_THRIFTSERVER_PORT. The text must match exactly
   * what the Thrift server accepts.
   */
  public static final String HBASE_THRIFTSERVER_PORT_ARG_KEY = "--port";
  /**
   * The default 9090 differs from the info port default 9095. Both are inbound ports on the same
   * role, so their defaults must stay distinct.
   */
  public static final PortNumberParamSpec HBASE_THRIFTSERVER_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .i18nKeyPrefix("config.hbase.thriftserver.hbase_thriftserver_port")
          .templateName("hbase_thriftserver_port")
          .roleTypesToEmitFor(
              ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER))
          .supportedVersions("hbase.regionserver.thrift.port")
          .defaultValue(9090L)
          .required(true)
          .build();

  /**
   * This is the command-line flag paired with HBASE_THRIFTSERVER_BINDADDRESS.
   */
  public static final String HBASE_THRIFTSERVER_BIND_ARG_KEY = "--bind";
  public static final ParamSpec<String> HBASE_THRIFTSERVER_BINDADDRESS =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.hbase.thriftserver.hbase_thriftserver_bindaddress")
          .descriptionArguments(EnumParamSpec.getEnumDescription(ThriftServerType.HSHA),
                                EnumParamSpec.getEnumDescription(ThriftServerType.NONBLOCKING),
                                "0.0.0.0")
          .templateName("hbase_thriftserver_bindaddress")
          .displayGroupKey("config.common.ports.display_group")
          .roleTypesToEmitFor(
              ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER))
          .supportedVersions("hbase.regionserver.thrift.ipaddress")
          .defaultValue("0.0.0.0")
          .build();

  /**
   * This is the command-line flag paired with HBASE_THRIFTSERVER_COMPACT.
   */
  public static final String HBASE_THRIFTSERVER_COMPACT_ARG_KEY = "--compact";
  public static final BooleanParamSpec HBASE_THRIFTSERVER_COMPACT =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.hbase.thriftserver.hbase_thriftserver_compact")
          .templateName("hbase_thriftserver_compact")
          .roleTypesToEmitFor(
              ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER))
          .supportedVersions("hbase.regionserver.thrift.compact")
          // Enabled by default since CDH6, disabled before
          .defaultValue(defaultSinceCDH6(true, false))
          .build();

  /**
   * This is the command-line flag paired with HBASE_THRIFTSERVER_FRAMED.
   */
  public static final String HBASE_THRIFTSERVER_FRAMED_ARG_KEY = "--framed";
  /**
   * The description names the HSHA and NONBLOCKING server types, so the help text ties framed
   * transport to those types.
   */
  public static final BooleanParamSpec HBASE_THRIFTSERVER_FRAMED =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.hbase.thriftserver.hbase_thriftserver_framed")
          .descriptionArguments(EnumParamSpec.getEnumDescription(ThriftServerType.HSHA),
                                EnumParamSpec.getEnumDescription(ThriftServerType.NONBLOCKING))
          .templateName("hbase_thriftserver_framed")
          .roleTypesToEmitFor(
              ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER))
          .supportedVersions("hbase.regionserver.thrift.framed")
          // Enabled by default since CDH6, disabled before
          .defaultValue(defaultSinceCDH6(true, false))
          .build();

  /**
   * The default is THREADPOOL, which is emitted as "threadpool" through that constant's
   * configValue.
   */
  public static final EnumParamSpec<ThriftServerType> HBASE_THRIFTSERVER_SERVER_TYPE =
      EnumParamSpec.builder(ThriftServerType.class)
          .i18nKeyPrefix("config.hbase.thriftserver.hbase_thriftserver_type")
          .templateName("hbase_thriftserver_type")
          .roleTypesToEmitFor(
              ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER))
          .supportedVersions("hbase.regionserver.thrift.server.type")
          .defaultValue(ThriftServerType.THREADPOOL)
          .build();

  /**
   * The default is 9095. Keep it different from the Thrift service port default of 9090.
   */
  public static final PortNumberParamSpec HBASE_THRIFTSERVER_INFO_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .i18nKeyPrefix("config.hbase.thriftserver.hbase_thriftserver_info_port")
          .templateName("hbase_thriftserver_info_port")
          .roleTypesToEmitFor(
              ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER))
          .supportedVersions("hbase.thrift.info.port")
          .defaultValue(9095L)
          .required(true)
          .build();

  /**
   * The default is true, so the info server binds to the wildcard address unless this is switched
   * off.
   */
  public static final BooleanParamSpec HBASE_THRIFTSERVER_INFO_BIND_TO_WILDCARD =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.hbase.thriftserver.hbase_thriftserver_info_bind_to_wildcard")
          .templateName("hbase_thriftserver_info_bind_to_wildcard")
          .displayGroupKey("config.common.ports.display_group")
          .roleTypesToEmitFor(
              ImmutableSet.of(
                  HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER))
          .supportedVersions("hbase.thrift.info.bindAddress")
          .defaultValue(true)
          .build();

  /**
   * This uses the Thrift server's own default whitelist of log events for monitoring.
   */
  public static final LogEventWhitelistParamSpec HBASE_THRIFTSERVER_LOG_WHITELIST =
      MonitoringParams.logEventWhitelist(LogEventWhitelistDefaults.THRIFTSERVER_DEFAULT);

  /**
   * This is optional and has no default, so nothing is emitted unless it is set.
   */
  public static final ParamSpec<String> HBASE_THRIFTSERVER_DNS_INTERFACE =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.hbase.thriftserver.hbase_thriftserver_dns_interface")
          .templateName("hbase_thriftserver_dns_interface")
          .displayGroupKey("config.common.ports.display_group")
          .roleTypesToEmitFor(
              ImmutableSet.of(
                  HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER))
          .supportedVersions("hbase.thrift.dns.interface")
          .required(false)
          .build();

  /**
   * This is optional and has no default, like the DNS interface.
   */
  public static final ParamSpec<String> HBASE_THRIFTSERVER_DNS_NAMESERVER =
       StringParamSpec.builder()
          .i18nKeyPrefix("config.hbase.thriftserver.hbase_thriftserver_dns_nameserver")
          .templateName("hbase_thriftserver_dns_nameserver")
          .displayGroupKey("config.common.ports.display_group")
          .roleTypesToEmitFor(
              ImmutableSet.of(
                  HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER))
          .supportedVersions("hbase.thrift.dns.nameserver")
          .required(false)
          .build();

  /**
   * The value is not required, but it still has a default of 200 and a floor of 1.
   */
  public static final NumericParamSpec HBASE_THRIFTSERVER_MIN_WORKER_THREADS =
      NumericParamSpec.builder()
        .i18nKeyPrefix("config.hbase.thriftserver.hbase_thriftserver_min_worker_threads")
        .templateName("hbase_thriftserver_min_worker_threads")
        .roleTypesToEmitFor(
            ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER))
        .supportedVersions("hbase.thrift.minWorkerThreads")
        .required(false)
        .min(1L)
        .defaultValue(200L)
        .max(Long.MAX_VALUE)
        .displayGroupKey("config.common.performance.display_group")
        .build();

  /**
   * This is also emitted for GATEWAY, so clients learn whether the Thrift server speaks HTTP. It
   * only applies to versions in SERVICE_VERSIONS_SINCE_CDH5_4_0.
   */
  public static final BooleanParamSpec HBASE_THRIFTSERVER_HTTP =
      BooleanParamSpec.builder()
          .i18nKeyPrefix("config.hbase.thriftserver.hbase_thriftserver_http")
          .templateName("hbase_thriftserver_http")
          .roleTypesToEmitFor(
              ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER,
                              HbaseServiceHandler.RoleNames.GATEWAY))
          .supportedVersions(
                              "hbase.regionserver.thrift.http",
                               Constants.SERVICE_VERSIONS_SINCE_CDH5_4_0)
          .defaultValue(false)
          .build();

  /**
   * Like the HTTP flag, this goes to both the Thrift server and GATEWAY, and only for versions in
   * SERVICE_VERSIONS_SINCE_CDH5_4_0.
   */
  public static final BooleanParamSpec HBASE_THRIFTSERVER_HTTP_SSL_ENABLE =
      SSLParams.sslEnabledBuilder("HBase Thrift Server over HTTP")
          .templateName("hbase_thriftserver_http_use_ssl")
          .roleTypesToEmitFor(
              ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER,
                              HbaseServiceHandler.RoleNames.GATEWAY))
          .supportedVersions(
                             "hbase.thrift.ssl.enabled",
                              Constants.SERVICE_VERSIONS_SINCE_CDH5_4_0)
          .label(ParamSpecLabel.TLS_AUTO)
          .build();

  // ----------------------------------------------------------------------
  // END REGION: Thrift Server
  // ----------------------------------------------------------------------

  @EnumParamSpec.EnumParamClass(descriptionKeyPrefix = "message.thriftServerType.")
  public static enum ThriftServerType {
    /**
     * The emitted configuration string comes from configValue, not from the constant name, so
     * renaming a constant does not change what is written. The descriptionKey is joined to the
     * prefix "message.thriftServerType.", for example "message.thriftServerType.threadpool".
     */
    @EnumParamSpec.EnumParamLiteral(descriptionKey = "threadpool", configValue = "threadpool")
    THREADPOOL,

    @EnumParamSpec.EnumParamLiteral(descriptionKey = "hsha", configValue = "hsha")
    HSHA,

    @EnumParamSpec.EnumParamLiteral(descriptionKey = "nonblocking", configValue = "nonblocking")
    NONBLOCKING
  }
}
