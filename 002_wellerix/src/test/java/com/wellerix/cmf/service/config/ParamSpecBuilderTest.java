/*
 * Tests the param spec builders: required-argument checks, i18n message lookup, version support
 * with per-version property names, role-type emission, config-file rendering and versioned
 * defaults. The version tests build a spec, then pass it with two expected range maps to
 * paramVersionSupportAsserts. That helper probes one release per major version from CDH3 onward
 * and checks support and property name against those maps.
 */
package com.wellerix.cmf.service.config;

import static com.wellerix.cmf.Constants.SERVICE_ALL_VERSIONS_RANGE;
import static com.wellerix.cmf.Constants.SERVICE_CDH3_VERSION_RANGE;
import static com.wellerix.cmf.Constants.SERVICE_CDH4_VERSION_RANGE;
import static com.wellerix.cmf.Constants.SERVICE_MAJOR_VERSIONS_SINCE_CDH3;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.service.config.PathParamSpec.PathType;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.junit.Test;

public class ParamSpecBuilderTest {

  /**
   * Closed-open from CDH3_0_0 to CDH5_0_0, so it covers every release from 3.0.0 up to but not
   * including 5.0.0. One range can then stand for the expected result of specs supported on both
   * the CDH3 and CDH4 ranges.
   */
  private static final Range<Release> CDH3_AND_4_RANGE =
      Range.closedOpen(CdhReleases.CDH3_0_0, CdhReleases.CDH5_0_0);

  /**
   * Asserts nothing, so it passes as long as building the three specs and hashing them into a set
   * throws no exception.
   */
  @Test
  public void noWarnings() {
    NumericParamSpec numericSpec = NumericParamSpec.builder()
        .defaultValue(3L)
        .min(1L)
        .max(4L)
        .templateName("foo")
        .descriptionKey("bar")
        .displayNameKey("yes")
        .build();
    NumericParamSpec otherNumericSpec = NumericParamSpec.builder()
        .defaultValue(3L)
        .min(1L)
        .max(4L)
        .templateName("foo")
        .descriptionKey("bar")
        .displayNameKey("yes")
        .build();
    PathListParamSpec pathListSpec = PathListParamSpec.builder()
        .minLen(0)
        .maxLen(4)
        .templateName("foo")
        .descriptionKey("bar")
        .displayNameKey("yes")
        .pathType(PathType.LOG_DIR)
        .build();

    // The two numeric specs share every setting, but the set's size is never checked, so whether
    // they count as equal is not tested here.
    Set<ParamSpec<?>> specs = Sets.<ParamSpec<?>>newHashSet(numericSpec, otherNumericSpec,
        pathListSpec);
  }

  @Test(expected = IllegalArgumentException.class)
  public void testRequiredArgs() {
    // Several args are required; this should throw an exception.
    StringParamSpec.builder()
        .build();
  }

  /**
   * With only a key prefix, the display name and description keys are derived as prefix plus
   * ".display_name" and ".description". The getters return those key strings themselves here.
   */
  @Test
  public void i18nKeyPrefix() {
    StringParamSpec spec = StringParamSpec.builder()
        .i18nKeyPrefix("does.not.exist")
        .templateName("yyy")
        .build();
    assertEquals("does.not.exist.display_name", spec.getDisplayName());
    assertEquals("does.not.exist.description", spec.getDescription());
  }

  /**
   * Arguments are filled into the message for message.x_are_y. String arguments "1","2" give "1
   * are 2", and integer arguments 3,4 give "3 are 4".
   */
  @Test
  public void i18nExplicitWithArguments() {
    StringParamSpec spec = StringParamSpec.builder()
        .displayNameKey("message.x_are_y")
        .displayNameArguments("1", "2")
        .descriptionKey("message.x_are_y")
        .descriptionArguments(3, 4)
        .templateName("yyy")
        .build();
    assertEquals("1 are 2", spec.getDisplayName());
    assertEquals("3 are 4", spec.getDescription());
  }

  /**
   * Naming a property with the CDH4 range makes CDH4 releases report "fake.cdh4.param". Releases
   * outside the range must be unsupported and have a null property name.
   */
  @Test
  public void versionedParamSpecCDH4withPropNameTest() {
    StringParamSpec fakeCDH4param = StringParamSpec.builder()
        .i18nKeyPrefix("fake.cdh4.param")
        .templateName("fake_cdh4_param")
        .supportedVersions("fake.cdh4.param", SERVICE_CDH4_VERSION_RANGE)
        .build();

    paramVersionSupportAsserts(fakeCDH4param,
        ImmutableRangeMap.of(SERVICE_CDH4_VERSION_RANGE, true),
        ImmutableRangeMap.of(SERVICE_CDH4_VERSION_RANGE, "fake.cdh4.param")
    );
  }

