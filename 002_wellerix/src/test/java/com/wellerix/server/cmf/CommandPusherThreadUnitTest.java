/*
 * Unit tests drive CommandPusherThread with mocked persistence, publishing and handler
 * collaborators, and check how it manages entity managers around one active command with id 1. The
 * thread is a spy, so `getCommandHandler`, `auditFinish` and `createCmfEntityManager` are stubbed
 * while the rest of its code runs for real. Each test queues entity managers in call order, then
 * checks which one committed and which one rolled back. It also checks whether the command was
 * updated, aborted or finished as CANCELLED.
 */
package com.wellerix.server.cmf;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.CmdExecException;
import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.components.CommandStorage;
import com.wellerix.cmf.command.flow.DummyCmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.SeqFlowCmd;
import com.wellerix.cmf.event.publish.EventPublishClientFactory;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.Enums.CommandState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.SupportedLocale;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Instant;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mockito.stubbing.Answer;

@RunWith(MockitoJUnitRunner.class)
public class CommandPusherThreadUnitTest {
  @Mock private EntityManagerFactory emf;
  @Mock private ServiceHandlerRegistry shr;
  @Mock private Semaphore commandRequests;
  @Mock private EventStorePublishAPI publishApi;
  @Mock private EventPublishClientFactory eventClientFactory;
  @Mock private OperationsManager om;
  @Mock private DbUser user;
  @Mock private CommandStorage commandStorage;
  @Mock private DbCommand cmd;

  /**
   * Handed out in order by the stubbed factory, so which manager committed or rolled back shows
   * which pass of the thread did the work.
   */
  @Mock private CmfEntityManager em1;
  @Mock private CmfEntityManager em2;
  @Mock private CmfEntityManager em3;

  @Mock private CommandHandler cmdHandler;

  private Iterable<DbCommand> cmds;
  private CommandPusherThread pusher;

  @Before
  public void before() {

    // Must be stubbed before the loop below, because `cmd.getId()` is evaluated while building
    // those stubs and must already return 1.
    when(cmd.getId()).thenReturn((long)1);
    when(cmd.isActive()).thenReturn(true);
    when(cmd.getFirstUpdatedInstant()).thenReturn(new Instant());

    for (CmfEntityManager em : ImmutableList.of(em1, em2, em3)) {
      when(em.findCommand(cmd.getId())).thenReturn(cmd);
    }

    when(eventClientFactory.getPublishAPI()).thenReturn(publishApi);

    // Our own user
    when(om.getCmUser()).thenReturn(user);

    cmds = ImmutableList.of(cmd);

    // A spy keeps the real command-processing logic while letting the tests replace the factory
    // and hook methods.
    pusher =
        spy(new CommandPusherThread(emf, shr, commandRequests,
            SupportedLocale.ENGLISH, eventClientFactory, om, commandStorage));
    // Command will attempt to use the real CommandHandler if not stubbed
    doReturn(cmdHandler).when(pusher).getCommandHandler(cmd);
    // Stubs to avoid auditing from attempting to run - just mock the calls out
    doNothing().when(pusher).auditFinish(any(DbCommand.class), any(CmfEntityManager.class));
  }

  @Test
  public void testNormalUpdate() {
    // Only one manager is queued, so the test also expects a successful update to need a single
    // transaction.
    doReturn(em1).when(pusher).createCmfEntityManager(emf);

    pusher.handleCommandsSingly("DUMMY", toIds(cmds));

    checkCommit(em1);
    verify(cmdHandler).update(em1, cmd);
    verify(cmdHandler, never()).abort(cmd);
  }

  /**
   * The timeout fails the test instead of hanging if the interrupt does not end `run`.
   */
  @Test(timeout = 10000)
  public void testInterruptWhileWaitingEndsThread() throws Exception {
    // The interrupt that shutdown sends while the thread waits for the next pass ends its loop.
    when(commandRequests.tryAcquire(5L, TimeUnit.SECONDS)).thenThrow(new InterruptedException());
    // Uses a real instance rather than the spy, so nothing but the semaphore stub shapes the loop.
    new CommandPusherThread(emf, shr, commandRequests, SupportedLocale.ENGLISH,
        eventClientFactory, om, commandStorage).run();
  }

  /**
   * Turns the commands into their ids, here [1], because `handleCommandsSingly` takes ids rather
   * than entities.
   */
  private Iterable<Long> toIds(Iterable<DbCommand> cmds) {
    List<Long> cmdIds = Lists.newArrayList();
    for (DbCommand cmd : cmds) {
      cmdIds.add(cmd.getId());
    }
    return cmdIds;
  }

