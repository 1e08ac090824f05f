/*
 * Checks that the deprecated-service validator, built with a message ID and a producer ID, returns
 * exactly one validation whose message is the translated text of that ID. Its registry and
 * validation context are plain mocks with no stubbing.
 */
package com.wellerix.cmf.service.sqoop;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Iterables;

import java.util.Collection;

import org.junit.Before;
import org.junit.Test;

public class DeprecatedServiceValidatorTest {

  private static final String TEST_WARNING_MESSAGE_ID = "message.mapreduce.desc.deprecated";
  private static final String TEST_PRODUCER_ID = "testProducerId";

  private DeprecatedServiceValidator validator;
  private String expectedMessage;

  @Before
  public void before() {
    validator = new DeprecatedServiceValidator(TEST_WARNING_MESSAGE_ID, TEST_PRODUCER_ID);
    // The expected text comes from the same I18n lookup, so the test does not depend on the
    // wording of the message.
    expectedMessage = I18n.t(TEST_WARNING_MESSAGE_ID);
  }

  @Test
  public void testValidateReturnsSingleValidatorWithCorrectMessage() {
    ServiceHandlerRegistry serviceHandler = mock(ServiceHandlerRegistry.class);
    ValidationContext validationContext = mock(ValidationContext.class);
    Collection<Validation> validations = validator.validate(serviceHandler, validationContext);
    // `getOnlyElement` throws if the validator returns zero validations or more than one.
    Validation validation = Iterables.getOnlyElement(validations);
    assertEquals(expectedMessage, validation.getMessage());
  }
}
