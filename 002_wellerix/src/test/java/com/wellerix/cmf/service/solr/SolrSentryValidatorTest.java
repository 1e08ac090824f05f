/*
 * Exercises SolrSentryValidator.performValidation for the combinations of a configured Sentry
 * service, enabled Sentry policy files and whether the Solr service handler requires
 * authentication. The registry, context, service and handler are all Mockito mocks, and one
 * configsMap is shared and mutated across the steps. Stubs are re-pointed between calls, so each
 * assertion depends on the ones before it. Expected results run from no validations at all, to a
 * single CHECK or ERROR decided by authentication, to two validations when both the service and
 * the policy files are in play.
 */
package com.wellerix.cmf.service.solr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.Validation.ValidationState;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

import org.junit.Test;

public class SolrSentryValidatorTest {

  /**
   * Passed unchanged to every performValidation call, so the release never varies within this
   * test.
   */
  private static final Release CDH_RELEASE = CdhReleases.of(5L);

  /**
   * Stateless across calls as used here, so one instance serves every scenario below.
   */
  private final SolrSentryValidator val = new SolrSentryValidator();

  @Test
  public void testSolrSentryValidator() throws ParamParseException {
    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);
    Map<String, String> configsMap = Maps.newHashMap();
    ValidationContext context = mock(ValidationContext.class);
    // The context reports SENTRY_ENABLED as the parameter being validated at SERVICE scope.
    doReturn(SolrParams.SENTRY_ENABLED).when(context).getParamSpec();
    boolean sentryPolicyFilesEnabled = true;
    when(context.getLevel()).thenReturn(Enums.ConfigScope.SERVICE);

    // No validations should be performed when Solr
    // doesn't have a sentry service configured and
    // sentry policy file isn't enabled.
    sentryPolicyFilesEnabled = false;
    // context.getService() is not stubbed yet, so the Mockito mock would return null; an empty
    // result shows nothing about the service is needed when neither Sentry source is configured.
    assertTrue(val.performValidation(shr, context, CDH_RELEASE, configsMap,
        sentryPolicyFilesEnabled).isEmpty());

    sentryPolicyFilesEnabled = true;
    // From here the validator can walk context, then service, then registry, then handler to ask
    // whether authentication is required.
    DbService solr = mock(DbService.class);
    when(context.getService()).thenReturn(solr);
    SolrServiceHandler sh = mock(SolrServiceHandler.class);
    when(shr.get(solr)).thenReturn(sh);

    // Solr supports authentication
    when(sh.requiresAuthentication(solr)).thenReturn(true);
    // getOnlyElement also fails the test unless exactly one validation comes back.
    assertEquals(ValidationState.CHECK, Iterables.getOnlyElement(
        val.performValidation(shr, context, CDH_RELEASE, configsMap, sentryPolicyFilesEnabled)).getState());


    // Solr does not support authentication
    when(sh.requiresAuthentication(solr)).thenReturn(false);
    //Enabling sentry results in an error.
    assertEquals(ValidationState.ERROR, Iterables.getOnlyElement(
        val.performValidation(shr, context, CDH_RELEASE, configsMap, sentryPolicyFilesEnabled)).getState());

    // set service config with sentry service configured.
    configsMap.put(SolrParams.SENTRY_SERVICE.getTemplateName(), "myDbServiceDummy");

    // Solr supports authentication
    when(sh.requiresAuthentication(solr)).thenReturn(true);
    // The map now names a Sentry service and policy files are still on, so a result is expected
    // from each of the two checks.
    Collection<Validation> validations = val.performValidation(shr, context, CDH_RELEASE, configsMap, sentryPolicyFilesEnabled);
    // both sentry service and sentry file validations should be run
    assertEquals(2, validations.size());
    // States are counted rather than read by position because a Collection gives no fixed order;
    // the one ERROR and one CHECK may arrive in either order.
    int numErrors = 0;
    int numChecks = 0;
    for (Validation validation: validations) {
      if (validation.getState().equals(ValidationState.ERROR)) {
        numErrors++;
      }
      if (validation.getState().equals(ValidationState.CHECK)) {
        numChecks++;
      }
    }
    assertEquals(1, numErrors);
    assertEquals(1, numChecks);

    // With service configured but no policy files.
    sentryPolicyFilesEnabled = false;
    // Solr supports authentication
    when(sh.requiresAuthentication(solr)).thenReturn(true);
    // The service entry stays in configsMap while policy files are off, so only the service check
    // remains and authentication decides its state.
    assertEquals(ValidationState.CHECK, Iterables.getOnlyElement(
        val.performValidation(shr, context, CDH_RELEASE, configsMap, sentryPolicyFilesEnabled)).getState());


    // Solr does not support authentication
    when(sh.requiresAuthentication(solr)).thenReturn(false);
    //Enabling sentry results in an error.
    assertEquals(ValidationState.ERROR, Iterables.getOnlyElement(
        val.performValidation(shr, context, CDH_RELEASE, configsMap, sentryPolicyFilesEnabled)).getState());

  }
}
