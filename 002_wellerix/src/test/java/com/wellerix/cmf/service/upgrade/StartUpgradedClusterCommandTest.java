/*
 * Checks the step sequence that StartUpgradedClusterCommand builds for a mock cluster of nine
 * services spread over two hosts. Each test first calls createCluster, after the @Before reset,
 * and then calls doConstructWork. doConstructWork looks up the command for the cluster's version
 * and returns the top-level steps of the resulting work. Two tests check only that named commands
 * are present, with and without client config deployment. The other two replace the upgrade
 * handler registry on sdp with a mock that gives handlers to HDFS alone, then check that repeated
 * command names collapse to one step and that HDFS is started once.
 */
package com.wellerix.cmf.service.upgrade;

import static com.wellerix.cmf.service.upgrade.ClusterUpgradeCommandTest.assertClusterCommandByName;
import static com.wellerix.cmf.service.upgrade.ClusterUpgradeCommandTest.assertServiceCommandByName;
import static com.wellerix.cmf.service.upgrade.ClusterUpgradeCommandTest.mockHandler;
import static org.junit.Assert.assertEquals;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyBoolean;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecClusterCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.upgrade.UpgradeHandlerRegistry.UpgradeAvailability;
import com.wellerix.cmf.service.upgrade.UpgradeHandlerRegistry.UpgradeType;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.cmf.MockTestCluster.AutoDependencyLevel;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class StartUpgradedClusterCommandTest extends MockBaseTest {

  /**
   * Rebuilt by createCluster in each test, so no test sees another test's cluster.
   */
  private MockTestCluster cluster;

  public void createCluster() {
    cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH5_7_0)
        .hostCount(2)
        .autoSatisfyDependencies(AutoDependencyLevel.NONE)
        .services("MGMT", "HDFS", "YARN", "ZOOKEEPER", "HBASE", "OOZIE", "HIVE",
            "IMPALA", "SENTRY")
        .roles("mgmt1", "host1", MockTestCluster.NAV_MS_RT)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.SNN_RT)
        .roles("hdfs1", "host2", MockTestCluster.DN_RT)
        .roles("yarn1", "host1", MockTestCluster.RM_RT, MockTestCluster.JHS_RT)
        .roles("yarn1", "host2", MockTestCluster.NM_RT)
        .roles("zookeeper1", "host2", MockTestCluster.ZKSERVER_RT)
        .roles("hbase1", "host1", MockTestCluster.HBMASTER_RT)
        .roles("hbase1", "host2", MockTestCluster.HBRS_RT)
        .roles("oozie1", "host2", MockTestCluster.OOZIESERVER_RT)
        .roles("hive1", "host2", MockTestCluster.HMS_RT, MockTestCluster.HS2_RT)
        .roles("impala1", "host1", MockTestCluster.IMPCATALOG_RT, MockTestCluster.IMPSTATESTORE_RT)
        .roles("impala1", "host2", MockTestCluster.IMPALAD_RT)
        .roles("sentry1", "host1", MockTestCluster.SENTRYSERVER_RT)
        .satisfyDependency("hbase1", "hdfs1")
        .satisfyDependency("hbase1", "zookeeper1")
        .satisfyDependency("oozie1", "yarn1")
        .satisfyDependency("hive1", "yarn1")
        .satisfyDependency("impala1", "hdfs1")
        .satisfyDependency("impala1", "hive1")
        .satisfyDependency("yarn1", "hdfs1")
        .satisfyDependency("sentry1", "hdfs1")
        .build();
  }

  /** Reset the state before each test. */
  @Before
  public void resetState() throws Exception {
    // Clears the license data provider before setup() so that one left by an earlier test cannot
    // affect this one.
    LicenseData.clearLicenseDataProvider();
    setup();
  }

  @Test
  public void testCdh570_to_6() {
    createCluster();
    // Upgrade from the cluster's CDH 5.7.0 to 6.0.0 with client config deployment on.
    verifyStartSequenceForUpgrade(CdhReleases.CDH6_0_0, true);
  }

  @Test
  public void testSkipDeployCC() {
    createCluster();
    // Same upgrade, but verifyStartSequenceForUpgrade passes true for the skip flag, so
    // DeployClusterClientConfig is not asserted.
    verifyStartSequenceForUpgrade(CdhReleases.CDH6_0_0, false);
  }

  @Test
  public void testDeduplication() {
    createCluster();
    // 5.7.0, taken from the cluster; the registry answer below matches on this exact value.
    Release oldRelease = cluster.getCluster().getCdhVersion();
    Release targetRelease = CdhReleases.CDH6_3_3;

    final String uniqueCommandName = "UNIQUE_CMD";
    final String duplicateCommandName = "DUPLICATE_CMD";

    // Three HDFS handlers, registered at 5.7.0, 5.8.0 and the target 6.3.3. Their pre- and
    // post-upgrade lists repeat DUPLICATE_CMD several times, and handler 1 lists UNIQUE_CMD before
    // it, yet the asserted sequence has each name exactly once, with UNIQUE_CMD first.
    UpgradeHandler hdfsHandler1 = mockHandler(CdhReleases.CDH5_7_0, "HDFS");
    when(hdfsHandler1.getPreUpgradeCommandNames(any(DbService.class), anyBoolean())).thenReturn(ImmutableList.of(duplicateCommandName));
    when(hdfsHandler1.getPostUpgradeCommandNames(any(CmfEntityManager.class), any(DbService.class), anyBoolean())).thenReturn(ImmutableList.of(uniqueCommandName, duplicateCommandName));

    UpgradeHandler hdfsHandler2 = mockHandler(CdhReleases.CDH5_8_0, "HDFS");
    when(hdfsHandler2.getPreUpgradeCommandNames(any(DbService.class), anyBoolean())).thenReturn(ImmutableList.of(uniqueCommandName, duplicateCommandName));
    when(hdfsHandler2.getPostUpgradeCommandNames(any(CmfEntityManager.class), any(DbService.class), anyBoolean())).thenReturn(ImmutableList.of(duplicateCommandName));

    UpgradeHandler hdfsHandler3 = mockHandler(targetRelease, "HDFS");
    when(hdfsHandler3.getPreUpgradeCommandNames(any(DbService.class), anyBoolean())).thenReturn(ImmutableList.of(duplicateCommandName));
    when(hdfsHandler3.getPostUpgradeCommandNames(any(CmfEntityManager.class), any(DbService.class), anyBoolean())).thenReturn(ImmutableList.of(duplicateCommandName));

    // Setup the UpgradeHandlerRegistry and UpgradeAvailability mock objects.
    UpgradeHandlerRegistry uhr = mock(UpgradeHandlerRegistry.class);
    // Routes the command to the mock registry instead of the real one.
    when(sdp.getUpgradeHandlerRegistry()).thenReturn(uhr);
    UpgradeAvailability avail = mock(UpgradeAvailability.class);
    // Every release pair is reported as a plain UPGRADE, whatever arguments are passed.
    when(uhr.checkAvailability(any(), any())).thenReturn(avail);
    when(avail.getType()).thenReturn(UpgradeType.UPGRADE);
    // Returns the three handlers only for HDFS moving from exactly 5.7.0 to 6.3.3. Every other
    // service gets an empty list, so HDFS is the only source of upgrade commands.
    when(uhr.getUpgradeHandlers(any(UpgradeContext.class))).thenAnswer(invocation -> {
      UpgradeContext c = (UpgradeContext)invocation.getArguments()[0];
      if (c.service.getServiceType().equals("HDFS") &&
          c.oldRelease.equals(oldRelease) &&
          c.newRelease.equals(targetRelease)) {
        return ImmutableList.of(
            hdfsHandler1,
            hdfsHandler2,
            hdfsHandler3);
      } else {
        return ImmutableList.of();
      }
    });

    // The fourth argument is the skip-client-config flag (verifyStartSequenceForUpgrade passes
    // !deploycc there). false means DeployClusterClientConfig must appear, as asserted further
    // down.
    StartUpgradedClusterArgs args = new StartUpgradedClusterArgs(oldRelease, targetRelease, null, false, false, ImmutableSet.of());
    List<CmdStep> steps = doConstructWork(args);

    // Each assertion below advances i, so the test fixes the exact positions of the first eleven
    // steps. Steps after the eleventh are not checked.
    int i = 0;
    // Only HDFS has upgrade handlers here.
    // ZK should be started before the HDFS upgrade commands.
    CmdWork stepWork = steps.get(i++).getWork();
    assertEquals(ExecSvcCmdWork.class, stepWork.getClass());
    assertEquals("ZkStartPreservingDatastore", ((ExecSvcCmdWork) stepWork).getCmdName());
    assertEquals(cluster.getService("zookeeper1").getId(), ((ExecSvcCmdWork) stepWork).getServiceId());
    // Then, "sdp.getUpgradeHandlerRegistry().getUpgradeHandlers(ctx)"
    // returns a list of 3 handlers (hdfsHandler1-3).
    // So the upgrade commands are [UNIQUE_CMD, DUPLICATE_CMD].
    stepWork = steps.get(i++).getWork();
    assertEquals(ExecSvcCmdWork.class, stepWork.getClass());
    assertEquals("UNIQUE_CMD", ((ExecSvcCmdWork) stepWork).getCmdName());
    // "DUPLICATE_CMD" should appear only once.
    stepWork = steps.get(i++).getWork();
    assertEquals(ExecSvcCmdWork.class, stepWork.getClass());
    assertEquals("DUPLICATE_CMD", ((ExecSvcCmdWork) stepWork).getCmdName());
    // HDFS starts only after its upgrade commands have run.
    stepWork = steps.get(i++).getWork();
    assertEquals(ExecSvcCmdWork.class, stepWork.getClass());
    assertEquals("HdfsStartWithFailovers", ((ExecSvcCmdWork) stepWork).getCmdName());
    assertEquals(cluster.getService("hdfs1").getId(),
        ((ExecSvcCmdWork) stepWork).getServiceId());
    // sentry1, hbase1 and yarn1 each depend on hdfs1, and hbase1 also on zookeeper1, so they
    // follow the HDFS start.
    stepWork = steps.get(i++).getWork();
    assertEquals(ExecSvcCmdWork.class, stepWork.getClass());
    assertEquals("Start", ((ExecSvcCmdWork) stepWork).getCmdName());
    assertEquals(cluster.getService("sentry1").getId(),
        ((ExecSvcCmdWork) stepWork).getServiceId());
    stepWork = steps.get(i++).getWork();
    assertEquals(ExecSvcCmdWork.class, stepWork.getClass());
    assertEquals("Start", ((ExecSvcCmdWork) stepWork).getCmdName());
    assertEquals(cluster.getService("hbase1").getId(),
        ((ExecSvcCmdWork) stepWork).getServiceId());
    stepWork = steps.get(i++).getWork();
    assertEquals(ExecSvcCmdWork.class, stepWork.getClass());
    assertEquals("Start", ((ExecSvcCmdWork) stepWork).getCmdName());
    assertEquals(cluster.getService("yarn1").getId(),
        ((ExecSvcCmdWork) stepWork).getServiceId());

    // Client config is deployed after yarn1 starts and before the services that depend on yarn1 or
    // hive1.
    stepWork = steps.get(i++).getWork();
    assertEquals(ExecClusterCmdWork.class, stepWork.getClass());
    assertEquals("DeployClusterClientConfig",
        ((ExecClusterCmdWork) stepWork).getCmdName());
    // the dependents should be started after zk, hdfs and yarn
    stepWork = steps.get(i++).getWork();
    assertEquals(ExecSvcCmdWork.class, stepWork.getClass());
    assertEquals("Start", ((ExecSvcCmdWork) stepWork).getCmdName());
    assertEquals(cluster.getService("hive1").getId(),
        ((ExecSvcCmdWork) stepWork).getServiceId());

    stepWork = steps.get(i++).getWork();
    assertEquals(ExecSvcCmdWork.class, stepWork.getClass());
    assertEquals("Start", ((ExecSvcCmdWork) stepWork).getCmdName());
    assertEquals(cluster.getService("impala1").getId(),
        ((ExecSvcCmdWork) stepWork).getServiceId());
    // oozie1 is the last checked step; it depends on yarn1.
    stepWork = steps.get(i++).getWork();
    assertEquals(ExecSvcCmdWork.class, stepWork.getClass());
    assertEquals("Start", ((ExecSvcCmdWork) stepWork).getCmdName());
    assertEquals(cluster.getService("oozie1").getId(),
        ((ExecSvcCmdWork) stepWork).getServiceId());
  }

  @Test
  public void testStartNotRepeatedAsPostStartCommand() {
    createCluster();
    Release oldRelease = cluster.getCluster().getCdhVersion();
    Release targetRelease = CdhReleases.CDH6_3_3;
    // A handler that names the HDFS start command among its post-start commands must not start
    // HDFS a second time.
    UpgradeHandler hdfsHandler = mockHandler(targetRelease, "HDFS");
    // Lists the HDFS start command as a post-start command, to see whether the builder would add a
    // second start step for it.
    when(hdfsHandler.getPostUpgradePostStartCommandNames(any(CmfEntityManager.class),
        any(DbService.class))).thenReturn(ImmutableList.of("HdfsStartWithFailovers"));
    UpgradeHandlerRegistry uhr = mock(UpgradeHandlerRegistry.class);
    when(sdp.getUpgradeHandlerRegistry()).thenReturn(uhr);
    UpgradeAvailability avail = mock(UpgradeAvailability.class);
    when(uhr.checkAvailability(any(), any())).thenReturn(avail);
    when(avail.getType()).thenReturn(UpgradeType.UPGRADE);
    // Unlike testDeduplication, the answer ignores releases and matches on service type only.
    when(uhr.getUpgradeHandlers(any(UpgradeContext.class))).thenAnswer(invocation ->
        "HDFS".equals(((UpgradeContext)invocation.getArguments()[0]).service.getServiceType())
            ? ImmutableList.of(hdfsHandler) : ImmutableList.of());

    // Counts HdfsStartWithFailovers steps among the top-level steps only; nested work is not
    // inspected.
    int starts = 0;
    for (CmdStep step : doConstructWork(new StartUpgradedClusterArgs(oldRelease, targetRelease,
        null, false, false, ImmutableSet.of()))) {
      if (step.getWork() instanceof ExecSvcCmdWork && "HdfsStartWithFailovers".equals(
          ((ExecSvcCmdWork) step.getWork()).getCmdName())) {
        starts++;
      }
    }
    // Zero would mean HDFS is never started, and two would mean the post-start name added a
    // repeat.
    assertEquals(1, starts);
  }

  /**
   * Fetches the command by name from the handler for the cluster's version and builds its work.
   * The cast assumes the top-level work is a SeqCmdWork; any other type throws ClassCastException.
   */
  private List<CmdStep> doConstructWork(StartUpgradedClusterArgs args) {
    StartUpgradedClusterCommand ch =
        (StartUpgradedClusterCommand) shr.getClusterHandlerByVersion(cluster
            .getCluster().getVersion())
            .getClusterCommand("StartUpgradedClusterCommand");
    CmdWork work = ch.constructWork(cluster.getCluster(), args);
    return ((SeqCmdWork) work).getSteps();
  }

  /**
   * Checks only that the named commands are present in the steps, not their order or position.
   */
  private void verifyStartSequenceForUpgrade(Release targetRelease,
      boolean deploycc) {
    // Old release is the cluster's 5.7.0. deploycc is inverted into the skip flag, the fourth
    // argument.
    StartUpgradedClusterArgs args =
        new StartUpgradedClusterArgs(cluster.getCluster().getCdhVersion(),
            targetRelease, null, !deploycc,
            false, ImmutableSet.<String>of());
    List<CmdStep> steps = doConstructWork(args);
    // the HDFS metadata upgrade step should always show up
    assertServiceCommandByName(steps, "UpgradeHDFSMetadata");
    // ZooKeeper should be started preserving its datastore
    assertServiceCommandByName(steps, "ZkStartPreservingDatastore");
    // the database schema upgrade step should be present
    assertServiceCommandByName(steps, "UpgradeDatabase");
    assertServiceCommandByName(steps, "InstallOozieShareLib");
    // When deploycc is false, the absence of DeployClusterClientConfig is not asserted; the check
    // is just skipped.
    if (deploycc) {
      assertClusterCommandByName(steps, "DeployClusterClientConfig");
    }
  }
}
