/*
 * Checks how the required setting of a StringParamSpec drives validation in three cases: left
 * unset, set to true, or limited to a range of releases. Validation runs through
 * ParamSpecTestUtils, whose mocked service reports release CdhReleases.of(1). A version range
 * therefore matters only by whether it contains that release.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.web.cmf.AppContextTestUtil;
import com.google.common.collect.ImmutableRangeSet;
import com.google.common.collect.Range;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ParamSpecRequiredTest {
  /**
   * One registry is shared by all tests, and here it is only handed to the validation helpers.
   */
  private static final ServiceHandlerRegistry SHR = new ServiceHandlerRegistry();

  private AppContextTestUtil util = new AppContextTestUtil();

  @Before
  public void before() {
    // The app context must be set up before the param spec beans are added to it, and after()
    // tears it down again after each test.
    util.before();
    util.addParamSpecBeans();
  }

  @After
  public void after() {
    util.after();
  }

  @Test
  public void testUnspecifiedIsNotRequired() {
    final StringParamSpec spec =
      StringParamSpec.builder()
                     .displayNameKey("blahdisplayname")
                     .descriptionKey("blahdescription")
                     .templateName("blahtemplate")
                    .build();
   // Without a required() call the spec counts as not required for CDH3_0_0 and also for
   // Release.NULL.
   Assert.assertFalse(spec.isRequired(CdhReleases.CDH3_0_0));
   Assert.assertFalse(spec.isRequired(Release.NULL));
  }

  @Test
  public void testUnrequiredValidation() {
    final StringParamSpec spec =
      StringParamSpec.builder()
                     .displayNameKey("blahdisplayname")
                     .descriptionKey("blahdescription")
                     .templateName("blahtemplate")
                    .build();

    // A spec that is not required accepts both null and the empty string.
    ParamSpecTestUtils.assertValid(SHR, spec, null);
    ParamSpecTestUtils.assertValid(SHR, spec, "");
  }

  @Test
  public void testUnVersionedRequiredValidation() {
    final StringParamSpec spec =
      StringParamSpec.builder()
                     .displayNameKey("blahdisplayname")
                     .descriptionKey("blahdescription")
                     .templateName("blahtemplate")
                     .required(true)
                    .build();

    // With required(true), null and the empty string each produce an error, while a non-empty
    // value passes.
    ParamSpecTestUtils.assertInvalid(SHR, spec, null);
    ParamSpecTestUtils.assertInvalid(SHR, spec, "");
    ParamSpecTestUtils.assertValid(SHR, spec, "abc");
  }

  @Test
  public void testVersionRequiredValidation() {
    final StringParamSpec spec =
      StringParamSpec.builder()
                     .displayNameKey("blahdisplayname")
                     .descriptionKey("blahdescription")
                     .templateName("blahtemplate")
                     .required(ImmutableRangeSet.of(
                         Range.closedOpen(CdhReleases.of(1), CdhReleases.of(2))))
                    .build();
    final StringParamSpec otherSpec =
      StringParamSpec.builder()
                     .displayNameKey("blahdisplayname")
                     .descriptionKey("blahdescription")
                     .templateName("blahtemplate")
                     .required(ImmutableRangeSet.of(
                         Range.closedOpen(CdhReleases.of(2), CdhReleases.of(3))))
                    .build();

    // The mocked service release is CdhReleases.of(1). It lies in [1, 2), so spec is required and
    // rejects null and empty. It does not lie in [2, 3), so otherSpec accepts them.
    ParamSpecTestUtils.assertInvalid(SHR, spec, null);
    ParamSpecTestUtils.assertInvalid(SHR, spec, "");
    ParamSpecTestUtils.assertValid(SHR, spec, "abc");
    ParamSpecTestUtils.assertValid(SHR, otherSpec, null);
    ParamSpecTestUtils.assertValid(SHR, otherSpec, "");
  }
}
