/*
 * Checks how Release values are parsed from product and version text, compared, rounded and
 * grouped into Guava ranges, and how ReleaseRangeMap resolves a release against the ranges it
 * holds. The two tests share no state. Each builds its releases through Release.parse, Release.of
 * or the constants of CdhReleases and CmReleases.
 */
package com.wellerix.cmf.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.Constants;
import com.google.common.collect.Range;

import org.junit.Test;

public class ReleaseTest {

  @Test
  public void testParseAndOrder() {
    // The two-argument form takes the product apart from a parcel-style version. roundOff drops
    // the build suffix, so 4.4.0-1.cdh4.4.0.p0.39 compares equal to CDH 4.4.0.
    Release parcel = Release.parse("CDH", "4.4.0-1.cdh4.4.0.p0.39");
    assertEquals(4, parcel.major());
    assertEquals(4, parcel.minor());
    assertEquals(CdhReleases.CDH4_4_0, parcel.roundOff());
    assertTrue(parcel.atLeast(CdhReleases.CDH4_4_0));
    assertTrue(parcel.lessThan(CdhReleases.CDH4_5_0));
    // numeric parts compare as numbers, missing parts as zero, product names ignore case
    assertEquals(Release.parse("cdh 5.10"), CdhReleases.CDH5_10_0);
    // Compared as text, 10 would sort before 9; compared as numbers, 5.9 is below 5.10.
    assertTrue(CdhReleases.CDH5_9_0.lessThan(CdhReleases.CDH5_10_0));
    assertEquals(VersionString.of("4.2.0"), VersionString.of("4.02.0"));
    // a snapshot comes before its release
    assertTrue(Release.parse("CM 5.14.0-SNAPSHOT").lessThan(Release.of("CM", 5, 14, 0)));
    assertEquals("CDH 5.4", CdhReleases.CDH5_4_1.roundDownMinor().getProduct() + " "
        + CdhReleases.CDH5_4_1.majorMinor());
  }

  @Test(expected = IllegalArgumentException.class)
  public void testParseRejectsReleaseWithoutProduct() {
    // With a single argument the product must come before the version, so text with no product
    // part is refused.
    Release.parse("foo1");
  }

  @Test
  public void testRanges() {
    assertEquals(Range.closedOpen(Release.parse("CDH 5.0.0"), Release.parse("CDH 6")),
        Constants.SERVICE_CDH5_VERSION_RANGE);
    assertTrue(Constants.SERVICE_VERSIONS_SINCE_CDPDC7_1.contains(CdhReleases.CDH7_1_4));
    assertFalse(Constants.SERVICE_VERSIONS_SINCE_CDPDC7_1.contains(CdhReleases.CDH7_0_3));
    assertTrue(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH6_0_0.contains(
        Release.parse("CDH", "5.16.2-1.cdh5.16.2.p0.8")));
    // the management pseudo-release, as written in stored ranges, lies outside every CDH range
    assertEquals(CmReleases.MGMT, Release.parse(CmReleases.MGMT.toString()));
    assertFalse(Constants.SUPPORTED_CDH_RANGE.contains(CmReleases.MGMT));
    assertFalse(Constants.SERVICE_VERSIONS_SINCE_CDH5.contains(CmReleases.MGMT));
    assertTrue(Constants.SERVICE_VERSION_ENTERPRISE.contains(CmReleases.MGMT));
    ReleaseRangeMap<String> map = ReleaseRangeMap.of(Constants.SERVICE_CDH5_VERSION_RANGE, "a");
    map.put(Constants.SERVICE_CDH6_VERSION_RANGE, "b");
    assertEquals("b", map.get(CdhReleases.CDH6_3_3));
    assertNull(map.get(CmReleases.MGMT));
    // This holds because the CDH5 and CDH6 entries together span 5.7 up to 7.0 with no gap. The
    // supported range reaches past what both entries span.
    assertTrue(map.covers(Range.closedOpen(CdhReleases.CDH5_7_0, CdhReleases.CDH7_0_0)));
    assertFalse(map.covers(Constants.SUPPORTED_CDH_RANGE));
  }
}
