/*
 * Tests HdfsDnLiveWaitCommand, which waits on the NameNodes until DataNodes are live. One test
 * checks when the command appears among the slave start commands for an upgrade range. Other tests
 * build the command's work, a scatter with one orchestration work per NameNode, and drive it with
 * repeated update calls. These tests run until faked heartbeats finish the NameNode wait
 * processes, or until the DataNode turns FATAL. Tests that use cmd, hdfs or the role fields must
 * call setupCluster first. The reset method clears clusters and the shared HeartbeatStore after
 * every test so faked heartbeats do not carry over.
 */
package com.wellerix.cmf.service.hdfs;

import static com.wellerix.cmf.command.flow.WorkOutputType.FAILURE;
import static com.wellerix.cmf.command.flow.WorkOutputType.SUCCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbProcessHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.HeartbeatStore;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.upgrade.UpgradeRange;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.mockito.Matchers;

public class HdfsDnLiveWaitCommandTest extends MockBaseTest {
  private DbService hdfs;
  private DbRole nn1, nn2, dn1;
  private HdfsDnLiveWaitCommand cmd;

  /**
   * Builds a four-host CDH 5.6.0 cluster with ZooKeeper servers on host1 to host3, NameNodes on
   * host1 and host2, JournalNodes on host1 to host3, and DataNodes on host2 to host4. It then
   * picks the two NameNodes and the DataNode on host2 as dn1, and creates the command from the
   * registered HDFS handler.
   */
  private void setupCluster() {
    String dnRoleType = MockTestCluster.DN_RT;

    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH5_6_0)
        .services("ZOOKEEPER", "HDFS")
        .hostCount(4)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("zookeeper1", "host2", MockTestCluster.ZKSERVER_RT)
        .roles("zookeeper1", "host3", MockTestCluster.ZKSERVER_RT)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.JN_RT)
        .roles("hdfs1", "host2", MockTestCluster.NN_RT, MockTestCluster.JN_RT, dnRoleType)
        .roles("hdfs1", "host3", MockTestCluster.JN_RT, dnRoleType)
        .roles("hdfs1", "host4", dnRoleType)
        .build();
    hdfs = cluster.getService("hdfs1");
    nn1 = cluster.getRole("hdfs1-host1-namenode");
    nn2 = cluster.getRole("hdfs1-host2-namenode");
    dn1 = cluster.getRole("hdfs1", "host2", dnRoleType);
    cmd = new HdfsDnLiveWaitCommand((HdfsServiceHandler)shr.get(hdfs), sdp);

    // Both NameNodes share one spied role handler with stubbed config generation.
    NameNodeRoleHandler nnRh = (NameNodeRoleHandler)shr.getRoleHandler(nn1);
    nnRh = spy(nnRh);
    when(shr.getRoleHandler(nn1)).thenReturn(nnRh);
    when(shr.getRoleHandler(nn2)).thenReturn(nnRh);

    // The matchers accept any role, any map and any transform list, so every generateConfiguration
    // call on the spy returns these fixed bytes instead of the real output.
    doReturn("mockNnConfigs".getBytes()).when(nnRh).generateConfiguration(
        Matchers.any(DbRole.class), Matchers.anyMapOf(String.class, Object.class),
        Matchers.anyListOf(ConfigFilesTransform.class));
  }

  @After
  public void reset() {
    deleteAllClusters();
    // HeartbeatStore is a process-wide instance from getInstance, so heartbeats set in testSuccess
    // would otherwise still be present in later tests.
    HeartbeatStore.getInstance().clear();
  }

  /**
   * Uses the handler registered for CDH 5.4.0. The wait is expected only for the three ranges 5.0
   * to 5.2, 5.0 to 5.4 and 5.3 to 5.4. No wait is expected with a null range or with the ranges
   * 5.0 to 5.1 and 5.2 to 5.3.
   */
  @Test
  public void testWaitRegistration() {
    // Smoke test for conditional registration.
    HdfsServiceHandler hdfsSh = (HdfsServiceHandler)shr.get("HDFS",
        CdhReleases.CDH5_4_0);
    assertFalse(containsWait(hdfsSh.getSlaveStartCommands(hdfs, null)));
    assertFalse(containsWait(hdfsSh.getSlaveStartCommands(hdfs,
        UpgradeRange.of(CdhReleases.CDH5_0_0, CdhReleases.CDH5_1_0))));
    assertFalse(containsWait(hdfsSh.getSlaveStartCommands(hdfs,
        UpgradeRange.of(CdhReleases.CDH5_2_0, CdhReleases.CDH5_3_0))));
    assertTrue(containsWait(hdfsSh.getSlaveStartCommands(hdfs,
        UpgradeRange.of(CdhReleases.CDH5_0_0, CdhReleases.CDH5_2_0))));
    assertTrue(containsWait(hdfsSh.getSlaveStartCommands(hdfs,
        UpgradeRange.of(CdhReleases.CDH5_0_0, CdhReleases.CDH5_4_0))));
    assertTrue(containsWait(hdfsSh.getSlaveStartCommands(hdfs,
        UpgradeRange.of(CdhReleases.CDH5_3_0, CdhReleases.CDH5_4_0))));
  }

  /**
   * Matches commands by name string and returns on the first match. An empty list gives false.
   */
  private boolean containsWait(List<ServiceCommandHandler<? extends SvcCmdArgs>> commands) {
    for (ServiceCommandHandler<? extends SvcCmdArgs> cmd : commands) {
      if (cmd.getName().equals("HdfsDnLiveWaitCommand")) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void testSuccess() {
    setupCluster();
    CmdWork work = cmd.constructWork(hdfs,
        SvcCmdArgs.of(ImmutableList.<DbRole>of(dn1)));
    Set<Long> expectedNnIds = ImmutableSet.of(nn1.getId(), nn2.getId());
    Set<Long> expectedDnIds = ImmutableSet.of(dn1.getId());
    // Should be a scatter over 2 NN's, each with the same set of one DN.
    ScatterCmdWork scatter = (ScatterCmdWork)work;
    // Two works, because the cluster has exactly two NameNodes. Each must carry only dn1's id.
    assertEquals(2, scatter.getWorks().size());
    Set<Long> foundNnIds = Sets.newHashSet();
    for (CmdWork scatterWork : scatter.getWorks()) {
      NameNodeDnLiveWaitOrchestrationCmdWork orchWork =
          (NameNodeDnLiveWaitOrchestrationCmdWork)scatterWork;
      foundNnIds.add(orchWork.getNnId());
      assertEquals(expectedDnIds, ImmutableSet.copyOf(orchWork.getDnIds()));
    }
    assertEquals(expectedNnIds, foundNnIds);

    DbCommand dbCmd = CommandUtils.createCommand(hdfs, cmd.getName());
    CmdWorkCtx ctx = CmdWorkCtx.of(dbCmd, sdp, em);
    // The first doWork only starts the work, so the output must still be waiting.
    WorkOutput output = work.doWork(ctx);
    assertTrue(output.inWait());

    // Run a few updates, but don't update heartbeats yet, so still waiting.
    // This is to verify that we're not erroneously SUCCESS'ing without
    // HBs.
    for (int i = 0; i < 5; i++) {
      output = output.update(ctx);
      assertTrue(output.inWait());
    }

    // Find the fake WAIT processes.
    for (DbRole nn : new DbRole[] { nn1, nn2 }) {
      DbProcess waitProcess = null;
      for (DbProcess process : nn.getImmutableProcesses()) {
        if ("hdfs-NAMENODE-nnDnLiveWait".equals(process.getName())) {
          assertNull(waitProcess);
          waitProcess = process;
        }
      }
      assertNotNull(waitProcess);
      assertTrue(waitProcess.isRunning());

      // Fake a SUCCESS heartbeat for this WAIT.
      DbProcessHeartbeat phb = mock(DbProcessHeartbeat.class);
      ProcessStatus ps = mock(ProcessStatus.class);
      when(ps.getRunGeneration()).thenReturn(1L);
      when(ps.getExitCode()).thenReturn(0);
      when(ps.getStatus()).thenReturn(ProcessState.EXITED.name());
      when(phb.getStatus()).thenReturn(ps);
      HeartbeatStore.getInstance().setProcessHeartbeat(waitProcess, phb);
    }

    // Now should be SUCCESS as the deps are no longer WAITing on the
    // updated and successful HBs.
    output = output.update(ctx);
    assertFalse(output.inWait());
    // The output's message is the assertion text, so a failure shows why the command did not
    // succeed.
    assertEquals(output.getMessage().toString(), SUCCESS,  output.getType());
  }

  /**
   * Same start as testSuccess, but no heartbeat is ever set. dn1 is switched to FATAL after five
   * waiting updates. One further update must then end the wait with FAILURE and leave both
   * NameNode wait processes stopped.
   */
  @Test
  public void testDnDeath() {
    setupCluster();
    CmdWork work = cmd.constructWork(hdfs,
        SvcCmdArgs.of(ImmutableList.<DbRole>of(dn1)));
    DbCommand dbCmd = CommandUtils.createCommand(hdfs, cmd.getName());
    CmdWorkCtx ctx = CmdWorkCtx.of(dbCmd, sdp, em);
    WorkOutput output = work.doWork(ctx);
    assertTrue(output.inWait());

    for (int i = 0; i < 5; i++) {
      output = output.update(ctx);
      assertTrue(output.inWait());
    }
    // Kill the DN just prior to the first heartbeat.
    when(dn1.getProcessState()).thenReturn(ProcessState.FATAL);

    output = output.update(ctx);

    assertFalse(output.inWait());
    assertEquals(output.getMessage().toString(), FAILURE, output.getType());
    // Wait processes should be dead (heartbeats not available at this point as
    // we're bailing before it is relevant).
    for (DbRole nn : new DbRole[] { nn1, nn2 }) {
      DbProcess waitProcess = null;
      for (DbProcess process : nn.getImmutableProcesses()) {
        if ("hdfs-NAMENODE-nnDnLiveWait".equals(process.getName())) {
          assertNull(waitProcess);
          waitProcess = process;
        }
      }
      assertNotNull(waitProcess);
      assertFalse(waitProcess.isRunning());
    }
  }

  /**
   * Covers the I18nKeys enums of the command, of the per-NameNode orchestration work and of the
   * per-NameNode wait work. Each constant goes through I18nKeyTestHelper.t.
   */
  @Test
  public void testI18nKeys() {
    // A smoke test that all keys are translatable.
    for (HdfsDnLiveWaitCommand.I18nKeys k : HdfsDnLiveWaitCommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(k);
    }

    for (NameNodeDnLiveWaitOrchestrationCmdWork.I18nKeys k :
        NameNodeDnLiveWaitOrchestrationCmdWork.I18nKeys.values()) {
      I18nKeyTestHelper.t(k);
    }

    for (NameNodeDnLiveWaitCmdWork.I18nKeys k :
        NameNodeDnLiveWaitCmdWork.I18nKeys.values()) {
      I18nKeyTestHelper.t(k);
    }
  }

}
