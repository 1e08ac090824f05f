package com.wellerix.cmf;

import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.descriptors.CompatibilityDescriptor;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Range;

/**
 * Turns the CDH versions that a service descriptor declares itself compatible with into a range
 * of releases.
 */
public final class CompatibilityDescriptorUtil {
  private CompatibilityDescriptorUtil() {
  }

  /**
   * The releases from the declared minimum (inclusive) to the declared maximum, within the
   * supported ones. A missing minimum is the lower end of {@code supported}; a missing maximum is
   * open up to the first unreleased major version. A maximum of a bare major version ("6")
   * includes all of that major version; any other maximum is exclusive.
   *
   * @throws IllegalArgumentException if a version can't be parsed, the minimum is above the
   *         maximum, or the range does not lie within {@code supported}
   */
  public static Range<Release> getCompatibleCDHVersions(Range<Release> supported,
      CompatibilityDescriptor compatibility) {
    CompatibilityDescriptor.VersionRange declared =
        compatibility == null ? null : compatibility.getCdhVersion();
    String min = declared == null ? null : declared.getMin();
    String max = declared == null ? null : declared.getMax();

    Release lower = Strings.isNullOrEmpty(min)
        ? supported.lowerEndpoint()
        : Release.parse(CdhReleases.PRODUCT, min.trim());
    Release upper;
    if (Strings.isNullOrEmpty(max)) {
      upper = Constants.SERVICE_CDH_UNRELEASED_VERSION;
    } else {
      upper = Release.parse(CdhReleases.PRODUCT, max.trim());
      if (!max.contains(".")) {
        upper = upper.nextMajorRelease();
      }
    }
    Preconditions.checkArgument(lower.compareTo(upper) <= 0,
        "Invalid CDH version range: min %s is above max %s", min, max);
    Range<Release> range = Range.closedOpen(lower, upper);
    Preconditions.checkArgument(supported.encloses(range),
        "CDH version range %s is not within the supported %s", range, supported);
    return range;
  }
}
