/*
 * Tests for CommandPusherThread. They cover grouping commands into families, running batches whose
 * commits fail, audit rows and published events, retries after optimistic-lock failures, list
 * shuffling and lock-id selection. Commands are created through TestUtils.interpretCli or
 * om.executeServiceCmd, then driven through innerLoop, handleCommandBatched or
 * handleCommandsSingly. Results are read back through fresh read-only CmfEntityManagers. Events
 * are captured by a MockEventPublisher handed to the thread through a small factory. The fixtures
 * emf, shr, sdp and om are not declared here and come from BaseTest.
 */
package com.wellerix.server.cmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.argThat;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.spy;

import com.wellerix.cmf.command.CmdExecException;
import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.event.CommandStatus;
import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventUtil;
import com.wellerix.cmf.event.publish.EventPublishClientFactory;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.event.publish.NullPublishClientFactory;
import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.enterprise.SupportedLocale;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.primitives.Longs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import javax.persistence.EntityManagerFactory;
import javax.persistence.OptimisticLockException;
import javax.persistence.PersistenceException;

import org.junit.After;
import org.junit.Ignore;
import org.junit.Test;
import org.mockito.ArgumentMatcher;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

public class CommandPusherThreadTest extends BaseTest {

  /**
   * Clearing the database after each test lets service names such as "greet1" be reused. It also
   * lets findCommand(0) refer to the first command of the current test.
   */
  @After
  public void after() {
    cleanDatabase();
  }

  /**
   * Builds two trees: a chain a1 -> a2 -> a3, and b1 with two children b2 and b3. Whatever the
   * input order, exactly these two families must come back as clusters.
   */
  @Test
  public void testGatherFamilies() {
    DbCommand a1 = CommandUtils.createCommand("a1");
    DbCommand a2 = CommandUtils.createCommand("a2");
    DbCommand a3 = CommandUtils.createCommand("a3");
    parentChild(a1, a2);
    parentChild(a2, a3);

    DbCommand b1 = CommandUtils.createCommand("b1");
    DbCommand b2 = CommandUtils.createCommand("b2");
    DbCommand b3 = CommandUtils.createCommand("b3");
    parentChild(b1, b2);
    parentChild(b1, b3);

    runInTransaction(cmf -> {
      cmf.persistCommand(a1);
      cmf.persistCommand(a2);
      cmf.persistCommand(a3);
      cmf.persistCommand(b1);
      cmf.persistCommand(b2);
      cmf.persistCommand(b3);
    });

    Set<DbCommand> familyA = Sets.newHashSet(a1, a2, a3);
    Set<DbCommand> familyB = Sets.newHashSet(b1, b2, b3);

    List<DbCommand> allCommands = Lists.newArrayList(Iterables.concat(familyA, familyB));
    // Passing null for the factory and registry shows that computeCommandClusters needs neither
    // for in-memory grouping.
    CommandPusherThread cpt = new CommandPusherThread(null, null, null, SupportedLocale.ENGLISH,
        new NullPublishClientFactory(), om, null);
    // The fixed seed makes the 30 shuffles the same on every run, so a failure can be reproduced.
    Random r = new Random(1234);
    // The order of the commands to send through computeCommandClusters should not affect the output
    // Let's make sure the results are the same after several shuffles
    for (int i = 0; i < 30; i++) {
      Collections.shuffle(allCommands, r);
      List<Collection<DbCommand>> clusters = Lists.newArrayList(cpt.computeCommandClusters(
          allCommands).values());
      // The map's keys are ignored. Clusters are compared as a set of sets, so neither cluster
      // order nor element order within a cluster matters.
      assertEquals(2, clusters.size());
      HashSet<DbCommand> c = Sets.newHashSet(clusters.get(0));
      HashSet<DbCommand> d = Sets.newHashSet(clusters.get(1));
      assertEquals(Sets.newHashSet(familyA, familyB), Sets.newHashSet(c, d));
    }
  }

