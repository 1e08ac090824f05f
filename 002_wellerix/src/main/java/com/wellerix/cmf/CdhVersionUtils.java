package com.wellerix.cmf;

import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Range;

import java.util.Map;

/**
 * The short version names that metric sources and views were keyed by before release ranges
 * ("cdh5", "enterprise" for the management services), and their major versions and ranges.
 */
public final class CdhVersionUtils {
  /** The name of the management services' version. */
  private static final String ENTERPRISE = "enterprise";
  /** The major version that stands for the management services. */
  private static final long MGMT_VERSION = CmReleases.MGMT.major();

  /** Short version name to major version. */
  public static final ImmutableMap<String, Long> VERSIONS = ImmutableMap.<String, Long>builder()
      .put("cdh3u4x", -3L)
      .put("cdh3", 3L)
      .put("cdh4", 4L)
      .put("cdh5", 5L)
      .put("cdh6", 6L)
      .put("cdh7", 7L)
      .put(ENTERPRISE, MGMT_VERSION)
      .build();

  /** Short version name to the range of releases it stands for. */
  public static final ImmutableMap<String, Range<Release>> RELEASE_VERSION_STRING_EQUIVALENT =
      ImmutableMap.<String, Range<Release>>builder()
      .put("cdh3u4x", Constants.SERVICE_CDH3U4X_VERSION_RANGE)
      .put("cdh3", Constants.SERVICE_CDH3_VERSION_RANGE)
      .put("cdh4", Constants.SERVICE_CDH4_VERSION_RANGE)
      .put("cdh5", Constants.SERVICE_CDH5_VERSION_RANGE)
      .put("cdh6", Constants.SERVICE_CDH6_VERSION_RANGE)
      .put("cdh7", Constants.SERVICE_CDH7_VERSION_RANGE)
      .put(ENTERPRISE, Constants.SERVICE_VERSION_ENTERPRISE)
      .build();

  private CdhVersionUtils() {
  }

  /**
   * The short name of the release's version, e.g. "cdh5" for CDH 5.4.0 and "enterprise" for the
   * management services; the release written out if it has no short name.
   */
  public static String prettyVersionSafe(Release release) {
    for (Map.Entry<String, Range<Release>> e : RELEASE_VERSION_STRING_EQUIVALENT.entrySet()) {
      if (e.getValue().contains(release)) {
        return e.getKey();
      }
    }
    return String.valueOf(release);
  }

  /**
   * The major version whose views and metrics a service of this type and release uses: the
   * management services' for MGMT (and any release of the manager itself), else the release's.
   */
  public static long getEffectiveVersionForMetrics(String serviceType, Release release) {
    if ("MGMT".equals(serviceType)
        || (release != null && Release.sameProduct(release.getProduct(), CmReleases.PRODUCT))) {
      return MGMT_VERSION;
    }
    return release.major();
  }
}
