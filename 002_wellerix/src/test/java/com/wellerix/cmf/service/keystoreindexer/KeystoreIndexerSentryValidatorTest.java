/*
 * Unit tests for KeystoreIndexerSentryValidator.performValidation using a mocked handler registry,
 * validation context and service handler. The context always reports the policy-file-enabled
 * parameter at service scope, and the outcome is steered by the sentryEnabled flag, the handler's
 * requiresAuthentication answer and whether the config map names a Sentry service. The expected
 * results are an empty list when the flag is false, CHECK when authentication is required, WARNING
 * when it is not, and ERROR when a Sentry service is also configured.
 */
package com.wellerix.cmf.service.keystoreindexer;

import static com.wellerix.cmf.service.keystoreindexer.KeystoreIndexerParams.SENTRY_POLICY_FILE_ENABLED;
import static com.wellerix.cmf.service.keystoreindexer.KeystoreIndexerParams.SENTRY_SERVICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation.ValidationState;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Map;

import org.junit.Test;

public class KeystoreIndexerSentryValidatorTest {

  /**
   * Every call in these tests validates against this one release.
   */
  private static final Release CDH5 = CdhReleases.CDH5_4_0;

  /**
   * JUnit 4 creates a new test-class instance per test method, so each test gets its own
   * validator.
   */
  private final KeystoreIndexerSentryValidator val = new KeystoreIndexerSentryValidator();

  @Test
  public void testKeystoreIndexerSentryValidator() throws ParamParseException {
    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);
    Map<String, String> configsMap = Maps.newHashMap();

    ValidationContext context = mock(ValidationContext.class);
    // The context presents the policy-file-enabled parameter at service scope, the case the
    // validator inspects.
    doReturn(SENTRY_POLICY_FILE_ENABLED).when(context).getParamSpec();
    when(context.getLevel()).thenReturn(Enums.ConfigScope.SERVICE);
    boolean sentryEnabled = true;
    
    // Test that when non-sentry service, there is no error.
    sentryEnabled = false;
    // The disabled case runs before context.getService is stubbed, so the mock context would
    // return null for the service; an empty result is expected.
    assertTrue(val.performValidation(shr, context, CDH5, configsMap,
            sentryEnabled).isEmpty());
    
    sentryEnabled = true;
    DbService keystoreIndexer = mock(DbService.class);
    // From here the context resolves to a mocked service whose handler comes from the mocked
    // registry.
    when(context.getService()).thenReturn(keystoreIndexer);

    KeystoreIndexerServiceHandler sh = mock(KeystoreIndexerServiceHandler.class);
    when(shr.get(keystoreIndexer)).thenReturn(sh);

    // Test that CHECK validation occurs when sentry used and service supports it.
    when(sh.requiresAuthentication(keystoreIndexer)).thenReturn(true);
    // getOnlyElement also asserts that exactly one validation is returned, throwing if there are
    // none or several.
    assertEquals(ValidationState.CHECK,
            Iterables.getOnlyElement(val.performValidation(shr, context, CDH5,
                    configsMap, sentryEnabled)).getState());

    // Test that WARNING validation occurs when sentry used and service doesn't support it.
    when(sh.requiresAuthentication(keystoreIndexer)).thenReturn(false);
    // Same context and flag, only requiresAuthentication flipped to false, which is expected to
    // change the state from CHECK to WARNING.
    assertEquals(ValidationState.WARNING,
            Iterables.getOnlyElement(val.performValidation(shr, context, CDH5,
                    configsMap, sentryEnabled)).getState());
  }

  @Test
  public void testNoDualSentry() throws ParamParseException {
    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);
    Map<String, String> configsMap = Maps.newHashMap();

    ValidationContext context = mock(ValidationContext.class);
    // Naming a Sentry service in the configs alongside the enabled policy file is expected to give
    // ERROR, even though requiresAuthentication is true, which alone gave CHECK above.
    configsMap.put(SENTRY_SERVICE.getTemplateName(), "SENTRY-1");
    doReturn(SENTRY_POLICY_FILE_ENABLED).when(context).getParamSpec();
    when(context.getLevel()).thenReturn(Enums.ConfigScope.SERVICE);

    KeystoreIndexerServiceHandler sh = mock(KeystoreIndexerServiceHandler.class);
    DbService keystoreIndexer = mock(DbService.class);
    when(context.getService()).thenReturn(keystoreIndexer);
    when(shr.get(keystoreIndexer)).thenReturn(sh);
    when(sh.requiresAuthentication(keystoreIndexer)).thenReturn(true);
    
    // The boxed Boolean is unboxed when passed as the sentryEnabled argument, so it behaves like
    // the primitive true used in the first test.
    Boolean sentryEnabled = true;
    assertEquals(ValidationState.ERROR,
            Iterables.getOnlyElement(val.performValidation(shr, context, CDH5,
                    configsMap, sentryEnabled)).getState());
  }
}
