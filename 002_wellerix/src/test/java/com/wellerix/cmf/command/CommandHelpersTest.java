/*
 * Unit tests for CommandHelpers covering three things: aborting a command tree, checking that
 * every role is running or decommissioned, and updating an asynchronous command from its Future.
 * Commands are built in memory through CommandUtils, and roles, the data provider and failing
 * futures are Mockito mocks, so no database is touched. The asynchronous test runs inside a
 * HaModeEnforcer block and afterwards checks that the HA flag is back to the value it had before
 * the block.
 */
package com.wellerix.cmf.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.server.cmf.HaModeEnforcer;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class CommandHelpersTest {

  @Test
  public void testRecursiveAbortDoesNotEffectFinishedChild() {
    // A child that already finished successfully must keep its FINISHED state and success flag
    // through the abort, while the still-active parent ends up CANCELLED and inactive.
    ServiceDataProvider sdp = mock(ServiceDataProvider.class);
    DbCommand parent = CommandUtils.createCommand("parent");
    DbCommand doneChild = CommandUtils.createCommand("doneChild");
    // Finishing with FINISHED and true marks the child inactive and successful before the abort,
    // which the next asserts confirm as the starting point.
    doneChild.finish(Enums.CommandState.FINISHED, true, "Done");
    parent.getChildren().add(doneChild);
    assertFalse(doneChild.isActive());
    assertTrue(doneChild.isSuccess());
    assertEquals(Enums.CommandState.FINISHED, doneChild.getStateEnum());
    assertTrue(parent.isActive());
    // The provider is an unstubbed mock, so any call recursiveAbort makes on it gets Mockito's
    // default return values.
    CommandHelpers.recursiveAbort(sdp, parent);
    assertFalse(doneChild.isActive());
    assertTrue(doneChild.isSuccess());
    assertEquals(Enums.CommandState.FINISHED, doneChild.getStateEnum());
    assertFalse(parent.isActive());
    assertEquals(Enums.CommandState.CANCELLED, parent.getStateEnum());
  }

  @Test
  public void testAllRolesStartedOrDecommissioned() {
    // The same two mocks are restubbed for each case, and Mockito answers with the latest
    // stubbing. A role passes when it is RUNNING and commissioned, or STOPPED and not
    // commissioned.
    List<DbRole> roles = Lists.newArrayList();
    DbRole role1 = mock(DbRole.class);
    DbRole role2 = mock(DbRole.class);
    roles.add(role1);
    roles.add(role2);

    // Both should pass
    when(role1.getConfiguredStatusEnum()).thenReturn(RoleState.RUNNING);
    when(role1.isCommissioned()).thenReturn(true);
    when(role2.getConfiguredStatusEnum()).thenReturn(RoleState.RUNNING);
    when(role2.isCommissioned()).thenReturn(true);
    assertTrue(CommandHelpers.allRolesStartedOrDecommissioned(roles));

    // Both are decommissioned
    when(role1.getConfiguredStatusEnum()).thenReturn(RoleState.STOPPED);
    when(role1.isCommissioned()).thenReturn(false);
    when(role2.getConfiguredStatusEnum()).thenReturn(RoleState.STOPPED);
    when(role2.isCommissioned()).thenReturn(false);
    assertTrue(CommandHelpers.allRolesStartedOrDecommissioned(roles));

    // One should pass, and the other is correctly decommissioned
    when(role1.getConfiguredStatusEnum()).thenReturn(RoleState.RUNNING);
    when(role1.isCommissioned()).thenReturn(true);
    when(role2.getConfiguredStatusEnum()).thenReturn(RoleState.STOPPED);
    when(role2.isCommissioned()).thenReturn(false);
    assertTrue(CommandHelpers.allRolesStartedOrDecommissioned(roles));

    // One should pass, and the other is incorrectly decommissioned
    when(role1.getConfiguredStatusEnum()).thenReturn(RoleState.RUNNING);
    when(role1.isCommissioned()).thenReturn(true);
    when(role2.getConfiguredStatusEnum()).thenReturn(RoleState.STOPPED);
    when(role2.isCommissioned()).thenReturn(true);
    // Role1 passes, but role2 is STOPPED while still commissioned, so the whole list fails: one
    // failing role is enough to give false.
    assertFalse(CommandHelpers.allRolesStartedOrDecommissioned(roles));
  }

  /**
   * The id matters because the tests below key the Future map by the same id and expect that entry
   * to be gone after the update.
   */
  private DbCommand makeCommand(Long cmdId, String name) {
    DbCommand cmd =
        CommandUtils.createCommand(new DbRole("r", "ROLE_TYPE"), name);
    cmd.setId(cmdId);
    cmd.setActive(true);
    return cmd;
  }

  /**
   * Tests updating commands after they finish. Note that the success of the
   * command depends on if this method throws an exception or not, rather than
   * the state of the provided Future's isCancelled method.
   */
  @Test
  public void testSynchronizeUpdateAsynchronousCommand()
      throws ExecutionException, InterruptedException {
    final long commandId = 123L;
    final long resultValue = 123456789L;
    // The flag is saved before the enforcer opens so the final assert can show it was restored
    // once the block closed.
    boolean haMode = Constants.SCM_HA_MODE;
    try (HaModeEnforcer enforcer = new HaModeEnforcer()) {
      assertTrue(Constants.SCM_HA_MODE);

      // Test success
      ConcurrentMap<Long, Future<Long>> runningCommands =
          Maps.newConcurrentMap();
      DbCommand command = makeCommand(commandId, "DeleteCredentials");
      // A one-thread pool runs the lambda, giving a real Future that completes with resultValue.
      Future<Long> future =
          Executors.newFixedThreadPool(1).submit(() -> resultValue);
      runningCommands.put(commandId, future);
      // The callback receives the Future's result as rp and asserts it equals resultValue, so a
      // value lost or altered on the way fails here.
      CommandHelpers.updateAsynchronousCommand(command, runningCommands,
          "MSG_PREFIX",
          (cmf, rp) -> assertEquals(resultValue, rp.longValue()));
      // On success the entry keyed by the command id has been removed from the running map.
      assertNull(runningCommands.get(commandId));
      assertTrue(future.isDone());
      assertFalse(future.isCancelled());
      assertEquals(Enums.CommandState.FINISHED, command.getStateEnum());
      assertFalse(command.isActive());
      assertTrue(command.isSuccess());

      // Test failure of generic error with cause.
      ConcurrentMap<Long, Future<Long>> runningCommands1 =
          Maps.newConcurrentMap();
      DbCommand command1 = makeCommand(commandId, "killJob");
      // A raw Future mock whose get throws InterruptedException. The expected outcome is still
      // FINISHED and inactive, but with success false.
      Future<Long> future1 = mock(Future.class);
      when(future1.get())
          .thenThrow(new InterruptedException().initCause(new Exception()));
      runningCommands1.put(commandId, future1);
      CommandHelpers.updateAsynchronousCommand(command1, runningCommands1,
          "MSG_PREFIX", null);
      assertNull(runningCommands1.get(commandId));
      assertEquals(Enums.CommandState.FINISHED, command1.getStateEnum());
      assertFalse(command1.isActive());
      assertFalse(command1.isSuccess());

      // Test failure of an execution exception.
      class TheExecutionException extends ExecutionException {
      }
      ;
      // The local subclass above exists because ExecutionException's no-argument constructor is
      // protected. Its get failure must end the same way as the interrupted case.
      ConcurrentMap<Long, Future<Long>> runningCommands2 =
          Maps.newConcurrentMap();
      DbCommand command2 = makeCommand(commandId, "CreateHueDatabase");
      Future<Long> future2 = mock(Future.class);
      when(future2.get())
          .thenThrow(new TheExecutionException().initCause(new Exception()));
      runningCommands2.put(commandId, future2);
      CommandHelpers.updateAsynchronousCommand(command2, runningCommands2,
          "MSG_PREFIX", null);
      assertNull(runningCommands2.get(commandId));
      assertEquals(Enums.CommandState.FINISHED, command2.getStateEnum());
      assertFalse(command2.isActive());
      assertFalse(command2.isSuccess());
    }
    // Once the try-with-resources block has closed the enforcer, the HA flag must equal the value
    // saved before it.
    assertEquals(haMode, Constants.SCM_HA_MODE);
  }
}
