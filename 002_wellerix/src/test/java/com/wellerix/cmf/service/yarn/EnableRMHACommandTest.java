package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.command.EnableRmHaCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.CreateRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ExecClusterCmdWork;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.command.flow.work.SetConfigCmdWork;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.oozie.OozieParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Unit tests for the Enable RM HA command.
 */
public class EnableRMHACommandTest extends MockBaseTest {

  private DbCluster cluster;

  private static final String HDFS = "HDFS";
  private static final String YARN = "YARN";
  private static final String RM = YarnServiceHandler.RoleNames.RESOURCEMANAGER.name();
  private static final String ZK = "ZOOKEEPER";
  private static final String ZKS = ZooKeeperServiceHandler.RoleNames.SERVER.name();

  private DbService hdfs;
  private DbService yarn;
  /**
   * Handler for the CDH 5.0.0 YARN service, matching the release the cluster is created with.
   */
  private YarnServiceHandler sh =
      (YarnServiceHandler) shr.get("YARN", CdhReleases.CDH5_0_0);
  private EnableRMHACommand ch = new EnableRMHACommand(sh, sdp);

  /**
   * Creates a cluster with HDFS, and YARN.
   */
  @Before
  public void setupService() {
    cluster = createCluster(1L, "cluster", CdhReleases.CDH5_0_0);
    hdfs = createService(1L, "hdfs1", HDFS, cluster);
    yarn = createService(2L, "yarn1", YARN, cluster);
    createConfig(yarn, YarnParams.DFS_CONNECTOR, hdfs);
  }

  /**
   * Populates the cluster with hosts h1 and h2, one RM, oozie, and the ZK:
   *  - RM on h1.
   *  - ZK zk1 with a running server on h1.
   *  - Oozie depending on YARN, reported as running.
   * @param secure If true, the cluster is secure.
   * @param setZkDependencyForYarn If true, sets up YARN to require the ZK one.
   */
  private void populateCluster(boolean secure, boolean setZkDependencyForYarn) {
    DbHost h = createHost(1L, "h1", "h1", cluster);
    startHost(h);
    createHost(2L, "h2", "h2", cluster);

    DbService zk = createService(3L, "zk1", ZK, cluster);
    DbRole zks = createRole(1L, ZKS, h, zk);
    startRole(zks);
    Mockito.when(zk.getRolesWithType(ZKS)).thenReturn(ImmutableSet.of(zks));

    // RM on h1.
    createRole(2L, RM, h, yarn);
    Mockito.when(yarn.hasRunningRoles()).thenReturn(true);

    // Oozie (default)
    DbService oozie = createService(4L, "oozie1", "OOZIE", cluster);
    Mockito.when(oozie.hasRunningRoles()).thenReturn(true);
    createConfig(oozie, OozieParams.MAPREDUCE_YARN, yarn);

    if (secure) {
      createConfig(hdfs, SecurityParams.SECURE_AUTHENTICATION, "kerberos");
    }
    if (setZkDependencyForYarn) {
      createConfig(yarn, YarnParams.ZOOKEEPER, zk);
    }
  }

  private void checkConstructedWork(CmdWork cmdWork, boolean secure, boolean addZk) {
    SeqCmdWork work = (SeqCmdWork) cmdWork;

    // The base flow has four steps: stop dependents, create the new RM, start dependents and
    // deploy client configs. Security and the ZK dependency each add one, so a secure run that
    // also adds ZK has six.
    int steps = 4;

    if (secure) {
      steps++;
    }
    if (addZk) {
      steps++;
    }
    Assert.assertEquals(steps, work.getSteps().size());

    int i = 0;
    // Oozie depends on YARN, so both must be stopped and restarted around the RM change.
    List<String> depNames = ImmutableList.of("yarn1", "oozie1");

    // Stop all dependent services (oozie and yarn).
    TestUtils.verifyParallelServicesStopWork(work.getSteps().get(i++).getWork(), 1L, depNames);

    // Optionally add zk dependency for YARN.
    if (addZk) {
      Assert.assertTrue(work.getSteps().get(i++).getWork() instanceof SetConfigCmdWork);
    }

    // Allocate a new RM.
    Assert.assertTrue(work.getSteps().get(i++).getWork() instanceof CreateRoleCmdWork);

    // Generate kerberos credentials if necessary.
    if (secure) {
      ExecGlobalCmdWork genCred =
          (ExecGlobalCmdWork) work.getSteps().get(i++).getWork();
      Assert.assertEquals("GlobalWait", genCred.getCommandName());
      Assert.assertEquals("GenerateCredentials",
          Iterables.getOnlyElement(genCred.getArgs().getArgs()));
    }

    // Start all services.
    TestUtils.verifyParallelServicesStartWork(work.getSteps().get(i++).getWork(), 1L, depNames);

    ExecClusterCmdWork deployCCWork =
        (ExecClusterCmdWork) work.getSteps().get(i++).getWork();
    Assert.assertEquals(deployCCWork.getCmdName(), "DeployClusterClientConfig");

    // Ensure we validated all steps.
    Assert.assertEquals(steps, i);
  }

