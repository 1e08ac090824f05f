/*
 * Tests the pre-upgrade checks of the KeystoreIndexer60 upgrade handler on a one-host cluster,
 * varying whether the Sentry policy file setting is on and how many SENTRY services exist. Each
 * test calls getPreUpgradeValidations or getConfirmations before and after such changes and counts
 * the results. With the policy file on and zero or two SENTRY services, the handler reports one
 * validation and getConfirmations throws IllegalStateException.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.keystoreindexer.KeystoreIndexerParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;

import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class KeystoreIndexer60Test extends MockBaseTest {

  private MockTestCluster cluster;
  private DbService ks;
  private KeystoreIndexer60 upgradeHandler;

  /**
   * Runs before every test, so each test starts with a fresh cluster holding no SENTRY service and
   * a new handler built from the shared sdp.
   */
  @Before
  public void setupTestCase() {
    cluster = MockTestCluster.builder(this)
    .cdhVersion(CdhReleases.CDH5_15_0)
        .hostCount(1)
        .services("HBASE", "SOLR", "KS_INDEXER")
        .roles("hbase1", "host1", MockTestCluster.HBMASTER_RT)
        .roles("solr1", "host1", MockTestCluster.SOLRSERVER_RT)
        .roles("ks_indexer1", "host1", MockTestCluster.HBINDEXER_RT)
        .build();
    ks = cluster.getService("ks_indexer1");
    upgradeHandler = new KeystoreIndexer60(sdp);
  }

  @Test
  public void testPreUpgradeValidationsWithoutSentry() {
    ValidationCollection validations = upgradeHandler.getPreUpgradeValidations(ks, em);
    Assert.assertEquals(0, validations.getAllValidations().size());

    // Turning the policy file on while no SENTRY service exists is what produces the single
    // validation.
    createConfig(ks, KeystoreIndexerParams.SENTRY_POLICY_FILE_ENABLED, true);
    validations = upgradeHandler.getPreUpgradeValidations(ks, em);
    Assert.assertEquals(1, validations.getAllValidations().size());
  }

  @Test
  public void testPreUpgradeValidationsWithSentry() {
    cluster.addService("SENTRY");
    ValidationCollection validations = upgradeHandler.getPreUpgradeValidations(ks, em);
    Assert.assertEquals(0, validations.getAllValidations().size());

    createConfig(ks, KeystoreIndexerParams.SENTRY_POLICY_FILE_ENABLED, true);
    validations = upgradeHandler.getPreUpgradeValidations(ks, em);
    Assert.assertEquals(0, validations.getAllValidations().size());

    // Adding a second SENTRY service turns the empty result above back into one validation.
    cluster.addService("SENTRY");
    validations = upgradeHandler.getPreUpgradeValidations(ks, em);
    Assert.assertEquals(1, validations.getAllValidations().size());
  }

  @Test
  public void testConfirmationsWithoutSentry() {
    List<ConfirmInfo> confirmations = upgradeHandler.getConfirmations(ks);
    Assert.assertEquals(0, confirmations.size());

    createConfig(ks, KeystoreIndexerParams.SENTRY_POLICY_FILE_ENABLED, true);
    // A thrown IllegalStateException skips Assert.fail. If getConfirmations returns normally, the
    // AssertionError from fail is not caught here, so the test fails.
    try {
      Assert.assertEquals(0, upgradeHandler.getConfirmations(ks).size());
      Assert.fail("IllegalStateException expected");
    } catch (IllegalStateException ignore) {}
  }

  @Test
  public void testConfirmationsWithSentry() {
    cluster.addService("SENTRY");
    Assert.assertEquals(0, upgradeHandler.getConfirmations(ks).size());

    createConfig(ks, KeystoreIndexerParams.SENTRY_POLICY_FILE_ENABLED, true);
    // With exactly one SENTRY service and the policy file on, the handler offers exactly one
    // confirmation.
    Assert.assertEquals(1, upgradeHandler.getConfirmations(ks).size());

    cluster.addService("SENTRY");
    try {
      Assert.assertEquals(0, upgradeHandler.getConfirmations(ks).size());
      Assert.fail("IllegalStateException expected");
    } catch (IllegalStateException ignore) {}
  }

}
