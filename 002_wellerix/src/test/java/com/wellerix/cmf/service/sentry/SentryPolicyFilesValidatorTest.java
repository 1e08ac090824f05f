/*
 * Checks the Sentry policy-files validator for Hive, Impala and Solr on a 5.13.0 all-services
 * cluster with a Sentry server added. Setup maps each of the three services to its own
 * SENTRY_ENABLED boolean param. Each test walks that map, builds a validator for the param and
 * validates in that service's context. With the param left unset the result must be empty. Once
 * the param is set to true there must be exactly one validation, carrying the policy-files warning
 * key and the param's display name.
 */
package com.wellerix.cmf.service.sentry;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.solr.SolrParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.cmf.MockTestClusterUtil;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Test for the Sentry Policy Files Validator
 */
public class SentryPolicyFilesValidatorTest extends MockBaseTest {

  private Validator validator;
  private MockTestCluster cluster;
  private DbService solr, hive, impala;
  /**
   * JUnit makes a new instance for each test method, so this map starts empty every time and is
   * refilled by setupCluster.
   */
  private HashMap<DbService, ParamSpec> service2SentryEnabledPs = Maps.newHashMap();

  @BeforeClass
  public static void setup() throws Exception {
    // Loads the CSD bundles from target/classes/csd once for the class, so the tests need that
    // build output to exist.
    AbstractMockBaseTest.setup(CsdTestUtils.getInternalBundles("target/classes/csd"));
  }

  @Before
  public void setupCluster() throws Exception {
    cluster = MockTestClusterUtil.createAllServicesCluster(this, CdhReleases.CDH5_13_0, false);
    cluster.addService("SENTRY");
    cluster.addRole("sentry1", "host1", MockTestCluster.SENTRYSERVER_RT);

    // The returned services are kept as handles so they can key the param map below.
    hive = cluster.addService("HIVE");
    impala = cluster.addService("IMPALA");
    solr = cluster.addService("SOLR");

    service2SentryEnabledPs.put(hive, HiveParams.SENTRY_ENABLED);
    service2SentryEnabledPs.put(impala, ImpalaParams.SENTRY_ENABLED);
    service2SentryEnabledPs.put(solr, SolrParams.SENTRY_ENABLED);

  }

  /**
   * Builds the validator from the shared sdp and the given spec cast to BooleanParamSpec; a spec
   * that is not boolean fails here with ClassCastException.
   */
  private Validator buildValidator(DbService service, ParamSpec ps) {
    return SentryServiceHandler.makeSentryPolicyFilesValidator(sdp, (BooleanParamSpec)ps);
  }

  /**
   * Check that validator does not add any valid messages if policy files for services is disabled
   */
  @Test
  public void testPolicyFilesDisabled() throws ParamParseException {
    for (Map.Entry<DbService, ParamSpec> entry : service2SentryEnabledPs.entrySet()) {
      DbService service = entry.getKey();

      validator = buildValidator(service, entry.getValue());
      // The result must compare equal to an empty list, meaning no warning for a service whose
      // Sentry param was never set.
      Assert.assertEquals(ImmutableList.of(), validator.validate(shr, ValidationContext.of(service)));
    }
  }

  /**
   * Check that validator does give valid warnings when policy files for services is enabled
   */
  @Test
  public void testPolicyFilesEnabled() throws ParamParseException {
    for (Map.Entry<DbService, ParamSpec> entry : service2SentryEnabledPs.entrySet()) {
      DbService service = entry.getKey();
      ParamSpec sentryPolicyFilesPs = entry.getValue();
      // Switches the param on for this service only, before its validator is built and run.
      createConfig(service, sentryPolicyFilesPs, true);

      validator = buildValidator(service, entry.getValue());
      Collection<Validation> actualValidations = validator.validate(shr, ValidationContext.of(service));

      // Exactly one validation per service; getOnlyElement below would also throw if there were
      // more.
      Assert.assertEquals(1, actualValidations.size());
      Assert.assertEquals(MessageWithArgs.of("message.sentry.policyFilesValidator.warning", sentryPolicyFilesPs.getDisplayName()),
          Iterables.getOnlyElement(actualValidations).getMessageWithArgs());
    }

  }
}
