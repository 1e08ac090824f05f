package com.wellerix.server.cmf.quickfix;

import static org.junit.Assert.assertEquals;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.command.flow.work.AsyncCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbProcessHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Unit tests for {@link ReconcileRoleStatusCommand}.
 */
public class ReconcileRoleStatusCommandTest extends BaseTest {

  @Before
  public void setupTest() throws Exception {
    TestUtils.interpretCli(sdp, ImmutableList.of(
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 1.1.1.2 /default",
        "createhost baz baz 1.1.1.3 /default",
        "createhost bat bat 1.1.1.4 /default",
        "createcluster cdh5 5",
        "createservice hdfs1 HDFS cdh5",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole sbn1 hdfs1 bar NAMENODE",
        "createrole dn1 hdfs1 bar DATANODE",
        "createservice zookeeper1 ZOOKEEPER cdh5",
        "createrole zs1 zookeeper1 foo SERVER",
        "createservice hbase1 HBASE cdh5",
        "createrole m1 hbase1 foo MASTER",
        "createrole rs1 hbase1 foo REGIONSERVER",
        "createrole rs2 hbase1 foo REGIONSERVER",
        "createconfig hdfs_service hdfs1 hbase1",
        "createconfig zookeeper_service zookeeper1 hbase1"));
  }

  @After
  public void cleanup() {
    // This removes the hosts, services and roles that setupTest creates, so every test starts from
    // the same data.
    cleanDatabase();
  }

