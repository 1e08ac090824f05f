/*
 * Drives a command as a state machine over three child steps (prepare, main and finally), and the
 * outer object serves as its own output by forwarding type, message, wait status, abort and retry
 * to the current State. doWork keeps asking the current state to run its step and swaps in the
 * state it returns, until a state reports it cannot continue without waiting; update resumes the
 * same loop later. States hold only final fields (the shared Steps, the FactoryMethod and the step
 * they track) and are serialized with their class name so a paused run can be restored. The
 * FactoryMethod builds the Steps on the first run, and retry either starts over, rebuilds the
 * steps through the factory, or re-runs only the finally step, depending on where the run ended.
 */
package com.wellerix.cmf.cluster;

import com.wellerix.cmf.command.ProgressSummary;
import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.CompositeCmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Implements a workflow based on three steps:
 *
 * 1. A prepare step.
 * 2. A main step.
 * 3. A finally step, which runs after the prepare or main step, whether
 *    they succeeded or failed.
 *
 * The steps are created by a factory method. On failure this class supports
 * retrying the rolling restart operation.
 */
public class RollingRestartCmdWork
    extends AbstractCmdWork
    implements WorkOutput, CompositeCmdWork {
  /**
   * Replaced on each transition by doWork and onAbort; it starts as an InitState, whose
   * getMessage, inWait and getType throw, so doWork must run before those are read.
   */
  private State state;

  public static class Steps {
    public final CmdStep prepareStep;
    public final CmdStep mainStep;
    public final CmdStep finallyStep;

    @JsonCreator
    public Steps(@Nullable @JsonProperty("prepareStep") CmdStep prepareStep,
        @Nullable @JsonProperty("mainStep") CmdStep mainStep,
        @Nullable @JsonProperty("finallyStep") CmdStep finallyStep) {
      // Null steps, including ones missing from deserialized input, become empty sequential steps,
      // so no state ever has to null-check a step.
      this.prepareStep = checkForNull(prepareStep);
      this.mainStep = checkForNull(mainStep);
      this.finallyStep = checkForNull(finallyStep);
    }

    private CmdStep checkForNull(CmdStep step) {
      if (step == null) {
        return CmdStep.of(SeqCmdWork.of(Collections.emptyList()));
      } else {
        return step;
      }
    }
  }

  /**
   * Steps are not built here; the first doWork asks the factory for them, so creating the work
   * object needs no entity manager or registry.
   */
  public static RollingRestartCmdWork of(FactoryMethod factoryMethod) {
    Preconditions.checkNotNull(factoryMethod);
    return new RollingRestartCmdWork(new InitState(factoryMethod));
  }

  @JsonCreator
  private RollingRestartCmdWork(
      @JsonProperty("state") State startStep) {
    this.state = startStep;
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return state.getDescription();
  }

  /**
   * Returns itself as the output; callers read the outcome through getType, getMessage and inWait,
   * which all delegate to the state left by this loop.
   */
  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    // Run through as many states as possible without waiting.
    do {
      // One pass can chain several states, e.g. Init to Prepare, which runs the prepare step; if
      // that step finishes at once, the loop moves to Main and runs the main step, and it stops at
      // the first step still waiting.
      state = state.runStep(ctx);
    } while (state.keepGoing());
    return this;
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    // Nothing to be done.
  }

  @Override
  public WorkOutputType getType() {
    return state.getType();
  }

  @Override
  public MessageWithArgs getMessage() {
    return state.getMessage();
  }

  @Override
  public boolean inWait() {
    return state.inWait();
  }

  @Override
  public WorkOutput update(CmdWorkCtx ctx) {
    // Only legal while a step is still waiting; the same loop then polls that step again and
    // advances if it has finished.
    Preconditions.checkState(inWait());
    return doWork(ctx);
  }

  @Override
  public boolean onAbort(CmdWorkCtx ctx) {
    // Always reports the abort as accepted; the new state may still be waiting, e.g. while the
    // finally step runs after the abort, so update keeps being called until it ends.
    state = state.abort(ctx);
    return true;
  }

  @Override
  public RollingRestartCmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
    // Throws in states that do not allow retry; otherwise returns a new work object and leaves
    // this one unchanged.
    return state.retry(ctx, dryRun);
  }

  @VisibleForTesting
  Steps getRollingRestartSteps(CmfEntityManager cmfEM,
                               ServiceHandlerRegistry shr) {
    // Builds a fresh set of steps from the factory without changing the current state.
    return state.factoryMethod.prepare(cmfEM, shr);
  }

  @Override
  public List<CmdStep> getSteps() {
    final Steps steps = state.getSteps();
    // Empty before the first run, because InitState has no steps yet; afterwards always the three
    // steps in prepare, main, finally order.
    return steps == null ? Collections.<CmdStep>emptyList() : Arrays.asList(
        steps.prepareStep, steps.mainStep, steps.finallyStep);
  }

  @Override
  public void updateSteps(List<CmdStep> steps) {
    throw new UnsupportedOperationException();
  }

  @Override
  public List<ProgressSummary> getProgressSummaries(CmdWorkCtx ctx) {
    List<ProgressSummary> summaries = Lists.newArrayList();

    for (CmdStep step : getSteps()) {
      // A composite step with no sub-steps has nothing to show, so it adds no progress entry.
      if (step.getWork() instanceof CompositeCmdWork &&
          ((CompositeCmdWork) step.getWork()).getSteps().isEmpty()) {
        // Skip composite steps that have no sub-steps.
        continue;
      }

      ProgressSummary prog = step.getProgressSummary(ctx);
      summaries.add(prog);
    }

    return summaries;
  }

  @Override
  public boolean isParallel() {
    return false;
  }

  @JsonTypeInfo(
      use = JsonTypeInfo.Id.CLASS,
      include = JsonTypeInfo.As.PROPERTY,
      property = "@class")
  @JsonAutoDetect(
      getterVisibility = JsonAutoDetect.Visibility.NONE,
      fieldVisibility = JsonAutoDetect.Visibility.ANY)
  private static abstract class State {
    protected final FactoryMethod factoryMethod;

    protected State(FactoryMethod factoryMethod) {
      this.factoryMethod = factoryMethod;
    }

    /**
     * The defaults below throw, so a state subclass only answers the calls that make sense in it.
     */
    State runStep(CmdWorkCtx ctx) {
      throwIllegalStateException("runStep");
      return null;
    }

    State abort(CmdWorkCtx ctx) {
      throwIllegalStateException("abort");
      return null;
    }

    WorkOutputType getType() {
      throwIllegalStateException("getType");
      return null;
    }

    /**
     * Each concrete state decides whether, and how, a new work object is built from it.
     */
    abstract RollingRestartCmdWork retry(CmdWorkCtx ctx, boolean dryRun);
    abstract MessageWithArgs getMessage();
    abstract boolean inWait();
    abstract boolean keepGoing();
    abstract Steps getSteps();

    MessageWithArgs getDescription() {
      return factoryMethod.getDescription();
    }

    protected void throwIllegalStateException(String methodName) {
      throw new IllegalStateException(String.format(
          "Operation %s () is not valid in state %s", methodName,
          this.getClass().getSimpleName()));
    }
  }

  /**
   * Base for states that run one CmdStep; the subclass picks the step and the next state on
   * success, failure and abort.
   */
  private static abstract class AbstractNonEndState extends State {
    protected final Steps steps;

    public AbstractNonEndState(Steps steps, FactoryMethod factoryMethod) {
      super(factoryMethod);
      this.steps = steps;
    }

    @Override
    public State runStep(final CmdWorkCtx ctx) {
      // Runs or polls the step; a step that has not finished keeps this same state, so the next
      // update polls it again.
      getCmdStep().doWork(ctx);
      if (inWait()) {
        return this;
      } else {
        // Any result other than SUCCESS counts as a failure here.
        return getCmdStep().getType() == WorkOutputType.SUCCESS ?
            onSuccess() : onFailure();
      }
    }

    @Override
    public final State abort(CmdWorkCtx ctx) {
      // Passes the abort to the running step first; if it is still waiting afterwards, the state
      // moves on only once that step ends.
      getCmdStep().onAbort(ctx);
      if (getCmdStep().inWait()) {
        return onAborting();
      } else {
        State newState;
        // The step ended at once, so this drives the post-abort states forward in place, e.g. into
        // FinallyAfterAbortedState, which starts the finally step, stopping at the first state
        // that must wait.
        for (newState = onAborted();
             newState.keepGoing(); newState = newState.runStep(ctx)) {
        }
        return newState;
      }
    }

    @Override
    public MessageWithArgs getMessage() {
      // A step that has not started yet has no message to show.
      if (getCmdStep().getStatus() == CmdStep.Status.INIT) {
        return null;
      } else {
        return getCmdStep().getMessage();
      }
    }

    @Override
    public boolean inWait() {
      // A step with no output yet counts as waiting.
      return getCmdStep().getOutput() == null ||
          getCmdStep().getOutput().inWait();
    }

    @Override
    boolean keepGoing() {
      // True for a step that has not started, so it gets run in the same pass, or for one that has
      // finished, so the state moves past it.
      return getCmdStep().getStatus() == CmdStep.Status.INIT ||
          !inWait();
    }

    abstract State onSuccess();
    abstract State onFailure();

    abstract CmdStep getCmdStep();

    /**
     * The step is still winding down after the abort; AbortingState keeps polling it until it
     * ends.
     */
    protected State onAborting() {
      return new AbortingState(steps, factoryMethod, getCmdStep());
    }

    /**
     * Even after an abort the finally step runs; the aborted step is kept as the one reported at
     * the end.
     */
    protected State onAborted() {
      return new FinallyAfterAbortedState(steps, factoryMethod, getCmdStep());
    }

    @Override
    RollingRestartCmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
      throwIllegalStateException("retry");
      return null;
    }

    @Override
    Steps getSteps() {
      return steps;
    }
  }

  /**
   * Terminal states never wait and never continue, so doWork stops on them; type and message come
   * from the step each one reports.
   */
  private static abstract class AbstractEndState extends State {
    protected final Steps steps;

    AbstractEndState(Steps steps, FactoryMethod factoryMethod) {
      super(factoryMethod);
      this.steps = steps;
    }

    @Override
    boolean inWait() {
      return false;
    }

    @Override
    boolean keepGoing() {
      return false;
    }

    @Override
    WorkOutputType getType() {
      return getCmdStep().getType();
    }

    @Override
    MessageWithArgs getMessage() {
      return getCmdStep().getMessage();
    }

    @Override
    Steps getSteps() {
      return steps;
    }

    protected abstract CmdStep getCmdStep();
  }

  // On retry reference to the original steps is not preserved.
  private final static class InitState extends State {
    @JsonCreator
    public InitState(@JsonProperty("factoryMethod") FactoryMethod factoryMethod) {
      super(factoryMethod);
    }

    @Override
    State runStep(CmdWorkCtx ctx) {
      // Building the steps through the factory here lets the work be created without any context.
      return new PrepareState(factoryMethod.prepare(ctx.getCmfEM(),
          ctx.getServiceDataProvider().getServiceHandlerRegistry()),
          factoryMethod);
    }

    @Override
    MessageWithArgs getMessage() {
      // Reading the message or wait status before the first doWork throws.
      throwIllegalStateException("getMessage");
      return null;
    }

    @Override
    public boolean inWait() {
      throwIllegalStateException("inWait");
      return false;
    }

    @Override
    boolean keepGoing() {
      return true;
    }

    @Override
    RollingRestartCmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
      // Nothing has run yet, so a retry simply starts a new run.
      return RollingRestartCmdWork.of(factoryMethod);
    }

    @Override
    Steps getSteps() {
      return null;
    }
  }

  /**
   * Reports ABORTED whatever the recorded step's own type was, and retry starts over from a fresh
   * InitState.
   */
  private final static class AbortCompletedState extends AbstractEndState {
    private final CmdStep abortedAt;

    @JsonCreator
    public AbortCompletedState(@JsonProperty("steps") Steps steps,
        @JsonProperty("factoryMethod") FactoryMethod factoryMethod,
        @JsonProperty("abortedAt") CmdStep abortedAt) {
      super(steps, factoryMethod);
      this.abortedAt = abortedAt;
    }

    @Override
    public WorkOutputType getType() {
      return WorkOutputType.ABORTED;
    }

    @Override
    RollingRestartCmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
      return RollingRestartCmdWork.of(factoryMethod);
    }

    @Override
    protected CmdStep getCmdStep() {
      return abortedAt;
    }
  }

  private final static class PrepareState extends AbstractNonEndState {
    @JsonCreator
    public PrepareState(@JsonProperty("steps") Steps steps,
                    @JsonProperty("factoryMethod") FactoryMethod factoryMethod) {
      super(steps, factoryMethod);
    }

    @Override
    State onSuccess() {
      // Main runs only after prepare succeeded; on failure the prepare step becomes lastStep and
      // decides the final outcome.
      return new MainState(steps, factoryMethod);
    }

    @Override
    State onFailure() {
      return new FinallyState(steps, factoryMethod, getCmdStep());
    }

    @Override
    CmdStep getCmdStep() {
      return steps.prepareStep;
    }
  }

  private final static class MainState extends AbstractNonEndState {
    @JsonCreator
    public MainState(@JsonProperty("steps") Steps steps,
                 @JsonProperty("factoryMethod") FactoryMethod factoryMethod) {
      super(steps, factoryMethod);
    }

    @Override
    State onSuccess() {
      // Both outcomes lead to the finally step, with the main step as lastStep.
      return onFailure();
    }

    @Override
    State onFailure() {
      return new FinallyState(steps, factoryMethod, getCmdStep());
    }

    @Override
    CmdStep getCmdStep() {
      return steps.mainStep;
    }
  }

  /**
   * Runs the finally step; lastStep is the prepare or main step whose result becomes the overall
   * result if the finally step succeeds.
   */
  private final static class FinallyState extends AbstractNonEndState {
    final CmdStep lastStep;

    @JsonCreator
    public FinallyState(@JsonProperty("steps") Steps steps,
                    @JsonProperty("factoryMethod") FactoryMethod factoryMethod,
                    @JsonProperty("lastStep") CmdStep lastStep) {
      super(steps, factoryMethod);
      Preconditions.checkArgument(lastStep != null,
          "Argument lastStep cannot be null");
      this.lastStep = lastStep;
    }

    @Override
    State onSuccess() {
      // e.g. prepare failed, so lastStep is the prepare step; the finally step succeeds, and this
      // gives FailedState, which reports the prepare step's type and message.
      return lastStep.getType() == WorkOutputType.SUCCESS ?
          new DoneState(steps, factoryMethod) :
          new FailedState(steps, factoryMethod, lastStep);
    }

    @Override
    State onFailure() {
      // A failed finally step overrides the earlier result; the final type then comes from the
      // finally step.
      return new FailedInFinallyState(steps, factoryMethod, lastStep);
    }

    @Override
    CmdStep getCmdStep() {
      return steps.finallyStep;
    }

    @Override
    protected State onAborting() {
      // The finally step is already running, so instead of handing it to AbortingState this keeps
      // polling it and keeps lastStep as the step to report.
      return new FinallyAfterAbortedState(steps, factoryMethod, lastStep);
    }

    @Override
    protected State onAborted() {
      // The finally step already ended, so the run completes as aborted with no further steps.
      return new AbortCompletedState(steps, factoryMethod, lastStep);
    }
  }

  /**
   * Polls the step that was still running when the abort came, and waits for it to end.
   */
  private final static class AbortingState extends AbstractNonEndState {
    final CmdStep abortingStep;

    @JsonCreator
    public AbortingState(@JsonProperty("steps") Steps steps,
                 @JsonProperty("factoryMethod") FactoryMethod factoryMethod,
                 @JsonProperty("abortingStep") CmdStep abortingStep) {
      super(steps, factoryMethod);
      this.abortingStep = abortingStep;
    }

    @Override
    State onSuccess() {
      // Whatever the aborted step's outcome, the finally step runs next.
      return new FinallyAfterAbortedState(steps, factoryMethod, abortingStep);
    }

    @Override
    State onFailure() {
      return onSuccess();
    }

    @Override
    CmdStep getCmdStep() {
      return abortingStep;
    }

    @Override
    protected State onAborting() {
      // A second abort while the step is still winding down keeps this state.
      return this;
    }

    @Override
    protected State onAborted() {
      return onSuccess();
    }
  }

  /**
   * Runs the finally step after an abort. Retrying from this state is not
   * supported.
   */
  private final static class FinallyAfterAbortedState extends AbstractNonEndState {
    final CmdStep lastStep;

    @JsonCreator
    public FinallyAfterAbortedState(@JsonProperty("steps") Steps steps,
                          @JsonProperty("factoryMethod") FactoryMethod factoryMethod,
                          @JsonProperty("lastStep") CmdStep lastStep) {
      super(steps, factoryMethod);
      this.lastStep = lastStep;
    }

    @Override
    State onSuccess() {
      // The run ends as aborted, reporting the step that was running when the abort came.
      return new AbortCompletedState(steps, factoryMethod, lastStep);
    }

    @Override
    State onFailure() {
      // A failed finally step is treated the same as a successful one.
      return onSuccess();
    }

    @Override
    CmdStep getCmdStep() {
      return steps.finallyStep;
    }

    @Override
    protected State onAborting() {
      // The finally step keeps running while it is still in progress.
      return this;
    }

    @Override
    protected State onAborted() {
      return onSuccess();
    }
  }

  /**
   * Reached only when lastStep succeeded; lastStep then comes from the main state, so type and
   * message come from the main step.
   */
  private final static class DoneState extends AbstractEndState {
    @JsonCreator
    DoneState(@JsonProperty("steps") Steps steps,
              @JsonProperty("factoryMethod") FactoryMethod factoryMethod) {
      super(steps, factoryMethod);
    }

    @Override
    MessageWithArgs getMessage() {
      return steps.mainStep.getMessage();
    }

    @Override
    protected CmdStep getCmdStep() {
      return steps.mainStep;
    }

    @Override
    RollingRestartCmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
      // A finished successful run cannot be retried.
      throwIllegalStateException("retry");
      return null;
    }
  }

  private final static class FailedState extends AbstractEndState {
    final CmdStep lastStep;

    @JsonCreator
    FailedState(@JsonProperty("steps") Steps steps,
                @JsonProperty("factoryMethod") FactoryMethod factoryMethod,
                @JsonProperty("lastStep") CmdStep lastStep) {
      super(steps, factoryMethod);
      this.lastStep = lastStep;
    }

    @Override
    RollingRestartCmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
      Preconditions.checkNotNull(steps);
      // The factory builds new steps from the old ones, and the whole sequence restarts from the
      // prepare step.
      return new RollingRestartCmdWork(new PrepareState(
          factoryMethod.retry(ctx, dryRun, steps), factoryMethod));
    }

    @Override
    protected CmdStep getCmdStep() {
      return lastStep;
    }
  }

  private final static class FailedInFinallyState extends AbstractEndState {
    final CmdStep lastStep;

    @JsonCreator
    FailedInFinallyState(
        @JsonProperty("steps") Steps steps,
        @JsonProperty("factoryMethod") FactoryMethod factoryMethod,
        @JsonProperty("lastStep") CmdStep lastStep) {
      super(steps, factoryMethod);
      this.lastStep = lastStep;
    }

    @Override
    RollingRestartCmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
      // Only the finally step is retried; prepare and main keep their results, and lastStep still
      // decides the outcome if the retried finally step succeeds.
      return new RollingRestartCmdWork(new FinallyState(new Steps(
          steps.prepareStep, steps.mainStep, steps.finallyStep.retry(ctx, dryRun)),
          factoryMethod, lastStep));
    }

    @Override
    protected CmdStep getCmdStep() {
      return steps.finallyStep;
    }
  }

  /**
   * Serialized with its class name like State, so a stored run restores the same factory
   * implementation.
   */
  @JsonTypeInfo(
      use = JsonTypeInfo.Id.CLASS,
      include = JsonTypeInfo.As.PROPERTY,
      property = "@class")
  @JsonAutoDetect(
      getterVisibility = JsonAutoDetect.Visibility.NONE,
      fieldVisibility = JsonAutoDetect.Visibility.ANY)
  public static interface FactoryMethod {
    /**
     * Called once per run, from InitState, to build the steps.
     */
    public Steps prepare(CmfEntityManager cmfEM,
                             ServiceHandlerRegistry shr);

    /**
     * Called by FailedState.retry with the failed run's steps to build the ones for the next
     * attempt.
     */
    public Steps retry(CmdWorkCtx ctx, boolean dryRun, Steps steps);

    MessageWithArgs getDescription();
  }
}
