package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.ServiceHandlerRegistry;

import java.util.HashSet;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

/**
 * Each test builds a fresh spec and checks one validation rule; the builder rejects inconsistent
 * bounds at build time with IllegalArgumentException.
 */
public class NumericParamSpecTest {
  private static final ServiceHandlerRegistry SHR = new ServiceHandlerRegistry();

  /**
   * Test that a parameter within the min-max bounds is valid.
   */
  @Test
  public void testValid() {
    NumericParamSpec p = NumericParamSpec.builder()
        .displayNameKey("x")
        .descriptionKey("x")
        .templateName("x")
        .required(false)
        .min(1L)
        .max(3L)
        .build();
    // 1 equals the minimum, so this shows the lower bound is inclusive.
    ParamSpecTestUtils.assertValid(SHR, p, 1L);
  }

  /**
   * Test that a parameter outside the min-max bounds (too big) is not valid.
   */
  @Test
  public void testInValidTooBig() {
    NumericParamSpec p = NumericParamSpec.builder()
        .displayNameKey("x")
        .descriptionKey("x")
        .templateName("x")
        .required(false)
        .min(1L)
        .max(3L)
        .build();
    // The final argument is the expected number of validation errors; 4 is one past the maximum of
    // 3.
    ParamSpecTestUtils.assertInvalid(SHR, p, 4L, 1);
  }

  /**
   * Test that a parameter outside the min-max bounds (too small) is not valid.
   */
  @Test
  public void testInValidTooSmall() {
    NumericParamSpec p = NumericParamSpec.builder()
        .displayNameKey("x")
        .descriptionKey("x")
        .templateName("x")
        .required(false)
        .min(1L)
        .max(3L)
        .build();
    // 0 is one below the minimum of 1, so exactly one error is expected.
    ParamSpecTestUtils.assertInvalid(SHR, p, 0L, 1);
  }

  /**
   * Test that a parameter within the min-max bounds but is an invalid
   * parameter is not valid.
   */
  @Test
  public void testInValidInvalids() {
    // Both values lie inside or near the -2..5 range, so a rejection can only come from the
    // invalid set and not from the bounds.
    Set<Long> invalids  = new HashSet<Long>();
    invalids.add(-1L);
    invalids.add(2L);
    NumericParamSpec p = NumericParamSpec.builder()
        .displayNameKey("x")
        .templateName("x")
        .supportedVersions("x", Constants.SERVICE_CDH3_VERSION_RANGE)
        .descriptionKey("x")
        .required(false)
        .min(-2L)
        .max(5L)
        .invalid(invalids)
        .build();
    // -1 lies within -2..5 and is rejected only because it is listed as invalid.
    ParamSpecTestUtils.assertInvalid(SHR, p, -1L, 1);
    ParamSpecTestUtils.assertInvalid(SHR, p, 2L, 1);
    // 1 is in range and not in the invalid set, so the invalid list does not reject neighbouring
    // values.
    ParamSpecTestUtils.assertValid(SHR, p, 1L);
  }

  /**
   * Test that a warning is raised when the parameter is above a soft maximum.
   */
  @Test
  public void testWarningTooBig() {
    NumericParamSpec p = NumericParamSpec.builder()
        .displayNameKey("x")
        .descriptionKey("x")
        .templateName("x")
        .required(false)
        .min(1L)
        .softMax(5L)
        .max(10L)
        .build();
    // 7 lies between softMax 5 and max 10, so it gives a warning rather than an error.
    ParamSpecTestUtils.assertWarning(SHR, p, 7L);
  }

  /**
   * Test that a warning is raised when a parameter is below a soft minimum.
   */
  @Test
  public void testWarningTooSmall() {
    NumericParamSpec p = NumericParamSpec.builder()
        .displayNameKey("x")
        .descriptionKey("x")
        .templateName("x")
        .required(false)
        .min(1L)
        .softMin(5L)
        .max(10L)
        .build();
    // 3 lies between min 1 and softMin 5, so it gives a warning rather than an error.
    ParamSpecTestUtils.assertWarning(SHR, p, 3L);
  }

  /**
   * Test that the specification of a soft maximum which is larger than the
   * maximum is rejected.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testBadSoftMax() {
    // softMax 15 exceeds max 10, so build() is expected to throw.
    NumericParamSpec p = NumericParamSpec.builder()
        .displayNameKey("x")
        .descriptionKey("x")
        .templateName("x")
        .required(false)
        .min(1L)
        .softMax(15L)
        .max(10L)
        .build();
  }

  /**
   * Test that the specification of a soft minimum which is smaller than the 
   * minimum is rejected.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testBadSoftMin() {
    // softMin -5 is below min 1, so build() is expected to throw.
    NumericParamSpec p = NumericParamSpec.builder()
        .displayNameKey("x")
        .descriptionKey("x")
        .templateName("x")
        .required(false)
        .min(1L)
        .softMin(-5L)
        .max(10L)
        .build();
  }

  /**
   * Test that a max value and no min value is accepted.
   */
  @Test
  public void testMaxOnly() {
    // Passes as long as build() does not throw; nothing is asserted about the resulting spec.
    NumericParamSpec p = NumericParamSpec.builder()
        .displayNameKey("x")
        .descriptionKey("x")
        .templateName("x")
        .required(false)
        .max(3L)
        .build();
  }

  /**
   * Test that a min value and no max value is accepted.
   */
  @Test
  public void testMinOnly() {
    NumericParamSpec p = NumericParamSpec.builder()
        .displayNameKey("x")
        .descriptionKey("x")
        .templateName("x")
        .required(false)
        .min(3L)
        .build();
  }

  /**
   * Test that a min which is larger than a max is rejected.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testBadMinMax() {
    // min 5 above max 3 must make build() throw.
    NumericParamSpec p = NumericParamSpec.builder()
        .displayNameKey("x")
        .descriptionKey("x")
        .templateName("x")
        .required(false)
        .min(5L)
        .max(3L)
        .build();
  }

  /**
   * Test that trying to parse an empty string passes, and doesn't throw an
   * exception.
   */
  @Test
  public void testParseEmpty() throws ParamParseException {
    NumericParamSpec ps = NumericParamSpec.builder()
        .displayNameKey("x")
        .descriptionKey("x")
        .templateName("x")
        .build();
    // An empty string parses to null rather than 0 or an exception.
    Assert.assertEquals(null, ps.parse(""));
  }
}
