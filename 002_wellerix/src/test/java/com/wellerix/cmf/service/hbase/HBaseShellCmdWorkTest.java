/*
 * Tests the HBase shell work objects against an HBase service in a small test cluster. For each
 * factory (clone, create, delete and restore snapshot, enable, disable, is-enabled, raw shell
 * command), a case starts master m1, builds the work and passes it to testCmdWork with the shell
 * argument it should produce. Both public tests run all eight cases, one without serialization and
 * one with it. A separate test drives the is-enabled work's onFinish with two status codes set on
 * the shell process heartbeat, and reads the IS_TABLE_ENABLED bag entry after each call.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCmdWork;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.CMStatusCode;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Lists;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class HBaseShellCmdWorkTest extends BaseTest {

  @Before
  public void before() {
    // The HBase service is linked to hdfs1 and zk1 through its hdfs_service and zookeeper_service
    // configs. Master m1 is on host foo and region server rs1 is on bar, which are the role names
    // the cases look up later.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
      "createhost foo foo 1.1.1.1 /default",
      "createhost bar bar 2.2.2.2 /default",
      "createcluster cluster1 5",
      "createservice zk1 ZOOKEEPER cluster1",
      "createrole server1 zk1 foo SERVER",
      "createservice hdfs1 HDFS cluster1",
      "createrole nn1 hdfs1 foo NAMENODE",
      "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
      "createrole dn1 hdfs1 bar DATANODE",
      "createconfig dfs_name_dir_list /data hdfs1 nn1",
      "createservice hbase1 HBASE cluster1",
      "createrole m1 hbase1 foo MASTER",
      "createrole rs1 hbase1 bar REGIONSERVER",
      "createconfig hdfs_service hdfs1 hbase1",
      "createconfig zookeeper_service zk1 hbase1"));
  }

  @After
  public void after() {
    // Runs after every test, including the I18n key test, so that each test's before() rebuilds
    // the same topology.
    cleanDatabase();
  }

  @Test
  public void testWithoutSerialization() {
    // Each case makes its own runInRollbackTransaction call, so the cases do not share an entity
    // manager. The false flag is passed through to TestUtils.testCmdWork.
    testCloneSnapshotWork(false);
    testCreateSnapshotWork(false);
    testDeleteSnapshotWork(false);
    testRestoreSnapshotWork(false);
    testEnableTableWork(false);
    testDisableTableWork(false);
    testIsTableEnabledWork(false);
    testHBaseShellCommandWork(false);
  }

  @Test
  public void testWithSerialization() {
    // These are the same eight cases as above, but true makes TestUtils.testCmdWork take its
    // serialization path for each work object.
    testCloneSnapshotWork(true);
    testCreateSnapshotWork(true);
    testDeleteSnapshotWork(true);
    testRestoreSnapshotWork(true);
    testEnableTableWork(true);
    testDisableTableWork(true);
    testIsTableEnabledWork(true);
    testHBaseShellCommandWork(true);
  }

  private void testCloneSnapshotWork(final boolean serialize) {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(final CmfEntityManager cmfEM) {
        // m1 is the MASTER role created in before(). Every case starts it before building its work
        // object.
        TestUtils.startRole(cmfEM, "m1", shr);
        DbService service = cmfEM.findServiceByName("hbase1");
        // cloneSnapshot takes the snapshot name and then the table ("s1", "t1"), while
        // createSnapshot below takes the table first ("t1", "s1"). Keep the argument order in mind
        // when editing these calls.
        HBaseShellCmdWork work = HBaseShellCmdWork.cloneSnapshot(
          service, "s1", "t1");
        testCmdWork(cmfEM, work, "clone_snapshot", serialize);
      }
    });
  }

  private void testCreateSnapshotWork(final boolean serialize) {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(final CmfEntityManager cmfEM) {
        TestUtils.startRole(cmfEM, "m1", shr);
        DbService service = cmfEM.findServiceByName("hbase1");
        HBaseShellCmdWork work = HBaseShellCmdWork.createSnapshot(
          service, "t1", "s1");
        testCmdWork(cmfEM, work, "snapshot", serialize);
      }
    });
  }

  private void testDeleteSnapshotWork(final boolean serialize) {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(final CmfEntityManager cmfEM) {
        TestUtils.startRole(cmfEM, "m1", shr);
        DbService service = cmfEM.findServiceByName("hbase1");
        HBaseShellCmdWork work = HBaseShellCmdWork.deleteSnapshot(
          service, "s1");
        testCmdWork(cmfEM, work, "delete_snapshot", serialize);
      }
    });
  }

  private void testRestoreSnapshotWork(final boolean serialize) {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(final CmfEntityManager cmfEM) {
        TestUtils.startRole(cmfEM, "m1", shr);
        DbService service = cmfEM.findServiceByName("hbase1");
        HBaseShellCmdWork work = HBaseShellCmdWork.restoreSnapshot(
          service, "s1");
        testCmdWork(cmfEM, work, "restore_snapshot", serialize);
      }
    });
  }

  private void testEnableTableWork(final boolean serialize) {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(final CmfEntityManager cmfEM) {
        TestUtils.startRole(cmfEM, "m1", shr);
        DbService service = cmfEM.findServiceByName("hbase1");
        // Only the table enable, disable and is-enabled factories take the service handler; the
        // snapshot factories need only the service. The handler comes from the registry and is
        // cast to HbaseServiceHandler.
        HbaseServiceHandler sh =
          (HbaseServiceHandler) sdp.getServiceHandlerRegistry().get(service);
        HBaseShellCmdWork work = HBaseTableEnableCmdWork.enable(
          sh, service, "t1");
        // The factory's return type is HBaseShellCmdWork, so this assertion checks that the
        // subtype is actually returned.
        Assert.assertTrue(work instanceof HBaseTableEnableCmdWork);
        testCmdWork(cmfEM, work, "enable", serialize);
      }
    });
  }

  private void testDisableTableWork(final boolean serialize) {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(final CmfEntityManager cmfEM) {
        TestUtils.startRole(cmfEM, "m1", shr);
        DbService service = cmfEM.findServiceByName("hbase1");
        HbaseServiceHandler sh =
          (HbaseServiceHandler) sdp.getServiceHandlerRegistry().get(service);
        HBaseShellCmdWork work = HBaseTableEnableCmdWork.disable(
          sh, service, "t1");
        Assert.assertTrue(work instanceof HBaseTableEnableCmdWork);
        testCmdWork(cmfEM, work, "disable", serialize);
      }
    });
  }

  private void testIsTableEnabledWork(final boolean serialize) {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(final CmfEntityManager cmfEM) {
        TestUtils.startRole(cmfEM, "m1", shr);
        DbService service = cmfEM.findServiceByName("hbase1");
        HbaseServiceHandler sh =
          (HbaseServiceHandler) sdp.getServiceHandlerRegistry().get(service);
        HBaseShellCmdWork work = HBaseTableEnableCmdWork.isEnabled(
          sh, service, "t1");
        Assert.assertTrue(work instanceof HBaseTableEnableCmdWork);
        testCmdWork(cmfEM, work, "is_enabled", serialize);
      }
    });
  }

  private void testHBaseShellCommandWork(
    final boolean serialize) {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(final CmfEntityManager cmfEM) {
        TestUtils.startRole(cmfEM, "m1", shr);
        DbService service = cmfEM.findServiceByName("hbase1");
        HbaseServiceHandler sh =
          (HbaseServiceHandler) sdp.getServiceHandlerRegistry().get(service);
        // The shell command text is passed through unchanged, so the expected argument is the same
        // string, "list_peers".
        HBaseShellCmdWork work = HBaseReplicationCmdWork.hbaseShellCommand(
          service, "list_peers");
        testCmdWork(cmfEM, work, "list_peers", serialize);
      }
    });
  }

  /**
   * Wraps a command named "FOO" together with sdp and the entity manager in a fresh context, then
   * hands the work and expected argument to TestUtils.testCmdWork.
   */
  private void testCmdWork(final CmfEntityManager cmfEM,
    final OneOffRoleProcCmdWork work, final String expArg,
    final boolean serialize) {
    CmdWorkCtx ctx = CmdWorkCtx.of(CommandUtils.createCommand("FOO"),
      sdp, cmfEM);
    TestUtils.testCmdWork(cmfEM, ctx, work, serialize, expArg);
    // No case that goes through this helper may leave IS_TABLE_ENABLED in the bag, and that
    // includes the is_enabled work.
    Assert.assertNull(ctx.getFromBag("IS_TABLE_ENABLED"));
  }

  @Test
  public void testIsTableEnabledDifferentWork() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(final CmfEntityManager cmfEM) {
        TestUtils.startRole(cmfEM, "m1", shr);
        DbService service = cmfEM.findServiceByName("hbase1");
        HbaseServiceHandler sh =
          (HbaseServiceHandler) sdp.getServiceHandlerRegistry().get(service);
        HBaseShellCmdWork work = HBaseTableEnableCmdWork.isEnabled(
          sh, service, "t1");
        Assert.assertTrue(work instanceof HBaseTableEnableCmdWork);
        testIsEnabledFinishes(cmfEM, work);
      }
    });
  }

  private void testIsEnabledFinishes(final CmfEntityManager cmfEM,
    HBaseShellCmdWork work) {
    DbRole role = cmfEM.findRoleByName("m1");
    CmdWorkCtx ctx = CmdWorkCtx.of(CommandUtils.createCommand("FOO"),
      sdp, cmfEM);
    // doWork has to create a process named "hbase-is_table_enabled" on role m1. The loop below
    // searches m1's processes for that name, and the following assertion fails if it is not there.
    WorkOutput output = work.doWork(ctx);

    DbProcess shellProc = null;
    for (DbProcess shellProcess : role.getImmutableProcesses()) {
      if (shellProcess.getName().equals("hbase-is_table_enabled")) {
        shellProc = shellProcess;
        break;
      }
    }
    Assert.assertNotNull(shellProc);
    // A RUNNING heartbeat with HBASE_TABLE_DISABLED is installed before onFinish, which is
    // expected to write a value that parses as false.
    shellProc.setProcessHeartbeat(TestUtils.makeProcessHeartbeat(shellProc,
      ProcessState.RUNNING, CMStatusCode.HBASE_TABLE_DISABLED));
    work.onFinish(output, ctx);
    Assert.assertFalse(Boolean.parseBoolean(ctx.getFromBag("IS_TABLE_ENABLED")));
    // The same output and context are reused. After switching the status to HBASE_TABLE_ENABLED,
    // the second onFinish must replace the earlier value with one that parses as true.
    shellProc.setProcessHeartbeat(TestUtils.makeProcessHeartbeat(shellProc,
      ProcessState.RUNNING, CMStatusCode.HBASE_TABLE_ENABLED));
    work.onFinish(output, ctx);
    Assert.assertTrue(Boolean.parseBoolean(ctx.getFromBag("IS_TABLE_ENABLED")));
  }

  @Test
  public void testI18nKeys() {
    // Passes every key of the HBaseTableEnableCmdWork I18nKeys enum through I18nKeyTestHelper.t.
    for (I18nKey k : HBaseTableEnableCmdWork.I18nKeys.values()) {
      I18nKeyTestHelper.t(k);
    }
  }
}
