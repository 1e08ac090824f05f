/*
 * Declares the configuration parameters of the Key-Value Store Indexer service and its HBase
 * Indexer role as immutable static specs. Each spec is built with a builder chain that sets its
 * i18n key prefix, template name, default, allowed values and the release ranges it applies to.
 * The specs are gathered at the end into one service-level set and one role-level set. Sentry
 * settings are split by release: the policy-file settings apply to releases before 6.0.0, and the
 * Sentry service dependency applies from 5.14.0 up to 7.0.0.
 */
package com.wellerix.cmf.service.keystoreindexer;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.service.SSLParams;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.ConfigGeneratorHelpers;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParagraphParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.ServiceTypeParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.config.XmlParagraphParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.web.common.Humanize;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import java.util.Set;

public class KeystoreIndexerParams {
  private static final Range<Release> SENTRY_SINCE =
      Constants.SERVICE_VERSIONS_SINCE_CDH5_4_0;

  /**
   * Closed-open range, so 5.4.0 is included and 6.0.0 is excluded. A 5.16 release shows the
   * policy-file provider settings that use this range, and 6.0.0 does not.
   */
  private static final Range<Release> POLICY_FILE_SUPPORTED =
      Range.closedOpen(CdhReleases.CDH5_4_0, CdhReleases.CDH6_0_0);

  /**
   * Required dependency, restricted to services of type HBASE. The shared dependency message key
   * is filled in with the service names.
   */
  public static final ServiceTypeParamSpec HBASE =
      ServiceTypeParamSpec
          .builder()
          .i18nKeyPrefix("config.common.name_of_service_dependency")
          .templateName("hbase_service")
          .displayNameArguments("HBase")
          .descriptionArguments("HBase", "Key-Value Store Indexer")
          .required(true)
          .addServiceType("HBASE")
          .build();

  /**
   * Uses the same shared message key as HBASE, filled in for Solr, and is also required.
   */
  public static final ServiceTypeParamSpec SOLR =
      ServiceTypeParamSpec
          .builder()
          .i18nKeyPrefix("config.common.name_of_service_dependency")
          .displayNameArguments("Solr")
          .descriptionArguments("Solr", "Key-Value Store Indexer")
          .templateName("solr_service")
          .addServiceType("SOLR")
          .required(true)
          .build();

  /**
   * Its template name is the key KeystoreIndexerSentryValidator reads from the config map. A null
   * value or "none" counts as no dependency. Any other value, combined with an enabled policy
   * file, yields a validation error.
   */
  public static final ServiceTypeParamSpec SENTRY_SERVICE =
      ServiceTypeParamSpec
          .builder()
          // Supported from 5.14.0 on; the sentry service is optional, not required.
          .supportedVersions(
              Range.closedOpen(CdhReleases.CDH5_14_0, CdhReleases.CDH7_0_0))
          .i18nKeyPrefix("config.common.name_of_service_dependency")
          .displayNameArguments("Sentry")
          .descriptionArguments("Sentry", "Key-Value Store Indexer")
          .templateName("sentry_service")
          .required(false)
          .addServiceType("SENTRY")
          .build();

  /**
   * Any value outside SecurityParams.AUTHENTICATION_TYPE_SET is rejected. The spec is tied to the
   * Kerberos feature and paired with hbaseindexer.authentication.type from 5.4.0 on.
   */
  public static final StringEnumParamSpec
      HBASE_INDEXER_SECURE_AUTHENTICATION =
      StringEnumParamSpec.builder()
          .i18nKeyPrefix("config.keystore_indexer.hbase_indexer_security_authentication")
          .displayGroupKey("config.common.security.display_group")
          .templateName("hbase_indexer_security_authentication")
          .defaultValue("simple")
          .feature(ProductState.Feature.KERBEROS)
          .validValues(SecurityParams.AUTHENTICATION_TYPE_SET)
          .supportedVersions(
              "hbaseindexer.authentication.type",
              Constants.SERVICE_VERSIONS_SINCE_CDH5_4_0)
          .build();

