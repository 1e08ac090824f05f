/*
 * Holds, as shared constants, the DualThreshold relation used by each named role health test. Of
 * its fourteen constants, four use CRITICAL_LESS: certificate expiry, heap dump directory free
 * space, log directory free space and role type health. The other ten use CRITICAL_MORE.
 */
package com.wellerix.cmon.kaiser;

/**
 * Names of the parameters of the health tests that every role has, and their default thresholds (-1
 * is "any",
 * -2 is "never"; tolerances and windows in minutes) and relations.
 */
public class ThresholdConstants {

  /**
   * The relations are plain shared references. Changing one here changes it for every test that
   * reads this constant, and no other constant in the class depends on it.
   */
  public static final DualThreshold.Relation CERTIFICATE_EXPIRY_RELATION =
      DualThreshold.Relation.CRITICAL_LESS;

  public static final DualThreshold.Relation FILE_DESCRIPTOR_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;

  public static final DualThreshold.Relation GC_DURATION_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;

  public static final DualThreshold.Relation HEAP_DUMP_DIRECTORY_FREE_SPACE_RELATION =
      DualThreshold.Relation.CRITICAL_LESS;

  public static final DualThreshold.Relation HEAP_SIZE_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;

  public static final DualThreshold.Relation KDC_AVAILABILITY_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;

  public static final DualThreshold.Relation LDAP_AVAILABILITY_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;

  public static final DualThreshold.Relation LOG_DIRECTORY_FREE_SPACE_RELATION =
      DualThreshold.Relation.CRITICAL_LESS;

  public static final DualThreshold.Relation MEMORY_SWAPPING_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;

  public static final DualThreshold.Relation MEM_RSS_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;

  public static final DualThreshold.Relation PAUSE_DURATION_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;

  public static final DualThreshold.Relation ROLE_TYPE_HEALTHY_RELATION =
      DualThreshold.Relation.CRITICAL_LESS;

  public static final DualThreshold.Relation UNEXPECTED_EXITS_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;

  public static final DualThreshold.Relation WEB_METRIC_COLLECTION_DURATION_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;

  /**
   * The private constructor keeps the class a holder of constants: it is never instantiated, and
   * its fields are read statically.
   */
  private ThresholdConstants() {
  }
}
