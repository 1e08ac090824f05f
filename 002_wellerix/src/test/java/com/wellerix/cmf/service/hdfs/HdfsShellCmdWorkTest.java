/*
 * Tests that the HdfsShellCmdWork factories each start a one-off process on the NameNode role with
 * the expected shell arguments, and that finishing the work returns the role from BUSY to RUNNING.
 * Setup builds two separate HDFS clusters through CLI commands. Each scenario runs in its own
 * rollback transaction, so the started role and the spawned process vanish before the next
 * scenario. testDoWork is the shared checker: it can first round-trip the work through JSON,
 * proving that a deserialized work behaves like the original. A separate test checks that the
 * service-level shell command environment safety valve reaches the spawned process's environment.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.CMStatusCode;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class HdfsShellCmdWorkTest extends BaseTest {

  /**
   * Each cluster gets one HDFS service with NameNode and SecondaryNameNode on one host and a
   * DataNode on the other; the scenario helpers use only hdfs1/nn1, and testSnapshotSafetyValve
   * uses only hdfs2/nn2.
   */
  @Before
  public void before() {
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList("createhost foo foo 1.1.1.1 /default",
            "createhost bar bar 2.2.2.2 /default",
            "createcluster cluster1 5",
            "createservice hdfs1 HDFS cluster1",
            "createrole nn1 hdfs1 foo NAMENODE",
            "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
            "createrole dn1 hdfs1 bar DATANODE",
            "createconfig dfs_name_dir_list /data hdfs1 nn1"));
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList("createhost foo2 foo2 3.1.1.1 /default",
            "createhost bar2 bar2 4.2.2.2 /default",
            "createcluster cluster2 6",
            "createservice hdfs2 HDFS cluster2",
            "createrole nn2 hdfs2 foo2 NAMENODE",
            "createrole snn2 hdfs2 foo2 SECONDARYNAMENODE",
            "createrole dn2 hdfs2 bar2 DATANODE",
            "createconfig dfs_name_dir_list /data hdfs2 nn2"));
  }

  /**
   * Clears the entities that before() created outside any rollback transaction, so the next test's
   * CLI setup can create the same names again.
   */
  @After
  public void after() {
    cleanDatabase();
  }

  /**
   * Every helper opens its own rollback transaction, so the repeated delete-snapshot run starts
   * from the same state as the first, with nn1 holding only its startup process.
   */
  @Test
  public void testWithoutSerialization() {
    testEnableSnapshotWork(false);
    testDisableSnapshotWork(false);
    testCreateSnapshotWork(false);
    testDeleteSnapshotWork(false);
    testCopySnapshotWork(false);
    testMoveSnapshotWork(false);
    testDeleteSnapshotWork(false);
    testMkdirWork(false);
    testDeleteWork(false);
  }

  /**
   * Same sequence, but each work is serialized to JSON and read back before running, so a failure
   * here but not above points to a field lost in serialization.
   */
  @Test
  public void testWithSerialization() {
    testEnableSnapshotWork(true);
    testDisableSnapshotWork(true);
    testCreateSnapshotWork(true);
    testDeleteSnapshotWork(true);
    testCopySnapshotWork(true);
    testMoveSnapshotWork(true);
    testDeleteSnapshotWork(true);
    testMkdirWork(true);
    testDeleteWork(true);
  }

  @Test
  public void testSnapshotSafetyValve() {
    runInRollbackTransaction(new RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        TestUtils.startRole(cmfEM, "nn2", shr);

        Map<String, String> env = Maps.newHashMap();
        DbService hdfs = cmfEM.findServiceByName("hdfs2");
        om.beginConfigWork(cmfEM, "hdfs env test");
        env.put("SSS", "HHH");
        om.setConfig(cmfEM, HdfsParams.HDFS_SHELL_CMD_ENV_SAFETY_VALVE, env,
            hdfs, null, null, null, null);

        // invoke EnableSnapshots
        SvcCmdArgs args = new SvcCmdArgs();
        args.args = ImmutableList.of("/a");
        // EnableSnapshot on /a spawns a process on nn2, the only NameNode of hdfs2, and its
        // environment is what the assertions inspect.
        DbCommand dbCmd = om.executeServiceCmd(cmfEM, hdfs, "EnableSnapshot",
            args);

        // find process
        Iterable<DbProcess> processes = cmfEM.findRoleByName("nn2")
            .getImmutableProcesses();
        // nn2 already has a process from startRole, so the spawned one is identified by matching
        // its command to the command just executed.
        DbProcess dbProc = null;
        for (DbProcess proc : processes) {
          DbCommand tmpCmd = proc.getCommand();
          if (dbCmd.equals(tmpCmd)) {
            dbProc = proc;
            break;
          }
        }

        // The key and value placed in the safety valve must appear unchanged in the spawned
        // process environment.
        Assert.assertTrue(dbProc.getEnvironment().containsKey("SSS"));
        Assert.assertEquals("HHH", dbProc.getEnvironment().get("SSS"));
      }
    });

  }

  private void testEnableSnapshotWork(final boolean serialize) {
    runInRollbackTransaction(new RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        // Starting nn1 leaves the role with exactly one process, which testDoWork relies on when
        // it expects the count to go from 1 to 2.
        TestUtils.startRole(cmfEM, "nn1", shr);
        DbService service = cmfEM.findServiceByName("hdfs1");
        // The registry returns the handler for the service; the cast holds because hdfs1 was
        // created with type HDFS.
        HdfsServiceHandler sh =
            (HdfsServiceHandler) sdp.getServiceHandlerRegistry()
                .get(service);
        HdfsShellCmdWork work = HdfsShellCmdWork.enableSnapshots(sh, service,
            "/a");
        Assert.assertTrue(work instanceof HdfsShellCmdWork);
        testDoWork(cmfEM, work,
            ImmutableList.of("dfsadmin", "-allowSnapshot", "/a"),
            serialize);
      }
    });
  }

  private void testDisableSnapshotWork(final boolean serialize) {
    runInRollbackTransaction(new RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        TestUtils.startRole(cmfEM, "nn1", shr);
        DbService service = cmfEM.findServiceByName("hdfs1");
        HdfsServiceHandler sh =
            (HdfsServiceHandler) sdp.getServiceHandlerRegistry()
                .get(service);
        HdfsShellCmdWork work = HdfsShellCmdWork.disableSnapshots(sh, service,
            "/a");
        Assert.assertTrue(work instanceof HdfsShellCmdWork);
        testDoWork(cmfEM, work,
            ImmutableList.of("dfsadmin", "-disallowSnapshot", "/a"),
            serialize);
      }
    });
  }

  private void testCreateSnapshotWork(final boolean serialize) {
    runInRollbackTransaction(new RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        TestUtils.startRole(cmfEM, "nn1", shr);
        DbService service = cmfEM.findServiceByName("hdfs1");
        HdfsServiceHandler sh =
            (HdfsServiceHandler) sdp.getServiceHandlerRegistry()
                .get(service);
        HdfsShellCmdWork work = HdfsShellCmdWork.createSnapshot(sh, service,
            "/a", "sn1");
        Assert.assertTrue(work instanceof HdfsShellCmdWork);
        testDoWork(cmfEM, work,
            ImmutableList.of("dfs", "-createSnapshot", "/a", "sn1"),
            serialize);
      }
    });
  }

  private void testDeleteSnapshotWork(final boolean serialize) {
    runInRollbackTransaction(new RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        TestUtils.startRole(cmfEM, "nn1", shr);
        DbService service = cmfEM.findServiceByName("hdfs1");
        HdfsServiceHandler sh =
            (HdfsServiceHandler) sdp.getServiceHandlerRegistry()
                .get(service);
        HdfsShellCmdWork work = HdfsShellCmdWork.deleteSnapshot(sh, service,
            "/a", "sn1");
        Assert.assertTrue(work instanceof HdfsShellCmdWork);
        testDoWork(cmfEM, work,
            ImmutableList.of("dfs", "-deleteSnapshot", "/a", "sn1"),
            serialize);
      }
    });
  }

  private void testCopySnapshotWork(final boolean serialize) {
    runInRollbackTransaction(new RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        TestUtils.startRole(cmfEM, "nn1", shr);
        DbService service = cmfEM.findServiceByName("hdfs1");
        HdfsServiceHandler sh =
            (HdfsServiceHandler) sdp.getServiceHandlerRegistry()
                .get(service);
        // The glob path is expected as a single argument, unchanged, in the process arguments.
        HdfsShellCmdWork work = HdfsShellCmdWork.copy(sh, service,
            "/a/.snapshot/sn1/*", "/a");
        Assert.assertTrue(work instanceof HdfsShellCmdWork);
        testDoWork(cmfEM, work,
            ImmutableList.of("dfs", "-cp", "/a/.snapshot/sn1/*", "/a"),
            serialize);
      }
    });
  }

  private void testMoveSnapshotWork(final boolean serialize) {
    runInRollbackTransaction(new RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        TestUtils.startRole(cmfEM, "nn1", shr);
        DbService service = cmfEM.findServiceByName("hdfs1");
        HdfsServiceHandler sh =
            (HdfsServiceHandler) sdp.getServiceHandlerRegistry()
                .get(service);
        HdfsShellCmdWork work = HdfsShellCmdWork.move(sh, service, "/a/b",
            "/a/c");
        Assert.assertTrue(work instanceof HdfsShellCmdWork);
        testDoWork(cmfEM, work,
            ImmutableList.of("dfs", "-mv", "/a/b", "/a/c"),
            serialize);
      }
    });
  }

  private void testDeleteWork(final boolean serialize) {
    runInRollbackTransaction(new RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        TestUtils.startRole(cmfEM, "nn1", shr);
        DbService service = cmfEM.findServiceByName("hdfs1");
        HdfsServiceHandler sh =
            (HdfsServiceHandler) sdp.getServiceHandlerRegistry()
                .get(service);
        HdfsShellCmdWork work = HdfsShellCmdWork.delete(sh, service, "/a/b");
        Assert.assertTrue(work instanceof HdfsShellCmdWork);
        // The expected list includes -r, so the delete work must request a recursive removal.
        testDoWork(cmfEM, work,
            ImmutableList.of("dfs", "-rm", "-r", "/a/b"), serialize);
      }
    });
  }

  private void testMkdirWork(final boolean serialize) {
    runInRollbackTransaction(new RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        TestUtils.startRole(cmfEM, "nn1", shr);
        DbService service = cmfEM.findServiceByName("hdfs1");
        HdfsServiceHandler sh =
            (HdfsServiceHandler) sdp.getServiceHandlerRegistry()
                .get(service);
        HdfsShellCmdWork work = HdfsShellCmdWork.mkdir(sh, service, "/a/b");
        Assert.assertTrue(work instanceof HdfsShellCmdWork);
        testDoWork(cmfEM, work, ImmutableList.of("dfs", "-mkdir", "/a/b"),
            serialize);
      }
    });
  }

  /**
   * Executes the work against nn1 and verifies the spawned process and the role state transitions;
   * callers must have started nn1 and built the work against hdfs1 in the same transaction.
   */
  private void testDoWork(CmfEntityManager cmfEM, HdfsShellCmdWork work,
      List<String> args, boolean serialize) {
    DbRole role = cmfEM.findRoleByName("nn1");
    // With serialize set, the original work is replaced by its JSON copy, so everything below
    // exercises only the deserialized object.
    if (serialize) {
      String json = JsonUtil2.valueAsString(work);
      HdfsShellCmdWork desWork = JsonUtil2.valueFromString(
          HdfsShellCmdWork.class, json);
      work = desWork;
    }
    Assert.assertEquals(1, role.getImmutableProcesses().size());
    // A freshly created command named FOO serves as the context's command; the work itself decides
    // which role and process to use.
    CmdWorkCtx ctx = CmdWorkCtx.of(CommandUtils.createCommand("FOO"), sdp,
        cmfEM);
    WorkOutput output = work.doWork(ctx);
    // doWork must add exactly one process to nn1, next to the one from startRole.
    Assert.assertEquals(2, role.getImmutableProcesses().size());
    // The iteration order of the two processes isn't relied on: if the first is not named like
    // work.getProcessName(), the two are swapped so snapshotProc always holds the shell process.
    Iterator<DbProcess> itr = role.getImmutableProcesses().iterator();
    DbProcess snapshotProc = itr.next();
    DbProcess nnProc = itr.next();
    if (!snapshotProc.getName().equals(work.getProcessName())) {
      DbProcess tmp = nnProc;
      nnProc = snapshotProc;
      snapshotProc = tmp;
    }
    Assert.assertNotNull(snapshotProc);
    Assert.assertTrue(snapshotProc.isRunning());
    Assert.assertTrue(snapshotProc.isOneOff());
    // Each expected argument only has to appear somewhere in the argument list; order and extra
    // arguments aren't checked, so mkdir would also pass with additional flags.
    for (String arg : args) {
      Assert.assertTrue(snapshotProc.getArguments().contains(arg));
    }
    // While the one-off process runs, the role's configured status is BUSY.
    Assert.assertEquals(RoleState.BUSY, role.getConfiguredStatusEnum());

    // Simulates an agent heartbeat for the shell process in RUNNING state with no status code
    // before onFinish, after which the role must be back to RUNNING.
    snapshotProc.setProcessHeartbeat(TestUtils.makeProcessHeartbeat(
        snapshotProc, ProcessState.RUNNING, CMStatusCode.STATUS_NONE));
    work.onFinish(output, ctx);
    Assert.assertEquals(RoleState.RUNNING, role.getConfiguredStatusEnum());
  }
}
