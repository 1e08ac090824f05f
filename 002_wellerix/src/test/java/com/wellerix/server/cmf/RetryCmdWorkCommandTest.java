/*
 * Tests retry and abort of nested command workflows built by TestRetryCmdWorkCommand, where each
 * level creates two TestCmdWork children and alternates between a scatter (parallel) and a
 * sequence until depth 1, which submits LeafCmd. Each test submits a command inside a transaction
 * and then drives the CommandPusherThread's innerLoop until the command is inactive. It then reads
 * the outcome back in a rollback, read-only transaction. When a wrapped flow succeeds,
 * CmdWorkWrapper uses TotalCalculatorVisitor to store a count of finished commands in the flow bag
 * under "total". The static FAIL_RANDOMLY flag and failProbability are shared by TestCmdWork and
 * LeafCmd to inject failures, and before() resets them between tests.
 */
package com.wellerix.server.cmf;

import static com.wellerix.cmf.command.flow.WorkOutputType.SUCCESS;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CmdWorkCommand;
import com.wellerix.cmf.command.GlobalCommandHandler;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.SeqFlowCmd;
import com.wellerix.cmf.command.flow.WaitForExecCmdWork;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.event.publish.EventPublishClientFactory;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.model.Enums.CommandState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractCommandHandler;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.enterprise.LocaleTestBase;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.SupportedLocale;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryCmdWorkCommandTest extends BaseTest {
  private static Logger LOG = LoggerFactory.getLogger(RetryCmdWorkCommandTest.class);

  /**
   * Bound on fresh submissions made while waiting for at least one to fail. With failProbability
   * 2, each submission gets many independent chances to fail, so reaching 100 successes in a row
   * is very unlikely.
   */
  private static final int MAX_ATTEMPS_FOR_FIRST_SUBMITTAL_TO_FAIL = 100;

  private static final String TEST_RETRY_CMD_WORK_COMMAND = "TestRetryCmdWorkCommand";
  private static final String TEST_LEAF_COMMAND = "TestLeafCmd";
  /**
   * Bag key under which CmdWorkWrapper stores the count of finished commands in its subtree, as a
   * decimal string.
   */
  private static final String TOTAL = "total";
  /**
   * When true, TestCmdWork's first doWork call and LeafCmd.update may fail, with chance 1 in
   * failProbability. It is static so that handler instances created by the registry see the same
   * setting as the test.
   */
  private static final AtomicBoolean FAIL_RANDOMLY = new AtomicBoolean();
  /**
   * Seeded once per class in beforeClass, and the seed is logged, so a run's sequence of injected
   * failures is recorded.
   */
  private static Random random;
  /**
   * Executor driven by hand; each innerLoop call advances pending commands once, so the tests
   * decide when work happens.
   */
  private static CommandPusherThread cpt;

  /**
   * Divisor used by failRandomly: 2 gives a one-in-two chance of failure, and 1 makes every check
   * fail.
   */
  private static int failProbability = 2;

  @BeforeClass
  public static void beforeClass() {
    LocaleTestBase.beforeClass();
    // Built from the registry, entity manager factory and object mapper held by BaseTest, with
    // events sent to the mock publisher.
    cpt = new CommandPusherThread(emf, shr, null, SupportedLocale.ENGLISH,
        createMockEventPubClientFactory(evPub), om, null);
    // Both handlers must be registered before any test runs, because executeGlobalCommand and
    // ExecGlobalCmdWork find them by name.
    shr.add(new TestRetryCmdWorkCommand());
    shr.add(new LeafCmd());
    long seed = System.currentTimeMillis();
    random = new Random(seed);
    LOG.info(String.format("Random seed %s", seed));
  }

  @AfterClass
  public static void afterClass() {
    LocaleTestBase.afterClass();
  }

  @Before
  public void before() {
    // Resets shared statics, because testOldStyleCommandRetry sets failProbability to 1, which
    // would otherwise make every later check fail.
    failProbability = 2;
    FAIL_RANDOMLY.set(false);
  }

  /**
   * Simple test to make sure we can run command to completion when nothing fails.
   */
  @Test
  public void testBasic() {
    final int depth = 10;
    // Depth 10 builds a full binary tree of commands. expectedTotal and expectedTotalCommands both
    // give 2^10 - 1 = 1023.
    final long commandId = submitCommand(depth);

    runInRollbackAndReadOnlyTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCommand command = em.findCommand(commandId);
        assertNotNull(command);
        assertFalse(command.isActive());
        assertTrue(command.isSuccess());

        SeqFlowCmd flow = SeqFlowCmd.from(command);
        int total = Integer.parseInt(flow.getBag().get(TOTAL));
        assertEquals(expectedTotal(depth), total);

        // A List keeps duplicates, so the size check also fails if any child appears twice through
        // getChildren.
        List<DbCommand> family = new ArrayList<DbCommand>();
        gatherFamily(command, family);
        assertEquals(family.size(), expectedTotalCommands(depth));
      }
    });
  }

  /**
   * Test cmd step retry
   */
  @Test
  public void testFailure() {
    int depth = 10;
    FAIL_RANDOMLY.set(true);
    int i = 0;
    long id = 0;
    // keep running the command until we get at least one failure
    for (i = 0; i < MAX_ATTEMPS_FOR_FIRST_SUBMITTAL_TO_FAIL; i++) {
      id = submitCommand(depth);
      if (!commandSucceeded(id)) {
        break;
      }
    }
    // Fails the test only if all 100 submissions succeeded.
    assertTrue(i < MAX_ATTEMPS_FOR_FIRST_SUBMITTAL_TO_FAIL);
    final long commandId = id;

    // retry command until it succeeds.
    int expectedFailureUpperLimit = expectedFailureUpperLimit(depth);
    // Up to 3 × 1023 = 3069 retries. Each retry rebuilds only the failed parts, and each
    // TestCmdWork can fail at most once per instance.
    for (i = 0; i < expectedFailureUpperLimit; i++) {
      // try to retry command repeatedly until it succeeds
      retryCmd(commandId);
      waitForCompletion(commandId);
      // make sure it failed
      if (commandSucceeded(commandId)) {
        break;
      }
      runInRollbackAndReadOnlyTransaction(new RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager em) {
          DbCommand command = em.findCommand(commandId);
          assertNotNull(command);
          assertFalse(command.isActive());
          assertFalse(command.isSuccess());

          SeqFlowCmd flow = SeqFlowCmd.from(command);
          // A failed flow must have no total, because CmdWorkWrapper.onFinish returns early on any
          // non-SUCCESS output.
          assertNull(flow.getBag().get(TOTAL));
        }
      });
    }
    // failed because it doesn't succeed within a predefined set of attempts
    assertTrue(i < expectedFailureUpperLimit);
    runInRollbackAndReadOnlyTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCommand command = em.findCommand(commandId);
        assertNotNull(command);
        assertFalse(command.isActive());
        assertTrue(command.isSuccess());

        SeqFlowCmd flow = SeqFlowCmd.from(command);
        int total = Integer.parseInt(flow.getBag().get(TOTAL));
        assertEquals(expectedTotal(depth), total);

        // A Set collapses duplicates, so two navigations that reach the same commands give equal
        // sizes even if paths overlap.
        Set<DbCommand> family = Sets.newHashSet();
        gatherFamily(command, family);
        assertEquals(expectedTotalCommands(depth), family.size());

        // Assert we can navigate the command tree by going down and going up
        Set<DbCommand> allInFamily = Sets.newHashSet();
        // Walks getAllChildren instead of getChildren, so retried and replaced children must still
        // connect to the same set of commands.
        gatherAllInFamily(command, allInFamily);

        assertEquals(family.size(), allInFamily.size());
      }
    });
  }

  /**
   * Test old style sub command retry command, most notably translate the ids from the old world to the new world. Limitation: the
   * retry needs to start from the child command since not everything in the past is being mapped to the new id by default.
   */
  @Test
  public void testOldStyleCommandRetry() {
    // With failProbability 1, random.nextInt(1) is always 0, so every LeafCmd update fails and the
    // first loop stops at i = 0.
    failProbability = 1;
    FAIL_RANDOMLY.set(true);
    // keep running the command until we get at least one failure
    int i = 0;
    long id = 0;
    for (i = 0; i < MAX_ATTEMPS_FOR_FIRST_SUBMITTAL_TO_FAIL; i++) {
      id = submitLeafCommand();
      if (!commandSucceeded(id)) {
        break;
      }
    }

    assertTrue(i < MAX_ATTEMPS_FOR_FIRST_SUBMITTAL_TO_FAIL);

    final long commandId = id;

    // retry the leaf command
    final long retryCmdId1 = retryCmd(commandId);
    // FAIL_RANDOMLY is still true, so this first retry is expected to fail as well.
    waitForCompletion(retryCmdId1);

    runInRollbackAndReadOnlyTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCommand command = em.findCommand(retryCmdId1);
        assertNotNull(command);
        assertFalse(command.isActive());
        assertFalse(command.isSuccess());
      }
    });

    // retry succeeds now
    FAIL_RANDOMLY.set(false);
    // The retry starts from the previous retry's id, not from the original, which checks that
    // retry chains on LeafCmd work.
    final long retryCmdId2 = retryCmd(retryCmdId1);
    waitForCompletion(retryCmdId2);

    assertTrue(commandSucceeded(retryCmdId2));
    runInRollbackAndReadOnlyTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCommand command = em.findCommand(retryCmdId2);
        assertNotNull(command);
        assertFalse(command.isActive());
        assertTrue(command.isSuccess());

        Set<DbCommand> family = Sets.newHashSet();
        gatherFamily(command, family);
        // LeafCmd never adds children to its own command, so the family holds only the command
        // itself.
        assertEquals(1, family.size());
      }
    });
  }

  /**
   * Test can't retry successful command.
   */
  @Test
  public void testRetryOnSucess() {
    final long commandId = submitCommand(5);
    assertTrue(commandSucceeded(commandId));
    // Passes only if retryCmd throws IllegalArgumentException. If it returns normally, fail() ends
    // the test.
    try {
      retryCmd(commandId);
      fail();
    } catch (IllegalArgumentException e) {
    }
  }

  /**
   * Test command abort
   */
  @Test
  public void testAbort() {
    final int depth = 10;
    // Submitted without waiting, so the tree is still running when the abort loop starts.
    final long cmdId = justSubmit(BasicCmdArgs.of(Integer.toString(depth), Type.PARALLEL.name()), TEST_RETRY_CMD_WORK_COMMAND);
    final AtomicBoolean done = new AtomicBoolean();
    final AtomicLong progressCheck = new AtomicLong();
    // Let the command stabilize. Here we make sure nothing is out there from the previously submitted command
    cpt.innerLoop();
    // Each round reads progress, aborts, submits a retry and runs the executor twice. The total
    // must rise strictly every round, so each abort-and-retry cycle has to keep the work already
    // finished while still making new progress.
    for (int i = 0; i < 100; i++) {
      runInRollbackAndReadOnlyTransaction(new RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager em) {
          DbCommand command = em.findCommand(cmdId);
          assertNotNull(command);
          done.set(!command.isActive());
          // Counts finished leaves and stored subtree totals as of now, including subtrees that
          // are still running.
          int total = new TotalCalculatorVisitor(em).visit(command);
          assertTrue(total > progressCheck.get());
          progressCheck.set(total);
        }
      });
      if (done.get()) {
        break;
      }
      runInTransaction(new RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager em) {
          DbCommand command = em.findCommand(cmdId);
          shr.abortCommand(command);
        }
      });

      // fill in a dud submission to make sure we don't pick up any previous leftovers
      retryCmd(cmdId);
      cpt.innerLoop();

      // then retry it
      cpt.innerLoop();
    }

    assertTrue(done.get());

    runInRollbackAndReadOnlyTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCommand command = em.findCommand(cmdId);
        assertNotNull(command);
        assertFalse(command.isActive());
        assertTrue(command.isSuccess());

        SeqFlowCmd flow = SeqFlowCmd.from(command);
        int total = Integer.parseInt(flow.getBag().get(TOTAL));
        assertEquals(expectedTotal(depth), total);

        Set<DbCommand> family = Sets.newHashSet();
        gatherFamily(command, family);
        assertEquals(expectedTotalCommands(depth), family.size());

        // Assert we can navigate the command tree by going down and going up
        Set<DbCommand> allInFamily = Sets.newHashSet();
        gatherAllInFamily(command, allInFamily);

        assertEquals(family.size(), allInFamily.size());
      }
    });
  }

  /**
   * The registry builds the retry command from the stored one, and it is persisted in the same
   * transaction. The id is passed out through an AtomicLong because an anonymous class cannot
   * assign a local variable. The caller still has to drive the executor, for example with
   * waitForCompletion.
   */
  private long retryCmd(final long cmdId) {
    final AtomicLong retryCmdId = new AtomicLong();
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCommand cmd = em.findCommand(cmdId);
        DbCommand retryCmd = sdp.getServiceHandlerRegistry().retryCmd(cmd);
        em.persistCommand(retryCmd);
        retryCmdId.set(retryCmd.getId());
      }
    });
    return retryCmdId.get();
  }

  /**
   * Asserts that the command is inactive, so call it only after waitForCompletion or on a finished
   * command.
   */
  private boolean commandSucceeded(final long commandId) {
    final AtomicBoolean success = new AtomicBoolean(false);
    runInRollbackAndReadOnlyTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCommand command = em.findCommand(commandId);
        assertNotNull(command);
        assertFalse(command.isActive());
        success.set(command.isSuccess());
      }
    });
    return success.get();
  }

  /**
   * Total for a tree of this depth: T(1) = 1 for a leaf and T(d) = 1 + 2·T(d-1), which gives 2^d -
   * 1. For example, depth 3 gives 1 + 2·3 = 7.
   */
  private static int expectedTotal(int depth) {
    return (1 << depth) - 1;
  }

  /**
   * Same recurrence as expectedTotal, because each counted unit is one command in the family tree.
   */
  private int expectedTotalCommands(int depth) {
    return (1 << depth) - 1;
  }

  /**
   * Allows three retries per command in the tree; for depth 10 that is 3069.
   */
  private int expectedFailureUpperLimit(int depth) {
    return expectedTotalCommands(depth) * 3;
  }

  /**
   * Jackson reads and writes the fields directly, ignoring getters, so depth, type and run are
   * included when the work is serialized.
   */
  @JsonAutoDetect(getterVisibility = Visibility.NONE, fieldVisibility = Visibility.ANY)
  public static class TestCmdWork extends ExecGlobalCmdWork {
    private final int depth;
    private final Type type;
    /**
     * Counts doWork calls on this instance; only the call that sees 0 can inject a failure.
     */
    private int run = 0;

    public TestCmdWork(@JsonProperty("depth") int depth, @JsonProperty("type") Type type) {
      super(depth == 1 ? TEST_LEAF_COMMAND : TEST_RETRY_CMD_WORK_COMMAND, BasicCmdArgs.of(Integer.toString(depth), type.name()));
      // Depth must be at least 1, so a top-level command must be submitted with depth 2 or more,
      // since constructWork subtracts one.
      checkArgument(depth > 0);
      this.depth = depth;
      this.type = type;
    }

    @Override
    public WorkOutput doWork(CmdWorkCtx ctx) {
      // The increment happens before the flag is checked, so an instance that ran once cannot
      // inject another failure, even when FAIL_RANDOMLY is off.
      if (run++ == 0 && FAIL_RANDOMLY.get() && failRandomly()) {
        return WorkOutputs.failure(null, "");
      }

      waitBeforeSubmit();
      final WorkOutput result = super.doWork(ctx);
      // After the command is submitted, the cmd work should be pointing to the newly submitted command
      checkState(cmdId != -1, "There should always be a child command");
      return result;
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return MessageWithArgs.of("RetryCmdWorkCommandTest.TestCmdWork");
    }

    @Override
    public CmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
      return super.retry(ctx, dryRun);
    }

    Long getCmdId() {
      return cmdId;
    }
  }

  private enum Type {
    SEQ,
    PARALLEL
  }

  private static class Request {
    final int depth;
    final Type type;

    private Request(int depth, Type type) {
      this.depth = depth;
      this.type = type;
    }

    /**
     * Reads the first parameter as the depth and the second as a Type name. Fewer than two
     * elements throws NoSuchElementException, and an unknown name throws IllegalArgumentException
     * from valueOf.
     */
    static Request parse(Collection<String> params) {
      Iterator<String> iterator = params.iterator();
      return new Request(Integer.parseInt(iterator.next()), Type.valueOf(iterator.next()));
    }
  }

  @JsonAutoDetect(getterVisibility = Visibility.NONE, fieldVisibility = Visibility.ANY)
  public static class CmdWorkWrapper implements CmdWork {
    final CmdWork del;

    /**
     * No-argument constructor that leaves del null until its fields are filled in.
     */
    private CmdWorkWrapper() {
      this(null);
    }

    public CmdWorkWrapper(CmdWork del) {
      this.del = del;
    }

    @Override
    public WorkOutput doWork(CmdWorkCtx ctx) {
      return del.doWork(ctx);
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return del.getDescription(ctx);
    }

    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
      // The delegate finishes first, so its child commands are final before they are counted.
      del.onFinish(output, ctx);
      if (output.getType() != SUCCESS) {
        return;
      }
      int total = 0;
      // TODO: This only should not be done for command retries
      String fromBag = ctx.getFromBag(TOTAL);
      // Each successful finish must find no existing total. A second write to the same bag trips
      // this assertion.
      assertNull(fromBag);

      // Adds one for this command to the sum of its children. For example, a depth-2 command whose
      // two leaf children both FINISHED stores 2 + 1 = 3.
      total += new TotalCalculatorVisitor(ctx.getCmfEM()).visit(del);
      // add one for this command
      ctx.putIntoBag(TOTAL, Integer.toString(total + 1));
    }

    @Override
    public CmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
      // Keeps the wrapper around the retried delegate, so a retried flow still records its total
      // on success.
      return new CmdWorkWrapper(del.retry(ctx, dryRun));
    }
  }

  public static class TotalCalculatorVisitor extends GenericVisitor<Integer> {
    final CmfEntityManager em;

    public TotalCalculatorVisitor(CmfEntityManager em) {
      this.em = em;
    }

    @Visitor
    public Integer visit(SeqCmdWork cmdWork) {
      int result = 0;
      for (CmdStep step : cmdWork.getSteps()) {
        result += visit(step.getWork());
      }
      return result;
    }

    @Visitor
    public Integer visit(ScatterCmdWork cmdWork) {
      int result = 0;
      for (CmdWork c : cmdWork.getWorks()) {
        result += visit(c);
      }
      return result;
    }

    @Visitor
    public Integer visit(TestCmdWork cmdWork) {
      // A TestCmdWork that failed before submitting has no child command and adds nothing.
      if (cmdWork.getCmdId() == null) {
        // no command was submitted, so no total
        return 0;
      }

      DbCommand cmd = this.em.findCommand(cmdWork.getCmdId());

      // A TestRetryCmdWorkCommand child stores a serialized flow as internal state, while LeafCmd
      // stores none. This is how the two are told apart.
      if (cmd.getInternalState() == null || cmd.getInternalState().length == 0) {
        // If there is no internal state it is very likely a leaf command.
        return cmd.getStateEnum() == CommandState.FINISHED ? 1 : 0;
      } else {
        // A nested flow command is counted through its own stored total, or walked live if it has
        // none yet.
        return visit(cmd);
      }
    }

    @Visitor
    public Integer visit(DbCommand cmd) {
      SeqFlowCmd flow = SeqFlowCmd.from(cmd);
      String totalStr = flow.getBag().get(TOTAL);
      // A stored total is trusted as is. Without one, the flow is walked, which is how running
      // subtrees are counted during testAbort.
      return totalStr == null ? visit(flow.getFlow()) : Integer.parseInt(totalStr);
    }

    @Visitor
    public Integer visit(WaitForExecCmdWork cmdWork) {
      return visit(cmdWork.getDelegateWork());
    }

    /**
     * Any work type without an overload counts as zero.
     */
    @Override
    protected Integer visitorNotFound(Object object) {
      // TODO: throw an exception
      return 0;
    }

    @Visitor
    public Integer visit(CmdWorkWrapper cmdWork) {
      return visit(cmdWork.del);
    }
  }

  @JsonAutoDetect(getterVisibility = Visibility.NONE, fieldVisibility = Visibility.ANY)
  public static class TestRetryCmdWorkCommand extends CmdWorkCommand<DbNull, CmdArgs> implements GlobalCommandHandler<CmdArgs> {
    public TestRetryCmdWorkCommand() {
      super(RetryCmdWorkCommandTest.sdp);
    }

    @Override
    public String getName() {
      return TEST_RETRY_CMD_WORK_COMMAND;
    }

    @Override
    public CommandEventCode getCommandEventCode() {
      return null;
    }

    /**
     * Produces two children of depth - 1. PARALLEL gives a scatter of two SEQ children, and SEQ
     * gives a sequence of two PARALLEL children. For example, depth 10 PARALLEL gives a scatter of
     * two depth-9 SEQ commands.
     */
    @Override
    public CmdWork constructWork(DbNull target, CmdArgs args) throws CmdNoopException {
      final Request request = Request.parse(args.getArgs());
      int depth = request.depth - 1;
      CmdWork result;
      if (request.type == Type.PARALLEL) {
        result = ScatterCmdWork.of(new TestCmdWork(depth, Type.SEQ), new TestCmdWork(depth, Type.SEQ));
      } else {
        result = SeqCmdWork.of(new TestCmdWork(depth, Type.PARALLEL), new TestCmdWork(depth, Type.PARALLEL));
      }
      return new CmdWorkWrapper(result);
    }

    protected String getMsgKeyInfix() {
      return null;
    }

    @Override
    public boolean isAvailable(DbNull target) {
      return true;
    }

    /**
     * Retry uses advancedRetry, which rebuilds from the stored work flow, while LeafCmd uses
     * simpleRetry.
     */
    public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
      return advancedRetry(cmd, dryRun);
    }
  }

  // leaf command without internal state
  public static class LeafCmd extends AbstractCommandHandler<DbNull, CmdArgs> implements GlobalCommandHandler<CmdArgs> {

    public boolean changesRoleState() {
      return true;
    }

    public LeafCmd() {
      super(RetryCmdWorkCommandTest.sdp);
    }

    @Override
    public String getHelp() {
      return "Test Leaf command";
    }

    @Override
    public String getName() {
      return TEST_LEAF_COMMAND;
    }

    @Override
    public CommandEventCode getCommandEventCode() {
      return CommandEventCode.UNUSED;
    }

    @Override
    public String getDisplayName() {
      return LeafCmd.this.getName();
    }

    @Override
    public boolean isAvailable(DbNull target) {
      return true;
    }

    @Override
    public boolean isInternal() {
      return true;
    }

    @Override
    public DbCommand execute(DbNull target, CmdArgs arg, DbCommand parent) {
      // Creates and persists the command immediately, and links it under the parent when called
      // from a flow.
      DbCommand result = CommandUtils.createCommand(TEST_LEAF_COMMAND);
      if (parent != null) {
        parent.addChild(result);
      }
      CmfEntityManager.currentCmfEntityManager().persistCommand(result);
      return result;
    }

    @Override
    public void update(CmfEntityManager cmfEM, DbCommand command) throws CommandException {
      // Only an active command is finished, so repeated executor passes do not change a completed
      // result.
      if (!command.isActive()) {
        // nothing to do
        return;
      }

      // Either way the state becomes FINISHED; only the success flag differs, and the visitor
      // counts a leaf by its FINISHED state.
      if (FAIL_RANDOMLY.get() && failRandomly()) {
        command.finish(CommandState.FINISHED, false, "Randomly failed!");
      } else {
        command.finish(CommandState.FINISHED, true, "Passed.");
      }
    }

    @Override
    public void abort(DbCommand command) throws CommandException {
      // Only an active leaf is cancelled; finished leaves keep their result across aborts.
      if (command.isActive()) {
        command.finish(CommandState.CANCELLED, false, "Test leaf cmd cancelled");
      }
    }

    public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
      return simpleRetry(cmd, dryRun);
    }
  }

  private long submitCommand(int depth) {
    // Top-level commands always start as PARALLEL, so the root is a scatter.
    return submitCommand(BasicCmdArgs.of(Integer.toString(depth), Type.PARALLEL.name()), TEST_RETRY_CMD_WORK_COMMAND);
  }

  private long submitLeafCommand() {
    // LeafCmd ignores its arguments, so empty arguments are enough.
    return submitCommand(BasicCmdArgs.of(), TEST_LEAF_COMMAND);
  }

  // make sure there is a tiny sleep between jobs otherwise there can be ordering issues where younger command gets picked up in executor
  // even when there is an older command.
  // TODO: Fix job store
  private static void waitBeforeSubmit() {
    try {
      Thread.sleep(2);
    } catch (InterruptedException e) {
      // nothing to do
    }
  }

  private long submitCommand(BasicCmdArgs arg, String cmdName) {
    final long commandId = justSubmit(arg, cmdName);
    waitForCompletion(commandId);
    return commandId;
  }

  private long justSubmit(final BasicCmdArgs arg, final String cmdName) {
    final AtomicLong commandId = new AtomicLong();
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Creates the command inside the transaction; the handler does its work later, when the
        // executor runs.
        DbCommand command = shr.executeGlobalCommand(cmdName, arg);
        commandId.set(command.getId());
      }
    });
    return commandId.get();
  }

  private void waitForCompletion(final long commandId) {
    final AtomicBoolean done = new AtomicBoolean();

    // Loops with no limit on attempts, and ends only once the command is inactive.
    while (!done.get()) {
      // The executor runs before each state check, so a command that is already inactive still
      // gets one executor pass.
      cpt.innerLoop();

      runInRollbackAndReadOnlyTransaction(new RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager em) {
          DbCommand command = em.findCommand(commandId);
          assertNotNull(command);
          done.set(!command.isActive());
        }
      });
    }
  }

  /**
   * Depth-first walk over getChildren, adding each visited command to the collection.
   */
  private static void gatherFamily(DbCommand parent, Collection<DbCommand> list) {
    list.add(parent);
    for (DbCommand c : parent.getChildren()) {
      gatherFamily(c, list);
    }
  }

  private static void gatherAllInFamily(DbCommand parent, Collection<DbCommand> list) {
    list.add(parent);
    for (DbCommand c : parent.getAllChildren()) {
      gatherAllInFamily(c, list);
    }
  }

  private static boolean failRandomly() {
    // Returns true with probability 1 in failProbability.
    return random.nextInt(failProbability) == 0;
  }

  private static EventPublishClientFactory createMockEventPubClientFactory(final MockEventPublisher evPub) {
    // The factory returns the same mock publisher on every call.
    return new EventPublishClientFactory() {
      @Override
      public EventStorePublishAPI getPublishAPI() {
        return evPub;
      }
    };
  }
}
