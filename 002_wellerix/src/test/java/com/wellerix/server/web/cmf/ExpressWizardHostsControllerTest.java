/*
 * Tests that the express wizard hosts controller creates a cluster from named hosts and deletes it
 * again. Before each test, three hosts are created through the CLI helper and then the controller
 * is initialized; it is destroyed after each test. Database checks run in read-only entity
 * managers that are closed in finally blocks, so each check rolls back.
 */
package com.wellerix.server.web.cmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests for the Express Wizard Hosts Controller.
 */
public class ExpressWizardHostsControllerTest extends BaseTest {

  private ExpressWizardHostsController ewhc = new ExpressWizardHostsController();

  @Before
  public void setupTest() {
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList(
            "createhost h1 h1 1.1.1.1 /default",
            "createhost h2 h2 2.2.2.2 /default",
            "createhost h3 h3 3.3.3.3 /default"));

    ewhc.initialize(emf, sdp, cp);
  }

  @After
  public void cleanup() {
    ewhc.destroy();
  }

  @Test
  public void testCreateDeleteCluster() {
    List<String> hostNames = Lists.newArrayList("h1", "h2", "h3");
    String version = "4.0.0";
    // No cluster exists yet, so this call must create exactly one cluster holding all three hosts.
    ewhc.createClusterWhenNecessary(version, hostNames);
    Long clusterId;
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      // Check that a new cluster exists, and that this cluster
      // contains the correct hosts
      assertEquals(1L, cmfEM.findAllClusters().size());
      DbCluster cluster = Iterables.getOnlyElement(cmfEM.findAllClusters());
      // The id is kept outside the try block so the cluster can be deleted after this entity
      // manager is closed.
      clusterId = cluster.getId();
      List<DbHost> hosts = cmfEM.findHostsByHostNames(hostNames);
      assertTrue(cluster.getHosts().containsAll(hosts));
    } finally {
      // Rollback
      cmfEM.close();
    }

    // Deletion runs outside any test-held entity manager; a fresh one is opened afterwards to see
    // the result.
    ewhc.deleteCluster(clusterId);

    // check that the cluster is gone.
    cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      assertTrue(cmfEM.findAllClusters().isEmpty());
    } finally {
      // Rollback
      cmfEM.close();
    }
  }
}
