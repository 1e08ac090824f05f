package com.wellerix.cmf.service;

import static com.wellerix.cmf.service.solr.SolrParams.RANGER_AUDIT_HDFS_PATH;
import static com.wellerix.cmf.service.solr.SolrParams.RANGER_AUDIT_HDFS_SPOOL;
import static com.wellerix.cmf.service.solr.SolrParams.RANGER_AUDIT_SOLR_SPOOL;
import static com.wellerix.cmf.service.solr.SolrParams.RANGER_AUTHORIZATION_ENABLE;
import static com.wellerix.cmf.service.solr.SolrParams.RANGER_POLICY_CACHE_DIR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.ConfigValueProvider;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.solr.SolrServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

public class UniqueConfigConditionalValidatorTest extends MockBaseTest {

  /**
   * These hold services re-read after setup, so tests see the configs written in
   * setupUniqueConfigs.
   */
  DbService cluster1Solr1;
  DbService cluster1Solr2;
  DbService cluster2Solr1;

  private MockTestCluster cluster1;
  private MockTestCluster cluster2;

  @Before
  public void setupCluster() {
    // Cluster 1 has two Solr services so that duplicates within one cluster can be checked;
    // cluster 2 has one Solr to check the cross-cluster case.
    cluster1 = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_0_0)
        .services("HDFS", "ZOOKEEPER", "SOLR", "SOLR")
        .satisfyDependency("hdfs1", "zookeeper1")
        .hostCount(6)
        .build();

