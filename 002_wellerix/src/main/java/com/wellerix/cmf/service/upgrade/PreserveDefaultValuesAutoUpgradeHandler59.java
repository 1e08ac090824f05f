/*
 * Registers three settings to keep for version 5.9: the YARN ResourceManager's continuous
 * scheduling stays true, its assign-multiple stays false, and the Impala catalog server's
 * load_catalog_in_background stays true. All three are collected in one multimap keyed by service
 * type and passed, with REV_MSG, to the abstract handler's constructor.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Range;

import java.util.Map;

/**
 * This class preserves default values that changed between CDH versions:
 * the ResourceManager's fair scheduler continuous scheduling and assign multiple settings,
 * and the Impala catalog server's load_catalog_in_background.
 */
@RegisteredVersion(value = "5.9")
public class PreserveDefaultValuesAutoUpgradeHandler59
    extends AbstractPreserveDefaultValuesAutoUpgradeHandler {

  @VisibleForTesting
  static final String REV_MSG = "Keep parameters at pre-5.9 upgrade values.";
  @VisibleForTesting
  static final String RM_FAIR_CONTINUOUS_SCHEDULING_ENABLED = "yarn_scheduler_fair_continuous_scheduling_enabled";
  @VisibleForTesting
  static final String RM_ASSIGN_MULTIPLE = "resourcemanager_fair_scheduler_assign_multiple";
  @VisibleForTesting
  static final String CATALOGSERVER_LOAD_CATALOG_IN_BACKGROUND = "load_catalog_in_background";

  private static final String SERVICE_TYPE_YARN = "YARN";
  private static final String ROLE_TYPE_RM = "RESOURCEMANAGER";
  private static final String SERVICE_TYPE_IMPALA = "IMPALA";
  private static final String ROLE_TYPE_CATALOGSERVER = "CATALOGSERVER";
  /**
   * Range.atLeast is closed at its lower end, so CDH 5.0.0 itself and every later release fall
   * inside. Only the continuous scheduling entry carries this range; the other two
   * DefaultValueInfo entries are built without one.
   */
  private static final Range<Release> SERVICE_VERSIONS_SINCE_CDH5 = Range.atLeast(CdhReleases.CDH5_0_0);

  /**
   * YARN is put twice. An ImmutableMultimap keeps both values under the key instead of replacing
   * the first, so each YARN entry keeps its own version range. Values are cast to Object because
   * the inner map is typed Map<String, Object>.
   */
  private static final Multimap<String, DefaultValueInfo> CONFIG_PROPERTIES_TO_PRESERVE = ImmutableMultimap.<String, DefaultValueInfo> builder()
      // yarn_scheduler_fair_continuous_scheduling_enabled, for service versions since CDH-5
      .put(SERVICE_TYPE_YARN, new DefaultValueInfo(ImmutableMap.<String, Map<String, Object>> builder()
                  .put(ROLE_TYPE_RM, ImmutableMap.of(RM_FAIR_CONTINUOUS_SCHEDULING_ENABLED, (Object) true))
                  .build(), SERVICE_VERSIONS_SINCE_CDH5))
      // resourcemanager_fair_scheduler_assign_multiple
      .put(SERVICE_TYPE_YARN, new DefaultValueInfo(
          ImmutableMap.<String, Map<String, Object>> builder()
              .put(ROLE_TYPE_RM, ImmutableMap.of(RM_ASSIGN_MULTIPLE, (Object) false))
              .build()))
      // load_catalog_in_background
      .put(SERVICE_TYPE_IMPALA, new DefaultValueInfo(
          ImmutableMap.<String, Map<String, Object>> builder()
              .put(ROLE_TYPE_CATALOGSERVER, ImmutableMap.of(CATALOGSERVER_LOAD_CATALOG_IN_BACKGROUND, (Object) true))
              .build()))
      .build();

  public PreserveDefaultValuesAutoUpgradeHandler59() {
    super(CONFIG_PROPERTIES_TO_PRESERVE, REV_MSG);
  }
}