  /**
   * The principal spec is built from "hbase" and the humanized name of the HBASE_INDEXER role.
   */
  static final StringParamSpec HBASE_INDEXER_KERBEROS_PRINC =
      CommonParamSpecs.roleKerberosPrincipal("hbase",
          Humanize.humanizeRoleType(KeystoreIndexerServiceHandler.RoleNames.HBASE_INDEXER.name()), null);
  /**
   * The user and group specs below both pass "hbase" together with their own i18n key and template
   * name.
   */
  static final StringParamSpec HBASE_INDEXER_PROCESS_USER_NAME =
      CommonParamSpecs.processUserName("hbase", "config.keystore_indexer.hbase_indexer.process.username",
          "hbase_indexer_process_username");

  static final StringParamSpec HBASE_INDEXER_PROCESS_GROUP_NAME =
      CommonParamSpecs.processGroupName("hbase", "config.keystore_indexer.hbase_indexer.process.groupname",
          "hbase_indexer_process_groupname");

  /**
   * Role-level safety valve for the HBASE_INDEXER role, targeting hbase-indexer-site.xml.
   */
  static final ParamSpec<String> HBASE_INDEXER_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(KeystoreIndexerServiceHandler.RoleNames.HBASE_INDEXER,
          "hbase_indexer_config_safety_valve", "hbase-indexer-site.xml");

  /**
   * Required, with the LOG_DIR path type, so it is handled as the role's log directory.
   */
  static final PathParamSpec HBASE_INDEXER_LOG_DIR = PathParamSpec
      .builder()
      .i18nKeyPrefix("config.common.hadoop_log_directory")
      .displayNameArguments("HBase Indexer")
      .displayGroupKey("config.common.logs.display_group")
      .descriptionArguments("HBase Indexer")
      .templateName("hbase_indexer_log_dir")
      .defaultValue("/var/log/hbase-solr")
      .required(true)
      .pathType(PathParamSpec.PathType.LOG_DIR)
      .build();

  /**
   * Built as an inbound port and paired with hbaseindexer.http.port from 5.4.0 on.
   */
  public static final PortNumberParamSpec HBASE_INDEXER_HTTP_PORT = PortNumberParamSpec
      .builderForInboundPort()
      .i18nKeyPrefix("config.keystore_indexer.hbase_indexer.hbase_indexer_http_port")
      .templateName("hbase_indexer_http_port")
      .defaultValue(11060L)
      .supportedVersions("hbaseindexer.http.port", Constants.SERVICE_VERSIONS_SINCE_CDH5_4_0)
      .required(true)
      .build();

  /**
   * The bounds 1 to Long.MAX_VALUE accept any positive millisecond count. It is emitted only for
   * the HBASE_INDEXER role and applies from 5.9.0.
   */
  public static final NumericParamSpec HBASE_INDEXER_ZK_SESSION_TIMEOUT =
      NumericParamSpec.builder()
          .i18nKeyPrefix("config.keystore_indexer.hbase_indexer.hbase_indexer_zk_session_timeout")
          .templateName("hbase_indexer_zk_session_timeout")
          .supportedVersions("hbaseindexer.zookeeper.session.timeout", Constants
              .SERVICE_VERSIONS_SINCE_CDH5_9_0)
          .displayGroupKey("config.common.advanced.display_group")
          .min(1L)
          .max(Long.MAX_VALUE)
          // 1 minute.
          .defaultValue(60000L)
          .units(ParamUnits.MILLISECONDS)
          .roleTypesToEmitFor(KeystoreIndexerServiceHandler.RoleNames.HBASE_INDEXER)
          .build();

  /**
   * 1024*1024*1024L is 1,073,741,824 bytes (1 GiB). The int product 1,048,576 is widened by the
   * final long operand.
   */
  static final NumericParamSpec HBASE_INDEXER_JAVA_HEAPSIZE =
      CommonParamSpecs.javaHeapSizeParamSpec("Lily HBase Indexer", "hbase_indexer_java_heapsize",
          1024*1024*1024L);

