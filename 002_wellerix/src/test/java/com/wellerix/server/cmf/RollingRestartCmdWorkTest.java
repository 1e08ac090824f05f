/*
 * Tests how RollingRestartCmdWork orders and reports its prepare, main and final steps. Each test
 * submits a global command whose single argument names a TestRun, and the handler turns that into
 * three test works, or nulls, whose outputs record PASS or FAIL in the flow's bag under their step
 * name. The shared CommandPusherThread is pumped by hand until the command is no longer active. A
 * read-only transaction that is rolled back then checks the success flag, and the bag shows which
 * steps ran. beforeClass must register the handler in shr before any test submits a command.
 */
package com.wellerix.server.cmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.cluster.RollingRestartCmdWork;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CmdWorkCommand;
import com.wellerix.cmf.command.GlobalCommandHandler;
import com.wellerix.cmf.command.ProgressSummary;
import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.SeqFlowCmd;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.event.publish.EventPublishClientFactory;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.LocaleTestBase;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.SupportedLocale;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

public class RollingRestartCmdWorkTest extends BaseTest {

  /**
   * Shared by getName and submitCommand, so the name used to look up the global command always
   * matches the name the registered handler reports.
   */
  private static final String TEST_PREPARE_FINALLY_CMD_WORK_COMMAND = "TestPrepareFinallyCmdWorkCommand";
  /**
   * Built once for the class; tests never wait on it as a thread and instead call innerLoop
   * directly from completeCommand, so processing happens on the test thread.
   */
  private static CommandPusherThread cpt;

  /**
   * Selects which step combination constructWork builds. Its name travels as the command's only
   * argument, so renaming a constant changes what valueOf accepts.
   */
  private enum TestRun {
    PASS, FAIL_IN_PREPARE, FAIL_IN_MAIN, FAIL_IN_FINALLY,
    FAIL_IN_PREPARE_AND_FINALLY, FAIL_IN_MAIN_AND_FINALLY, FAIL_IN_ALL,
    PASS_WITH_PREPARE_NULL, PASS_WITH_PREPARE_NULL_MAIN_NULL
  }

  @BeforeClass
  public static void beforeClass() {
    LocaleTestBase.beforeClass();
    cpt = new CommandPusherThread(emf, shr, null,
        SupportedLocale.ENGLISH, createMockEventPubClientFactory(evPub), om, null);
    // Registers the test handler so executeGlobalCommand can find it by
    // TEST_PREPARE_FINALLY_CMD_WORK_COMMAND; without this every submitCommand call would have no
    // handler to dispatch to.
    shr.add(new TestPrepareFinallyCmdWorkCommand());
  }

  @AfterClass
  public static void afterClass() {
    LocaleTestBase.afterClass();
  }

