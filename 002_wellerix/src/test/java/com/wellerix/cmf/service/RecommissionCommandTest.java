/*
 * Tests the HDFS recommission commands, HdfsRecommission and HdfsRecommissionWithStart, against a
 * small cluster that is rebuilt for every test. Before each test, setup creates five hosts and an
 * HDFS service with two NameNodes and four DataNodes, starts the NameNodes, adds the hosts of dn2
 * and dn3 to the NameNode decommission blacklist and marks those two DataNodes decommissioned;
 * teardown then wipes the database. Each test runs a command through the shared handler registry.
 * It then finishes, fails or aborts child commands by hand and calls the handler's update so the
 * parent moves on. Helpers assert each step's progress state, the blacklist on every NameNode and
 * the commission state of the slaves.
 */
package com.wellerix.cmf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.ProgressSummary;
import com.wellerix.cmf.command.ProgressSummary.State;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums.CommandState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsStartDecommissionedRoles;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RecommissionCommandTest extends AbstractServiceTest {
  /**
   * NameNode parameter that holds the excluded hosts; checkBlacklistPS reads it back to see which
   * hosts are still blacklisted.
   */
  private static final StringListParamSpec BLACKLIST_PS =
      HdfsParams.DFS_HOSTS_DECOMMISSION;
  /**
   * Set once in setupTest and shared by all tests; setup uses it to write the blacklist before any
   * command runs.
   */
  private static DecommissionableServiceHandler SH;
  /**
   * The two DataNodes that setup decommissions; they sit on hosts baz and boo, which is why
   * DECOM_HOSTS lists exactly those names.
   */
  private static final List<String> DECOM_SLAVES = ImmutableList.of("dn2", "dn3");
  private static final Set<String> DECOM_HOSTS = ImmutableSet.of("baz", "boo");

  @BeforeClass
  public static void setupTest() {
    // The handler is looked up for the same release (5.10.0) as the cluster that
    // createDecommissionedService builds.
    SH = (DecommissionableServiceHandler) shr.get("HDFS",
        CdhReleases.CDH5_10_0);
  }

  @Before
  public void createDecommissionedService() {
    // Both NameNodes share host foo, and each DataNode gets its own host: dn1 on bar, dn2 on baz,
    // dn3 on boo, dn4 on bam. NameNodes are given a nameservice and a name dir, and DataNodes a
    // data dir.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default",
        "createhost baz baz 3.3.3.3 /default",
        "createhost boo boo 4.4.4.4 /default",
        "createhost bam bam 5.5.5.5 /default",
        "createcluster cdh5 5.10.0",
        "createservice hdfs1 HDFS cdh5",
        "createconfig dfs_federation_namenode_nameservice ns1 hdfs1 NAMENODE",
        "createconfig dfs_name_dir_list /foo hdfs1 NAMENODE",
        "createconfig dfs_data_dir_list /bar hdfs1 DATANODE",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole nn2 hdfs1 foo NAMENODE",
        "createrole dn1 hdfs1 bar DATANODE",
        "createrole dn2 hdfs1 baz DATANODE",
        "createrole dn3 hdfs1 boo DATANODE",
        "createrole dn4 hdfs1 bam DATANODE"
    ));

    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // NameNodes start out running; testWithStoppedMasters and testWithStartingNoMastersRunning
        // stop them to cover the no-master paths.
        TestUtils.startRole(cmfEM, "nn1", shr);
        TestUtils.startRole(cmfEM, "nn2", shr);
        DbService hdfs = cmfEM.findServiceByName("hdfs1");
        List<DbRole> slaves = cmfEM.findRolesByNames(DECOM_SLAVES);
        // With true, the blacklist becomes {baz, boo}, the value triggerRecommissionCommand
        // asserts before it runs the command.
        CommissionHelpers.updateBlacklist(SH, sdp, cmfEM, "foo", hdfs, slaves, true);
        OperationsManager om = sdp.getOperationsManager();
        // Each slave goes through start and then finish of decommissioning, so it ends
        // DECOMMISSIONED as every test expects at the start.
        for (DbRole r : slaves) {
          om.startDecommissioning(cmfEM, r);
          om.finishDecommissioning(cmfEM, r);
        }
      }
    });
  }

  @After
  public void teardown() {
    // Wiping the database lets the next @Before build the same cluster again, and keeps
    // findCommandsByName down to one HdfsRecommission command.
    cleanDatabase();
  }

  @Test
  public void testSuccessfulRun() {
    triggerRecommissionCommand();
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // The parent is still active and has exactly one child, a ScatterRoleCmdWithWait.
        DbCommand cmd = checkCommandAndChild(cmfEM);
        DbCommand child = Iterables.getOnlyElement(cmd.getChildren());

        // All steps succeeded, and the last step is now running
        checkProgressSummary(cmfEM, cmd, State.SUCCEEDED, State.SUCCEEDED, State.SUCCEEDED,
            State.RUNNING, State.NOT_RUN);
        // Finishing the only child with success and then calling update lets the parent run its
        // remaining steps in this transaction.
        child.finish(CommandState.FINISHED, true, "Finish refresh");
        CommandHandler ch = shr.getCommandHandler(cmd);
        // The test only sees the parent move on through this update; the child's finish by itself
        // leaves the parent's progress as it was.
        ch.update(cmfEM, cmd);

        // Flags (false, true) are the combination every test here uses for a command expected to
        // have ended well; (true, false) is used for commands still running.
        check(cmd, false, true);
        // Six entries now, all SUCCEEDED, so the step that was NOT_RUN before the update has also
        // run.
        checkProgressSummary(cmfEM, cmd, State.SUCCEEDED, State.SUCCEEDED, State.SUCCEEDED,
            State.SUCCEEDED, State.SUCCEEDED, State.SUCCEEDED);

        DbService hdfs = cmfEM.findServiceByName("hdfs1");
        // The blacklist was emptied when the command started and stays empty once it succeeds.
        checkBlacklistPS(cmfEM, hdfs, ImmutableSet.<String>of());

        for (DbRole r : cmfEM.findRolesByNames(DECOM_SLAVES)) {
          // Commission state flips only at the end; right after the command starts,
          // triggerRecommissionCommand still sees DECOMMISSIONED.
          assertEquals(CommissionState.COMMISSIONED, r.getCommissionState());
        }
      }
    });
  }

  @Test
  public void testCommandAbort() {
    triggerRecommissionCommand();
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCommand cmd = checkCommandAndChild(cmfEM);

        // All steps succeeded, and the last step is now running
        checkProgressSummary(cmfEM, cmd, State.SUCCEEDED, State.SUCCEEDED, State.SUCCEEDED,
            State.RUNNING, State.NOT_RUN);
        CommandHandler ch = shr.getCommandHandler(cmd);
        // Abort marks the running fourth step and the last entry FAILED, while the fifth step is
        // never run.
        ch.abort(cmd);

        check(cmd, false, false);
        checkProgressSummary(cmfEM, cmd, State.SUCCEEDED, State.SUCCEEDED, State.SUCCEEDED,
            State.FAILED, State.NOT_RUN, State.FAILED);

        DbService hdfs = cmfEM.findServiceByName("hdfs1");
        // After abort the blacklist is back to {baz, boo}, even though it was emptied when the
        // command started.
        checkBlacklistPS(cmfEM, hdfs, DECOM_HOSTS);

        for (DbRole r : cmfEM.findRolesByNames(DECOM_SLAVES)) {
          assertEquals(CommissionState.DECOMMISSIONED, r.getCommissionState());
        }
      }
    });
  }

  @Test
  public void testCommandFail() {
    triggerRecommissionCommand();
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCommand cmd = checkCommandAndChild(cmfEM);
        DbCommand child = Iterables.getOnlyElement(cmd.getChildren());

        // All steps succeeded, and the last step is now running
        checkProgressSummary(cmfEM, cmd, State.SUCCEEDED, State.SUCCEEDED, State.SUCCEEDED,
            State.RUNNING, State.NOT_RUN);
        // A failed child gives the same progress, blacklist and commission state as an abort.
        child.finish(CommandState.FINISHED, false, "Fail child");
        CommandHandler ch = shr.getCommandHandler(cmd);
        ch.update(cmfEM, cmd);

        check(cmd, false, false);
        checkProgressSummary(cmfEM, cmd, State.SUCCEEDED, State.SUCCEEDED, State.SUCCEEDED,
            State.FAILED, State.NOT_RUN, State.FAILED);

        DbService hdfs = cmfEM.findServiceByName("hdfs1");
        checkBlacklistPS(cmfEM, hdfs, DECOM_HOSTS);

        for (DbRole r : cmfEM.findRolesByNames(DECOM_SLAVES)) {
          assertEquals(CommissionState.DECOMMISSIONED, r.getCommissionState());
        }
      }
    });
  }

  @Test
  public void testWithSlavesAlreadyCommissioned() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        List<DbRole> slaves = cmfEM.findRolesByNames(DECOM_SLAVES);
        DbService hdfs = cmfEM.findServiceByName("hdfs1");

        for (DbRole r : slaves) {
          // The slaves are recommissioned directly, so the command finds no role to work on.
          r.recommission();
          assertEquals(CommissionState.COMMISSIONED, r.getCommissionState());
        }
        DbCommand cmd = shr.executeCommand(hdfs, "HdfsRecommission",
            SvcCmdArgs.of((Iterable<DbRole>) slaves));
        check(cmd, false, true);
        // With nothing to do, no child is created and just three progress entries are reported,
        // all SUCCEEDED.
        assertTrue(cmd.getChildren().isEmpty());
        checkProgressSummary(cmfEM, cmd, State.SUCCEEDED, State.SUCCEEDED, State.SUCCEEDED);
      }
    });
  }

  @Test
  public void testWithStoppedMasters() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        List<DbRole> slaves = cmfEM.findRolesByNames(DECOM_SLAVES);
        DbService hdfs = cmfEM.findServiceByName("hdfs1");

        for (DbRole r : cmfEM.findRolesByNames(ImmutableList.of("nn1", "nn2"))) {
          // Both NameNodes are stopped, so no running master is left to refresh.
          TestUtils.stopRole(r);
        }
        for (DbRole r : slaves) {
          assertEquals(CommissionState.DECOMMISSIONED, r.getCommissionState());
        }
        DbCommand cmd = shr.executeCommand(hdfs, "HdfsRecommission",
            SvcCmdArgs.of((Iterable<DbRole>) slaves));
        check(cmd, false, true);

        // No child command is created
        assertTrue(cmd.getChildren().isEmpty());
        // Five entries, all SUCCEEDED: without running NameNodes the command still clears the
        // blacklist and recommissions the slaves.
        checkProgressSummary(cmfEM, cmd, State.SUCCEEDED, State.SUCCEEDED, State.SUCCEEDED,
            State.SUCCEEDED, State.SUCCEEDED);

        // Slaves are recommissioned, so the blacklist is now empty
        checkBlacklistPS(cmfEM, hdfs, ImmutableSet.<String>of());
        for (DbRole r : slaves) {
          assertEquals(CommissionState.COMMISSIONED, r.getCommissionState());
        }
      }
    });
  }

  @Test
  public void testWithStartingDataNodes() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        List<DbRole> slaves = cmfEM.findRolesByNames(DECOM_SLAVES);
        DbService hdfs = cmfEM.findServiceByName("hdfs1");

        for (DbRole r : slaves) {
          assertEquals(CommissionState.DECOMMISSIONED, r.getCommissionState());
          // Setup never starts the DataNodes, so their configured status is not RUNNING, which is
          // what the with-start variant needs.
          assertNotEquals(RoleState.RUNNING, r.getConfiguredStatusEnum());
        }

        // The with-start variant first brings the DataNodes up: step 0 has succeeded and step 1,
        // waiting for roles to start, is running.
        DbCommand cmd =
            shr.executeCommand(hdfs, "HdfsRecommissionWithStart", SvcCmdArgs.of((Iterable<DbRole>) slaves));
        checkProgressSummary(cmfEM, cmd, State.SUCCEEDED, State.RUNNING, State.NOT_RUN);
        // Finishes every BringUpDecommissionedRole grandchild and updates the child, so the child
        // next waits for heartbeats.
        checkBringUpDataNodesCommand(cmfEM, cmd);

        CommandHandler ch = shr.getCommandHandler(cmd);
        // This update leaves the parent still on step 1, because the child is now waiting for
        // heartbeats.
        ch.update(cmfEM, cmd);
        checkProgressSummary(cmfEM, cmd, State.SUCCEEDED, State.RUNNING, State.NOT_RUN);
        // Finishes the heartbeat wait and sets the NameNodes to RUNNING, so the next update can
        // finish the start phase.
        checkWaitingDataNodesCommand(cmfEM, cmd);

        ch = shr.getCommandHandler(cmd);
        // Now the start phase is done, and the parent has moved on to the refresh step, shown
        // RUNNING at index 4.
        ch.update(cmfEM, cmd);
        checkProgressSummary(cmfEM, cmd, State.SUCCEEDED, State.SUCCEEDED, State.SUCCEEDED,
            State.SUCCEEDED, State.RUNNING, State.NOT_RUN);
        DbCommand child = null;
        // The start child is finished by now, so the only active child is the one the refresh step
        // created.
        for (DbCommand c : cmd.getChildren()) {
          if (c.isActive()) {
            child = c;
            break;
          }
        }
        assertNotNull(child);
        assertEquals("ScatterRoleCmdWithWait", child.getName());
        // Finishing the refresh child with success lets the next update run the last steps, giving
        // seven SUCCEEDED entries.
        child.finish(CommandState.FINISHED, true, "Finish refresh roles and wait");

        ch = shr.getCommandHandler(cmd);
        ch.update(cmfEM, cmd);

        checkProgressSummary(cmfEM, cmd, State.SUCCEEDED, State.SUCCEEDED, State.SUCCEEDED,
            State.SUCCEEDED, State.SUCCEEDED, State.SUCCEEDED, State.SUCCEEDED);
        check(cmd, false, true);

        checkBlacklistPS(cmfEM, hdfs, ImmutableSet.<String>of());
        for (DbRole r : slaves) {
          assertEquals(CommissionState.COMMISSIONED, r.getCommissionState());
          // The command leaves each slave's configured status at STARTING, the state it set while
          // bringing the slaves up.
          assertEquals(RoleState.STARTING, r.getConfiguredStatusEnum());
        }
      }
    });
  }

  @Test
  public void testWithStartingDataNodesAlreadyRunning() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        List<DbRole> slaves = cmfEM.findRolesByNames(DECOM_SLAVES);
        DbService hdfs = cmfEM.findServiceByName("hdfs1");

        for (DbRole r : slaves) {
          assertEquals(CommissionState.DECOMMISSIONED, r.getCommissionState());
          // A configured status of STARTING is enough for the command to report these DataNodes as
          // already running.
          TestUtils.startRole(cmfEM, r, shr, RoleState.STARTING);
        }

        DbCommand cmd =
            shr.executeCommand(hdfs, "HdfsRecommissionWithStart", SvcCmdArgs.of((Iterable<DbRole>) slaves));
        // The command fails at its first check: one child is created and fails, and no start or
        // refresh step runs.
        assertFalse(cmd.isSuccess());
        assertEquals(I18n.t("message.command.recommission-with-start.failure"), cmd.getResultMessage());

        // Only one child, the check on the activation state of Datanode failed
        DbCommand child = Iterables.getOnlyElement(cmd.getChildren());
        assertFalse(child.isSuccess());
        assertEquals(I18n.t("message.recommission.error.datanodes.already.running"),
            child.getResultMessage());
      }
    });
  }

  @Test
  public void testWithStartingNoMastersRunning() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        List<DbRole> slaves = cmfEM.findRolesByNames(DECOM_SLAVES);
        DbService hdfs = cmfEM.findServiceByName("hdfs1");

        for (DbRole r : slaves) {
          assertEquals(CommissionState.DECOMMISSIONED, r.getCommissionState());
          TestUtils.startRole(cmfEM, r, shr, RoleState.STARTING);
        }
        for (DbRole r : cmfEM.findRolesByNames(ImmutableList.of("nn1", "nn2"))) {
          // With DataNodes started and NameNodes stopped, the message reported on the parent is
          // the one about masters, not about DataNodes.
          TestUtils.stopRole(r);
        }
        DbCommand cmd =
            shr.executeCommand(hdfs, "HdfsRecommissionWithStart", SvcCmdArgs.of((Iterable<DbRole>) slaves));
        assertFalse(cmd.isSuccess());
        assertEquals(I18n.t("message.recommission.error.master.not.running"), cmd.getResultMessage());
      }
    });
  }

  /**
   * Compares progress entries by position: all but the last expected state are matched from index
   * 0 up, each entry after those and before the last must be NOT_RUN, and the last expected state
   * is matched against the last entry. For example, (S,S,S,R,N) against six entries checks indexes
   * 0 to 3, requires index 4 to be NOT_RUN and matches N to index 5.
   */
  private void checkProgressSummary(CmfEntityManager cmfEM, DbCommand cmd, State... expectedChildProgressSummary) {
    CommandHandler ch = shr.getCommandHandler(cmd);
    List<ProgressSummary> actualProgressSummary = ch.getProgress(cmfEM, cmd);
    State finallyState = expectedChildProgressSummary[expectedChildProgressSummary.length - 1];

    // The handler must report at least as many entries as there are leading expected states.
    assertTrue(expectedChildProgressSummary.length - 1 <= actualProgressSummary.size());
    // The last expected state is matched against the last progress summary entry.
    // Steps beyond the other expected states must not have run.
    int index_finally = actualProgressSummary.size() - 1;

    for (int i = 0; i < index_finally; i++) {
      if (i < expectedChildProgressSummary.length - 1) {
        assertEquals("Expected step " + i + " to match", expectedChildProgressSummary[i],
            actualProgressSummary.get(i).getState());
      } else {
        assertEquals("Expected step " + i + " should not have run", State.NOT_RUN,
            actualProgressSummary.get(i).getState());
      }
    }
    assertEquals("Finally step", finallyState, actualProgressSummary.get(index_finally).getState());
  }

  /**
   * Drives the start child of HdfsRecommissionWithStart through its first phase: each
   * BringUpDecommissionedRole grandchild is finished with success before the child is updated.
   */
  private void checkBringUpDataNodesCommand(CmfEntityManager cmfEM, DbCommand cmd) {
    // check the step waiting for roles to start,
    // which also checks for the HdfsStartDecommissionedRolesCommand
    // and its BringUpDecommissionedRole steps.
    String expected = I18n.t("message.recommission.step.waitRoleStart.description");
    CommandHandler ch = shr.getCommandHandler(cmd);
    List<ProgressSummary> actualProgressSummary = ch.getProgress(cmfEM, cmd);
    // Index 1 is the step that waits for the roles to start, the one running at this point.
    assertEquals(expected, actualProgressSummary.get(1).getDescription());
    DbCommand child = Iterables.getOnlyElement(cmd.getChildren());
    assertEquals("HdfsStartDecommissionedRolesCommand", child.getName());
    for (DbCommand c : child.getChildren()) {
      assertEquals("BringUpDecommissionedRole", c.getName());
      c.finish(CommandState.FINISHED, true, "Finish bring up datanode");
    }
    ch = shr.getCommandHandler(child);
    // Updating the child lets it move to its heartbeat wait, which checkWaitingDataNodesCommand
    // expects to find active.
    ch.update(cmfEM, child);
  }

  /**
   * Drives the start child through its second phase: it expects exactly one active grandchild, the
   * heartbeat wait, finishes it, then updates the child.
   */
  private void checkWaitingDataNodesCommand(CmfEntityManager cmfEM, DbCommand cmd) {
    // check the step waiting for roles to start,
    // which also checks the HdfsStartDecommissionedRolesCommand
    // and its step waiting for the roles to heartbeat live.
    String expected = I18n.t("message.recommission.step.waitRoleStart.description");
    CommandHandler ch = shr.getCommandHandler(cmd);
    List<ProgressSummary> actualProgressSummary = ch.getProgress(cmfEM, cmd);
    assertEquals(expected, actualProgressSummary.get(1).getDescription());
    DbCommand child = Iterables.getOnlyElement(cmd.getChildren());
    assertEquals("HdfsStartDecommissionedRolesCommand", child.getName());
    DbCommand active = null;
    for (DbCommand c : child.getChildren()) {
      if (c.isActive()) {
        // A second active grandchild would fail here, so the start child must run its steps one at
        // a time.
        assertNull("Should be only one active command", active);
        active = c;
      }
    }
    assertNotNull("Should be one active command", active);
    assertEquals("HdfsDnLiveWaitCommandForRecommission", active.getName());
    active.finish(CommandState.FINISHED, true, "Finish wait for datanode heartbeat");

    // Start the namenodes.
    for (DbRole r : cmfEM.findRolesByNames(ImmutableList.of("nn1", "nn2"))) {
      // Both NameNodes are set to RUNNING before the child is updated, so the steps that follow
      // see running masters.
      TestUtils.startRole(cmfEM, r, shr, RoleState.RUNNING);
    }

    ch = shr.getCommandHandler(child);
    ch.update(cmfEM, child);
  }

  // The effects of the RecommissionCommand upto the point when the
  // ScatterRoleCmdWithWaitCommand runs its child.
  private DbCommand checkCommandAndChild(CmfEntityManager cmfEM) {
    // Only one HdfsRecommission command can exist, because teardown wipes the database after each
    // test.
    DbCommand parent =
        Iterables.getOnlyElement(cmfEM.findCommandsByName("HdfsRecommission"));
    // Parent and child are both still active and not yet successful; the child's work is never
    // finished here, so it stays running.
    check(parent, true, false);
    DbCommand child = Iterables.getOnlyElement(parent.getChildren());
    check(child, true, false);
    assertEquals("ScatterRoleCmdWithWait", child.getName());
    return parent;
  }

  /**
   * Starts HdfsRecommission in a transaction of its own, so the test's checks run in a second
   * transaction against what was stored.
   */
  private void triggerRecommissionCommand() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        List<DbRole> slaves = cmfEM.findRolesByNames(DECOM_SLAVES);
        DbService hdfs = cmfEM.findServiceByName("hdfs1");

        checkBlacklistPS(cmfEM, hdfs, DECOM_HOSTS);
        for (DbRole r : slaves) {
          assertEquals(CommissionState.DECOMMISSIONED, r.getCommissionState());
        }
        shr.executeCommand(hdfs, "HdfsRecommission", SvcCmdArgs.of((Iterable<DbRole>) slaves));

        // The blacklist is emptied as soon as the command starts, while the slaves stay
        // DECOMMISSIONED until the command's last step.
        checkBlacklistPS(cmfEM, hdfs, ImmutableSet.<String>of());
        for (DbRole r : slaves) {
          assertEquals(CommissionState.DECOMMISSIONED, r.getCommissionState());
        }
      }
    });
  }

  /**
   * Every NameNode must hold the expected blacklist, so a value that is right on only one of nn1
   * or nn2 fails.
   */
  private void checkBlacklistPS(
      CmfEntityManager cmfEM, DbService hdfs, Set<String> expectedValues) {
    for (DbRole nn : hdfs.getRolesWithType(HdfsServiceHandler.RoleNames.NAMENODE.name())) {
      List<String> actualValues;
      try {
        // The parse exception is rethrown unchecked because run cannot throw checked exceptions.
        actualValues = BLACKLIST_PS.extractFromStringMap(nn.getConfigsMap(), hdfs.getServiceVersion());
      } catch (ParamParseException e) {
        throw new RuntimeException(e);
      }
      // Compared as sets, so the order and any repeats in the stored list do not matter.
      assertEquals(expectedValues, Sets.newHashSet(actualValues));
    }
  }

  @Test
  public void testI18n() {
    // Looks up every key of both I18nKeys enums through the helper, so each recommission message
    // key is covered.
    for (I18nKey key : Iterables.concat(EnumSet.allOf(RecommissionCommand.I18nKeys.class),
        EnumSet.allOf(HdfsStartDecommissionedRoles.I18nKeys.class))) {
      I18nKeyTestHelper.t(key);
    }
  }
}