  /**
   * Links the child under the parent through addChild, so the family shape is built in memory
   * before persisting.
   */
  private void parentChild(DbCommand parent, DbCommand child) {
    parent.addChild(child);
  }

  @Ignore
  @Test
  public void testCommandFailureHandling() {
    TestUtils.createService(emf, sdp, "greet1", "GREET");

    MockEventPublisher evPub = new MockEventPublisher();
    CommandPusherThread cpt = new CommandPusherThread(emf, shr, null, SupportedLocale.ENGLISH,
        createMockEventPubClientFactory(evPub), om, null);

    // 0. Command runs to completion
    TestUtils.interpretCli(sdp,
        Lists.newArrayList("execute_service_cmd greet1 Fail"));
    // innerLoop returns how many commands it handled. The first call runs the new command, and the
    // second returning 0 shows nothing was left to process.
    assertEquals("Command should run once.", 1, cpt.innerLoop());
    assertEquals("Command should have completed.", 0, cpt.innerLoop());
    DbCommand cmd = findCommand(0);
    // There is no update step here, so we expect the result message to be equal to the success
    // message and not be prefixed by anything.
    assertEquals("ok", cmd.getResultMessage());

    validateAuditInfo(cmd.getId(), null, CommandStatus.SUCCEEDED, "Succeeded", evPub.getEvents());

    // 1. Command fails in the update step.
    TestUtils.interpretCli(sdp,
        Lists.newArrayList("execute_service_cmd greet1 Fail update"));
    // Interpreting the CLI leaves the command STARTED; only innerLoop moves it on to CANCELLED.
    assertEquals(Enums.CommandState.STARTED, findCommand(1).getStateEnum());
    assertEquals(1, cpt.innerLoop());
    cmd = findCommand(1);
    assertTrue(cmd.getResultMessage(),
        cmd.getResultMessage().contains("Failed update on purpose."));
    assertEquals(Enums.CommandState.CANCELLED, findCommand(1).getStateEnum());
    assertEquals(0, cpt.innerLoop());

    validateAuditInfo(cmd.getId(), "update", CommandStatus.FAILED, "Failed", evPub.getEvents());

    // 2. Command fails in the update step and in abort.
    TestUtils.interpretCli(sdp,
        Lists.newArrayList("execute_service_cmd greet1 Fail update abort"));
    assertEquals(Enums.CommandState.STARTED, findCommand(2).getStateEnum());
    assertEquals(1, cpt.innerLoop());
    assertEquals(Enums.CommandState.CANCELLED, findCommand(2).getStateEnum());
    cmd = findCommand(2);
    assertTrue(cmd.getResultMessage(),
        cmd.getResultMessage().contains("Failed update on purpose."));
    assertEquals(0, cpt.innerLoop());

    validateAuditInfo(cmd.getId(), "update", CommandStatus.FAILED, "Failed", evPub.getEvents());
  }

