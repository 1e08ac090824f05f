/*
 * Tests AddHostsWizardController against the test database that BaseTest provides. One controller
 * is created and initialized before the class and destroyed after it, so all tests share that
 * instance and its state. The join/leave test seeds hosts with CLI statements, then reads the
 * database after each controller call to check cluster membership.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.components.CurrentUserManagerMock;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

public class AddHostsWizardControllerTest extends BaseTest {

  /**
   * Static so that the BeforeClass and AfterClass methods can reach it. testJoinLeaveHosts
   * replaces it with a spy, so from then on, including destroy() in cleanup, calls go to the spy.
   */
  private static AddHostsWizardController ahwc;
  private static CurrentUserManager currentUserMgr = new CurrentUserManagerMock();

  @BeforeClass
  public static void setupTest() {
    ahwc = new AddHostsWizardController();
    ahwc.initialize(emf, sdp, cp);
  }

  @AfterClass
  public static void cleanup() {
    ahwc.destroy();
  }

  @Test
  public void setAllowUsageDataTest() {
    // Set to true
    ahwc.setAllowUsageData(true);
    Assert.assertTrue(ahwc.isUsageDataAllowed());

    // Set to false
    ahwc.setAllowUsageData(false);
    Assert.assertFalse(ahwc.isUsageDataAllowed());
  }

  @Test
  public void testJoinLeaveHosts() {
    // skipping the authorization check
    ahwc = Mockito.spy(ahwc);
    // A spy runs the real methods except those stubbed; authorizationCheck is stubbed for any
    // AuthorizationOp so the authorization check does not block the join and leave calls.
    Mockito.doNothing().when(ahwc).authorizationCheck(Mockito.<WebController.AuthorizationOp>any());

    // interpret CLI statements to generate initial DB state
    TestUtils.interpretCli(sdp, Lists.newArrayList("createhost h1 h1 1.1.1.1 /default",
        "createhost h2 h2 2.2.2.2 /default",
        "createhost h3 h3 3.3.3.3 /default",
        "createservice hdfs HDFS"
        ));

    // find the cluster and check that there is no host in the cluster
    Long clusterId;
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      // Each check uses a fresh entity manager begun with beginForRollbackAndReadonly, so it reads
      // what the controller saved without writing; closing it in finally releases it even when an
      // assertion fails.
      cmfEM.beginForRollbackAndReadonly();
      // getOnlyElement throws unless exactly one cluster exists, so the test also fails if the
      // seeded data holds zero or several clusters.
      DbCluster cluster = Iterables.getOnlyElement(cmfEM.findAllClusters());
      clusterId = cluster.getId();
      Assert.assertTrue(cluster.getHosts().isEmpty());
    } finally {
      cmfEM.close();
    }

    // join all hosts to the cluster, and check again
    List<String> hostNames = Lists.newArrayList("h1", "h2", "h3");
    ahwc.joinCluster(clusterId, hostNames);
    cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbCluster cluster = cmfEM.findCluster(clusterId);
      List<DbHost> hosts = cmfEM.findHostsByHostNames(hostNames);
      // containsAll confirms that all three hosts joined; it would also pass if the cluster held
      // other hosts.
      Assert.assertTrue(cluster.getHosts().containsAll(hosts));
    } finally {
      cmfEM.close();
    }

    // leave all hosts and check again
    ahwc.leaveCluster(clusterId, hostNames);
    cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbCluster cluster = cmfEM.findCluster(clusterId);
      Assert.assertTrue(cluster.getHosts().isEmpty());
    } finally {
      cmfEM.close();
    }
  }
}
