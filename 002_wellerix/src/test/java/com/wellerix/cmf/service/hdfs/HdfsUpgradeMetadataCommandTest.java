/*
 * Tests how the UpgradeHDFSMetadata service command builds its sequence of steps for three
 * layouts: a plain service, an HA service and a federated one. It also tests that the command does
 * not succeed while the namenode is configured as running. Setup builds a one-host base service
 * through CLI commands, and each test adds roles or configs to it. The tests cast the built work
 * to SeqCmdWork and walk its steps in order with an index, using helpers that check each step's
 * work type, target role or service, command name and arguments. A final assertion ties the index
 * to the step count, so an extra or missing step fails the test.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.CmdWorkRoleGetterById;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class HdfsUpgradeMetadataCommandTest extends AbstractServiceTest {
  /**
   * Command name shared by the start steps expected in every layout.
   */
  private static final String START = "Start";

  @Before
  public void createService() {
    // Base layout: a namenode, a secondary namenode and two datanodes, all on host1, with the
    // directory configs each role type needs.
    TestUtils.interpretCli(sdp,
        Lists.newArrayList(
            "createhost host1 host1 1.1.1.1 /default",
            "createcluster cluster1 5",
            "createservice hdfs1 HDFS cluster1",
            "createconfig dfs_name_dir_list /bob hdfs1 NAMENODE",
            "createconfig dfs_data_dir_list /bob hdfs1 DATANODE",
            "createconfig fs_checkpoint_dir_list /bob hdfs1 SECONDARYNAMENODE",
            "createrole nn hdfs1 host1 NAMENODE",
            "createrole snn hdfs1 host1 SECONDARYNAMENODE",
            "createrole dn1 hdfs1 host1 DATANODE",
            "createrole dn2 hdfs1 host1 DATANODE"));
  }

  @After
  public void teardownService() {
    // Clears what setup and the tests stored, so the next test starts again from the CLI setup.
    cleanDatabase();
  }

  @Test
  public void testFailedNNIsRunning() {
    // The rollback transaction discards the change to the namenode's configured state.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbService hdfs = em.findServiceByName("hdfs1");
        DbRole nn = em.findRoleByName("nn");
        // With the namenode already configured as running, check gets false as its first flag,
        // where the success tests pass true.
        nn.setConfiguredStatusEnum(RoleState.RUNNING);
        DbCommand cmd = shr.executeCommand(hdfs, "UpgradeHDFSMetadata", SvcCmdArgs.of(hdfs.getRoles()));
        check(cmd, false, false);
      }
    });
  }

  @Test
  public void testSuccessHAService() {
    // HA layout: a standby namenode on host2, a failover controller beside each namenode, and
    // three journal nodes. It also drops the secondary namenode and puts the namenodes in
    // nameservice ns1 with a shared edits dir.
    TestUtils.interpretCli(sdp,
        Lists.newArrayList(
            "createhost host2 host2 1.1.1.2 /default",
            "createhost host3 host3 1.1.1.3 /default",
            "createrole sbn hdfs1 host2 NAMENODE",
            "createrole annfc hdfs1 host1 FAILOVERCONTROLLER",
            "createrole sbnfc hdfs1 host2 FAILOVERCONTROLLER",
            "createrole jn1 hdfs1 host1 JOURNALNODE",
            "createrole jn2 hdfs1 host2 JOURNALNODE",
            "createrole jn3 hdfs1 host3 JOURNALNODE",
            "createconfig dfs_journalnode_edits_dir /dfs/jn hdfs1 JOURNALNODE",
            "deleterole snn",
            "createconfig dfs_federation_namenode_nameservice ns1 hdfs1 NAMENODE",
            "createconfig dfs_namenode_shared_edits_dir /dfs/shared hdfs1 NAMENODE"
            ));
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbService hdfs = em.findServiceByName("hdfs1");
        HdfsServiceHandler sh = (HdfsServiceHandler)HdfsUpgradeMetadataCommandTest.shr.get(hdfs);
        Assert.assertTrue(sh.isHA(hdfs));
        Assert.assertFalse(sh.isFederation(hdfs));
        DbCommand cmd = shr.executeCommand(hdfs, "UpgradeHDFSMetadata", SvcCmdArgs.of(hdfs.getRoles()));
        check(cmd, true, false);
        HdfsUpgradeMetadataCommand ch = (HdfsUpgradeMetadataCommand) HdfsUpgradeMetadataCommandTest.shr.get(hdfs)
            .getServiceCommand("UpgradeHDFSMetadata");
        CmdWork work = ch.constructWork(hdfs, SvcCmdArgs.of(hdfs.getRoles()));
        SeqCmdWork seq = (SeqCmdWork) work;
        List<CmdStep> steps = seq.getSteps();
        // The 10 steps are: start the journal nodes, then start the active namenode with
        // MetaDataUpgrade and wait for its RPC. Next the standby is bootstrapped with force and
        // started, and both failover controllers are started. Finally the service is started, and
        // the test waits on namenode RPC and then safemode across all namenodes.
        Assert.assertEquals(10, steps.size());
        int i = 0;
        // The active and standby roles for the later checks come from the ns1 nameservice info.
        checkScatterCmdWork(steps.get(i++), sh.getJournalNodes(hdfs), START);
        NameserviceInfo nsInfo = sh.getNameserviceHandler().getNameserviceInfo(hdfs, "ns1");
        checkExecRoleWork(steps.get(i++), nsInfo.getAnn().getId(), START, ImmutableList.of("MetaDataUpgrade"));
        checkExecRoleWork(steps.get(i++), nsInfo.getAnn().getId(), "NamenodeRpcWait", ImmutableList.<String>of());
        // The standby is bootstrapped from the upgraded active namenode before it is started.
        checkExecRoleWork(steps.get(i++), nsInfo.getSbn().getId(), "BootstrapStandbyNameNode", ImmutableList.of("force"));
        checkExecRoleWork(steps.get(i++), nsInfo.getSbn().getId(), START, ImmutableList.<String>of());
        checkExecRoleWork(steps.get(i++), nsInfo.getAnnfc().getId(), START, ImmutableList.<String>of());
        checkExecRoleWork(steps.get(i++), nsInfo.getSbnfc().getId(), START, ImmutableList.<String>of());
        checkExecSvcCmdWork(steps.get(i++), hdfs.getId(), SvcCmdArgs.of(hdfs.getRoles()), START);
        checkScatterCmdWork(steps.get(i++), sh.getNameNodes(hdfs), "NamenodeRpcWait");
        checkScatterCmdWork(steps.get(i++), sh.getNameNodes(hdfs),
            NameNodeSafemodeCommand.Operation.WAIT.getCommandName());
        // This confirms every built step was checked.
        Assert.assertEquals(steps.size(), i);
      }
    });
  }

  @Test
  public void testSuccessFedService() {
    // Federated layout: a second namenode and secondary namenode on host2. Each namenode and
    // secondary pair is in its own nameservice, ns1 or ns2, and ns2 gets a mount point.
    TestUtils.interpretCli(sdp,
        Lists.newArrayList(
            "createhost host2 host2 1.1.1.2 /default",
            "createrole nn2 hdfs1 host2 NAMENODE",
            "createrole snn2 hdfs1 host2 SECONDARYNAMENODE",
            "createconfig dfs_federation_namenode_nameservice ns1 hdfs1 nn",
            "createconfig dfs_federation_namenode_nameservice ns2 hdfs1 nn2",
            "createconfig dfs_secondarynamenode_nameservice ns1 hdfs1 snn",
            "createconfig dfs_secondarynamenode_nameservice ns2 hdfs1 snn2",
            "createconfig nameservice_mountpoints /abc hdfs1 nn2"
            ));
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbService hdfs = em.findServiceByName("hdfs1");
        HdfsServiceHandler sh = (HdfsServiceHandler)HdfsUpgradeMetadataCommandTest.shr.get(hdfs);
        Assert.assertFalse(sh.isHA(hdfs));
        Assert.assertTrue(sh.isFederation(hdfs));
        DbCommand cmd = shr.executeCommand(hdfs, "UpgradeHDFSMetadata", SvcCmdArgs.of(hdfs.getRoles()));
        check(cmd, true, false);
        HdfsUpgradeMetadataCommand ch = (HdfsUpgradeMetadataCommand) HdfsUpgradeMetadataCommandTest.shr.get(hdfs)
            .getServiceCommand("UpgradeHDFSMetadata");
        CmdWork work = ch.constructWork(hdfs, SvcCmdArgs.of(hdfs.getRoles()));
        SeqCmdWork seq = (SeqCmdWork) work;
        List<CmdStep> steps = seq.getSteps();
        // Both namenodes are started with MetaDataUpgrade, then come the service start, the RPC
        // wait and the safemode wait.
        Assert.assertEquals(5, steps.size());
        int i = 0;
        // The test does not fix which namenode is upgraded first, so it reads the first step's
        // role id. With two namenodes, the loop then leaves secondNnId at the other one's id
        // instead of -1.
        ExecRoleCmdWork firstWork = (ExecRoleCmdWork) steps.get(0).getWork();
        long firstNnId = ((CmdWorkRoleGetterById)firstWork.getRoleGetter()).getRoleId();
        long secondNnId = -1;
        for (DbRole nn : sh.getNameNodes(hdfs)) {
          if (nn.getId() != firstNnId) {
            secondNnId = nn.getId();
          }
        }
        checkExecRoleWork(steps.get(i++), firstNnId, START, ImmutableList.of("MetaDataUpgrade"));
        checkExecRoleWork(steps.get(i++), secondNnId, START, ImmutableList.of("MetaDataUpgrade"));
        checkExecSvcCmdWork(steps.get(i++), hdfs.getId(), SvcCmdArgs.of(hdfs.getRoles()), START);
        checkScatterCmdWork(steps.get(i++), sh.getNameNodes(hdfs), "NamenodeRpcWait");
        checkScatterCmdWork(steps.get(i++), sh.getNameNodes(hdfs),
            NameNodeSafemodeCommand.Operation.WAIT.getCommandName());
        Assert.assertEquals(i, steps.size());

      }
    });
  }

  @Test
  public void testSuccess() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbService hdfs = em.findServiceByName("hdfs1");
        DbRole nn = em.findRoleByName("nn");
        HdfsUpgradeMetadataCommand ch = (HdfsUpgradeMetadataCommand)HdfsUpgradeMetadataCommandTest.shr.get(hdfs).getServiceCommand("UpgradeHDFSMetadata");
        CmdWork work = ch.constructWork(hdfs, SvcCmdArgs.of(hdfs.getRoles()));
        SeqCmdWork seq = (SeqCmdWork)work;
        List<CmdStep> steps = seq.getSteps();
        // The base layout yields 4 steps; only the namenode gets a step of its own, besides the
        // service start.
        Assert.assertEquals(4, steps.size());
        int i = 0;
        checkExecRoleWork(steps.get(i++), nn.getId(), START, ImmutableList.of("MetaDataUpgrade"));
        checkExecSvcCmdWork(steps.get(i++), hdfs.getId(), SvcCmdArgs.of(hdfs.getRoles()), START);
        checkScatterCmdWork(steps.get(i++), ImmutableSet.of(nn), "NamenodeRpcWait");
        checkScatterCmdWork(steps.get(i++), ImmutableSet.of(nn), NameNodeSafemodeCommand.Operation.WAIT.getCommandName());
        Assert.assertEquals(i, steps.size());
      }
    });
  }

  /**
   * Requires a scatter step holding one role command per expected role, each with the given name.
   * Role ids are resolved through the current entity manager, so this only works inside a
   * transaction. They are compared as sets, so scatter order does not matter, and the size check
   * catches duplicates that a set would merge.
   */
  private void checkScatterCmdWork(CmdStep step, Set<DbRole> roles, String cmdName) {
    ScatterCmdWork works = (ScatterCmdWork)step.getWork();
    Assert.assertEquals(roles.size(), works.getWorks().size());
    List<Long> jnIds = Lists.newArrayList();
    for (CmdWork w : works.getWorks()) {
      ExecRoleCmdWork ercw = (ExecRoleCmdWork)w;
      Assert.assertEquals(cmdName, ercw.getCmdName());
      jnIds.add(((CmdWorkRoleGetterById)ercw.getRoleGetter()).getRoleId());
    }
    Assert.assertEquals(roles, Sets.newHashSet(
        CmfEntityManager.currentCmfEntityManager().findRoles(jnIds)));
  }

  private void checkExecRoleWork(CmdStep step, Long roleId, String cmdName, List<String> args) {
    ExecRoleCmdWork work = (ExecRoleCmdWork) step.getWork();
    // Unboxing roleId means a null id throws instead of comparing. The cast also requires the role
    // to be picked by id.
    Assert.assertEquals((long) roleId,
        ((CmdWorkRoleGetterById)work.getRoleGetter()).getRoleId());
    Assert.assertEquals(cmdName, work.getCmdName());
    Assert.assertEquals(args, work.getCmdArgs().getArgs());
  }

  /**
   * Requires the step to run the named command on the given service with exactly these role
   * arguments.
   */
  private void checkExecSvcCmdWork(CmdStep step, long serviceId, SvcCmdArgs args, String cmdName) {
    ExecSvcCmdWork work = (ExecSvcCmdWork) step.getWork();
    Assert.assertEquals(serviceId, (long) work.getServiceId());
    Assert.assertEquals(args, work.getArgs());
    Assert.assertEquals(cmdName, work.getCmdName());
  }
}
