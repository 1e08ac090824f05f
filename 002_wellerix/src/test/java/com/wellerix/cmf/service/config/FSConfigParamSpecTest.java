/*
 * Tests the parameter spec that stores fair-scheduler allocations as JSON, checking that text
 * parses into SchedulableAllocations, that values convert back to text, and that values validate.
 * Most tests use the shared PARAM_SPEC. The serializer tests use makeParamSpecWithSerializer,
 * which returns an anonymous subclass whose getSerializer hands back a stubbed FSSerializer. That
 * lets a test force a specific validation error or an exception. Fixture text is read as a
 * classpath resource from this class's package.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.yarn.FSSerializer;
import com.wellerix.cmf.service.yarn.SchedulableAllocations;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Assert;
import org.junit.Test;

public class FSConfigParamSpecTest {
  private static final ServiceHandlerRegistry SHR = new ServiceHandlerRegistry();

  /**
   * Only the i18n key prefix and template name are set, and makeParamSpecWithSerializer repeats
   * the same two values, so the stubbed specs differ from this one only in their serializer.
   */
  private static final FSConfigParamSpec PARAM_SPEC = FSConfigParamSpec.builder()
      .i18nKeyPrefix("config.yarn.resourcemanager.fs_scheduled_allocations")
      .templateName("resourcemanager_fs_scheduled_allocations")
      .build();

  @Test(expected = ParamParseException.class)
  public void testDeserializingInvalidString() throws ParamParseException {
    // Plain prose is not JSON, so parse must throw ParamParseException; returning normally fails
    // the test.
    PARAM_SPEC.parse("I am a butterfly");
  }

  @Test
  public void testToAndFromValidString() throws ParamParseException, IOException {
    String validJson = getFileAsString("scheduled-allocations-fixture.json");
    SchedulableAllocations allocs = PARAM_SPEC.parse(validJson);
    // The fixture is decoded a second time straight through JsonUtil2, so the equality below shows
    // that parse gives the same object as plain JSON binding.
    SchedulableAllocations expected = JsonUtil2.valueFromString(
        SchedulableAllocations.class, validJson);
    Assert.assertNotNull(expected);
    Assert.assertEquals(expected, allocs);
    // Compared against JsonUtil2's rendering of the object rather than the fixture text, so
    // whitespace or field order in the file need not match.
    Assert.assertEquals(JsonUtil2.valueAsString(expected), PARAM_SPEC.toConfigFileString(allocs));
  }

  private String getFileAsString(String filename) throws IOException {
    return IOUtils.toString(this.getClass().getResourceAsStream(filename));
  }

  @Test
  public void testValidation() {
    // Both a null value and a default-constructed SchedulableAllocations must pass validation with
    // the real serializer.
    ParamSpecTestUtils.assertValid(SHR, PARAM_SPEC, null);
    ParamSpecTestUtils.assertValid(SHR, PARAM_SPEC, new SchedulableAllocations());
  }

  @Test
  public void testValidatorResponseRespected() {
    FSConfigParamSpec paramSpec = makeParamSpecWithSerializer(makeDummySerializer());
    // The stub reports exactly one error, "dummyResponse", and the expected message is built from
    // that string, so the spec must carry the serializer's error through unchanged.
    ParamSpecTestUtils.assertInvalid(SHR, paramSpec, new SchedulableAllocations(),
        MessageWithArgs.of("dummyResponse"));
  }

  private FSSerializer makeDummySerializer() {
    return new FSSerializer(true) {
      @Override
      public List<ValidationError> getValidationErrors(SchedulableAllocations allocs) {
        return Arrays.asList(new ValidationError("dummyResponse"));
      }
    };
  }

  @Test
  public void testExceptingSerializer() {
    FSConfigParamSpec paramSpec = makeParamSpecWithSerializer(makeExceptingSerializer());
    // The stub throws from getValidationErrors, and the value must still come out invalid; no
    // particular message is required.
    ParamSpecTestUtils.assertInvalid(SHR, paramSpec, new SchedulableAllocations());
  }

  private FSSerializer makeExceptingSerializer() {
    return new FSSerializer(true) {
      @Override
      public List<ValidationError> getValidationErrors(SchedulableAllocations allocs) {
        throw new RuntimeException("BOOM!");
      }
    };
  }

  private FSConfigParamSpec makeParamSpecWithSerializer(final FSSerializer serializer) {
    // The spec is built through the constructor that takes a builder instead of build(), because
    // overriding the package-private getSerializer needs an anonymous subclass.
    return new FSConfigParamSpec(FSConfigParamSpec.builder()
        .i18nKeyPrefix("config.yarn.resourcemanager.fs_scheduled_allocations")
        .templateName("resourcemanager_fs_scheduled_allocations")) {
      @Override
      FSSerializer getSerializer() {
        return serializer;
      }
    };
  }
}