  /**
   * A range given without a property name yields an empty-string property name for supported
   * releases, not null.
   */
  @Test
  public void versionedParamCDH3SpecTest() {
    StringParamSpec fakeCDH3param = StringParamSpec.builder()
        .i18nKeyPrefix("fake.cdh3.param")
        .templateName("fake_cdh3_param")
        .supportedVersions(SERVICE_CDH3_VERSION_RANGE)
        .build();

    paramVersionSupportAsserts(fakeCDH3param,
        ImmutableRangeMap.<Release, Boolean>builder()
            .put(SERVICE_CDH3_VERSION_RANGE, true)
            .build(),
        ImmutableRangeMap.<Release, String>builder()
            .put(SERVICE_CDH3_VERSION_RANGE, "")
            .build()
    );
  }

  /**
   * A set of two ranges is given, but one combined range serves as the expected value, with "" as
   * the property name throughout.
   */
  @Test
  public void versionedParamSpecCDH3and4Test() {
    StringParamSpec fakeCDH34param = StringParamSpec.builder()
        .i18nKeyPrefix("fake.cdh3_4.param")
        .templateName("fake_cdh3_4_param")
        .supportedVersions(ImmutableSet.of(SERVICE_CDH3_VERSION_RANGE,
            SERVICE_CDH4_VERSION_RANGE))
        .build();

    paramVersionSupportAsserts(fakeCDH34param,
        ImmutableRangeMap.of(CDH3_AND_4_RANGE, true),
        ImmutableRangeMap.of(CDH3_AND_4_RANGE, "")
    );
  }

  /**
   * The same range map serves as both input and expected property names, so CDH3 releases must
   * report "fake.cdh3.param" and CDH4 releases "fake.cdh4.param".
   */
  @Test
  public void versionedParamSpecCDH3and4withPropNamesTest() {
    RangeMap<Release, String> supportedVersions = ImmutableRangeMap
        .<Release, String>builder()
        .put(SERVICE_CDH3_VERSION_RANGE, "fake.cdh3.param")
        .put(SERVICE_CDH4_VERSION_RANGE, "fake.cdh4.param")
        .build();
    StringParamSpec fakeCDH34paramWithPropertyNames =
        StringParamSpec.builder()
            .i18nKeyPrefix("fake.cdh3_4.param")
            .templateName("fake_cdh3_4_param")
            .supportedVersions(supportedVersions)
            .build();

    paramVersionSupportAsserts(fakeCDH34paramWithPropertyNames,
        ImmutableRangeMap.of(CDH3_AND_4_RANGE, true),
        supportedVersions
    );
  }

  /**
   * With no supportedVersions call, the spec must behave exactly like an explicit
   * SERVICE_ALL_VERSIONS_RANGE with an empty property name, matching the next test.
   */
  @Test
  public void versionedParamSpecDefaultTest() {
    StringParamSpec fakeParam = StringParamSpec.builder()
        .i18nKeyPrefix("fake.param")
        .templateName("fake__param")
        .build();
    paramVersionSupportAsserts(fakeParam,
        ImmutableRangeMap.of(SERVICE_ALL_VERSIONS_RANGE, true),
        ImmutableRangeMap.of(SERVICE_ALL_VERSIONS_RANGE, ""));
  }

  @Test
  public void versionedParamSpecAllVersionsTest() {
    StringParamSpec fakeParamExplicitAll = StringParamSpec.builder()
        .i18nKeyPrefix("fake.param")
        .templateName("fake__param")
        .supportedVersions(SERVICE_ALL_VERSIONS_RANGE)
        .build();

    paramVersionSupportAsserts(fakeParamExplicitAll,
        ImmutableRangeMap.of(SERVICE_ALL_VERSIONS_RANGE, true),
        ImmutableRangeMap.of(SERVICE_ALL_VERSIONS_RANGE, ""));
  }

  @Test
  public void versionedParamSpecAllVersionsWithPropNameTest() {
    StringParamSpec fakeParamExplicitAllWithProperty = StringParamSpec.builder()
        .i18nKeyPrefix("fake.param")
        .templateName("fake__param")
        .supportedVersions("fake.param", SERVICE_ALL_VERSIONS_RANGE)
        .build();

    paramVersionSupportAsserts(fakeParamExplicitAllWithProperty,
        ImmutableRangeMap.of(SERVICE_ALL_VERSIONS_RANGE, true),
        ImmutableRangeMap.of(SERVICE_ALL_VERSIONS_RANGE, "fake.param"));
  }

  /**
   * Each major version number is turned into a Release with CdhReleases.of and looked up in the
   * expected maps. Only one release per major version is probed, so boundaries inside a major
   * release go unchecked.
   */
  private void paramVersionSupportAsserts(StringParamSpec ps,
      RangeMap<Release, Boolean> supportedVersions,
      RangeMap<Release, String> propNames) {
    for (Long ver : SERVICE_MAJOR_VERSIONS_SINCE_CDH3) {
      Release version = CdhReleases.of(ver);
      Boolean supported = supportedVersions.get(version);
      // RangeMap.get returns null for a release in no range, and unboxing that would throw. A
      // missing entry is therefore treated the same as false.
      if (supported != null && supported) {
        assertTrue(ps.supportsVersion(version));
        assertEquals("Unexpected property name for version " + version + " param: " + ps
            .getTemplateName(), propNames.get(version), ps.getPropertyName(version));
      } else {
        assertFalse(ps.supportsVersion(version));
        // An unsupported release must give a null property name, unlike supported ones, which may
        // give "".
        assertNull(ps.getPropertyName(version));
      }
    }
  }

