package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.StringInterpolator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

/**
 * The parameters that every service with a Ranger authorization plugin has: the plugin's
 * repository (Ranger service) name, its policy cache, its audit destinations and the safety
 * valves of its ranger-&lt;type&gt;-*.xml files. Property names and defaults name the plugin
 * type, e.g. "ranger.plugin.hbase.policy.cache.dir".
 */
public final class RangerPluginParams {

  /** The service versions that have Ranger plugins. */
  public static final Range<Release> SUPPORTED_RANGE = Constants.SERVICE_VERSIONS_SINCE_CDH7_0_0;

  private static final String DISPLAY_GROUP = "config.common.security.display_group";
  private static final String I18N_PREFIX = "config.common.ranger_plugin.";
  public static final String GENERATED_SERVICE_NAME = "{{GENERATED_RANGER_SERVICE_NAME}}";
  public static final String BASE_AUDIT_URL_VARIABLE = "ranger_base_audit_url";

  private RangerPluginParams() {
  }

  /**
   * The type of a Ranger plugin, named as Ranger names it in lower case ("hdfs", "hive" ...).
   * Service descriptors may declare plugin types of their own, so the set of types is open; the
   * same name always gives the same instance.
   */
  public static final class PluginType {
    private static final ConcurrentMap<String, PluginType> TYPES = Maps.newConcurrentMap();

    public static final PluginType HDFS = of("HDFS");
    public static final PluginType HIVE = of("HIVE");
    public static final PluginType HBASE = of("HBASE");
    public static final PluginType YARN = of("YARN");
    public static final PluginType SOLR = of("SOLR");

    private static final String PLUGIN_TYPE_VARIABLE = "pluginType";
    private static final StringInterpolator INTERPOLATOR = new StringInterpolator();

    private final String name;

    private PluginType(String name) {
      this.name = name;
    }

    /** The plugin type of the given name, in any case. */
    public static PluginType of(String name) {
      Preconditions.checkArgument(name != null && !name.isEmpty(), "No plugin type");
      String upper = name.toUpperCase(Locale.ROOT);
      PluginType type = TYPES.get(upper);
      if (type == null) {
        TYPES.putIfAbsent(upper, new PluginType(upper));
        type = TYPES.get(upper);
      }
      return type;
    }

    public String name() {
      return name;
    }

    /**
     * Replaces ${pluginType} in the template with the lower case name; other variables stay as
     * they are.
     */
    public String interpolate(String template) {
      final Map<String, String> values = ImmutableMap.of(PLUGIN_TYPE_VARIABLE, toString());
      return INTERPOLATOR.interpolate(template, new StringInterpolator.VariableProvider() {
        @Override
        public String provide(String variableName) {
          return values.get(variableName);
        }
      }, true);
    }

    /** The lower case name, as in Ranger's file and property names. */
    @Override
    public String toString() {
      return name.toLowerCase(Locale.ROOT);
    }
  }

  /** The name of the plugin's repository in Ranger; generated unless set. */
  public static StringParamSpec makeRepoName(PluginType pt) {
    return StringParamSpec.builder()
        .templateName("ranger_plugin_service_name")
        .i18nKeyPrefix(I18N_PREFIX + "service_name")
        .supportedVersions(pt.interpolate("ranger.plugin.${pluginType}.service.name"),
            SUPPORTED_RANGE)
        .defaultValue(GENERATED_SERVICE_NAME)
        .displayGroupKey(DISPLAY_GROUP)
        .required(true)
        .build();
  }

  public static PathParamSpec.Builder<?> makePolicyCacheDirBuilder(PluginType pt) {
    return PathParamSpec.builder()
        .templateName("ranger_plugin_policy_cache_directory")
        .i18nKeyPrefix(I18N_PREFIX + "policy_cache_directory")
        .supportedVersions(pt.interpolate("ranger.plugin.${pluginType}.policy.cache.dir"),
            SUPPORTED_RANGE)
        .defaultValue(pt.interpolate("/var/lib/ranger/${pluginType}/policy-cache"))
        .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
        .displayGroupKey(DISPLAY_GROUP)
        .required(true);
  }

  /** The directory where the plugin keeps the policies it downloaded from Ranger. */
  public static PathParamSpec makePolicyCacheDir(PluginType pt) {
    return makePolicyCacheDirBuilder(pt).build();
  }

  public static URIParamSpec.Builder<?> makeAuditHdfsPathBuilder(PluginType pt) {
    return URIParamSpec.builder()
        .templateName("ranger_audit_hdfs_dir")
        .i18nKeyPrefix(I18N_PREFIX + "audit_hdfs_dir")
        .supportedVersions("xasecure.audit.destination.hdfs.dir", SUPPORTED_RANGE)
        .defaultValue(pt.interpolate("${" + BASE_AUDIT_URL_VARIABLE + "}/${pluginType}"))
        .substitutionStrings(ImmutableSet.of("${" + BASE_AUDIT_URL_VARIABLE + "}"))
        .displayGroupKey(DISPLAY_GROUP);
  }