  @Test
  public void testFailuresInBatchedCommands() {
    // Two commands on the same service are later handed to handleCommandBatched together as one
    // batch.
    TestUtils.createService(emf, sdp, "greet2", "GREET");
    TestUtils.interpretCli(sdp, Lists.newArrayList("execute_service_cmd greet2 Fail",
            "execute_service_cmd greet2 Fail"));

    // For this test, we simulate failure on the commit of the batch. These values are used
    // to say whether we should mimic success on that commit.
    boolean[] shouldSucceed = new boolean[] { false, true, false, true };

    final String commitErrMsg = "intentional";
    MockEventPublisher evPub = new MockEventPublisher();
    // Each createCmfEntityManager call takes the next flag from shouldSucceed, and a false flag
    // makes that manager's commit throw. With four flags, a fifth call would index past the array
    // and throw ArrayIndexOutOfBoundsException.
    CommandPusherThread cpt = new CommandPusherThread(emf, shr, null, SupportedLocale.ENGLISH,
        createMockEventPubClientFactory(evPub), om, null) {
      int shouldSucceedIdx = 0;
      @Override
      CmfEntityManager createCmfEntityManager(EntityManagerFactory emf) {
        // The flag is copied into a local so the commit override below sees the value picked for
        // this manager only.
        final Boolean s = shouldSucceed[shouldSucceedIdx++];
        return new CmfEntityManager(emf) {
          @Override
          public void commit() {
            if (!s) {
              throw new RuntimeException(commitErrMsg);
            } else {
              super.commit();
            }
          }
        };
      }
    };

    List<DbCommand> cmds = findCommandsForService("greet2");
    // Both commands count as handled even though some commits throw. The loop below then expects
    // exactly one FINISHED command and one CANCELLED command.
    assertEquals(2, cpt.handleCommandBatched("DUMMY", cmds));

    // Now check to see what happened with the commits.
    boolean sawFinished = false;
    boolean sawCancelled = false;
    // The two flags catch a state appearing twice, and the final asserts catch a state that never
    // appeared.
    for (DbCommand cmd : findCommandsForService("greet2")) {
      switch (cmd.getStateEnum()) {
        case FINISHED:
          assertFalse(sawFinished);
          sawFinished = true;
          validateAuditInfo(cmd.getId(), null, CommandStatus.SUCCEEDED, "Succeeded",
              evPub.getEvents());
          break;
        case CANCELLED:
          assertFalse(sawCancelled);
          sawCancelled = true;
          // A cancelled command's result message must carry the text of the exception thrown from
          // commit.
          assertTrue(cmd.getResultMessage(), cmd.getResultMessage().contains(commitErrMsg));
          validateAuditInfo(cmd.getId(), null, CommandStatus.FAILED, "Failed", evPub.getEvents());
          break;
        default:
          fail("Unexpected command state " + cmd.getStateEnum());
      }
    }
    assertTrue(sawFinished);
    assertTrue(sawCancelled);
  }

  @Test
  public void testCmdAudits() {
    TestUtils.createService(emf, sdp, "greet1", "GREET");

    MockEventPublisher evPub = new MockEventPublisher();
    // This local spy hides the static BaseTest.shr. It lets customizeCmdHandlerUpdate stub
    // getCommandHandler for a single command, and it is the registry handed to the thread.
    ServiceHandlerRegistry shr = spy(BaseTest.shr);
    CommandPusherThread cpt = new CommandPusherThread(emf, shr, null, SupportedLocale.ENGLISH,
        createMockEventPubClientFactory(evPub), om, null);

    // -- Simple successful command.
    TestUtils.interpretCli(sdp,
        Lists.newArrayList("execute_service_cmd greet1 Fail"));
    assertEquals("Command should run once.", 1, cpt.innerLoop());
    assertEquals("Command should have completed.", 0, cpt.innerLoop());
    DbCommand cmd = findCommand(0);

    // There is no update step here, so we expect the result message to be equal to the success
    // message and not be prefixed by anything.
    assertEquals("ok", cmd.getResultMessage());

    validateAuditInfo(cmd.getId(), null, CommandStatus.SUCCEEDED, "Succeeded", evPub.getEvents());

    // -- Command fails on the first update call.
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      cmd = om.executeServiceCmd(em, em.findServiceByName("greet1"), "Fail",
          SvcCmdArgs.of());
      // completeOnUpdate is true and success is false, so the stubbed update finishes the command
      // with message "completed". The audit check below expects FAILED.
      customizeCmdHandlerUpdate(shr, cmd, true, false);
      em.commit();
    } finally {
      em.close();
    }
    assertEquals("Command should run once.", 1, cpt.innerLoop());
    assertEquals("Command should have completed.", 0, cpt.innerLoop());
    cmd = findCommand(1);
    assertEquals("completed", cmd.getResultMessage());

    validateAuditInfo(cmd.getId(), null, CommandStatus.FAILED, "Failed", evPub.getEvents());

