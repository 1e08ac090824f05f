/*
 * Declares the config renames for the 6.0.0 upgrade, grouped by service type, and hands them with
 * a fixed revision message to the shared rename handler.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.HashMap;
import java.util.Map;

/**
 * Configurations renamed in 6.0.
 */
@RegisteredVersion("6.0.0")
public class RenameParamsAutoUpgradeHandler600 extends AbstractRenameParamsAutoUpgradeHandler {

  /**
   * Passed to the parent as the revision message, and package-visible so tests can compare against
   * it.
   */
  @VisibleForTesting
  static final String REV_MSG = "Rename parameters.";

  /**
   * Each service type maps to one RenameInfo. Its map is keyed by role type name, or by null for
   * entries not tied to a role type, and each inner map runs from the old parameter name to the
   * new one.
   */
  private static final Multimap<String, RenameInfo> CONFIGS_TO_RENAME = ImmutableMultimap.<String, RenameInfo>builder()
      .put("HIVE",
          new RenameInfo(ImmutableMap.<String,Map<String,String>>builder()
              .put("HIVESERVER2", ImmutableMap.of("hiverserver2_load_balancer", "hiveserver2_load_balancer"))
              .build()))
      .put("HBASE",
          new RenameInfo(new HashMap<String,Map<String,String>>() {{
              // A plain HashMap is used here because Guava immutable maps reject null keys, and
              // this entry needs the null key.
              put(null, ImmutableMap.of("hbase_active_master_detecton_window", "hbase_active_master_detection_window"));
            }}))
      .put("HDFS",
          new RenameInfo(new HashMap<String,Map<String,String>>() {{
            put(null, ImmutableMap.of("hdfs_active_namenode_detecton_window", "hdfs_active_namenode_detection_window"));
            // HDFS carries both a null-keyed entry and a GATEWAY role-type entry in the same map.
            put("GATEWAY", ImmutableMap.of("hbase_client_java_opts", "hdfs_client_java_opts"));
          }}))
      .put("MAPREDUCE",
          new RenameInfo(new HashMap<String,Map<String,String>>() {{
            put(null, ImmutableMap.of("mapreduce_active_jobtracker_detecton_window", "mapreduce_active_jobtracker_detection_window"));
          }}))
      .put("YARN",
          new RenameInfo(new HashMap<String,Map<String,String>>() {{
            put(null, ImmutableMap.of("yarn_active_resourcemanager_detecton_window", "yarn_active_resourcemanager_detection_window"));
          }}))
      .build();

  public RenameParamsAutoUpgradeHandler600() {
    super(CONFIGS_TO_RENAME, REV_MSG);
  }

}
