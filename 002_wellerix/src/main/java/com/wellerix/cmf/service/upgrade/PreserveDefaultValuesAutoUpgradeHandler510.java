/*
 * Registers one setting to keep for the 5.10.0 upgrade: the HDFS NameNode's
 * dfs_safemode_min_datanodes stays at 0, only for service versions in
 * Constants.SERVICE_VERSIONS_SINCE_CDH5_9_0. The multimap and the revision message are passed to
 * the abstract handler's constructor, and this class defines nothing else.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.Map;

/**
 * This class preserves default values that changed between CDH versions.
 * The NameNode's dfs_safemode_min_datanodes is kept at 0.
 */
@RegisteredVersion(value = "5.10.0")
public class PreserveDefaultValuesAutoUpgradeHandler510
    extends AbstractPreserveDefaultValuesAutoUpgradeHandler {

  @VisibleForTesting
  static final String REV_MSG = "Keep parameters at pre-5.10 upgrade values.";
  @VisibleForTesting
  static final String NN_SAFEMODE_MIN_DN = "dfs_safemode_min_datanodes";

  private static final String SERVICE_TYPE_HDFS = "HDFS";
  private static final String ROLE_TYPE_NN = "NAMENODE";
  /**
   * Entries are keyed by service type, then by role type, then by parameter name. The value 0L is
   * cast to Object because the inner map is typed Map<String, Object>.
   */
  private static final Multimap<String, DefaultValueInfo> CONFIG_PROPERTIES_TO_PRESERVE = ImmutableMultimap.<String, DefaultValueInfo> builder()
      // applies to service versions since CDH-5.9.0
      .put(SERVICE_TYPE_HDFS, new DefaultValueInfo(ImmutableMap.<String, Map<String, Object>> builder()
               .put(ROLE_TYPE_NN, ImmutableMap.of(NN_SAFEMODE_MIN_DN, (Object) 0L)).build(),
           Constants.SERVICE_VERSIONS_SINCE_CDH5_9_0))
      .build();

  public PreserveDefaultValuesAutoUpgradeHandler510() {
    super(CONFIG_PROPERTIES_TO_PRESERVE, REV_MSG);
  }
}
