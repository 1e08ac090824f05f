/*
 * Exercises the executor-based role command through a stub subclass whose executor service is a
 * Mockito mock, so no submitted task ever runs and the test decides when work "finishes" by
 * stubbing a mocked Future. The first test persists a role and several commands in one
 * entity-manager transaction, then drives executeImpl, abort and update and checks the
 * running-command map and the result messages. The transaction is rolled back at the end. The
 * second test walks every registered role command of this executor type and checks that its four
 * localized message keys resolve.
 */
package com.wellerix.cmf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums.CommandState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Matchers;

/**
 * Test for the {@link AbstractExecutorRoleCommand} class.
 */
public class AbstractExecutorRoleCommandTest extends AbstractServiceTest {

  /**
   * Minimal concrete subclass: only createExecService has behaviour, and the other overrides
   * return fixed values so the abstract base can be instantiated.
   */
  private static class AsyncRoleCommand extends AbstractExecutorRoleCommand<CmdArgs> {

    /**
     * Holds the Future mock made by the latest createExecService call; every submit on that
     * executor returns it, so stubbing isDone or get here affects every command submitted through
     * it at once.
     */
    Future<Void> future;

    private AsyncRoleCommand(ServiceDataProvider sdp) {
      super(sdp);
    }

    @Override
    protected ExecutorService createExecService() {
      future = mock(Future.class);
      ExecutorService execService = mock(ExecutorService.class);
      // Any Callable returns the same Future without being called, so executeAsyncImpl never runs
      // in this test.
      when(execService.submit(Matchers.<Callable<Void>>any())).thenReturn(future);
      return execService;
    }

    @Override
    protected void executeAsyncImpl(DbRole role, CmdArgs arg) throws Exception {
    }

    @Override
    protected MessageWithArgs checkAvailabilityImpl(DbRole target) {
      return null;
    }

    @Override
    public String getDisplayName() {
      return "foo";
    }

    @Override
    public String getHelp() {
      return "bar";
    }

    @Override
    public String getName() {
      return "baz";
    }

    @Override
    public CommandEventCode getCommandEventCode() {
      return CommandEventCode.UNUSED;
    }
  }

  @Test
  public void testAbstractExecRoleCommand() throws Exception {
    AsyncRoleCommand cmd = new AsyncRoleCommand(null);
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      DbRole role = createRole(em);

      // Tests that job are tracked properly while running.
      DbCommand cmd1 = CommandUtils.createCommand(role, cmd.getName());
      em.persistCommand(cmd1);
      cmd.executeImpl(cmd1, role, BasicCmdArgs.of());
      // Each executeImpl call registers the command in the running map, keyed by command id, so
      // the size counts the launched commands: 1 here and 2 after cmd2.
      assertEquals(1, cmd.getRunningCommands().size());

      DbCommand cmd2 = CommandUtils.createCommand(role, cmd.getName());
      em.persistCommand(cmd2);
      cmd.executeImpl(cmd2, role, BasicCmdArgs.of());
      assertEquals(2, cmd.getRunningCommands().size());

      // Tests that calls to abort work properly.
      cmd.abort(cmd1);
      assertEquals(cmd1.getStateEnum(), CommandState.CANCELLED);
      // abort is expected to cancel cmd1 and drop its entry, while cmd2's entry stays in the map.
      assertNull(cmd.getRunningCommands().get(cmd1.getId()));
      assertNotNull(cmd.getRunningCommands().get(cmd2.getId()));

      // Ignores calls to abort commands that are not known about.
      cmd.abort(cmd1);
      // The second abort finds no entry for cmd1, so the state set by the first abort must be
      // unchanged.
      assertEquals(cmd1.getStateEnum(), CommandState.CANCELLED);

      // Abort a missing command.
      DbCommand cmd3 = CommandUtils.createCommand(role, cmd.getName());
      em.persistCommand(cmd3);
      cmd.executeImpl(cmd3, role, BasicCmdArgs.of());
      // Removing the entry by hand simulates a command the executor has lost track of; abort then
      // has to report the abortMissingCommand message.
      cmd.getRunningCommands().remove(cmd3.getId());
      cmd.abort(cmd3);
      assertEquals(cmd3.getResultMessage(), I18n.t("message.command." +
              cmd.getName() + ".abortMissingCommand"));

      // Tests that update() will still do nothing if the job is still running.
      when(cmd.future.isDone()).thenReturn(false);
      cmd.update(em, cmd2);
      assertTrue(cmd.getRunningCommands().containsKey(cmd2.getId()));

      // Tests that a successful iteration reports the success message.
      when(cmd.future.isDone()).thenReturn(true);
      // A null result stands for a Void task that completed normally.
      when(cmd.future.get()).thenReturn(null);
      DbCommand cmd4 = CommandUtils.createCommand(role, cmd.getName());
      em.persistCommand(cmd4);
      // cmd4 is launched after the stubbing, and the Future is shared, so it is already done and
      // the very next update completes it with the success message.
      cmd.executeImpl(cmd4, role, BasicCmdArgs.of());
      cmd.update(em, cmd4);
      assertEquals(cmd4.getResultMessage(), I18n.t("message.command." +
              cmd.getName() + ".success"));

      // Tests that a failed iteration marks the command as failed.
      ExecutionException except = new ExecutionException(new RuntimeException("AHHH!"));
      // Makes the shared Future fail; cmd2 is still in the running map, so update must record the
      // cause's message ("AHHH!") and not the wrapper's.
      when(cmd.future.get()).thenThrow(except);
      cmd.update(em, cmd2);
      assertEquals(cmd2.getResultMessage(), except.getCause().getMessage());
    } finally {
      // Rollback discards every host, role and command persisted above.
      em.rollback();
      em.close();
    }
  }

  @Test
  public void testAsyncMessagesDefined() {
    // Each executor-based command needs these keys under message.command.<name>.
    List<String> msgSuffixes = ImmutableList.of(
      "abortMissingCommand", "updateMissingCommand", "abort", "success");
    // The text each lookup result is compared against to detect an undefined key.
    String missing = "Message is missing";

    for (ServiceHandler sh: shr.getAll()) {
      for (RoleHandler rh : sh.getRoleHandlers()) {
        for (RoleCommandHandler rch : rh.getRoleCommands()) {
          // Only executor-based role commands are checked; other handlers are skipped.
          if (rch instanceof AbstractExecutorRoleCommand) {
            String msgPrefix = "message.command." + rch.getName() + ".";
            for (String msgSuffix : msgSuffixes) {
              String msg = I18n.t(msgPrefix + msgSuffix, new Object[0]);
              Assert.assertNotSame("Message property " + msgPrefix + msgSuffix +
                " is not defined", msg, missing);
            }
          }
        }
      }
    }
  }

  /**
   * Builds the smallest persisted graph a role needs: a host, a service, a config group tied to
   * the service, and the role tied to both; they are persisted parents first.
   */
  private DbRole createRole(CmfEntityManager em) {
    DbHost host = new DbHost("h1", "host1", "1.1.1.1", null);
    DbService service = new DbService("s1", "stype");
    DbRoleConfigGroup rcg = new DbRoleConfigGroup("rtype", "rcg");
    rcg.setService(service);
    DbRole role = new DbRole("r1", "rtype");
    role.setHost(host);
    role.setRoleConfigGroup(rcg);

    em.persistEntity(host);
    em.persistEntity(service);
    em.persistEntity(rcg);
    em.persistEntity(role);
    return role;
  }
}