    cluster2 = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_0_0)
        .services("HDFS", "ZOOKEEPER", "SOLR")
        .satisfyDependency("hdfs1", "zookeeper1")
        .hostCount(2)
        .build();

    setupUniqueConfigs();
  }

  private void setupUniqueConfigs() {
    cluster1Solr1 = cluster1.getService("solr1");
    cluster1Solr2 = cluster1.getService("solr2");

    cluster2Solr1 = cluster2.getService("solr1");

    // Distinct policy cache dirs per service, so that a fresh setup produces no duplicate error;
    // the audit paths below are left identical on purpose.
    createConfig(cluster1Solr1, RANGER_POLICY_CACHE_DIR, "/var/lib/ranger/solr/policy-cache");
    createConfig(cluster1Solr2, RANGER_POLICY_CACHE_DIR, "/var/lib/ranger/solr-infra/policy-cache");
    createConfig(cluster2Solr1, RANGER_POLICY_CACHE_DIR, "/var/lib/ranger/solr-infra-2/policy-cache");

    createConfig(cluster1Solr1, RANGER_AUDIT_HDFS_PATH, "${ranger_base_audit_url}/solr");
    createConfig(cluster1Solr2, RANGER_AUDIT_HDFS_PATH, "${ranger_base_audit_url}/solr");
    createConfig(cluster2Solr1, RANGER_AUDIT_HDFS_PATH, "${ranger_base_audit_url}/solr");

    createConfig(cluster1Solr1, RANGER_AUDIT_HDFS_SPOOL, "/var/log/solr/audit/hdfs/spool");
    createConfig(cluster1Solr2, RANGER_AUDIT_HDFS_SPOOL, "/var/log/solr/audit/hdfs/spool");
    createConfig(cluster2Solr1, RANGER_AUDIT_HDFS_SPOOL, "/var/log/solr/audit/hdfs/spool");

    createConfig(cluster1Solr1, RANGER_AUDIT_SOLR_SPOOL, "/var/log/solr/audit/solr/spool");
    createConfig(cluster1Solr2, RANGER_AUDIT_SOLR_SPOOL, "/var/log/solr/audit/solr/spool");
    createConfig(cluster2Solr1, RANGER_AUDIT_SOLR_SPOOL, "/var/log/solr/audit/solr/spool");

    // Obtain up to date service data
    cluster1Solr1 = cluster1.getService("solr1");
    cluster1Solr2 = cluster1.getService("solr2");

    cluster2Solr1 = cluster2.getService("solr1");
  }

  private void duplicateConfigValues(ParamSpec ps,
      Set<ConfigValueProvider> configValueProviders, Object duplicateValue) {
    for (ConfigValueProvider configValueProvider : configValueProviders) {
      // The cast holds because tests only ever pass DbService instances in the set.
      createConfig((DbService) configValueProvider, ps, duplicateValue);
    }
  }

  private void checkValidationErrors(String displayName,
      ParamSpec ps, Collection<Validation> validations, Boolean expected) {
    // Each run of the validator for one service must yield exactly one result, whether it passes
    // or fails; more or fewer means the validator produced stray or missing results.
    assertEquals("Wrong number of validations", 1, validations.size());
    Validation response = Iterables.getOnlyElement(validations);

    String[] responseArgs = response.getMessageWithArgs().args;

    // The two states place their arguments differently: an ERROR message carries the service name
    // first and the parameter display name third, a CHECK message carries the parameter name first
    // and the service name second.
    assertEquals("State of response", expected ? Validation.ValidationState.ERROR :
        Validation.ValidationState.CHECK, response.getState());

    assertTrue("Text must contain the display name",
        expected ? responseArgs[0].contains(displayName) : responseArgs[1].contains(displayName));
    assertEquals("Wrong parameter display name", ps.getDisplayName(),
        expected ? responseArgs[2] : responseArgs[0]);
  }

  private void validateService(ParamSpec ps, DbService service, Boolean expected) {
    Validator validator = new UniqueConfigConditionalValidator(ps,
        service.getServiceType());

    checkValidationErrors(service.getDisplayName(), ps,
        validator.validate(shr, ValidationContext.of(service)), expected);
  }

  private void validateConfigConditionalValidatorRegistration(Collection<Validator> configValidators,
      Set<String> expectedNotificationProducerIds) {
    Set<String> notificationProducerIds = new HashSet<>();
    for (Validator validator : configValidators) {
      if (validator instanceof UniqueConfigValidator) {
        // Strips "_validator" so the id can be compared against "<service type>." plus the
        // template name built by the test.
        String notificationProducerId = validator.getNotificationProducerId().replaceAll("_validator", "");
        // A second validator with the same stripped id would register the same unique-config check
        // twice.
        assertFalse("Duplicate validator", notificationProducerIds.contains(notificationProducerId));
        notificationProducerIds.add(notificationProducerId);
      }
    }
    // Only checks that every expected id is present; extra unique-config validators beyond the
    // expected set do not fail this assertion.
    assertTrue("There are missing or extra validations", notificationProducerIds.containsAll(expectedNotificationProducerIds));
  }

  // Verify that Solr service has a proper validation registration for its unique configs
  @Test
  public void testAllSolrUniqueConfigValidatorsAreRegistered() {
    // Ranger authorization is enabled first, as the test expects the unique-config validators to
    // be checked under that condition.
    createConfig(cluster1Solr1, RANGER_AUTHORIZATION_ENABLE, true);

    // Producer ids are the lowercased service type, a dot, and the param template name.
    String prefix = cluster1Solr1.getServiceType().toLowerCase() + ".";
    Set<String> expectedSolrServiceNotificationProducerIds =
        ImmutableSet.of(prefix + RANGER_POLICY_CACHE_DIR.getTemplateName(),
            prefix + RANGER_AUDIT_HDFS_PATH.getTemplateName(),
            prefix + RANGER_AUDIT_HDFS_SPOOL.getTemplateName(),
            prefix + RANGER_AUDIT_SOLR_SPOOL.getTemplateName());

    SolrServiceHandler solrServiceHandler =
        (SolrServiceHandler) sdp.getServiceHandlerRegistry().get(cluster1Solr1);

    validateConfigConditionalValidatorRegistration(
        solrServiceHandler.getValidators(),
        expectedSolrServiceNotificationProducerIds);
  }

  // Test if Ranger Policy Cache Dir validation works within the same cluster
  @Test
  public void testSingleRangerAuthValidationWithinSameCluster() {
    PathParamSpec ps = RANGER_POLICY_CACHE_DIR;

    // No errors to begin with
    validateService(ps, cluster1Solr1, false);
    validateService(ps, cluster1Solr2, false);

    // enable ranger for solr1 only and see if a unique config as error is created
    createConfig(cluster1Solr1, RANGER_AUTHORIZATION_ENABLE, true);
    // Both services share the duplicate value but only solr1 has Ranger enabled, so only solr1
    // should report an error.
    duplicateConfigValues(ps, ImmutableSet.of(cluster1Solr1, cluster1Solr2),
        "/var/lib/ranger/solr/policy-cache-dup");

    // Errors present on solr1 only
    validateService(ps, cluster1Solr1, true);
    // With Ranger disabled on solr2 the validator only returns a CHECK result for it, even though
    // its value duplicates solr1's.
    validateService(ps, cluster1Solr2, false);
  }

  // Test if Ranger Policy Cache Dir validation works within the same cluster
  @Test
  public void testMultipleRangerAuthValidationWithinSameCluster() {
    PathParamSpec ps = RANGER_POLICY_CACHE_DIR;

    // No errors to begin with
    validateService(ps, cluster1Solr1, false);
    validateService(ps, cluster1Solr2, false);

    // enable ranger for solr1 and solr2 together and see if a unique config as error is created
    createConfig(cluster1Solr1, RANGER_AUTHORIZATION_ENABLE, true);
    createConfig(cluster1Solr2, RANGER_AUTHORIZATION_ENABLE, true);

    // Duplicate the Policy Cache Dir value
    duplicateConfigValues(ps, ImmutableSet.of(cluster1Solr1, cluster1Solr2),
        "/var/lib/ranger/solr/policy-cache-dup");

    // Errors present on both, solr1 and solr2
    validateService(ps, cluster1Solr1, true);
    // Both services are enabled and share the value, so each one reports the other as a conflict.
    validateService(ps, cluster1Solr2, true);
  }

  // Test if Ranger Policy Cache Dir validation works across clusters
  // And assert that we do not create duplicate unique config results for enabled services that should
  // not be validated.
  @Test
  public void testRangerAuthValidationOnDifferentClusters() {
    // Enable ranger on both and see that no errors are created because ranger is enabled
    // but policy-cache-dir config values are not same.
    createConfig(cluster1Solr1, RANGER_AUTHORIZATION_ENABLE, true);
    // Each cluster's Solr keeps its distinct policy cache dir from setup here, so no error is
    // expected yet.
    createConfig(cluster2Solr1, RANGER_AUTHORIZATION_ENABLE, true);

    PathParamSpec ps = RANGER_POLICY_CACHE_DIR;

    validateService(ps, cluster1Solr1, false);
    validateService(ps, cluster2Solr1, false);

    // enable ranger for both solr and see if a unique config as error is created
    createConfig(cluster1Solr1, RANGER_AUTHORIZATION_ENABLE, true);
    // Enabling again repeats the earlier calls and leaves the state as it was; the step that
    // changes the outcome is the duplicated value below.
    createConfig(cluster2Solr1, RANGER_AUTHORIZATION_ENABLE, true);

    // Duplicate the Policy Cache Dir value
    duplicateConfigValues(ps, ImmutableSet.of(cluster1Solr1, cluster2Solr1),
        "/var/lib/ranger/solr/policy-cache-dup");

    // Even after duplicating the policy cache dir value, no error should occur since the two solrs are on different clusters
    validateService(ps, cluster1Solr1, false);
    // Uniqueness is enforced only among services of the same cluster, so equal values across
    // clusters stay at CHECK.
    validateService(ps, cluster2Solr1, false);
  }
}
