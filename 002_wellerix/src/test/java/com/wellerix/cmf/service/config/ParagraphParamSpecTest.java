/*
 * Checks how ParagraphParamSpec's builder turns defaults into a range map from Release to String.
 * It covers a literal default, a classpath JSON resource stored as its text, per-release resources
 * keyed by closed-open ranges, and the rejection of mixing literal and resource defaults.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Range;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests whether the ParagraphParamSpec works as expected.
 */
public class ParagraphParamSpecTest {

  @Test
  public void testDefaultValues() {
    ParagraphParamSpec p = ParagraphParamSpec.builder()
        .i18nKeyPrefix("foo")
        .templateName("foo")
        .defaultValue("someDefault")
        .build();
    // A default given without a range ends up as exactly one map entry, and getOnlyElement throws
    // if there were zero or several.
    String defaultValue = Iterables.getOnlyElement(
        p.getDefaultValues().asMapOfRanges().values());
    Assert.assertEquals(defaultValue, "someDefault");
  }

  @Test
  public void testDefaultValuesFromResources() {
    // Builds "/navigator-audit-trackers/hdfs-default.json"; the spec stores the file's contents
    // rather than the path, so the expectation loads the same file for comparison.
    String defaultPath = String.format("%s/%s-default.json",
        "/navigator-audit-trackers", "HDFS".
            toLowerCase());
    ParagraphParamSpec p = ParagraphParamSpec.builder()
        .i18nKeyPrefix("foo")
        .templateName("foo")
        .defaultValueResource(defaultPath)
        .build();
    String defaultValue = Iterables.getOnlyElement(
        p.getDefaultValues().asMapOfRanges().values());

    Assert.assertNotNull(defaultValue);
    Assert.assertEquals(ConfigGeneratorHelpers.loadFileToString(defaultPath), defaultValue);
  }

  @Test
  public void testVersionSpecificDefaultValue() {
    String defaultPathVersion1 = String.format("%s/%s-default.json",
        "/navigator-audit-trackers", "HDFS".
            toLowerCase());
    String defaultPathVersion2 = String.format("%s/%s-default.json",
        "/navigator-audit-filters", "HDFS".
            toLowerCase());

    // The closed-open ranges [1,2) and [2,3) are adjacent and do not overlap, so release 1 maps to
    // the trackers file, release 2 maps to the filters file, and release 3 falls outside both.
    ParagraphParamSpec p = ParagraphParamSpec.builder()
        .i18nKeyPrefix("foo")
        .templateName("foo")
        .defaultValueResource(ImmutableRangeMap.<Release, String>builder()
            .put(Range.closedOpen(CdhReleases.of(1), CdhReleases.of(2)), defaultPathVersion1)
            .put(Range.closedOpen(CdhReleases.of(2), CdhReleases.of(3)), defaultPathVersion2)
            .build())
        .build();

    // Two entries show that each range kept its own resource.
    Assert.assertEquals(2, p.getDefaultValues().asMapOfRanges().size());
    Assert.assertEquals(ConfigGeneratorHelpers.loadFileToString(defaultPathVersion1),
        p.getDefaultValues().get(CdhReleases.of(1)));
    Assert.assertEquals(ConfigGeneratorHelpers.loadFileToString(defaultPathVersion2),
        p.getDefaultValues().get(CdhReleases.of(2)));
  }

  /**
   * The resource covers [1,2) and the literal covers [2,3), which do not overlap, yet the chain is
   * expected to throw IllegalArgumentException, so the two kinds cannot be mixed even across
   * distinct ranges.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testMixDefaultValueAndResource() {
    ParagraphParamSpec.builder()
        .i18nKeyPrefix("foo")
        .templateName("foo")
        .defaultValueResource("foo", Range.closedOpen(CdhReleases.of(1),
            CdhReleases.of(2)))
        .defaultValue("foo", Range.closedOpen(CdhReleases.of(2),
            CdhReleases.of(3)))
        .build();
  }
}
