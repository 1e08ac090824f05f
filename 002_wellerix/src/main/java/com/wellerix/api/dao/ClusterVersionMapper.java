/*
 * Converts between API cluster version enum values and release objects in both directions.
 * getCDHRelease prefers the cluster's full version string, parsed as a CDH release, and falls back
 * to mapping the coarse enum. map(long) turns a major version number back into the enum and logs a
 * throttled warning for 5 and 6 when the feature is unavailable to the caller. Unknown inputs
 * raise IllegalArgumentException.
 */
package com.wellerix.api.dao;

import com.wellerix.api.ApiFeature;
import com.wellerix.api.ApiVersionContext;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterVersion;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.cmf.FeatureManager;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A set of utility methods mapping between the API model's cluster versions
 * and CDH releases.
 */
public class ClusterVersionMapper {
  private static final Logger LOG =
      LoggerFactory.getLogger(ClusterVersionMapper.class);
  /**
   * Wraps LOG with a 30-minute duration so the repeated client warnings below are throttled.
   */
  private static final ThrottlingLogger TLOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(30));

  public static Release getCDHRelease(ApiCluster cluster, FeatureManager fm) {
    // With no full version, only the coarse enum is known, so the result is the representative
    // release picked by map, e.g. CDH5 yields the oldest supported release.
    if (cluster.getFullVersion() == null) {
      return map(cluster.getVersion(), fm);
    }
    return Release.parse("CDH", cluster.getFullVersion());
  }

  public static Release map(ApiClusterVersion apiVersion,
      FeatureManager fm) {
    switch (apiVersion) {
    case CDH3:
      return CdhReleases.CDH3_0_0;
    case CDH4:
      return CdhReleases.LATEST_CDH4_RELEASE;
    case CDH5:
      return CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE;
    case CDH6:
      return CdhReleases.CDH6_0_0;
    case CDH7:
      return CdhReleases.CDH7_0_0;
    // CDH3u4X maps to release -3 only while the feature is on. Otherwise control breaks out to the
    // exception, as it does for any enum value not listed.
    case CDH3u4X:
      // Only available when the CDH3U4X feature is enabled.
      if (fm.hasFeature(ProductState.Feature.CDH3U4X)) {
        return CdhReleases.of(-3L);
      }
      break;
    default:
      break;
    }
    throw new IllegalArgumentException("Unknown cluster version " + apiVersion);
  }

  /**
   * Inverse direction, e.g. 7 gives CDH7, -3 gives CDH3u4X and 8 throws.
   */
  public static ApiClusterVersion map(long version) {
    if (version == 3L) {
      return ApiClusterVersion.CDH3;
    } else if (version == -3L) {
      return ApiClusterVersion.CDH3u4X;
    } else if (version == 4L) {
      return ApiClusterVersion.CDH4;
    } else if (version == 5L) {
      // The warning does not stop the mapping. It reports the caller's API version and the minimum
      // version carrying the feature.
      if (!ApiFeature.CDH5_SUPPORT.isAvailable()) {
        TLOG.warn(String.format("Returning a CDH 5 version to an API v%d client that may not support CDH 5. The client may hit a serialization error. Please upgrade the client to use API v%d",
            ApiVersionContext.getVersion(), ApiFeature.CDH5_SUPPORT.getMinVersion()));
      }
      return ApiClusterVersion.CDH5;
    } else if (version == 6L) {
      if (!ApiFeature.CDH5_SUPPORT.isAvailable()) {
        TLOG.warn(String.format("Returning a CDH 6 or higher version to an API v%d client that may not support CDH 6. The client may hit a serialization error. Please upgrade the client to use API v%d",
            ApiVersionContext.getVersion(), ApiFeature.CDH5_SUPPORT.getMinVersion()));
      }
      return ApiClusterVersion.CDH6;
    } else if (version == 7L) {
      return ApiClusterVersion.CDH7;
    } else {
      throw new IllegalArgumentException("Unknown cluster version " + version);
    }
  }

}