  /**
   * Without roleTypesToEmitFor, the spec emits for an HBase master role it was never told about.
   * With an explicit set, only the listed role types are emitted for.
   */
  @Test
  public void testSupportedRoles() {
    // default roles
    StringParamSpec fakeParamDefaultRoleSupport = StringParamSpec.builder()
        .i18nKeyPrefix("fake.cdh3.param")
        .templateName("fake_cdh3_param")
        .supportedVersions(SERVICE_CDH3_VERSION_RANGE)
        .build();
    assertTrue(fakeParamDefaultRoleSupport.emitsForRoleType
        (HbaseServiceHandler.RoleNames.MASTER));

    // explicit roles
    StringParamSpec fakeParamExplicitRoleSupport = StringParamSpec.builder()
        .i18nKeyPrefix("fake.cdh3.param")
        .templateName("fake_cdh3_param")
        .supportedVersions(SERVICE_CDH3_VERSION_RANGE)
        .roleTypesToEmitFor(ImmutableSet.of(
            HdfsServiceHandler.RoleNames.NAMENODE,
            MapReduceServiceHandler.RoleNames.JOBTRACKER))
        .build();

    assertTrue(fakeParamExplicitRoleSupport.emitsForRoleType
        (HdfsServiceHandler.RoleNames.NAMENODE));
    assertTrue(fakeParamExplicitRoleSupport.emitsForRoleType
        (MapReduceServiceHandler.RoleNames.JOBTRACKER));
    // DATANODE is not in the explicit set, so emission is refused even though another HDFS role is
    // listed.
    assertFalse(fakeParamExplicitRoleSupport.emitsForRoleType
        (HdfsServiceHandler.RoleNames.DATANODE));
  }

  /**
   * Strings pass through unchanged and numbers render with toString, so 3L gives "3". Lists are
   * joined with "," by default, giving "a,b,c".
   */
  @Test
  public void testToConfigFileString() {
    // StringParamSpec
    StringParamSpec stringSpec = StringParamSpec.builder()
        .i18nKeyPrefix("does.not.exist")
        .templateName("yyy")
        .build();
    assertEquals("default", stringSpec.toConfigFileString("default"));

    // NumericParamSpec
    NumericParamSpec numericSpec = NumericParamSpec.builder()
        .defaultValue(3L)
        .min(1L)
        .max(4L)
        .templateName("foo")
        .descriptionKey("bar")
        .displayNameKey("yes")
        .build();
    Long num = 3L;
    assertEquals(num.toString(), numericSpec.toConfigFileString(num));

    StringListParamSpec listSpec = StringListParamSpec.builder()
        .i18nKeyPrefix("does.not.exist")
        .templateName("yyy")
        .minLen(0)
        .maxLen(100)
        .build();

    List<String> strings = ImmutableList.<String>of("a", "b", "c");
    Joiner joiner = Joiner.on(",");

    assertEquals(joiner.join(strings),
        listSpec.toConfigFileString(strings));

    // A custom separator replaces the comma, so the same list renders "a-b-c".
    StringListParamSpec separatedListSpec = StringListParamSpec.builder()
        .i18nKeyPrefix("does.not.exist")
        .templateName("yyy")
        .separator("-")
        .minLen(0)
        .maxLen(100)
        .build();

    joiner = Joiner.on("-");

    assertEquals(joiner.join(strings),
        separatedListSpec.toConfigFileString(strings));

  }

  /**
   * A default given without a range applies everywhere: the no-version getter, Release.NULL and
   * CDH3_0_0 all return it.
   */
  @Test
  public void testVersionedDefaultVersionNotSpecified() {
    String defaultValue = "fake_default";
    StringParamSpec fakeParam = null;
    fakeParam = StringParamSpec.builder()
        .i18nKeyPrefix("fake.param")
        .templateName("fake__param")
        .defaultValue(defaultValue)
        .build();

    assertEquals(defaultValue, fakeParam.getDefaultValueNoVersion());
    assertEquals(defaultValue, fakeParam.getDefaultValue(Release.NULL));
    assertEquals(defaultValue, fakeParam.getDefaultValue(CdhReleases.CDH3_0_0));
  }

  /**
   * A default tied to the CDH4 range is returned only for CDH4_0_0. Both CDH3_0_0 and CDH5_0_0 get
   * null, so there is no fallback outside the range.
   */
  @Test
  public void testVersionedDefaultSpecifiedForCDH4() {
    String defaultValue = "fake_default";
    StringParamSpec fakeParam = null;
    fakeParam = StringParamSpec.builder()
        .i18nKeyPrefix("fake.param")
        .templateName("fake__param")
        .defaultValue(defaultValue, SERVICE_CDH4_VERSION_RANGE)
        .build();

    assertNull(fakeParam.getDefaultValue(CdhReleases.CDH5_0_0));
    assertEquals(defaultValue, fakeParam.getDefaultValue(CdhReleases.CDH4_0_0));
    assertNull(fakeParam.getDefaultValue(CdhReleases.CDH3_0_0));
  }

}
