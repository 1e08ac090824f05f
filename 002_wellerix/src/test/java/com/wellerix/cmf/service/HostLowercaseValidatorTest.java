/*
 * Checks that HostLowercaseValidator reports nothing for an all-lowercase host name and exactly
 * one warning, carrying the name as its argument, for a mixed-case one. Each test mocks a DbHost
 * name and passes it to verifyValidation, which wraps the host in a ValidationContext and hands it
 * to TestUtils.verifyValidations with EMPTY_SET for the sets before and after the warnings.
 */
package com.wellerix.cmf.service;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;

public class HostLowercaseValidatorTest {

  /**
   * Shared expectation for every message set that must come out empty.
   */
  private static final Set<MessageWithArgs> EMPTY_SET = ImmutableSet.of();

  private HostLowercaseValidator validator;

  @Before
  public void setupInit() {
    validator = new HostLowercaseValidator();
  }

  @Test
  public void testLowercaseHost() {
    DbHost h = mock(DbHost.class);
    when(h.getName()).thenReturn("abcd");
    verifyValidation(h, EMPTY_SET);
  }

  @Test
  public void testMixedcaseHost() {
    DbHost h = mock(DbHost.class);
    when(h.getName()).thenReturn("abCd");
    Set<MessageWithArgs> expectedWarnings = ImmutableSet.of(MessageWithArgs.of(
        "message.hostLowercaseValidator.warn", h.getName()));
    verifyValidation(h, expectedWarnings);
  }

  private void verifyValidation(DbHost h,
      Set<MessageWithArgs> expectedWarnings) {
    ValidationContext context = ValidationContext.of(h);
    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);
    TestUtils.verifyValidations(context, validator, shr, EMPTY_SET,
        expectedWarnings, EMPTY_SET);
  }
}