  @Test
  public void testConstructWorkUnsecureNoZk() {
    populateCluster(false, false);
    EnableRmHaCmdArgs args = new EnableRmHaCmdArgs();
    args.setNewRmHostId("h2");
    // YARN has no ZK dependency yet, so the args name ZK service 3 for auto failover and the flow
    // must add a SetConfig step.
    args.setZkIdForAutoFailover(3L);
    checkConstructedWork(ch.constructWork(yarn, args), false, true);
  }

  @Test
  public void testConstructWorkSecureNoZk() {
    populateCluster(true, false);
    EnableRmHaCmdArgs args = new EnableRmHaCmdArgs();
    args.setNewRmHostId("h2");
    args.setZkIdForAutoFailover(3L);
    checkConstructedWork(ch.constructWork(yarn, args), true, true);
  }

  @Test
  public void testConstructWorkUnsecureWithZk() {
    // YARN already depends on ZK, so no ZK id is passed and no SetConfig step is expected.
    populateCluster(false, true);
    EnableRmHaCmdArgs args = new EnableRmHaCmdArgs();
    args.setNewRmHostId("h2");
    checkConstructedWork(ch.constructWork(yarn, args), false, false);
  }

  @Test
  public void testConstructWorkSecureWithZk() {
    populateCluster(true, true);
    EnableRmHaCmdArgs args = new EnableRmHaCmdArgs();
    args.setNewRmHostId("h2");
    checkConstructedWork(ch.constructWork(yarn, args), true, false);
  }

  @Test
  public void testCheckAvailabilityImpl() {
    // Check that zk dependency is required.
    MessageWithArgs msg = ch.checkAvailabilityImpl(yarn);
    Assert.assertEquals("message.command.enableHA.dependentServiceNotFound",
        msg.messageId);
    // Creating the ZK service alone is not enough; it has no running server yet.
    DbService zk = createService(3L, "zk1", ZK, cluster);

    // Check that enough zk servers must be running.
    msg = ch.checkAvailabilityImpl(yarn);
    Assert.assertEquals("message.command.enableHA.dependencyNotSufficientRunningRoles",
        msg.messageId);
    DbHost h = createHost(1L, "h1", "h1", cluster);
    startHost(h);
    DbRole zks = createRole(1L, ZKS, h, zk);
    startRole(zks);
    // A started server on a started host makes ZK count as sufficient, so the next failure must
    // come from the RM checks.
    Assert.assertNull(shr.get(zk).hasSufficientRunningRoles(zk));

    // Check that there must be RMs.
    msg = ch.checkAvailabilityImpl(yarn);
    Assert.assertEquals("message.command.service.yarn.resourceManager.enableHA.noRmPresent.name",
        msg.messageId);

    // Check that there must be at most 1 RM.
    DbRole rm1 = createRole(2L, RM, h, yarn);
    // Two RMs mean HA is already set up, so the command is not available.
    createRole(3L, RM, h, yarn);
    msg = ch.checkAvailabilityImpl(yarn);
    Assert.assertEquals("message.command.service.yarn.resourceManager.enableHA.rmAlreadyHA.name",
        msg.messageId);
    // The stub leaves exactly one RM visible, which is the only state that makes the command
    // available.
    Mockito.when(yarn.getRolesWithType(RM)).thenReturn(ImmutableSet.of(rm1));

    // The service should now be available, since ZK is up, and there is
    // exactly 1 RM.
    msg = ch.checkAvailabilityImpl(yarn);
    Assert.assertNull(msg);
  }

  @Test
  public void testI18nKeys() {
    for (I18nKey k: EnableRMHACommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(k);
    }
  }
}