  /** The HDFS directory the plugin writes its audit events to. */
  public static URIParamSpec makeAuditHdfsPath(PluginType pt) {
    return makeAuditHdfsPathBuilder(pt).build();
  }

  public static PathParamSpec.Builder<?> makeAuditHdfsSpoolPathBuilder(String defaultPath) {
    return PathParamSpec.builder()
        .templateName("ranger_audit_hdfs_spool_dir")
        .i18nKeyPrefix(I18N_PREFIX + "audit_hdfs_spool_dir")
        .supportedVersions("xasecure.audit.destination.hdfs.batch.filespool.dir",
            SUPPORTED_RANGE)
        .defaultValue(defaultPath)
        .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
        .displayGroupKey(DISPLAY_GROUP);
  }

  /** The local directory where audit events wait until they are written to HDFS. */
  public static PathParamSpec makeAuditHdfsSpoolPath(String defaultPath) {
    return makeAuditHdfsSpoolPathBuilder(defaultPath).build();
  }

  public static PathParamSpec.Builder<?> makeAuditSolrSpoolPathBuilder(String defaultPath) {
    return PathParamSpec.builder()
        .templateName("ranger_audit_solr_spool_dir")
        .i18nKeyPrefix(I18N_PREFIX + "audit_solr_spool_dir")
        .supportedVersions("xasecure.audit.destination.solr.batch.filespool.dir",
            SUPPORTED_RANGE)
        .defaultValue(defaultPath)
        .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
        .displayGroupKey(DISPLAY_GROUP);
  }

  /** The local directory where audit events wait until they are written to Solr. */
  public static PathParamSpec makeAuditSolrSpoolPath(String defaultPath) {
    return makeAuditSolrSpoolPathBuilder(defaultPath).build();
  }

  /** Whether the plugin takes the client address from the X-Forwarded-For header. */
  public static BooleanParamSpec addUseXForwardedIpaddress(PluginType pt) {
    return BooleanParamSpec.builder()
        .templateName("ranger_plugin_use_x_forwarded_for_ipaddress")
        .i18nKeyPrefix(I18N_PREFIX + "use_x_forwarded_for_ipaddress")
        .supportedVersions(
            pt.interpolate("ranger.plugin.${pluginType}.use.x-forwarded-for.ipaddress"),
            SUPPORTED_RANGE)
        .defaultValue(false)
        .displayGroupKey(DISPLAY_GROUP)
        .build();
  }

  /** The addresses of the proxies whose X-Forwarded-For header the plugin trusts. */
  public static StringParamSpec addTrustedPoxyIpaddress(PluginType pt) {
    return StringParamSpec.builder()
        .templateName("ranger_plugin_trusted_proxy_ipaddress")
        .i18nKeyPrefix(I18N_PREFIX + "trusted_proxy_ipaddress")
        .supportedVersions(
            pt.interpolate("ranger.plugin.${pluginType}.trusted.proxy.ipaddresses"),
            SUPPORTED_RANGE)
        .displayGroupKey(DISPLAY_GROUP)
        .build();
  }

  /** The safety valve of ranger-&lt;type&gt;-audit.xml. */
  public static ParamSpec<String> makeAuditSafetyValve(String humanizedServiceName,
      PluginType pt) {
    return safetyValve(humanizedServiceName, "ranger_audit_safety_valve",
        pt.interpolate("ranger-${pluginType}-audit.xml"));
  }

  /** The safety valve of ranger-&lt;type&gt;-policymgr-ssl.xml. */
  public static ParamSpec<String> makePolicyMgrSSLSafetyValve(String humanizedServiceName,
      PluginType pt) {
    return safetyValve(humanizedServiceName, "ranger_policymgr_ssl_safety_valve",
        pt.interpolate("ranger-${pluginType}-policymgr-ssl.xml"));
  }

  /** The safety valve of ranger-&lt;type&gt;-security.xml. */
  public static ParamSpec<String> makeSecuritySafetyValve(String humanizedServiceName,
      PluginType pt) {
    return safetyValve(humanizedServiceName, "ranger_security_safety_valve",
        pt.interpolate("ranger-${pluginType}-security.xml"));
  }

  private static ParamSpec<String> safetyValve(String humanizedServiceName, String templateName,
      String filename) {
    return CommonParamSpecs.serviceSafetyValve(humanizedServiceName, templateName, filename,
        null, Sets.newHashSet(SUPPORTED_RANGE));
  }
}