  /**
   * Maps a release to its default JVM options. A 5.16 release falls in [4.0.0, 6.3.0) and gets the
   * CMS flags, while later releases get the {{JAVA_GC_ARGS}} placeholder. Guava's
   * ImmutableRangeMap builder rejects overlapping ranges, so the two keys must stay disjoint.
   */
  static final StringParamSpec HBASE_INDEXER_JAVA_OPTS = CommonParamSpecs
      .javaAdditionalOptions(
          "Lily HBase Indexer",
          "hbase_indexer_java_opts",
          ImmutableRangeMap.<Release, String>builder()
              .put(Range.closedOpen(CdhReleases.CDH4_0_0, CdhReleases.CDH6_3_0),
                  "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC " +
                      "-XX:CMSInitiatingOccupancyFraction=70 " +
                      "-XX:+CMSParallelRemarkEnabled"
              ).put(Constants.SERVICE_VERSIONS_SINCE_CDH6_3_0, "{{JAVA_GC_ARGS}}")
              .build()
      );

  /**
   * Shared by the three paragraph specs below so they appear together in one display group.
   */
  private static final String MORPHLINES_DISPLAY_GROUP =
      "config.keystore_indexer.morphlines.display_group";
  /**
   * The default is read from a bundled resource during class initialization, so loading this class
   * depends on that resource.
   */
  public static final XmlParagraphParamSpec CUSTOM_MIMETYPES_FILE =
      XmlParagraphParamSpec
          .builder()
          .i18nKeyPrefix("config.keystore_indexer.custom_mimetypes_file")
          .templateName("custom_mimetypes_file")
          .defaultValue(ConfigGeneratorHelpers.loadFileToString("flume/custom-mimetypes.xml"))
          .displayGroupKey(MORPHLINES_DISPLAY_GROUP)
          .build();

  /**
   * Unlike the two neighbouring specs, the default comes from the keystoreindexer resource folder
   * rather than the flume folder.
   */
  public static final ParagraphParamSpec MORPHLINES_CONF_FILE =
      ParagraphParamSpec
          .builder()
          .i18nKeyPrefix("config.keystore_indexer.morphlines_conf_file")
          .templateName("morphlines_conf_file")
          .defaultValue(ConfigGeneratorHelpers.loadFileToString("keystoreindexer/morphlines-cdk.conf"))
          .displayGroupKey(MORPHLINES_DISPLAY_GROUP)
          .build();

  /**
   * The grok dictionary default is shared with the flume resources, the same as the mimetypes
   * file.
   */
  public static final ParagraphParamSpec GROK_DICTIONARY_CONF_FILE =
      ParagraphParamSpec
          .builder()
          .i18nKeyPrefix("config.keystore_indexer.grok_dictionary_conf_file")
          .templateName("grok_dictionary_conf_file")
          .defaultValue(ConfigGeneratorHelpers.loadFileToString("flume/grok-dictionary.conf"))
          .displayGroupKey(MORPHLINES_DISPLAY_GROUP)
          .build();

  /**
   * The client truststore path from SSLParams, emitted only for the HBASE_INDEXER role.
   */
  public static final PathParamSpec HBASE_INDEXER_TRUSTSTORE_FILE =
      SSLParams.clientJksTruststorePathBuilder("HBase Indexer")
          .templateName("keystore_indexer_truststore_file")
          .roleTypesToEmitFor(KeystoreIndexerServiceHandler.RoleNames.HBASE_INDEXER)
          .build();
  /**
   * The password paired with the truststore path above, also emitted only for the HBASE_INDEXER
   * role.
   */
  public static final PasswordParamSpec HBASE_INDEXER_TRUSTSTORE_PASSWORD =
      SSLParams.clientJksTruststorePasswordBuilder("HBase Indexer")
          .templateName("keystore_indexer_truststore_password")
          .roleTypesToEmitFor(KeystoreIndexerServiceHandler.RoleNames.HBASE_INDEXER)
          .build();

