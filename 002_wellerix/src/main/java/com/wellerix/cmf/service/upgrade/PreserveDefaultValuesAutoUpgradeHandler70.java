package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Range;

import java.util.HashMap;
import java.util.Map;

/**
 * The class preserves pre-7.0 default property values.
 * The current revision deals with HBase and Kafka configs: the HBase master UI
 * read-only setting and the Kafka ZooKeeper root path.
 */
@RegisteredVersion(value = "7.0.0")
public class PreserveDefaultValuesAutoUpgradeHandler70
    extends AbstractPreserveDefaultValuesAutoUpgradeHandler {

  private static final Range<Release> SERVICE_VERSIONS_SINCE_CDH7 = Range.atLeast(CdhReleases.CDH7_0_0);

  private static final Range<Release> SERVICE_VERSIONS_SINCE_CDH5 = Range.atLeast(CdhReleases.CDH5_0_0);

  private static final String HBASE_SERVICE = "HBASE";
  private static final String HBASE_MASTER_ROLE = "MASTER";
  private static final String HBASE_MASTER_UI_READONLY = "hbase_master_ui_readonly";

  private static final String KAFKA_SERVICE = "KAFKA";

  /**
   * The constant name is spelled KAFKA_ZOOKEPER_ROOT; tests refer to it under that spelling.
   */
  @VisibleForTesting
  static final String KAFKA_ZOOKEPER_ROOT = "zookeeper.chroot";

  @VisibleForTesting
  static final String REV_MSG = "Keep parameters at pre-7.0 upgrade values.";

  /**
   * Each entry is limited to a release range: the HBase setting from CDH7 onward, the Kafka
   * setting from CDH5 onward.
   */
  private static final Multimap<String, DefaultValueInfo> CONFIGS_TO_PRESERVE =
      ImmutableMultimap.<String, DefaultValueInfo>builder()
          // HBase master UI read-only, kept at false
          .put(HBASE_SERVICE, new DefaultValueInfo(
              ImmutableMap.<String, Map<String, Object>>builder()
                  .put(HBASE_MASTER_ROLE,
                      ImmutableMap.of(HBASE_MASTER_UI_READONLY, (Object) false))
                  .build(), SERVICE_VERSIONS_SINCE_CDH7))
          // Kafka ZooKeeper root, kept at ""; a null role type is used since ImmutableMap rejects null keys
          .put(KAFKA_SERVICE, new DefaultValueInfo(new HashMap<String,
              Map<String, Object>>() {
            {
              // A HashMap is needed here because ImmutableMap rejects null keys; the null role
              // type marks a Kafka setting with no role type, kept at the empty string.
              put(null, ImmutableMap.of(KAFKA_ZOOKEPER_ROOT, (Object) ""));
            }
          }, SERVICE_VERSIONS_SINCE_CDH5))
          .build();

  /**
   * Registered for 7.0.0; the base class applies these values using REV_MSG.
   */
  public PreserveDefaultValuesAutoUpgradeHandler70() {
    super(CONFIGS_TO_PRESERVE, REV_MSG);
  }
}
