/*
 * Tests how the free node limit for C6 clusters is applied, using a 3-host, 3-role ZooKeeper
 * cluster built through CLI commands and a mock license provider switched between LICENSED and
 * UNLICENSED. The limit is lowered through a static LicenseData setter and restored after each
 * test. Most tests build the cluster while licensed, then drop the license and set the limit to 2,
 * so the cluster is one host over. They then check which operations still run and which are
 * refused.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.upgrade.ClusterUpgradeCmdArgs;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.parcel.ProductVersion;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

/**
 * Test node limits in express mode.
 */
public class ExpressNodeLimitTest extends BaseTest {
  /**
   * Matches the value cleanUpTest restores, so testNodeLimit expects the default limit in both
   * license states.
   */
  private static final int EXPECTED_FREE_NODE_LIMIT = Integer.MAX_VALUE;

  /**
   * Set up a cluster with 3 ZooKeeper roles on 3 hosts.
   *
   * @param clusterVersion CDH version for cluster.
   */
  private void createTestCluster(int clusterVersion) {
    // Each of the three hosts gets one ZooKeeper server role, so the cluster of the given version
    // spans 3 hosts; against a limit of 2 it is one host over.
    TestUtils.interpretCli(sdp,
        Lists.newArrayList("createhost host1 host1 1.1.1.1 /default",
            "createhost host2 host2 1.1.1.2 /default",
            "createhost host3 host3 1.1.1.3 /default",
            // This should create cluster1
            "createcluster cluster1 " + clusterVersion,
            // Create a zk1 service with zk servers on all hosts.
            "createservice zk1 ZOOKEEPER cluster1",
            "createrole zks1 zk1 host1 SERVER",
            "createrole zks2 zk1 host2 SERVER",
            "createrole zks3 zk1 host3 SERVER"));
  }

  /**
   * The limit is held through a static call on LicenseData, so it outlives a single test; it is
   * reset to Integer.MAX_VALUE here, otherwise a limit of 2 left by one test would make cluster
   * creation throw in the next, as testBlockAddHosts shows.
   */
  @After
  public void cleanUpTest() {
    cleanDatabase();
    LicenseData.setC6FreeNodeLimit(Integer.MAX_VALUE);
  }

