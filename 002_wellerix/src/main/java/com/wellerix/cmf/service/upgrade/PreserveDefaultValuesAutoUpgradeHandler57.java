/*
 * Registers the HDFS heap sizes to keep for version 5.7: 1 GiB for the NameNode and the
 * SecondaryNameNode, and 256 MiB for the JournalNode. The values sit in one multimap keyed by
 * service type, whose DefaultValueInfo maps role type to parameter name to value. The map and
 * REV_MSG are passed to the abstract handler's constructor.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.Map;

/**
 * This class preserves pre-5.7 defaults of the HDFS heap properties.
 * The rev is not restricted to any particular service version.
 */
@RegisteredVersion(value = "5.7")
public class PreserveDefaultValuesAutoUpgradeHandler57
    extends AbstractPreserveDefaultValuesAutoUpgradeHandler {

  @VisibleForTesting
  static final String REV_MSG = "Keep heap parameters at pre-5.7 upgrade values.";
  @VisibleForTesting
  static final String NAMENODE_HEAPSIZE_TEMPLATE_NAME = "namenode_java_heapsize";
  @VisibleForTesting
  static final String SECONDARY_NAMENODE_HEAPSIZE_TEMPLATE_NAME = "secondary_namenode_java_heapsize";
  @VisibleForTesting
  static final String JOURNALNODE_HEAPSIZE_TEMPLATE_NAME = "journalNode_java_heapsize";

  /**
   * These constants are public, unlike the constants in the other handlers here, so other code can
   * use these service and role type strings.
   */
  public static final String SERVICE_TYPE_HDFS = "HDFS";
  public static final String ROLE_TYPE_NAMENODE = "NAMENODE";
  public static final String ROLE_TYPE_JOURNALNODE = "JOURNALNODE";
  public static final String ROLE_TYPE_SECONDARYNAMENODE = "SECONDARYNAMENODE";
  /**
   * This equals 256 × 1024 × 1024 bytes, so the heap values are given in bytes, like ONE_GIGABYTE.
   */
  public static final long TWO_HUNDRED_FIFTY_SIX_MEGABYTES = 268435456L;
  /**
   * The operands are long literals, so 1024 × 1024 × 1024 = 1073741824 is computed in long
   * arithmetic.
   */
  public static final long ONE_GIGABYTE = 1024L * 1024 * 1024;

  /**
   * Identify config settings to preserve, keyed by service type and then role type.
   */
  private static final Multimap<String, DefaultValueInfo> CONFIG_PROPERTIES_TO_PRESERVE = ImmutableMultimap.<String, DefaultValueInfo>
      builder()
      // We need to preserve the NameNode, SecondaryNameNode and JournalNode heap sizes
      .put(SERVICE_TYPE_HDFS,
          new DefaultValueInfo(
              ImmutableMap.<String, Map<String, Object>>builder()
                  .put(ROLE_TYPE_NAMENODE, ImmutableMap.of(NAMENODE_HEAPSIZE_TEMPLATE_NAME, (Object) ONE_GIGABYTE))
                  .put(ROLE_TYPE_SECONDARYNAMENODE, ImmutableMap.of(SECONDARY_NAMENODE_HEAPSIZE_TEMPLATE_NAME, (Object) ONE_GIGABYTE))
                  .put(ROLE_TYPE_JOURNALNODE, ImmutableMap.of(JOURNALNODE_HEAPSIZE_TEMPLATE_NAME, (Object) TWO_HUNDRED_FIFTY_SIX_MEGABYTES))
                  .build()))
      .build();

  /**
   * The single DefaultValueInfo is built without a version range, whereas the 5.10 and 7.0
   * handlers pass a Range of releases.
   */
  public PreserveDefaultValuesAutoUpgradeHandler57() {
    // Every instance passes the same static, immutable map, so all instances keep the same three
    // values.
    super(CONFIG_PROPERTIES_TO_PRESERVE, REV_MSG);
  }
}