  /**
   * KeystoreIndexerSentryValidator is bound to this spec. When the value is false, the validator
   * returns an empty list and checks nothing else.
   */
  public static final BooleanParamSpec SENTRY_POLICY_FILE_ENABLED =
      BooleanParamSpec.builder()
          .templateName("keystore_indexer_sentry_enabled")
          .i18nKeyPrefix("config.keystore_indexer.sentry_enabled")
          .displayGroupKey("config.common.sentry.display_group")
          .supportedVersions(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH6_0_0)
          .defaultValue(false)
          .build();

  /**
   * Only the values in SecurityParams.SENTRY_PROVIDER_VALID_VALUES are accepted. The spec is
   * paired with sentry.provider across POLICY_FILE_SUPPORTED.
   */
  public static final StringEnumParamSpec SENTRY_PROVIDER =
      StringEnumParamSpec.builder()
          .templateName("keystore_indexer_sentry_provider")
          .i18nKeyPrefix("config.keystore_indexer.sentry_provider")
          .defaultValue("org.apache.sentry.provider.file.HadoopGroupResourceAuthorizationProvider")
          .validValues(SecurityParams.SENTRY_PROVIDER_VALID_VALUES)
          .displayGroupKey("config.common.sentry.display_group")
          .supportedVersions("sentry.provider", POLICY_FILE_SUPPORTED)
          .build();

  /**
   * Declared as a StringParamSpec but built as a path. The path is service-specific and not
   * monitored as a directory.
   */
  public static final StringParamSpec SENTRY_PROVIDER_RESOURCE =
      PathParamSpec.builder()
          .templateName("keystore_indexer_provider_resource")
          .i18nKeyPrefix("config.keystore_indexer.sentry_provider_resource")
          .defaultValue("/user/hbaseindexer/sentry/sentry-provider.ini")
          .pathType(PathParamSpec.PathType.SERVICE_SPECIFIC)
          .isMonitoredDirectory(false)
          .displayGroupKey("config.common.sentry.display_group")
          .supportedVersions("sentry.hbaseindexer.provider.resource", POLICY_FILE_SUPPORTED)
          .build();

  /**
   * Service-level safety valve for sentry-site.xml. It is limited to releases before 7.0.0, which
   * is the same upper bound as SENTRY_SERVICE.
   */
  public static final ParamSpec<String> SENTRY_SAFETY_VALVE =
      CommonParamSpecs.serviceSafetyValve(
          Humanize.humanizeServiceType("KS_INDEXER"),
          "keystore_indexer_sentry_safety_valve",
          "sentry-site.xml",
          null,
          ImmutableSet.of(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH7_0_0));

  /**
   * Static fields initialize in textual order, and ImmutableSet.of throws on null elements. This
   * set must therefore stay below every spec it lists.
   */
  public static final Set<ParamSpec<?>> SERVICE_PARAMS = ImmutableSet.of(HBASE, SOLR,
      HBASE_INDEXER_SECURE_AUTHENTICATION,
      MORPHLINES_CONF_FILE, CUSTOM_MIMETYPES_FILE,
      GROK_DICTIONARY_CONF_FILE,
      HBASE_INDEXER_TRUSTSTORE_FILE,
      HBASE_INDEXER_TRUSTSTORE_PASSWORD,
      SENTRY_POLICY_FILE_ENABLED,
      SENTRY_PROVIDER,
      SENTRY_PROVIDER_RESOURCE,
      SENTRY_SERVICE,
      SENTRY_SAFETY_VALVE);

  /**
   * Role-level specs for the HBase Indexer role. The same ordering rule applies as for
   * SERVICE_PARAMS.
   */
  public static final Set<ParamSpec<?>> HBASE_INDEXER_PARAMS = ImmutableSet.of(
      HBASE_INDEXER_KERBEROS_PRINC,
      HBASE_INDEXER_PROCESS_USER_NAME,
      HBASE_INDEXER_PROCESS_GROUP_NAME,
      HBASE_INDEXER_HTTP_PORT,
      HBASE_INDEXER_ZK_SESSION_TIMEOUT,
      HBASE_INDEXER_LOG_DIR,
      HBASE_INDEXER_JAVA_HEAPSIZE,
      HBASE_INDEXER_JAVA_OPTS,
      HBASE_INDEXER_CONFIG_SAFETY_VALVE);
}
