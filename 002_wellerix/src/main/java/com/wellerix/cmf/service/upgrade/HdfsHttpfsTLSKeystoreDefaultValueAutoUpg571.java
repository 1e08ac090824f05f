/*
 * Keeps the earlier HttpFS keystore path for HttpFS roles whose SSL is enabled and that don't set
 * the path themselves. The static multimap tells the base class which service type, role type and
 * template to consider, and which value to write. The base class calls shouldPreserve for each
 * candidate role to decide whether that value is written.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiService;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.Map;

/**
 * Keeps the HttpFS TLS keystore location at its pre-5.7.1 default value,
 * "/var/run/hadoop-httpfs/.keystore", for HttpFS roles that have SSL enabled
 * and don't set the keystore location themselves.
 */
@RegisteredVersion("5.7.1")
public class HdfsHttpfsTLSKeystoreDefaultValueAutoUpg571
    extends AbstractPreserveDefaultValuesAutoUpgradeHandler {

  @VisibleForTesting
  static final String REV_MSG = "Keep TLS keystore location at pre-5.7.1 " +
      "values.";

  private static final String SERVICE_TYPE_HDFS = "HDFS";
  private static final String ROLE_TYPE_HTTPFS = "HTTPFS";

  private static final String HTTPFS_KEYSTORE_TEMPLATE_NAME =
      "httpfs_https_keystore_file";

  private static final String HTTPFS_USE_SSL_TEMPLATE_NAME =
      "httpfs_use_ssl";

  /**
   * The map is keyed by service type. Each entry holds, per role type, the template name mapped to
   * the value to preserve, and here there is only HDFS, HTTPFS and the keystore path.
   */
  private static final Multimap<String, DefaultValueInfo>
      CONFIG_PROPERTIES_TO_PRESERVE = ImmutableMultimap.
      <String, DefaultValueInfo>builder()
      .put(SERVICE_TYPE_HDFS,
          new DefaultValueInfo(
              ImmutableMap.<String, Map<String, Object>>builder()
                  .put(ROLE_TYPE_HTTPFS,
                      ImmutableMap.of(HTTPFS_KEYSTORE_TEMPLATE_NAME,
                          (Object) "/var/run/hadoop-httpfs/.keystore")).build()))
      .build();

  public HdfsHttpfsTLSKeystoreDefaultValueAutoUpg571() {
    // The base class receives the preservation map and uses REV_MSG as its revision message.
    super(CONFIG_PROPERTIES_TO_PRESERVE, REV_MSG);
  }

  @Override
  protected boolean shouldPreserve(String templateName, ApiCluster cluster,
      ApiService service, ApiRole role, ApiConfigList groupConfigs,
      ApiConfigList roleConfigs) {
    // Being called for any other service type or template throws an IllegalArgumentException,
    // because the map only ever offers this pair.
    Preconditions.checkArgument(SERVICE_TYPE_HDFS.equals(service.getType()));
    Preconditions.checkArgument(
        HTTPFS_KEYSTORE_TEMPLATE_NAME.equals(templateName));

    // check SSL is enabled given our current group membership
    boolean sslEnabled;

    ApiConfig useSslConfig = UpgradeUtils.getConfigFromList(roleConfigs,
        HTTPFS_USE_SSL_TEMPLATE_NAME);
    // A role-level SSL setting takes precedence over the group's setting and is parsed on its own.
    if (useSslConfig != null) {
      sslEnabled = Boolean.parseBoolean(useSslConfig.getValue());
    } else {
      useSslConfig = UpgradeUtils.getConfigFromList(groupConfigs,
          HTTPFS_USE_SSL_TEMPLATE_NAME);
      // If neither level sets SSL, it counts as disabled. For example, a group value of "true"
      // with no role value enables SSL, while a missing value at both levels does not.
      sslEnabled = useSslConfig != null &&
          Boolean.parseBoolean(useSslConfig.getValue());
    }
    if (!sslEnabled) {
      return false;
    }

    // preserve only if the role doesn't set the keystore location itself
    ApiConfig roleKeystore =
        UpgradeUtils.getConfigFromList(roleConfigs, HTTPFS_KEYSTORE_TEMPLATE_NAME);
    // A role that already sets its own keystore path keeps that path, so the earlier default is
    // written only when the role has no value.
    return roleKeystore == null;
  }
}
