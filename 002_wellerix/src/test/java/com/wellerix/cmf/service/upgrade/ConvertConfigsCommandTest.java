package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.sentry.SentryServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.VersionChangeException;
import com.google.common.collect.Lists;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for the ConvertConfigs cluster command: missing base role config groups are filled in and
 * the service and cluster versions are set from the argument.
 */
public class ConvertConfigsCommandTest extends BaseTest {

  @After
  public void after() {
    cleanDatabase();
  }

  /**
   * Tests that the ConvertConfigs command adds the missing role config
   * groups for a service and migrates it to the given version.
   */
  @Test
  public void testAddMissingBaseRoleConfigGroups() {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Create the cluster and verify that CM returns this version.
        DbCluster cluster;
        try {
          // Creating the cluster at Sentry's minimum version means the new service starts with
          // exactly one role config group.
          cluster = om.createCluster(cmfEM, "testCluster", SentryServiceHandler.SINCE);
        } catch (VersionChangeException e) {
          throw new IllegalStateException(e);
        }
        DbService sentryService = om.createService(cmfEM, cluster, "sentry",
            "SENTRY");

        Assert.assertEquals(1, sentryService.getRoleConfigGroups().size());
        Assert.assertEquals(SentryServiceHandler.SINCE, sentryService.getServiceVersion());
        // The argument "6" is a major version only; the assertion below expects it to resolve to
        // CDH 6.0.0.
        shr.executeClusterCommand("ConvertConfigs", sentryService.getCluster(),
            BasicCmdArgs.of(String.valueOf(6L)));

        // Verify that all role config groups are added for Sentry after
        // running ConvertConfigs command.
        Assert.assertEquals(SentryServiceHandler.RoleNames.values().length,
            sentryService.getRoleConfigGroups().size());

        // Verify that the sentry service is migrated acc. to the cluster's CDH version.
        Assert.assertEquals(CdhReleases.CDH6_0_0, sentryService.getServiceVersion());
      }
    });
  }

  /**
   * Tests that the cluster's version is set to the version supplied to
   * the ConvertConfigs command.
   */
  @Test
  public void testUseParcelAsUpgradedVersion() {
    // Cluster c1 is created at CDH 5, so a CDH 5.8.0 result can come only from the command's
    // argument.
    TestUtils.interpretCli(sdp,
        Lists.newArrayList("createcluster c1 5", "createservice hdfs1 HDFS c1"));

    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs1");
        // The version argument is passed as a full version string, not just the major number.
        shr.executeClusterCommand("ConvertConfigs", hdfs.getCluster(),
            BasicCmdArgs.of(CdhReleases.CDH5_8_0.getVersion().toString()));

        // Verify that cluster version is CDH5.8.0, the version the ConvertConfigs
        // command was invoked with.
        Assert.assertEquals(CdhReleases.CDH5_8_0, hdfs.getCluster().getCdhVersion());
      }
    });
  }
}