  /**
   * Expects the manager's full lifecycle: begun, committed, never rolled back, and closed.
   */
  private void checkCommit(CmfEntityManager em) {
    verify(em).begin();
    verify(em).commit();
    verify(em, never()).rollback();
    verify(em).close();
  }

  /**
   * Mirror of `checkCommit`: the transaction must roll back and still close.
   */
  private void checkRollback(CmfEntityManager em) {
    verify(em).begin();
    verify(em, never()).commit();
    verify(em).rollback();
    verify(em).close();
  }

  @Test
  public void testUpdateException() {
    // Chained stubs return em1 on the first call and em2 on the second; Mockito repeats em2 on any
    // later call.
    doReturn(em1).doReturn(em2).when(pusher).createCmfEntityManager(emf);

    doThrow(new RuntimeException()).when(cmdHandler).update(em1, cmd);
    // If `abort` is called, the command becomes inactive from then on, as a real abort would leave
    // it.
    doAnswer(new Answer<Void>() {
      @Override
      public Void answer(InvocationOnMock invocation) throws Throwable {
        when(cmd.isActive()).thenReturn(false);
        return null;
      }
    }).when(cmdHandler).abort(cmd);

    pusher.handleCommandsSingly("DUMMY", toIds(cmds));

    verify(cmdHandler).update(em1, cmd);

    checkRollback(em1);
    verify(cmdHandler, never()).abort(cmd);
    // em2 was used to cancel the command
    checkCommit(em2);
    verify(cmd).finish(eq(CommandState.CANCELLED), eq(false), anyString());
  }

  @Test
  public void testUpdateCmdWorkRuntimeException() {
    // em3 is queued so that a third transaction would show up in the check at the end.
    doReturn(em1).doReturn(em2).doReturn(em3).when(pusher).createCmfEntityManager(emf);

    // Wraps the command in a one-step flow whose serialized form must be saved after the failure.
    SeqFlowCmd cmdState = SeqFlowCmd.of(cmd, SeqCmdWork.of(new DummyCmdWork()));
    RuntimeException exception = mock(RuntimeException.class);
    // The execution exception carries the flow state alongside the mocked cause.
    doThrow(new CmdExecException(exception, cmd, cmdState)).when(cmdHandler).update(em1, cmd);
    doAnswer(new Answer<Void>() {
      @Override
      public Void answer(InvocationOnMock invocation) throws Throwable {
        when(cmd.isActive()).thenReturn(false);
        return null;
      }
    }).when(cmdHandler).abort(cmd);
    List<Long> cmdIds = Lists.newArrayList(cmd.getId());
    // The batched path loads the commands, with their parents, by the id list [1], so only that
    // exact list is stubbed.
    doReturn(ImmutableList.of(cmd)).when(em1).findCommandsWithParents(cmdIds);

    pusher.handleCommandBatched("DUMMY", cmds);

    // Just execute once (not twice)
    verify(cmdHandler, times(1)).update(em1, cmd);

    checkRollback(em1);
    // Mockito compares the byte array by content, so the saved state must match the flow
    // serialized by JsonUtil2.
    verify(cmd).setInternalState(JsonUtil2.valueAsBytes(cmdState));
    checkCommit(em2);
    // No third entity manager is used
    verify(em3, never()).begin();
  }

  @Test
  public void testMissingCommandHandler() {
    doReturn(em1).doReturn(em2).when(pusher).createCmfEntityManager(emf);

    // A null handler means the command has nothing to run it, so the first transaction rolls back
    // and the command is cancelled.
    doReturn(null).when(pusher).getCommandHandler(cmd);

    pusher.handleCommandsSingly("DUMMY", toIds(cmds));

    checkRollback(em1);
    // em2 was used to cancel the command
    checkCommit(em2);
    verify(cmdHandler, never()).update(em1, cmd);
    verify(cmd).finish(eq(CommandState.CANCELLED), eq(false), any(String.class));
  }

  @Test
  public void testAuditFinishFailure() {
    doReturn(em1).doReturn(em2).when(pusher).createCmfEntityManager(emf);

    // As in the missing-handler test, this forces the cancel path, which is where `auditFinish`
    // gets called.
    doReturn(null).when(pusher).getCommandHandler(cmd);
    // Mock auditing to do nothing in the base `before()` setup clause. Here, we overwrite that and
    // mock it to throw an exception.
    doThrow(new RuntimeException()).when(pusher).auditFinish(any(DbCommand.class), any(CmfEntityManager.class));

    pusher.handleCommandsSingly("DUMMY", toIds(cmds));

    checkRollback(em1);
    // em2 was used to cancel the command
    checkCommit(em2);
    verify(cmdHandler, never()).update(em1, cmd);
    verify(cmd).finish(eq(CommandState.CANCELLED), eq(false), any(String.class));
  }
}
