package com.wellerix.cmf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.ProgressSummary;
import com.wellerix.cmf.command.ScatterRoleWaitCmdArgs;
import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums.CommandState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ParamParseException;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.codehaus.jackson.type.TypeReference;
import org.junit.After;
import org.junit.Test;

/**
 * Test the different decommission commands. Subclasses just need to specify
 * the names of the service, masters, slaves, the decommission command and the
 * number of progress steps.
 *
 * Since this test class is abstract, it is not itself intended to be run.
 */
public abstract class AbstractDecommissionCommandTest extends AbstractServiceTest {

  /**
   * The handler whose decommission metadata supplies the exclude parameter, the refresh command
   * and the optional monitor command.
   */
  protected DecommissionableServiceHandler sh;

  public AbstractDecommissionCommandTest(DecommissionableServiceHandler sh) {
    this.sh = sh;
  }

  @After
  public void cleanup() {
    cleanDatabase();
  }

  /** Returns the decommission command name, based on the service type. */
  protected abstract String findDecommissionCmdName();

  /**
   * Resets the role states to {@code RoleState.RUNNING},
   * bypassing the normal role state machine, since that would be
   * too laborious to be called manually for each role.
   *
   * {@code mastersToStart} holds the names of the master roles to reset.
   * Returns the decommission command made for both slave roles.
   */
  private DbCommand resetRunningStatusAndMakeCmd(final CmfEntityManager em,
      final List<String> args, final List<String> mastersToStart) {
    // Every name in mastersToStart must resolve to an existing role, otherwise the call is made on
    // a null.
    for (String master : mastersToStart) {
      em.findRoleByName(master).setConfiguredStatusEnum(RoleState.RUNNING);
    }
    DbRole slave1 = em.findRoleByName(getSlave1Name());
    slave1.setConfiguredStatusEnum(RoleState.RUNNING);
    DbRole slave2 = em.findRoleByName(getSlave2Name());
    slave2.setConfiguredStatusEnum(RoleState.RUNNING);

    // Both slave roles are always the ones being decommissioned, whichever masters get reset.
    Set<DbRole> roles = Sets.newHashSet();
    roles.add(slave1);
    roles.add(slave2);
    return makeCmd(em, getServiceName(),findDecommissionCmdName(),
        roles, args);
  }

  /** Returns the name of the service to decommission on. */
  protected abstract String getServiceName();

  /** Returns the names of the master roles. */
  protected abstract List<String> getMasterNames();

  /** Returns the name of the first Slave role. */
  protected abstract String getSlave1Name();

  /** Returns the name of the second Slave role. */
  protected abstract String getSlave2Name();

  /** Returns the number of progress steps. */
  protected abstract int getNumProgressSteps();