  /**
   * Ensures that all steps are successful.
   */
  @Test
  public void testPass() {
    // PASS builds all three works with RunType.PASS, so each step should write PASS into the bag
    // and the command should end successful.
    final long commandId = submitCommand(TestRun.PASS);

    completeCommand(commandId);

    runInRollbackAndReadOnlyTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCommand command = getCommandById(commandId, em);
        assertNotNull(command);
        assertFalse(command.isActive());
        assertTrue(command.isSuccess());

        SeqFlowCmd flow = SeqFlowCmd.from(command);
        Map<String, String> executedSteps = flow.getBag();

        assertEquals(RunType.PASS.name(), executedSteps.get(StepType.PREPARE.name()));
        assertEquals(RunType.PASS.name(), executedSteps.get(StepType.MAIN.name()));
        assertEquals(RunType.PASS.name(), executedSteps.get(StepType.FINALLY.name()));
      }
    });
  }

  /**
   * Ensures that when prepare steps fails "finalStep" is executed but "main" isn't.
   */
  @Test
  public void testFailInPrepare() {
    final long commandId = submitCommand(TestRun.FAIL_IN_PREPARE);

    completeCommand(commandId);

    runInRollbackAndReadOnlyTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCommand command = getCommandById(commandId, em);
        assertNotNull(command);
        assertFalse(command.isActive());
        assertFalse(command.isSuccess());

        SeqFlowCmd flow = SeqFlowCmd.from(command);
        Map<String, String> executedSteps = flow.getBag();

        // A failed prepare leaves no MAIN entry, because MainCmdWork writes to the bag only when
        // its output is updated, yet FINALLY still records PASS.
        assertEquals(RunType.FAIL.name(), executedSteps.get(StepType.PREPARE.name()));
        assertNull(executedSteps.get(StepType.MAIN.name()));
        assertEquals(RunType.PASS.name(), executedSteps.get(StepType.FINALLY.name()));
      }
    });
  }

  /**
   * Ensures that when main steps fails "prepare" and "finalStep" are executed and the command
   * is marked as failed.
   */
  @Test
  public void testFailInMain() {
    final long commandId = submitCommand(TestRun.FAIL_IN_MAIN);

    completeCommand(commandId);

    runInRollbackAndReadOnlyTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCommand command = getCommandById(commandId, em);
        assertNotNull(command);
        assertFalse(command.isActive());
        assertFalse(command.isSuccess());

        SeqFlowCmd flow = SeqFlowCmd.from(command);
        Map<String, String> executedSteps = flow.getBag();

        assertEquals(RunType.PASS.name(), executedSteps.get(StepType.PREPARE.name()));
        assertEquals(RunType.FAIL.name(), executedSteps.get(StepType.MAIN.name()));
        assertEquals(RunType.PASS.name(), executedSteps.get(StepType.FINALLY.name()));
      }
    });
  }

  /**
   * Ensures that when main steps fails and the command is retried, "main" is marked for retry.
   */
  @Test
  public void testFailInMainRetry() {
    final long commandId = submitCommand(TestRun.FAIL_IN_MAIN);

    completeCommand(commandId);
    // AtomicLong is a mutable holder the anonymous class can write to, since it cannot assign a
    // captured local.
    final AtomicLong newCmdId = new AtomicLong();
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCommand command = getCommandById(commandId, em);
        // prepareForRetry builds a new command; the retry path goes through
        // FactoryMethodImpl.retry, which calls MainCmdWork.retry and writes RETRY under MAIN in
        // the new command's bag.
        newCmdId.set(shr.prepareForRetry(command, false).getId());
      }
    });

    // Reads the retried command in a separate transaction, after runInTransaction has committed
    // it, so the new id is visible.
    runInRollbackAndReadOnlyTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCommand command = getCommandById(newCmdId.get(), em);
        SeqFlowCmd flow = SeqFlowCmd.from(command);
        Map<String, String> executedSteps = flow.getBag();

        assertEquals(RunType.RETRY.name(), executedSteps.get(StepType.MAIN.name()));
      }
    });
  }

  /**
   * Ensures that when finalStep steps fails main and prepare steps are executed and
   * the command is marked as failed.
   */
  @Test
  public void testFailInFinally() {
    final long commandId = submitCommand(TestRun.FAIL_IN_FINALLY);

    completeCommand(commandId);

    runInRollbackAndReadOnlyTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCommand command = getCommandById(commandId, em);
        assertNotNull(command);
        assertFalse(command.isActive());
        assertFalse(command.isSuccess());

        SeqFlowCmd flow = SeqFlowCmd.from(command);
        Map<String, String> executedSteps = flow.getBag();

        assertEquals(RunType.PASS.name(), executedSteps.get(StepType.PREPARE.name()));
        assertEquals(RunType.PASS.name(), executedSteps.get(StepType.MAIN.name()));
        assertEquals(RunType.FAIL.name(), executedSteps.get(StepType.FINALLY.name()));
      }
    });
  }

  /**
   * Ensures that when prepare and finalStep steps fails "main" isn't executed.
   */
  @Test
  public void testFailInPrepareAndFinally() {
    final long commandId = submitCommand(TestRun.FAIL_IN_PREPARE_AND_FINALLY);

    completeCommand(commandId);

    runInRollbackAndReadOnlyTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCommand command = getCommandById(commandId, em);
        assertNotNull(command);
        assertFalse(command.isActive());
        assertFalse(command.isSuccess());

        SeqFlowCmd flow = SeqFlowCmd.from(command);
        Map<String, String> executedSteps = flow.getBag();

        assertEquals(RunType.FAIL.name(), executedSteps.get(StepType.PREPARE.name()));
        // As with FAIL_IN_PREPARE, main is skipped, and the final step's own failure is recorded
        // as FAIL rather than preventing it from running.
        assertNull(executedSteps.get(StepType.MAIN.name()));
        assertEquals(RunType.FAIL.name(), executedSteps.get(StepType.FINALLY.name()));
      }
    });
  }

  /**
   * Ensures that when main and finalStep steps fails all steps are executed and the command is
   * marked as failed.
   */
  @Test
  public void testFailInMainAndFinally() {
    final long commandId = submitCommand(TestRun.FAIL_IN_MAIN_AND_FINALLY);

    completeCommand(commandId);

    runInRollbackAndReadOnlyTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCommand command = getCommandById(commandId, em);
        assertNotNull(command);
        assertFalse(command.isActive());
        assertFalse(command.isSuccess());

        SeqFlowCmd flow = SeqFlowCmd.from(command);
        Map<String, String> executedSteps = flow.getBag();

        assertEquals(RunType.PASS.name(), executedSteps.get(StepType.PREPARE.name()));
        assertEquals(RunType.FAIL.name(), executedSteps.get(StepType.MAIN.name()));
        assertEquals(RunType.FAIL.name(), executedSteps.get(StepType.FINALLY.name()));
      }
    });
  }

  /**
   * Ensures that when all steps fails "main" isn't executed.
   */
  @Test
  public void testFailInAll() {
    final long commandId = submitCommand(TestRun.FAIL_IN_ALL);

    completeCommand(commandId);

    runInRollbackAndReadOnlyTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCommand command = getCommandById(commandId, em);
        assertNotNull(command);
        assertFalse(command.isActive());
        assertFalse(command.isSuccess());

        SeqFlowCmd flow = SeqFlowCmd.from(command);
        Map<String, String> executedSteps = flow.getBag();

        assertEquals(RunType.FAIL.name(), executedSteps.get(StepType.PREPARE.name()));
        // Even though MainCmdWork was built with FAIL, MAIN stays null because a failed prepare
        // stops main before it produces any output.
        assertNull(executedSteps.get(StepType.MAIN.name()));
        assertEquals(RunType.FAIL.name(), executedSteps.get(StepType.FINALLY.name()));
      }
    });
  }

  /**
   * Ensures that when command is aborted while executing "prepare" only "finalStep" is executed.
   * TODO reenable this test
   */
  @Ignore
  @Test
  public void testAbortInPrepare() {
    final long commandId = submitCommand(TestRun.PASS);

    // Aborting before completeCommand pumps the pusher means the prepare output would see onAbort
    // before its first update, so the bag is expected to hold only the final step.
    abortCommand(commandId);
    completeCommand(commandId);

    runInRollbackAndReadOnlyTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCommand command = getCommandById(commandId, em);
        assertNotNull(command);
        assertFalse(command.isActive());
        assertFalse(command.isSuccess());

        SeqFlowCmd flow = SeqFlowCmd.from(command);
        Map<String, String> executedSteps = flow.getBag();

        assertNull(executedSteps.get(StepType.PREPARE.name()));
        assertNull(executedSteps.get(StepType.MAIN.name()));
        assertEquals(RunType.PASS.name(), executedSteps.get(StepType.FINALLY.name()));
      }
    });
  }

  /**
   * Ensures that when executed with different combinations of steps, the progress summaries are
   * still succeeded, and we have the correct number of progress summaries ('null' steps are
   * skipped).
   */
  @Test
  public void testProgressSummary() {
    // PASS has three non-null steps, so three children are expected; each null step passed to
    // newRRCmdWork removes one child, giving 2 and then 1.
    assertProgressSummary(TestRun.PASS, 3L);
    assertProgressSummary(TestRun.PASS_WITH_PREPARE_NULL, 2L);
    assertProgressSummary(TestRun.PASS_WITH_PREPARE_NULL_MAIN_NULL, 1L);
  }

  /**
   * Runs one command to completion and expects exactly one top-level progress summary whose
   * children are one per non-null step. Every child must be SUCCEEDED, so only TestRun values
   * whose steps all pass can be used here.
   */
  private void assertProgressSummary(TestRun testRun, final long expectedProgressSummaries) {
    final long commandId = submitCommand(testRun);

    completeCommand(commandId);

    runInRollbackAndReadOnlyTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCommand command = getCommandById(commandId, em);
        assertNotNull(command);
        assertFalse(command.isActive());
        assertTrue(command.isSuccess());

        // getProgress needs the entity manager and sdp, and it reads the persisted command, so the
        // check has to run inside a transaction.
        List<ProgressSummary> progress = SeqFlowCmd.getProgress(command, em, sdp);

        assertFalse(progress.isEmpty());
        assertEquals(1L, progress.size());

        List<ProgressSummary> children = progress.get(0).getChildren();

        assertEquals(expectedProgressSummaries, children.size());
        for (ProgressSummary prog : children) {
          assertEquals(ProgressSummary.State.SUCCEEDED, prog.getState());
        }

      }
    });
  }

  /**
   * Requires the command to still be active, as asserted below. The abort runs in a committed
   * transaction, so the pusher sees the aborted state on its next loop.
   */
  private void abortCommand(final long commandId) {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCommand command = getCommandById(commandId, em);
        assertNotNull(command);
        assertTrue(command.isActive());
        SeqFlowCmd.abort(command, em, sdp);
      }
    });
  }

  private static DbCommand getCommandById(long commandId, CmfEntityManager em) {
    return em.findCommand(commandId);
  }

  /**
   * Loops with no iteration limit. It returns only when isCommandDone sees the command inactive,
   * so a flow that never leaves its wait state keeps this spinning.
   */
  private void completeCommand(long commandId) {
    while (!isCommandDone(commandId)) {
      cpt.innerLoop();
    }
  }

  /**
   * Creates the command in its own committed transaction and returns only its id. Callers re-read
   * the entity in later transactions instead of holding it across them.
   */
  private long submitCommand(final TestRun testRun) {
    final AtomicLong commandId = new AtomicLong();
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // The TestRun name is the only argument; constructWork reads it back with valueOf.
        DbCommand command = shr.executeGlobalCommand(TEST_PREPARE_FINALLY_CMD_WORK_COMMAND,
            BasicCmdArgs.of(testRun.name()));
        commandId.set(command.getId());
      }
    });
    return commandId.get();
  }

  /**
   * Uses a rolled-back, read-only transaction so polling never writes. Done means the command is
   * inactive, whether it succeeded or failed.
   */
  private boolean isCommandDone(final long commandId) {
    final AtomicBoolean done = new AtomicBoolean();
    runInRollbackAndReadOnlyTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCommand command = em.findCommand(commandId);
        assertNotNull(command);
        done.set(!command.isActive());
      }
    });
    return done.get();
  }

  /**
   * Wraps the inherited evPub so every call to getPublishAPI returns that same publisher instance
   * to the pusher thread.
   */
  private static EventPublishClientFactory createMockEventPubClientFactory(final MockEventPublisher evPub) {
    return new EventPublishClientFactory() {
      @Override
      public EventStorePublishAPI getPublishAPI() {
        return evPub;
      }
    };
  }

  /**
   * Getter detection is off and field detection covers all visibilities, so Jackson reads and
   * writes this handler through its fields only.
   */
  @JsonAutoDetect(
      getterVisibility = JsonAutoDetect.Visibility.NONE,
      fieldVisibility = JsonAutoDetect.Visibility.ANY)
  public static class TestPrepareFinallyCmdWorkCommand extends CmdWorkCommand<DbNull, CmdArgs>
      implements GlobalCommandHandler<CmdArgs> {

    public TestPrepareFinallyCmdWorkCommand() {super(RollingRestartCmdWorkTest.sdp);}

    @Override
    public String getName() {return TEST_PREPARE_FINALLY_CMD_WORK_COMMAND;}

    @Override
    public CommandEventCode getCommandEventCode() {return null;}

    @Override
    public boolean isAvailable(DbNull object) {return true;}

    /**
     * Reads only the first argument. An empty argument list makes iterator.next throw
     * NoSuchElementException, and a name that is not a TestRun constant makes valueOf throw
     * IllegalArgumentException before the switch is reached.
     */
    @Override
    public CmdWork constructWork(DbNull object, CmdArgs args) throws CmdNoopException {
      Iterator<String> iterator = args.args.iterator();
      TestRun testRun = TestRun.valueOf(iterator.next());

      switch (testRun) {
        case PASS:
          return newRRCmdWork(
              new PrepareCmdWork(RunType.PASS),
              new MainCmdWork(RunType.PASS),
              new FinallyCmdWork(RunType.PASS));
        case FAIL_IN_PREPARE:
          return newRRCmdWork(
              new PrepareCmdWork(RunType.FAIL),
              new MainCmdWork(RunType.PASS),
              new FinallyCmdWork(RunType.PASS));
        case FAIL_IN_MAIN:
          return newRRCmdWork(
              new PrepareCmdWork(RunType.PASS),
              new MainCmdWork(RunType.FAIL),
              new FinallyCmdWork(RunType.PASS));
        case FAIL_IN_FINALLY:
          return newRRCmdWork(
              new PrepareCmdWork(RunType.PASS),
              new MainCmdWork(RunType.PASS),
              new FinallyCmdWork(RunType.FAIL));
        case FAIL_IN_PREPARE_AND_FINALLY:
          return newRRCmdWork(
              new PrepareCmdWork(RunType.FAIL),
              new MainCmdWork(RunType.PASS),
              new FinallyCmdWork(RunType.FAIL));
        case FAIL_IN_MAIN_AND_FINALLY:
          return newRRCmdWork(
              new PrepareCmdWork(RunType.PASS),
              new MainCmdWork(RunType.FAIL),
              new FinallyCmdWork(RunType.FAIL));
        case FAIL_IN_ALL:
          return newRRCmdWork(
              new PrepareCmdWork(RunType.FAIL),
              new MainCmdWork(RunType.FAIL),
              new FinallyCmdWork(RunType.FAIL));
        // Passing null for a step is allowed; FactoryMethodImpl.createCmdStep maps it to a null
        // CmdStep, which the progress test expects to be skipped.
        case PASS_WITH_PREPARE_NULL:
          return newRRCmdWork(
              null,
              new MainCmdWork(RunType.PASS),
              new FinallyCmdWork(RunType.PASS));
        case PASS_WITH_PREPARE_NULL_MAIN_NULL:
          return newRRCmdWork(
              null,
              null,
              new FinallyCmdWork(RunType.PASS));
        // Unreachable while every TestRun constant has a case; a new constant added without a case
        // ends up here.
        default:
          throw new IllegalArgumentException();
      }
    }

    /**
     * Wraps the three works in a FactoryMethodImpl, and RollingRestartCmdWork later asks that
     * factory for its Steps.
     */
    private CmdWork newRRCmdWork(PrepareCmdWork prepare, MainCmdWork main, FinallyCmdWork finalWork) {
      return RollingRestartCmdWork.of(new FactoryMethodImpl(prepare, main, finalWork));
    }

    protected String getMsgKeyInfix() {
      return null;
    }

    /**
     * Delegates to advancedRetry from the base class with the same command and dry-run flag.
     */
    public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
      return super.advancedRetry(cmd, dryRun);
    }
  }

  /**
   * Per-step outcome written to the bag: PASS or FAIL by AsyncWorkOutput.update, and RETRY by
   * TestCmdWork.retry.
   */
  private enum RunType {
    PASS, FAIL, RETRY
  }

  /**
   * Constant names are the bag keys the tests look up, so renaming one changes the key that is
   * read and written.
   */
  private enum StepType {
    PREPARE, MAIN, FINALLY
  }

  /**
   * Holds the three works and turns them into RollingRestartCmdWork.Steps. The JsonCreator
   * property names match the field names, so Jackson can rebuild the factory from stored JSON.
   */
  private static class FactoryMethodImpl implements RollingRestartCmdWork.FactoryMethod {

    final CmdWork prepare;
    final CmdWork main;
    final CmdWork finalStep;

    @JsonCreator
    public FactoryMethodImpl(
        @JsonProperty("prepare") CmdWork prepare,
        @JsonProperty("main") CmdWork main,
        @JsonProperty("finalStep") CmdWork finalStep) {
      this.prepare = prepare;
      this.main = main;
      this.finalStep = finalStep;
    }

    /**
     * Ignores the entity manager and registry. It wraps each held work in a CmdStep in prepare,
     * main, final order, and leaves a null step null.
     */
    public RollingRestartCmdWork.Steps prepare(CmfEntityManager cmfEM, ServiceHandlerRegistry shr) {
      return new RollingRestartCmdWork.Steps(createCmdStep(prepare), createCmdStep(main),
          createCmdStep(finalStep));
    }

    private CmdStep createCmdStep(CmdWork cmdWork) {
      return cmdWork == null ? null : CmdStep.of(cmdWork);
    }

    public MessageWithArgs getDescription() {return null;}

    /**
     * Rebuilds the steps with main replaced by main.retry, which writes RETRY into the context bag
     * as a side effect. Main must be non-null here, and the incoming steps argument is not used.
     */
    public RollingRestartCmdWork.Steps retry(CmdWorkCtx ctx, boolean dryRun, RollingRestartCmdWork.Steps steps) {
      return new RollingRestartCmdWork.Steps(createCmdStep(prepare), createCmdStep(main.retry(ctx, dryRun)),
          createCmdStep(finalStep));
    }
  }

  /**
   * Base for the three step works; the subclass fixes stepType and the caller supplies runType.
   * doWork does no work itself and defers the result to the AsyncWorkOutput it returns.
   */
  private abstract static class TestCmdWork extends AbstractCmdWork {

    protected final StepType stepType;
    protected final RunType runType;

    public TestCmdWork(StepType stepType, RunType runType) {
      this.stepType = stepType;
      this.runType = runType;
    }

    /**
     * The returned output starts in the wait state, so the result, and the bag entry, appear only
     * when the flow later calls update on it.
     */
    public WorkOutput doWork(CmdWorkCtx ctx) {
      return new AsyncWorkOutput(stepType, runType);
    }

    public MessageWithArgs getDescription(CmdWorkCtx ctx) {return null;}

    public void onFinish(WorkOutput output, CmdWorkCtx ctx) {}

    /**
     * Marks this step as RETRY in the bag and returns the same instance, so the retried step keeps
     * its original runType.
     */
    public CmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
      ctx.putIntoBag(stepType.name(), RunType.RETRY.name());
      return this;
    }
  }

  /**
   * Output that stays in the wait state until it is aborted. update records this step's runType in
   * the bag and returns a terminal success or failure; for example, MAIN with FAIL writes
   * MAIN=FAIL and returns WorkOutputs.failure.
   */
  private static class AsyncWorkOutput implements WorkOutput {

    /**
     * Set only by onAbort; inWait is defined as its negation.
     */
    private boolean aborted;
    protected final StepType stepType;
    protected final RunType runType;

    @JsonCreator
    public AsyncWorkOutput(@JsonProperty("stepType") StepType stepType, @JsonProperty("runType") RunType runType) {
      this.stepType = stepType;
      this.runType = runType;
    }

    /**
     * Valid only after onAbort has cleared the wait state, as the assertion checks, and in that
     * state the type is always ABORTED.
     */
    public WorkOutputType getType() {
      assertFalse(inWait());
      return WorkOutputType.ABORTED;
    }

    public MessageWithArgs getMessage() {
      // An empty message with no arguments.
      return MessageWithArgs.of("", new String[0]);
    }

    public boolean inWait() {return !aborted;}

    /**
     * Legal only while the output has not been aborted. The bag entry is written before the result
     * is chosen, so FAIL steps are still recorded as having run.
     */
    public WorkOutput update(CmdWorkCtx ctx) {
      Preconditions.checkState(inWait());
      Preconditions.checkState(!aborted);
      ctx.putIntoBag(stepType.name(), runType.name());
      if (runType == RunType.FAIL) {
        return WorkOutputs.failure(null, "Failure");
      }
      return WorkOutputs.success("Success");
    }

    /**
     * Flips the output out of the wait state and returns false.
     */
    public boolean onAbort(CmdWorkCtx ctx) {
      aborted = true;
      return false;
    }
  }

  /**
   * Prepare-step work; the step type is fixed, so JSON carries only runType.
   */
  private static class PrepareCmdWork extends TestCmdWork {

    @JsonCreator
    public PrepareCmdWork(@JsonProperty("runType") RunType runType) {
      super(StepType.PREPARE, runType);
    }
  }

  /**
   * Main-step work; its retry is the one FactoryMethodImpl.retry calls.
   */
  private static class MainCmdWork extends TestCmdWork {

    @JsonCreator
    public MainCmdWork(@JsonProperty("runType") RunType runType) {
      super(StepType.MAIN, runType);
    }
  }

  /**
   * Final-step work; the tests expect it to run even when prepare or main fails.
   */
  private static class FinallyCmdWork extends TestCmdWork {

    @JsonCreator
    public FinallyCmdWork(@JsonProperty("runType") RunType runType) {
      super(StepType.FINALLY, runType);
    }
  }
}