    // -- Command executed directly through the handler registry. No event must be published.
    int numEvBeforeCmd = evPub.getEvents().size();
    em = new CmfEntityManager(emf);
    try {
      em.begin();
      // Running through shr.executeCommand rather than om must add no event, as the assertion on
      // numEvBeforeCmd checks.
      shr.executeCommand(em.findServiceByName("greet1"), "Fail", SvcCmdArgs.of());
      em.commit();
    } finally {
      em.close();
    }
    assertEquals("Command should run once.", 1, cpt.innerLoop());
    assertEquals("Command should have completed.", 0, cpt.innerLoop());
    cmd = findCommand(2);
    assertEquals("ok", cmd.getResultMessage());

    assertEquals(numEvBeforeCmd, evPub.getEvents().size());

    // -- Command whose update does not complete it stays active and publishes no event.
    numEvBeforeCmd = evPub.getEvents().size();
    em = new CmfEntityManager(emf);
    try {
      em.begin();
      cmd = om.executeServiceCmd(em, em.findServiceByName("greet1"), "Fail",
          SvcCmdArgs.of());
      // completeOnUpdate is false, so the stubbed update does nothing. After one innerLoop the
      // command is still active and no event is published.
      customizeCmdHandlerUpdate(shr, cmd, false, false);
      em.commit();
    } finally {
      em.close();
    }
    assertEquals("Command should run once.", 1, cpt.innerLoop());
    cmd = findCommand(3);
    assertTrue(cmd.isActive());
    assertEquals(numEvBeforeCmd, evPub.getEvents().size());
  }

  /**
   * The arguments to checkRetries are failures to cause, the exception thrown, the expected final
   * success and the expected count of handleCommandInternal calls.
   */
  @Test
  public void testCommandUpdateRetry() {
    // The first argument is the number of failures to cause: 0 means no exception is thrown,
    // 1 means only the first update will throw.
    checkRetries(0, null, true, 1);
    // A plain RuntimeException is not retried: one attempt is made and the command ends
    // unsuccessful.
    checkRetries(1, new RuntimeException("Non-optimistic lock failure"), false, 1);
    // One OptimisticLockException is retried, so the second attempt runs the real handler and
    // succeeds.
    checkRetries(1, new OptimisticLockException(), true, 2);
    // Exactly COMMAND_UPDATE_RETRIES failures still succeed, on attempt COMMAND_UPDATE_RETRIES +
    // 1.
    checkRetries(CommandPusherThread.COMMAND_UPDATE_RETRIES, new OptimisticLockException(), true,
        CommandPusherThread.COMMAND_UPDATE_RETRIES + 1);
    // One failure more than the retry budget stops after COMMAND_UPDATE_RETRIES + 1 attempts and
    // the command fails.
    checkRetries(CommandPusherThread.COMMAND_UPDATE_RETRIES + 1, new OptimisticLockException(),
        false, CommandPusherThread.COMMAND_UPDATE_RETRIES + 1);

    // An OptimisticLockException wrapped as the cause of a PersistenceException is also treated as
    // retryable.
    checkRetries(1, new PersistenceException(new OptimisticLockException()), true, 2);
  }

  @Test
  public void testCmdExecExceptionRetry() {
    // A CmdExecException wrapping an optimistic-lock failure is retried once. That gives two
    // attempts, and the batch reports 1 handled command.
    int handledCmds = internalCmdExecException(1, 2, true,
        cmd -> new CmdExecException(new OptimisticLockException(), cmd, null));
    assertEquals(1, handledCmds);
  }

  @Test
  public void testCmdExecExceptionNoRetry() {
    // A CmdExecException wrapping a plain RuntimeException gets one attempt. The batch reports 0
    // handled and the command ends unsuccessful.
    int handledCmds = internalCmdExecException(1, 1, false,
        cmd -> new CmdExecException(new RuntimeException(), cmd, null));
    assertEquals(0, handledCmds);
  }

  @Test
  public void testShuffle() {
    CommandPusherThread cpt = new CommandPusherThread(null, null, null, SupportedLocale.ENGLISH,
        new NullPublishClientFactory(), om, null);
    ArrayList<Integer> copy = Lists.newArrayList(1, 2, 3, 4, 5, 6);
    ArrayList<Integer> list = Lists.newArrayList(copy);
    for (int i = 0; i < 30; i++) {
      cpt.shuffle(list);
      assertEquals(copy.size(), list.size());
      assertTrue(list.containsAll(copy));
    }
  }

  @Test
  public void testShuffleTestEmptyList() {
    CommandPusherThread cpt = new CommandPusherThread(null, null, null, SupportedLocale.ENGLISH,
        new NullPublishClientFactory(), om, null);
    ArrayList<Integer> list = Lists.newArrayList();
    cpt.shuffle(list);
    assertTrue(list.isEmpty());
  }

  @Test
  public void testShuffleTestSingleEntry() {
    CommandPusherThread cpt = new CommandPusherThread(null, null, null, SupportedLocale.ENGLISH,
        new NullPublishClientFactory(), om, null);
    ArrayList<Integer> list = Lists.newArrayList(1);
    cpt.shuffle(list);
    assertEquals(1, list.size());
    assertTrue(list.contains(1));
  }

  @Test
  public void testGetCommandLockId() {
    CommandPusherThread cpt = new CommandPusherThread(null, null, null, SupportedLocale.ENGLISH,
        new NullPublishClientFactory(), om, null);
    runInTransaction(cmf -> {
      DbCommand r1 = CommandUtils.createCommand("root1");
      DbCommand r2 = CommandUtils.createCommand("root2");
      cmf.persistCommand(r1);
      cmf.persistCommand(r2);

      DbCommand c11 = CommandUtils.createCommand("c11");
      DbCommand c12 = CommandUtils.createCommand("c12");
      c11.addChild(c12);
      r1.addChild(c11);

      DbCommand c21 = CommandUtils.createCommand("c21");
      DbCommand c22 = CommandUtils.createCommand("c22");
      c21.addChild(c22);
      r2.addChild(c21);

      String lockId = cpt.getCommandFamilyLockId(Arrays.asList(r1, r2, c11, c12, c21, c22));
      assertEquals(r1.getLockId(), lockId);
    });
  }

  /**
   * Shared by the two CmdExecException tests. producer builds the exception to throw for the given
   * command.
   */
  private int internalCmdExecException(int numFailuresToCause, int expNumAttempts,
      boolean success, Function<DbCommand, CmdExecException> producer) {
    final String RETRY_TEST_SERVICE = "retry-test-svc";
    TestUtils.createService(emf, sdp, RETRY_TEST_SERVICE, "GREET");
    try {
      TestUtils.interpretCli(sdp, Lists.newArrayList(
          String.format("execute_service_cmd %s Fail", RETRY_TEST_SERVICE)));
      final AtomicLong numAttempts = new AtomicLong();
      MockEventPublisher evPub = new MockEventPublisher();
      CommandPusherThread cpt = new CommandPusherThread(emf, shr, null, SupportedLocale.ENGLISH,
          createMockEventPubClientFactory(evPub), om, null) {
        @Override
        boolean handleCommandInternal(CmfEntityManager em, DbCommand cmd) {
          // numAttempts counts every call, including retries. The first numFailuresToCause calls
          // throw, and later calls run the real handler.
          if (numAttempts.incrementAndGet() <= numFailuresToCause) {
            throw producer.apply(cmd);
          }
          return super.handleCommandInternal(em, cmd);
        }
      };

      List<DbCommand> cmds = findCommandsForService(RETRY_TEST_SERVICE);
      assertEquals(1, cmds.size());
      // The count of handled commands is returned so each caller can assert it.
      int result = cpt.handleCommandBatched("DUMMY", cmds);

      // Check the number of attempts of running handleCommandInternal
      assertEquals(expNumAttempts, numAttempts.get());

      DbCommand cmd = findCommandsForService(RETRY_TEST_SERVICE).get(0);
      // Whether or not it succeeded, the command must have ended and not be left active.
      assertFalse(cmd.isActive());
      assertEquals(success, cmd.isSuccess());
      return result;
    } finally {
      // Cleaning in finally lets the same service name be created again on the next call, even
      // when an assertion fails.
      cleanDatabase();
    }
  }

  /**
   * Like internalCmdExecException but through handleCommandsSingly with one command id. It expects
   * a return of 1 for every retry scenario.
   */
  private void checkRetries(int numFailuresToCause, final RuntimeException exceptionToThrow,
      boolean expCmdSuccess, int expNumAttempts) {
    final String RETRY_TEST_SERVICE = "retry-test-svc";

    TestUtils.createService(emf, sdp, RETRY_TEST_SERVICE, "GREET");
    try {
      TestUtils.interpretCli(sdp, Lists.newArrayList(
          String.format("execute_service_cmd %s Fail", RETRY_TEST_SERVICE)));

      final AtomicLong numAttempts = new AtomicLong();
      MockEventPublisher evPub = new MockEventPublisher();
      CommandPusherThread cpt = new CommandPusherThread(emf, shr, null, SupportedLocale.ENGLISH,
          createMockEventPubClientFactory(evPub), om, null) {
        @Override
        boolean handleCommandInternal(CmfEntityManager em, DbCommand cmd) {
          if (numAttempts.incrementAndGet() <= numFailuresToCause) {
            throw exceptionToThrow;
          }
          return super.handleCommandInternal(em, cmd);
        }
      };

      List<DbCommand> cmds = findCommandsForService(RETRY_TEST_SERVICE);
      assertEquals(1, cmds.size());
      // handleCommandsSingly takes command ids rather than entities, so only the id of the single
      // command is passed.
      assertEquals(1, cpt.handleCommandsSingly("DUMMY", Arrays.asList(cmds.get(0).getId())));

      // Check the number of attempts of running handleCommandInternal
      assertEquals(expNumAttempts, numAttempts.get());

      DbCommand cmd = findCommandsForService(RETRY_TEST_SERVICE).get(0);
      assertFalse(cmd.isActive());
      assertEquals(expCmdSuccess, cmd.isSuccess());
    } finally {
      cleanDatabase();
    }
  }

  /**
   * Returns the {@code n}-th command associated with "greet1".
   */
  private DbCommand findCommand(int n) {
    // Depends on findCommandsForService sorting by id, so n selects by ascending id.
    return findCommandsForService("greet1").get(n);
  }

  /**
   * Finds all of the commands for a given service.
   */
  private List<DbCommand> findCommandsForService(String serviceName) {
    // A read-only transaction that is closed in finally, so the scan never writes and never leaks
    // the manager.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    List<DbCommand> ret = Lists.newArrayList();
    try {
      cmfEM.beginForRollbackAndReadonly();

      // Scan all commands and keep those of the given service.
      for (DbCommand c : cmfEM.getCommandDao().findAll()) {
        // Commands with no service are skipped, which avoids a NullPointerException on getName.
        if (c.getService() != null && c.getService().getName().equals(serviceName)) {
          ret.add(c);
        }
      }
    } finally {
      cmfEM.close();
    }

    // Order by command id.
    Collections.sort(ret, new Comparator<DbCommand>() {
      @Override
      public int compare(DbCommand o1, DbCommand o2) {
        return Longs.compare(o1.getId(), o2.getId());
      }
    });

    return ret;
  }

  /**
   * Every getPublishAPI call returns the same evPub, so all published events land in one list the
   * test can inspect.
   */
  private EventPublishClientFactory createMockEventPubClientFactory(
      final MockEventPublisher evPub) {
    return new EventPublishClientFactory() {
      @Override
      public EventStorePublishAPI getPublishAPI() {
        return evPub;
      }
    };
  }

  /**
   * Replaces the {@code update} step of the command's handler. If {@code completeOnUpdate} is
   * set, the update finishes the command with the given success flag; otherwise it does nothing.
   */
  private void customizeCmdHandlerUpdate(ServiceHandlerRegistry spyShr, DbCommand cmd,
      final boolean completeOnUpdate, final boolean success) {
    // The id is captured so the matcher compares ids and not object identity. This lets it match
    // the same command when another entity manager loads it as a different instance.
    final long cmdId = cmd.getId();

    ArgumentMatcher<DbCommand> cmdArgMatcher = new ArgumentMatcher<DbCommand>() {
      public boolean matches(Object argument) {
        DbCommand cmd = (DbCommand)argument;
        return cmd.getId() == cmdId;
      }
    };

    Answer<Void> mockUpdate = new Answer<Void>() {
        @Override
        public Void answer(InvocationOnMock invocation) throws Throwable {
          Object[] args = invocation.getArguments();
          if (completeOnUpdate) {
            // args[1] is the command, matching the argument order update(CmfEntityManager,
            // DbCommand) stubbed below.
            DbCommand cmd = (DbCommand) args[1];
            cmd.finish(Enums.CommandState.FINISHED, success, "completed");
          }
          return null;
        }
    };

    // The real handler is taken from the inherited registry, not from spyShr. It is then wrapped
    // in its own spy so only update is replaced.
    CommandHandler ch = shr.getCommandHandler(cmd);
    CommandHandler mockCh = spy(ch);
    try {
      // The try block is needed because update declares CommandException, even though stubbing
      // never calls the real method.
      doAnswer(mockUpdate).when(mockCh).update(
          any(CmfEntityManager.class), argThat(cmdArgMatcher));
    } catch (CommandException ex) {
      fail("Unexpected failure");
    }
    // doReturn stubs the spy without calling the real getCommandHandler during stubbing. Other
    // commands still get their normal handlers.
    doReturn(mockCh).when(spyShr).getCommandHandler(argThat(cmdArgMatcher));
  }

  /**
   * Makes sure that the audit and event data were appropriately created and published.
   *
   * @param cmdId The id of the command.
   * @param argStr Arguments to the command, expected to be part of the command args. If {@code
   *               null} then not checked.
   * @param cmdStatus The expected command status.
   * @param auditStr The expected audit message
   * @param events All of the events collected.
   */
  private void validateAuditInfo(long cmdId, String argStr, CommandStatus cmdStatus,
      String auditStr, List<Event> events) {
    // findEvent fails the test unless exactly one event matches cmdId.
    Event e = findEvent(events, cmdId);

    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.beginForRollbackAndReadonly();
      List<DbAudit> audits = em.findAudit("commandId", cmdId);
      assertAudit(audits, auditStr);
      DbCommand cmd = em.findCommand(cmdId);
      // The event's reported result must equal the result message stored on the command row.
      assertEquals(cmd.getResultMessage(), EventUtil.getCommandResult(e));
    } finally {
      em.close();
    }

    // The event stores the command id and status as strings, so they are compared against their
    // string forms.
    assertEquals(Long.toString(cmdId), EventUtil.getCommandId(e));
    assertEquals(cmdStatus.toString(), EventUtil.getCommandStatus(e));
    if (argStr != null) {
      assertTrue("command args found - " + EventUtil.getCommandArgs(e),
          EventUtil.getCommandArgs(e).contains(argStr));
    }
  }

  /**
   * Finds the unique event in {@code events} that correspond to {@code cmdId}.
   *
   * @return The unique matching event.
   */
  private Event findEvent(List<Event> events, long cmdId) {
    Event result = null;
    for (Event e: events) {
      // The event's command id is a string, so it is parsed before comparing. A second match trips
      // assertNull, and no match trips assertNotNull.
      if (Long.parseLong(EventUtil.getCommandId(e)) == cmdId) {
        assertNull(result);
        result = e;
      }
    }
    assertNotNull(result);
    return result;
  }
}
