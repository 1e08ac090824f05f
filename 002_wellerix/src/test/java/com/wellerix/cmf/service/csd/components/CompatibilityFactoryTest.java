/*
 * Tests CompatibilityFactory.getCompatibleCDHVersions, which turns a descriptor's min and max CDH
 * version strings into a closed-open Range of Release. createDescriptor builds a Mockito
 * descriptor returning the given strings, and helperTestRanges compares the factory's range with
 * the expected one. Non-numeric input, a min above the max, or a min below 5 must raise
 * IllegalArgumentException.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.descriptors.CompatibilityDescriptor;
import com.google.common.collect.Range;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class CompatibilityFactoryTest {

  private CompatibilityFactory factory;

  /**
   * Exclusive upper bound expected whenever max is null or empty.
   */
  private static final long CDH_MAX_VERSION = 8L;

  @Before
  public void setup() {
    factory = new CompatibilityFactory();
  }

  private CompatibilityDescriptor createDescriptor(String min, String max) {
    CompatibilityDescriptor descriptor = Mockito.mock(CompatibilityDescriptor.class);
    CompatibilityDescriptor.VersionRange range =
        Mockito.mock(CompatibilityDescriptor.VersionRange.class);
    Mockito.when(range.getMax()).thenReturn(max);
    Mockito.when(range.getMin()).thenReturn(min);
    Mockito.when(descriptor.getCdhVersion()).thenReturn(range);
    return descriptor;
  }

  @Test
  public void testGetCompatableCDHVersionsValid() {
    // Worked examples: max "6" gives an exclusive bound of 7, so all of 6.x is included, but
    // "6.1.1" is used as is; a missing min becomes 5 and a missing max becomes 8.
    helperTestRanges("5", "6",
        Range.closedOpen(CdhReleases.of(5), CdhReleases.of(7)));
    helperTestRanges("5.1", "6.1.1",
        Range.closedOpen(CdhReleases.of(5,1), CdhReleases.of(6,1,1)));
    helperTestRanges("5.1", null,
        Range.closedOpen(CdhReleases.of(5,1), CdhReleases.of(CDH_MAX_VERSION)));
    helperTestRanges(null, "5",
        Range.closedOpen(CdhReleases.of(5), CdhReleases.of(6)));
    helperTestRanges(null, null,
        Range.closedOpen(CdhReleases.of(5), CdhReleases.of(CDH_MAX_VERSION)));
    // Empty strings are expected to behave exactly like null bounds.
    helperTestRanges("", "",
        Range.closedOpen(CdhReleases.of(5), CdhReleases.of(CDH_MAX_VERSION)));
  }

  @Test(expected = IllegalArgumentException.class)
  public void testGetCompatibleCDHVersionsNonNumeric() {
    helperTestRanges("d", "5", null);
  }

  @Test(expected = IllegalArgumentException.class)
  public void testGetCompatibleCDHVersionsBadRange() {
    // A min above the max is rejected.
    helperTestRanges("5", "3", null);
  }

  @Test(expected = IllegalArgumentException.class)
  public void testGetCompatibleCDHVersionsNotEnclosed() {
    // A min of 4 falls below the lowest expected bound of 5 and is rejected.
    helperTestRanges("4", "6", null);
  }

  private void helperTestRanges(String min, String max,
      Range<Release> expected) {
    CompatibilityDescriptor descriptor = createDescriptor(min, max);
    Range<Release> versions = factory.getCompatibleCDHVersions(descriptor);
    Assert.assertEquals(expected, versions);
  }
}
