/*
 * Checks how StringEnumParamSpec is built and validated when a value must come from a set of
 * strings. Both the allowed set and the default may be one value for every release or a RangeMap
 * keyed by release range. Each test chains the builder and then either checks values with
 * assertValid/assertInvalid against the shared ServiceHandlerRegistry, or expects build() to throw
 * IllegalArgumentException for an inconsistent combination. Every test runs inside an application
 * context that before() starts and after() tears down.
 */
package com.wellerix.cmf.service.config;

import static com.wellerix.cmf.service.config.ParamSpecTestUtils.assertInvalid;
import static com.wellerix.cmf.service.config.ParamSpecTestUtils.assertValid;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.web.cmf.AppContextTestUtil;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;

import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StringEnumParamSpecTest {
  private static final ServiceHandlerRegistry SHR =
      new ServiceHandlerRegistry();
  /**
   * Release 1 inclusive to release 2 exclusive. With VERSION_2_RANGE (2 to 3) it tiles [1,3) with
   * no gap and no overlap, so the two-entry maps built below are contiguous.
   */
  private static final Range<Release> VERSION_1_RANGE =
      Range.closedOpen(CdhReleases.of(1), CdhReleases.of(2));
  private static final Range<Release> VERSION_2_RANGE =
      Range.closedOpen(CdhReleases.of(2), CdhReleases.of(3));
  /**
   * Joins the lower end of the first range to the upper end of the second to give [1,3), exactly
   * the span covered by makeVersionOneAndTwoMap.
   */
  private static final Range<Release> VERSION_BOTH_RANGE =
      Range.closedOpen(
          VERSION_1_RANGE.lowerEndpoint(), VERSION_2_RANGE.upperEndpoint());


  /**
   * x1 and x2 share only "A", so "A" is the one default legal in both release ranges, while "B",
   * "C" and "X" each belong to only one set.
   */
  private final Set<String> x1 = ImmutableSet.of("A", "B", "C");
  private final Set<String> x2 = ImmutableSet.of("A", "X");
  private AppContextTestUtil util = new AppContextTestUtil();

  /**
   * The context and param-spec beans must exist before any spec is built or validated. after()
   * undoes this so state does not carry over from one test to the next.
   */
  @Before
  public void before() {
    util.before();
    util.addParamSpecBeans();
  }

  @After
  public void after() {
    util.after();
  }

  @Test
  public void testValid() {
    StringEnumParamSpec p =
        StringEnumParamSpec.builder()
            .displayNameKey("x")
            .descriptionKey("x")
            .templateName("x")
            .defaultValue("A")
            .validValues(x1)
            .build();

    assertValid(SHR, p, "A");
  }

  @Test
  public void testValidNoDefault() {
    StringEnumParamSpec p =
        StringEnumParamSpec.builder()
            .displayNameKey("x")
            .descriptionKey("x")
            .templateName("x")
            .validValues(x1)
            .build();

    assertValid(SHR, p, "C");
    // With no default set, a null value also passes validation.
    assertValid(SHR, p, null);
  }

  @Test
  public void testInvalid() {
    StringEnumParamSpec p =
        StringEnumParamSpec.builder()
            .displayNameKey("x")
            .descriptionKey("x")
            .templateName("x")
            .validValues(x1)
            .defaultValue("A")
            .build();

    // "Z" is not in x1, so validation must fail.
    assertInvalid(SHR, p, "Z", null);
  }

  @Test
  public void testVersionedValid() {
    // There are three versioned shapes here. p1 versions only the valid set, and p2 versions only
    // the default ("A" for range 1, "B" for range 2, both in x1). p3 versions both, and each
    // default comes from its own range's set ("A" in x1, "X" in x2).
    StringEnumParamSpec p1 =
        StringEnumParamSpec.builder()
            .displayNameKey("x")
            .descriptionKey("x")
            .templateName("x")
            .defaultValue("A")
            .supportedVersions(VERSION_BOTH_RANGE)
            .validValues(makeVersionOneAndTwoMap(x1, x2))
            .build();

    StringEnumParamSpec p2 =
        StringEnumParamSpec.builder()
            .displayNameKey("x")
            .descriptionKey("x")
            .templateName("x")
            .supportedVersions(VERSION_BOTH_RANGE)
            .defaultValue(makeVersionOneAndTwoMap("A", "B"))
            .validValues(x1)
            .build();

    StringEnumParamSpec p3 =
        StringEnumParamSpec.builder()
            .displayNameKey("x")
            .descriptionKey("x")
            .templateName("x")
            .supportedVersions(VERSION_BOTH_RANGE)
            .defaultValue(makeVersionOneAndTwoMap("A", "X"))
            .validValues(makeVersionOneAndTwoMap(x1, x2))
            .build();

    // "B" is in x1, the set in force for release range 1 in all three specs, and each of them
    // accepts it.
    assertValid(SHR, p1, "B");
    assertValid(SHR, p2, "B");
    assertValid(SHR, p3, "B");
  }

  @Test
  public void testVersionedValidNoDefault() {
    StringEnumParamSpec p =
        StringEnumParamSpec.builder()
            .displayNameKey("x")
            .descriptionKey("x")
            .templateName("x")
            .supportedVersions(VERSION_BOTH_RANGE)
            .validValues(makeVersionOneAndTwoMap(x1, x2))
            .build();

    // "C" belongs only to x1, the release-1 set, and passes with no default set.
    assertValid(SHR, p, "C");
  }

  @Test
  public void testVersionedInvalid() {
    StringEnumParamSpec p =
        StringEnumParamSpec.builder()
            .displayNameKey("x")
            .descriptionKey("x")
            .templateName("x")
            .defaultValue("A")
            .supportedVersions(VERSION_BOTH_RANGE)
            .validValues(makeVersionOneAndTwoMap(x1, x2))
            .build();

    // "Z" is in neither x1 nor x2, so it is rejected.
    assertInvalid(SHR, p, "Z", null);
  }

  /**
   * The release-2 default "Y" is not in x2, and no supportedVersions are set, so build() is
   * expected to throw.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testIllegal_Versioned_Versioned() {
    StringEnumParamSpec.builder()
        .displayNameKey("x")
        .descriptionKey("x")
        .templateName("x")
        .defaultValue(makeVersionOneAndTwoMap("A", "Y"))
        .validValues(makeVersionOneAndTwoMap(x1, x2))
        .build();
  }

  /**
   * "X" is in x2 but not in x1, so as a default for every release it is illegal in range 1, and
   * build() must throw.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testIllegal_ALL_Versioned() {
    StringEnumParamSpec.builder()
        .displayNameKey("x")
        .descriptionKey("x")
        .templateName("x")
        .defaultValue("X")
        .validValues(makeVersionOneAndTwoMap(x1, x2))
        .build();
  }

  /**
   * The release-2 default "Y" is not in the single valid set x1.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testIllegal_Versioned_ALL() {
    StringEnumParamSpec.builder()
        .displayNameKey("x")
        .descriptionKey("x")
        .templateName("x")
        .defaultValue(makeVersionOneAndTwoMap("A", "Y"))
        .validValues(x1)
        .build();
  }

  /**
   * This is the unversioned case: the default "Y" is outside x1.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testIllegal_ALL_ALL() {
    StringEnumParamSpec.builder()
        .displayNameKey("x")
        .descriptionKey("x")
        .templateName("x")
        .defaultValue("Y")
        .validValues(x1)
        .build();
  }

  /**
   * Crosses two supported-version shapes (one span, or the same span split in two) with three
   * valid-value maps (all releases, the whole span, or per range). Each of the six builds must
   * succeed, even where the map's ranges are split differently from the supported ranges.
   */
  @Test
  public void testValidValuesWithSupportedVersions() {
    List<Set<Range<Release>>> supportedRangesToTest =
        ImmutableList.of(
            ImmutableSet.of(VERSION_BOTH_RANGE),
            ImmutableSet.of(VERSION_1_RANGE, VERSION_2_RANGE));
    List<RangeMap<Release, Set<String>>> validValuesToTest =
        ImmutableList.of(
            ImmutableRangeMap.of(Range.<Release>all(), x1),
            ImmutableRangeMap.of(VERSION_BOTH_RANGE, x1),
            makeVersionOneAndTwoMap(x1, x2));

    for (Set<Range<Release>> supportedRangeSet : supportedRangesToTest) {
      for (RangeMap<Release, Set<String>> validValues : validValuesToTest) {
        basicBuilder()
            .supportedVersions(supportedRangeSet)
            .validValues(validValues)
            .required(true)
            .build();
      }
    }
  }

  /**
   * An empty valid-value set makes build() throw.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testEmptyValidValues() {
    basicBuilder().validValues(ImmutableSet.<String>of()).build();
  }

  /**
   * Versioned valid values with no supportedVersions set make build() throw.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testVersionedValidWithAllVersionsSupported() {
    basicBuilder().validValues(makeVersionOneAndTwoMap(x1, x2)).build();
  }

  /**
   * The valid values cover only [2,3), which leaves release range 1 of the supported span [1,3)
   * uncovered, so build() throws.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testGapInValidValues() {
    basicBuilder()
        .supportedVersions(VERSION_BOTH_RANGE)
        .validValues(ImmutableRangeMap.of(VERSION_2_RANGE, x1))
        .build();
  }

  /**
   * Sets only the three keys every spec here needs, so each caller adds just the fields under
   * test.
   */
  private static StringEnumParamSpec.Builder<?> basicBuilder() {
    return StringEnumParamSpec.builder()
        .displayNameKey("x")
        .descriptionKey("x")
        .templateName("x");
  }

  /**
   * Maps VERSION_1_RANGE to val1 and VERSION_2_RANGE to val2. The type parameter lets the same
   * helper build both valid-value sets and defaults, and ImmutableRangeMap's builder accepts the
   * two ranges because they do not overlap.
   */
  private static <T> RangeMap<Release, T> makeVersionOneAndTwoMap(
      T val1, T val2) {
    return ImmutableRangeMap.<Release, T>builder()
        .put(VERSION_1_RANGE, val1)
        .put(VERSION_2_RANGE, val2)
        .build();
  }
}
