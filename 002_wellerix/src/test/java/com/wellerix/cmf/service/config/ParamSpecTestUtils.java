/*
 * Assertion helpers that run a ParamSpecImpl's validate on one value against a mocked
 * ValidationContext and check the validations it returns. Each public method fixes the expected
 * state: CHECK for valid, ERROR for invalid, WARNING for warning. Unless told otherwise, each
 * method expects exactly one validation and skips the message check. All of them delegate to
 * assertHelper.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.MessageWithArgs;

import java.util.Collection;

import org.junit.Assert;
import org.mockito.Mockito;

public class ParamSpecTestUtils {

  private static void assertHelper(ServiceHandlerRegistry shr,
      ParamSpecImpl<?> ps, Object value, Validation.ValidationState state,
      int numValidations, MessageWithArgs expectedMessage) {
    // The context is built from Mockito mocks: a service on release CdhReleases.of(1), the spec
    // under test, a config whose attr is host_triggers, and a host with no cluster, id 1 and name
    // Test.
    ValidationContext vc = Mockito.mock(ValidationContext.class);
    DbService svc = Mockito.mock(DbService.class);
    Mockito.when(svc.getServiceVersion()).thenReturn(CdhReleases.of(1));
    Mockito.when(vc.getService()).thenReturn(svc);
    // doReturn stubs the call without the compile-time type check that when(...).thenReturn
    // applies, so the wildcard-typed spec can be returned.
    Mockito.doReturn(ps).when(vc).getParamSpec();
    DbConfig config = Mockito.mock(DbConfig.class);
    Mockito.when(config.getAttr()).thenReturn("host_triggers");
    Mockito.when(vc.getConfig()).thenReturn(config);

    DbHost host = Mockito.mock(DbHost.class);
    Mockito.when(host.getCluster()).thenReturn(null);
    Mockito.when(host.getHostId()).thenReturn("1");
    Mockito.when(host.getName()).thenReturn("Test");
    Mockito.when(vc.getHost()).thenReturn(host);

    // The raw cast drops the type parameter, so the untyped value can be passed to validate.
    Collection<Validation> validations = ((ParamSpecImpl) ps).validate(shr, vc, value);
    // The count is checked first. After that, every validation must carry the expected state, so
    // when there are several validations none of them may differ.
    Assert.assertEquals(numValidations, validations.size());
    for (Validation v : validations) {
      Assert.assertEquals(
          String.format("'%s' does not trigger the right validation state",
              value), state, v.getState());

      // Validate the message if user passed it in.
      if (expectedMessage != null) {
        Assert.assertEquals(
            String.format("'%s' does not trigger the right validation message",
                value), expectedMessage, v.getMessageWithArgs());
      }
    }
  }

  public static void assertValid(ServiceHandlerRegistry shr,
      ParamSpecImpl<?> ps, Object value) {
    assertHelper(shr, ps, value, Validation.ValidationState.CHECK, 1, null);
  }

  public static void assertInvalid(ServiceHandlerRegistry shr,
      ParamSpecImpl<?> ps, Object value) {
    assertHelper(shr, ps, value, Validation.ValidationState.ERROR, 1, null);
  }

  public static void assertInvalid(ServiceHandlerRegistry shr,
      ParamSpecImpl<?> ps, Object value, int numValidations) {
    assertHelper(shr, ps, value, Validation.ValidationState.ERROR, numValidations, null);
  }

  public static void assertInvalid(ServiceHandlerRegistry shr,
      ParamSpecImpl<?> ps, Object value, MessageWithArgs expectedMessage) {
    assertHelper(shr, ps, value, Validation.ValidationState.ERROR, 1, expectedMessage);
  }

  public static void assertWarning(ServiceHandlerRegistry shr,
                                ParamSpecImpl<?> ps, Object value,
      MessageWithArgs expectedMessage) {
    assertHelper(shr, ps, value, Validation.ValidationState.WARNING, 1, expectedMessage);
  }

  public static void assertWarning(ServiceHandlerRegistry shr,
                                ParamSpecImpl<?> ps, Object value) {
    assertHelper(shr, ps, value, Validation.ValidationState.WARNING, 1, null);
  }
}