  @Test
  public void testClusterUsage() {
    mockLicenseDataProvider.setState(LicenseData.State.LICENSED);
    createTestCluster(6);
    runInRollbackAndReadOnlyTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // All 3 hosts of the version 6 cluster are counted.
        Assert.assertEquals(3, ClusterUsage.getAllC6Usage(cmfEM));
      }
    });
  }

  @Test
  public void testClusterUsageC5() {
    mockLicenseDataProvider.setState(LicenseData.State.LICENSED);
    createTestCluster(5);
    runInRollbackAndReadOnlyTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // The same 3 hosts count as 0 when the cluster is version 5.
        Assert.assertEquals(0, ClusterUsage.getAllC6Usage(cmfEM));
      }
    });
  }

  @Test
  public void testNodeLimit() {
    mockLicenseDataProvider.setState(LicenseData.State.UNLICENSED);
    // With the default limit at Integer.MAX_VALUE, the value is the same whether licensed or
    // unlicensed.
    Assert.assertEquals(EXPECTED_FREE_NODE_LIMIT, LicenseData.getC6NodeLimit());

    mockLicenseDataProvider.setState(LicenseData.State.LICENSED);
    Assert.assertEquals(EXPECTED_FREE_NODE_LIMIT, LicenseData.getC6NodeLimit());
  }

  /**
   * Building the 3-host version 6 cluster while unlicensed with a limit of 2 must throw; the
   * RuntimeException is the passing outcome.
   */
  @Test(expected=RuntimeException.class)
  public void testBlockAddHosts() {
    // Certain operations are not allowed if the cluster has too many hosts.
    mockLicenseDataProvider.setState(LicenseData.State.UNLICENSED);
    LicenseData.setC6FreeNodeLimit(2);
    createTestCluster(6);
  }

  @Test
  public void testServiceStartAllowed() {
    // When a license expires, we still let users start services.
    mockLicenseDataProvider.setState(LicenseData.State.LICENSED);
    // The cluster is built while licensed because building it under the lowered limit would throw;
    // only after that are the license dropped and the limit set to 2.
    createTestCluster(6);
    mockLicenseDataProvider.setState(LicenseData.State.UNLICENSED);
    LicenseData.setC6FreeNodeLimit(2);

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService service = cmfEM.findServiceByName("zk1");
        List<DbRole> roles = cmfEM.findRolesByService(service);
        DbRole[] zkRoles = new DbRole[roles.size()];
        roles.toArray(zkRoles);
        // All three ZooKeeper roles are passed to the service Start; an active command shows that
        // being over the limit did not block it.
        DbCommand command = shr.executeCommand(service, "Start",
            SvcCmdArgs.ofRoles(zkRoles));
        Assert.assertTrue(command.isActive());
      }
    });
  }

  @Test
  public void testServiceRestartAllowed() {
    mockLicenseDataProvider.setState(LicenseData.State.LICENSED);
    createTestCluster(6);
    mockLicenseDataProvider.setState(LicenseData.State.UNLICENSED);
    LicenseData.setC6FreeNodeLimit(2);

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService service = cmfEM.findServiceByName("zk1");
        List<DbRole> roles = cmfEM.findRolesByService(service);
        DbRole[] zkRoles = new DbRole[roles.size()];
        roles.toArray(zkRoles);
        // Same setup as the Start test; Restart must also come back active.
        DbCommand command = shr.executeCommand(service, "Restart",
            SvcCmdArgs.ofRoles(zkRoles));
        Assert.assertTrue(command.isActive());
      }
    });
  }

  @Test
  public void testRoleStartAllowed() {
    mockLicenseDataProvider.setState(LicenseData.State.LICENSED);
    createTestCluster(6);
    mockLicenseDataProvider.setState(LicenseData.State.UNLICENSED);
    LicenseData.setC6FreeNodeLimit(2);

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole role = cmfEM.findRoleByName("zks1");
        // A single role command on the over-limit cluster must also be allowed.
        DbCommand command = shr.executeRoleCommand(role, "Start",
            BasicCmdArgs.of());
        Assert.assertTrue(command.isActive());
      }
    });
  }

  @Test
  public void testRoleRestartAllowed() {
    mockLicenseDataProvider.setState(LicenseData.State.LICENSED);
    createTestCluster(6);
    mockLicenseDataProvider.setState(LicenseData.State.UNLICENSED);
    LicenseData.setC6FreeNodeLimit(2);

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole role = cmfEM.findRoleByName("zks1");
        DbCommand command = shr.executeRoleCommand(role, "Restart",
            BasicCmdArgs.of());
        Assert.assertTrue(command.isActive());
      }
    });
  }

  @Test
  public void testUpgradeAvailability() {
    // The C5->C6 upgrade should be blocked if there are too many hosts.
    mockLicenseDataProvider.setState(LicenseData.State.LICENSED);
    // Version 5 cluster, so its hosts are not counted as C6 usage until an upgrade is attempted.
    createTestCluster(5);
    mockLicenseDataProvider.setState(LicenseData.State.UNLICENSED);
    LicenseData.setC6FreeNodeLimit(2);

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCluster cluster = cmfEM.findClusterByName("cluster1");

        Release c6 = CdhReleases.CDH6_0_0;
        ProductVersion targetPV = new ProductVersion(c6.getProduct(),
            c6.getVersion().toString());

        // Upgrading to CDH 6.0.0 would put 3 hosts against a limit of 2, so the command must fail
        // and its message must contain the translated insufficient-license text from ClusterUsage.
        DbCommand cmd = shr.executeClusterCommand("UpgradeCluster",
            cluster, ClusterUpgradeCmdArgs.of(targetPV));
        Assert.assertFalse(cmd.isSuccess());
        Assert.assertTrue(cmd.getResultMessage().contains(I18n.t(
            ClusterUsage.getInsufficientLicenseMsg())));
      }
    });
  }
}