  /**
   * Passing any extra argument, such as "foo", to the decommission command must be rejected.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testExtraArguments() {
    runInTransaction(false, new RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager em) {
          resetRunningStatusAndMakeCmd(em, ImmutableList.of("foo"),
              getMasterNames());
        }
      });
  }

  private void checkSlaveRoles(CmfEntityManager em, RoleState expectedRS,
      CommissionState expectedCS) {
    DbRole slave1 = em.findRoleByName(getSlave1Name());
    DbRole slave2 = em.findRoleByName(getSlave2Name());
    assertEquals(expectedRS, slave1.getConfiguredStatusEnum());
    assertEquals(expectedRS, slave2.getConfiguredStatusEnum());
    assertEquals(expectedCS, slave1.getCommissionState());
    assertEquals(expectedCS, slave2.getCommissionState());
  }

  protected void checkSuccessfulRun(final List<String> masterRolesToStart) {
    // These values are held in atomics because anonymous classes can only capture final variables;
    // they carry the expected child count and the command id from one transaction to the next.
    final AtomicInteger numChildCmds = new AtomicInteger();
    final AtomicLong cmdId = new AtomicLong();

    // Create a command and check each step in its flow up to the point it stops
    // all roles.
    runInTransaction(new RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager em) {
          // check(cmd, true, false) expects the command to be active and not yet successful.
          DbCommand cmd = resetRunningStatusAndMakeCmd(em,
              ImmutableList.<String>of(), masterRolesToStart);
          check(cmd, true, false);
          cmdId.set(cmd.getId());

          DbService service = em.findServiceByName(getServiceName());
          CommandHandler cmdHandler =
              shr.get(service)
                  .getServiceCommand(findDecommissionCmdName());

          // Blacklist in parent
          checkAndUpdate(em, cmdHandler, cmd,
              DecommissionCommand.StepDesc.BLACKLIST, numChildCmds.get());

          // Ensure the host parameter got set
          try {
            DbRole slave1 = em.findRoleByName(getSlave1Name());
            DbRole slave2 = em.findRoleByName(getSlave2Name());
            // After BLACKLIST, the host-exclude configuration of every master must list the hosts
            // of both slaves.
            for (String masterName : getMasterNames()) {
              DbRole master = em.findRoleByName(masterName);
              List<String> excludes =
                  sh.getDecommissionMetadata().hostExcludeParam.extractFromStringMap(
                      master.getConfigsMap(), service.getServiceVersion());
              assertTrue(excludes.contains(slave1.getHost().getName()));
              assertTrue(excludes.contains(slave2.getHost().getName()));
            }
          } catch (ParamParseException e) {
            throw new RuntimeException(e);
          }

          // Slave roles should become busy and decommissioning
          checkSlaveRoles(em, RoleState.BUSY, CommissionState.DECOMMISSIONING);

          // Refresh
          checkAndUpdate(em, cmdHandler, cmd,
              DecommissionCommand.StepDesc.REFRESH, numChildCmds.incrementAndGet());

          // Slave roles should still be busy and decommissioning
          checkSlaveRoles(em, RoleState.BUSY, CommissionState.DECOMMISSIONING);

          // Check the children, they should be scatter-roles that run the refresh.
          DbCommand refreshCmd = cmd.getChildren().iterator().next();
          assertEquals("ScatterRoleCmdWithWait", refreshCmd.getName());
          ScatterRoleWaitCmdArgs refreshArgs = (ScatterRoleWaitCmdArgs)
              CommandUtils.getCmdArguments(refreshCmd);
          assertEquals(sh.getDecommissionMetadata().refreshCommandName, refreshArgs.getCmdToRun());
          assertEquals(
              ImmutableList.of(sh.getDecommissionMetadata().refreshCommandName),
              refreshArgs.getCmdsToWaitFor());
          // The refresh runs as one scatter command with a single child for each started master,
          // so the count follows masterRolesToStart.
          assertEquals(masterRolesToStart.size(), refreshCmd.getChildren().size());

          // Say all the refreshes were successful.
          for (DbCommand refreshChild : refreshCmd.getChildren()) {
            // The role is set back to RUNNING before its child succeeds so that the next update
            // finds the masters in a usable state.
            refreshChild.getRole().setConfiguredStatusEnum(RoleState.RUNNING);
            refreshChild.succeed("Success!");
          }
          // The parent's first child is the refresh scatter command; it has to succeed before
          // update moves on to the next step.
          cmd.getChildren().iterator().next().succeed("Success!");
          cmdHandler.update(em, cmd);

          // Check Monitor Decommissioning, if there is such a step.
          if (sh.getDecommissionMetadata().monitorCommandName != null) {
            checkAndUpdate(em, cmdHandler, cmd,
                DecommissionCommand.StepDesc.MONITOR_DECOMMISSION, numChildCmds.incrementAndGet());

            // Slave roles should still be busy and decommissioning
            checkSlaveRoles(em, RoleState.BUSY, CommissionState.DECOMMISSIONING);

            for (DbCommand child : cmd.getChildren()) {
              if (child.equals(refreshCmd)) {
                continue;
              }
              // Stops at the first inactive child; every active child other than the refresh must
              // be a monitor scatter that waits on both refresh and monitor.
              if (child.isActive()) {
                assertEquals("ScatterRoleCmdWithWait", child.getName());
                ScatterRoleWaitCmdArgs monitorArgs = (ScatterRoleWaitCmdArgs)
                    CommandUtils.getCmdArguments(child);
                assertEquals(sh.getDecommissionMetadata().monitorCommandName, monitorArgs.getCmdToRun());
                assertEquals(
                    ImmutableList.of(sh.getDecommissionMetadata().refreshCommandName,
                        sh.getDecommissionMetadata().monitorCommandName),
                    monitorArgs.getCmdsToWaitFor());
                assertEquals(masterRolesToStart.size(), child.getChildren().size());
                child.succeed("Success!");
              } else {
                break;
              }
            }
            cmdHandler.update(em, cmd);
          }
        }
      });

    // Let's step through that command.
    runInTransaction(new RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager em) {
          // Exactly one decommission command must exist, because cleanup wipes the database after
          // each test.
          List<DbCommand> cmds = em.findCommandsByName(findDecommissionCmdName());
          assertEquals(1, cmds.size());
          DbCommand cmd = cmds.get(0);
          DbService service = em.findServiceByName(getServiceName());
          CommandHandler cmdHandler =
              shr.get(service)
                  .getServiceCommand(findDecommissionCmdName());

          checkSlaveRoles(em, RoleState.BUSY, CommissionState.DECOMMISSIONING);

          // Mark Decommissioned
          checkAndUpdate(em, cmdHandler, cmd,
              DecommissionCommand.StepDesc.MARK_DECOMMISSIONED, numChildCmds.get());

          // Slave roles should become running and decommissioned
          checkSlaveRoles(em, RoleState.RUNNING, CommissionState.DECOMMISSIONED);

          // Kick the command to continue going.
          cmdHandler.update(em, cmd);

          // Stop roles
          checkAndUpdate(em, cmdHandler, cmd,
              DecommissionCommand.StepDesc.STOP_ROLES, numChildCmds.incrementAndGet());
          int bringDowns = 0;
          for (DbCommand child : cmd.getChildren()) {
            if (child.getName().equals("Stop")) {
              bringDowns++;
              child.succeed("Success!");
            }
          }
          // Only one "Stop" child is expected, even though two slaves are being stopped.
          assertEquals(1, bringDowns);

          cmdHandler.update(em, cmd);
          // The command must end inactive and successful.
          check(cmd, false, true);
        }
      });

    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbService service = em.findServiceByName(getServiceName());
        DbCommand cmd = em.findCommand(cmdId.get());
        CommandHandler cmdHandler =
            shr.get(service)
                .getServiceCommand(findDecommissionCmdName());
        List<ProgressSummary> psList = cmdHandler.getProgress(em, cmd);
        // The number of progress summaries must match the step count each subclass declares.
        assertEquals(getNumProgressSteps(), psList.size());
    }});
  }

  @Test
  public void testCommandSucceed() {
    checkSuccessfulRun(getMasterNames());
  }

  @Test
  public void testCommandSucceedWithServiceStopped() {
    runInTransaction(new RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager em) {
          // Stops the service in its own transaction first; the flow must still succeed when the
          // service is stopped.
          TestUtils.stopService(em, getServiceName(), shr);
        }
      });
    checkSuccessfulRun(getMasterNames());
  }

  @Test
  public void testChildCommandFailed() {
    runInTransaction(new RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager em) {
          DbCommand cmd = resetRunningStatusAndMakeCmd(em,
              ImmutableList.<String>of(), getMasterNames());
          check(cmd, true, false);

          DbService service = em.findServiceByName(getServiceName());
          CommandHandler cmdHandler =
              shr.get(service)
                  .getServiceCommand(findDecommissionCmdName());

          // Blacklist in parent
          checkAndUpdate(em, cmdHandler, cmd,
              DecommissionCommand.StepDesc.BLACKLIST, 0);

          // The slave roles should be ready to stop
          checkSlaveRoles(em, RoleState.BUSY, CommissionState.DECOMMISSIONING);

          // Refresh
          checkAndUpdate(em, cmdHandler, cmd,
              DecommissionCommand.StepDesc.REFRESH, 1);

          // The slave roles should be ready to stop
          checkSlaveRoles(em, RoleState.BUSY, CommissionState.DECOMMISSIONING);

          DbCommand refreshCmd = cmd.getChildren().iterator().next();
          // Say an error occurred in the refresh.
          refreshCmd.finish(CommandState.FINISHED, false, "Ahh");
        }
      });

    runInTransaction(new RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager em) {
          List<DbCommand> cmds = em.findCommandsByName(findDecommissionCmdName());
          assertEquals(1, cmds.size());
          DbCommand cmd = cmds.get(0);
          DbService service = em.findServiceByName(getServiceName());
          CommandHandler cmdHandler =
              shr.get(service)
                  .getServiceCommand(findDecommissionCmdName());
          cmdHandler.update(em, cmd);

          // Child failed, so the command finishes unsuccessfully and the
          // slave roles are left running and decommissioned.
          check(cmd, false, false);
          checkSlaveRoles(em, RoleState.RUNNING, CommissionState.DECOMMISSIONED);
        }
      });
  }

  private void checkAndUpdate(CmfEntityManager cmfEM, CommandHandler cmdHandler, DbCommand cmd,
      DecommissionCommand.StepDesc sd, int numChildren) {
    // Reads the step the command is about to run from its JSON internal state, so the step can be
    // checked before update advances it.
    DecommissionCommand.State state = cmd.getInternalStateFromJson(
        new TypeReference<DecommissionCommand.State>() {});
    DecommissionCommand.Step step = state.steps.get(state.currentStep);
    assertEquals(sd, step.desc);
    cmdHandler.update(cmfEM, cmd);
    // numChildren is the total number of children after the update, counted cumulatively across
    // steps, not the number added by this step.
    assertEquals(numChildren, cmd.getChildren().size());
    check(cmd, true, false);
  }

  @Test
  public void testExcludeParam() {
    // The exclude list is joined with newline characters and the parameter is hidden.
    assertEquals("\n", sh.getDecommissionMetadata().hostExcludeParam.getSeparator());
    assertTrue(sh.getDecommissionMetadata().hostExcludeParam.isHidden());
  }

}
