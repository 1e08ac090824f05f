package com.wellerix.cmf.version;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

/**
 * Helpers that map between major versions and releases.
 */
public final class ReleaseUtils {
  private ReleaseUtils() {
  }

  /** The first CDH release of the given major version, e.g. CDH 5.0.0 for 5. */
  public static Release getReleaseForMajorVersion(long majorVersion) {
    return CdhReleases.of(majorVersion, 0L, 0L);
  }

  /**
   * The supported major CDH releases (see {@link CdhReleases#MAJOR_SUPPORTED}) of which some
   * release lies in the range, and {@link CmReleases#MGMT} when the range holds it.
   */
  public static ImmutableSet<Release> getMajorReleasesInRange(Range<Release> range) {
    ImmutableSet.Builder<Release> b = ImmutableSet.builder();
    for (Release r : CdhReleases.MAJOR_SUPPORTED) {
      Range<Release> major = Range.closedOpen(r, r.nextMajorRelease());
      if (range.isConnected(major) && !range.intersection(major).isEmpty()) {
        b.add(r);
      }
    }
    if (range.contains(CmReleases.MGMT)) {
      b.add(CmReleases.MGMT);
    }
    return b.build();
  }
}