  //
  //  Fix update (Command to reconcile role status).
  //
  @Test
  public void testReconcileRoleStatusCommand() throws Exception {
    final ReconcileRoleStatusCommand command =
        new ReconcileRoleStatusCommand(sdp);
    // run it in a transaction so that the changes are not committed to db.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {

        // datanode with stopping roleState.
        DbRole dn1 = cmfEM.findRoleByName("dn1");
        // dn1 and rs2 are the only roles given processes. All other roles keep their configured
        // state and add no step.
        dn1.setConfiguredStatusEnum(RoleState.STOPPING);
        DbTestUtils.makeProcess((dn1));

        // Hbase regionserver with starting roleState.
        DbRole rs2 = cmfEM.findRoleByName("rs2");
        rs2.setConfiguredStatusEnum(RoleState.STARTING);
        DbTestUtils.makeProcess(rs2);

        // ZooKeeper server with starting roleState, but doesn't have a process.
        DbRole zs1 = cmfEM.findRoleByName("zs1");
        // zs1 has no process but is still counted among the three steps below.
        zs1.setConfiguredStatusEnum(RoleState.STARTING);

        // Run the command.
        CmdWork work = command.constructWork(DbNull.INSTANCE,
            BasicCmdArgs.of());
        // One step that updates 2 hosts.
        assertEquals(AsyncCmdWork.class, work.getClass());
        // The first async step wraps a scatter, and the scatter holds one step per role that needs
        // reconciling.
        List<CmdStep> steps = ((ScatterCmdWork)((AsyncCmdWork)work).getSteps()
            .get(0).getWork()).getSteps();
        // three is the number of roles in starting or stopping state.
        assertEquals(3, steps.size());
      }
    });
  }

  //
  //  Actual testing of work object for ReconcileRoleStatusCommand.
  //

  /**
   * A matrix of test-cases for stopping Role.
   * (initialRoleState, initialProcessState, finalProcessState, finalRoleState,
   * numTries, expectedResult)
   */
  @Test
  public void testRoleStatusCommandForStoppingRole() throws Exception {
    // When a process stops successfully, we should update roleState on first
    // try.
    this.runReconciliationUpdate(RoleState.STOPPING, null, ProcessState.STOPPED,
        RoleState.STOPPED, 1, WorkOutputType.SUCCESS);
    // Stopping succeeds on the first try both with no prior heartbeat and with a STOPPING one.
    this.runReconciliationUpdate(RoleState.STOPPING, ProcessState.STOPPING,
        ProcessState.STOPPED, RoleState.STOPPED, 1, WorkOutputType.SUCCESS);
    // When a roleState is in stopping state and had a process running, we should
    // update the roleState to match process state.
    this.runReconciliationUpdate(RoleState.STOPPING, ProcessState.STOPPING,
        ProcessState.RUNNING, RoleState.RUNNING, 1, WorkOutputType.SUCCESS);
  }

  /**
   * A matrix of test-cases for a starting Role.
   * (initialRoleState, initialProcessState, finalProcessState, finalRoleState,
   * numTries, expectedResult)
   */
  @Test
  public void testReconcileRoleStatusCommandForStartingProcess() throws Exception {
    // Test that role status is updated all in one try.
    this.runReconciliationUpdate(RoleState.STARTING, null,
        ProcessState.RUNNING, RoleState.RUNNING, 1, WorkOutputType.SUCCESS);
    this.runReconciliationUpdate(RoleState.STARTING, ProcessState.STARTING,
        ProcessState.RUNNING, RoleState.RUNNING, 1, WorkOutputType.SUCCESS);
    // A starting role whose process ends up STOPPED takes STOPPED, following the process.
    this.runReconciliationUpdate(RoleState.STARTING, ProcessState.STARTING,
        ProcessState.STOPPED, RoleState.STOPPED, 1, WorkOutputType.SUCCESS);
  }

  /**
   * This test needs long time to run, so it is not annotated as a test.
   */
  public void testMaxTriesForRoleReconciliation() throws Exception {
    // In each timeout case the final state never matches the target, so after MAX_RETRIES updates
    // the role falls back to DEFAULT_STATUS_ON_TIMEOUT and the output is FAILURE.
    this.runReconciliationUpdate(RoleState.STARTING, null, null,
        ReconcileRoleStatusCommand.DEFAULT_STATUS_ON_TIMEOUT,
        ReconcileRoleStatusCommand.MAX_RETRIES, WorkOutputType.FAILURE);
    this.runReconciliationUpdate(RoleState.STARTING, ProcessState.STARTING,
        ProcessState.STARTING,
        ReconcileRoleStatusCommand.DEFAULT_STATUS_ON_TIMEOUT,
        ReconcileRoleStatusCommand.MAX_RETRIES, WorkOutputType.FAILURE);
    this.runReconciliationUpdate(RoleState.STOPPING, ProcessState.STOPPING,
        ProcessState.STOPPING,
        ReconcileRoleStatusCommand.DEFAULT_STATUS_ON_TIMEOUT,
        ReconcileRoleStatusCommand.MAX_RETRIES, WorkOutputType.FAILURE);
  }

  public void runReconciliationUpdate(
      final RoleState initialRoleState,
      final ProcessState initialProcessState,
      final ProcessState finalProcessState,
      final RoleState finalRoleState,
      final int maxRetries,
      final WorkOutputType expectedResult) throws Exception {
    // run it in a transaction so we don't fiddle with db.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {

        // datanode with the initial roleState.
        DbRole dn1 = cmfEM.findRoleByName("dn1");
        // Only dn1 is driven through the matrix, and its configured state is the starting point
        // checked after doWork.
        dn1.setConfiguredStatusEnum(initialRoleState);
        DbProcess processDn1  = DbTestUtils.makeProcess(dn1);
        // This will assign IDs.
        cmfEM.flush();
        // The role is re-read after the flush. It has exactly one process, so next() returns the
        // process that now has its ID.
        processDn1 = dn1.getImmutableProcesses().iterator().next();
        // A null initial state leaves the process with no heartbeat, covering a process that has
        // not reported yet.
        DbProcessHeartbeat hb =
            null == initialProcessState ? null :
                TestUtils.makeProcessHeartbeat(processDn1, initialProcessState);
        processDn1.setProcessHeartbeat(hb);

        CmdWorkCtx cmdWorkCtx =
            CmdWorkCtx.of(null, sdp, cmfEM);

        // Construct command to work on given role.
        ReconcileRoleStatusCommand.ReconcileRoleStatusCmdWork work =
            ReconcileRoleStatusCommand.ReconcileRoleStatusCmdWork.of(
                dn1.getId());
        // Run the command.
        WorkOutput output = work.doWork(cmdWorkCtx);
        // Should remain in starting/stopping state, but we should have waited.
        assertEquals(initialRoleState, dn1.getConfiguredStatusEnum());

        // Update to the expected state of process.
        hb = TestUtils.makeProcessHeartbeat(processDn1, finalProcessState);
        // The final heartbeat is set only after the first doWork, so the change is seen through
        // update.
        processDn1.setProcessHeartbeat(hb);

        // Updates stop once the output leaves its wait state or after maxRetries calls; with
        // maxRetries 1, a single update follows the heartbeat change.
        for (int i = 0; i < maxRetries && output.inWait(); i++) {
          output = output.update(cmdWorkCtx);
        }
        assertEquals(finalRoleState, dn1.getConfiguredStatusEnum());
        assertEquals(expectedResult, output.getType());
      }
    });
  }
}
