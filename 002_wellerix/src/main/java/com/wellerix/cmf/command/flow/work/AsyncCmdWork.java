/*
 * Turns a single CmdStep into work whose first run never does anything and always reports a wait.
 * The step only runs when the returned AsyncWorkOutput is updated, and the step itself then
 * becomes the output. The step is exposed as the only child for listing and progress, but the
 * child list cannot be replaced. Retry depends on the step's status and only allows a fresh or
 * unsuccessful step.
 */
package com.wellerix.cmf.command.flow.work;

import com.wellerix.cmf.command.ProgressSummary;
import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.CompositeCmdWork;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;

/**
 * Given a CmdWork, this work basically makes sure that the execution of the
 * CmdWork returns in a WAIT state, regardless of what the execution of the
 * delegate CmdWork returns.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, fieldVisibility = Visibility.ANY)
public class AsyncCmdWork extends AbstractCmdWork implements CompositeCmdWork {

  /**
   * Waiting output whose first update runs the step; it has no type of its own, so callers must
   * rely on inWait before asking for one.
   */
  public static class AsyncWorkOutput implements WorkOutput {

    private final CmdStep cmdStep;
    private final MessageWithArgs desc;

    @JsonCreator
    private AsyncWorkOutput(@JsonProperty("cmdStep") CmdStep cmdStep,
        @JsonProperty("desc") MessageWithArgs desc) {
      this.cmdStep = cmdStep;
      this.desc = desc;
    }

    /**
     * Always throws, because this output only ever stands for a pending wait.
     */
    @Override
    public WorkOutputType getType() {
      throw new IllegalStateException();
    }

    @Override
    public MessageWithArgs getMessage() {
      return desc;
    }

    @Override
    public boolean inWait() {
      return true;
    }

    /**
     * Runs the step here, not in doWork, and hands back the step as the next output, so what
     * happens next follows that step's own output.
     */
    @Override
    public WorkOutput update(CmdWorkCtx ctx) {
      cmdStep.doWork(ctx);
      return cmdStep;
    }

    /**
     * Returns false for every abort request.
     */
    @Override
    public boolean onAbort(CmdWorkCtx ctx) {
      return false;
    }

  }

  private final CmdStep cmdStep;
  private final MessageWithArgs desc;

  @JsonCreator
  private AsyncCmdWork(
      @JsonProperty("cmdStep") CmdStep cmdStep,
      @JsonProperty("desc") MessageWithArgs desc) {
    this.cmdStep = cmdStep;
    this.desc = desc;
  }

  /**
   * Does not touch the step; the work is deferred until the wait output is updated.
   */
  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    return new AsyncWorkOutput(cmdStep, desc);
  }

  /**
   * Both arguments must be non-null; the JSON constructor skips these checks.
   */
  public static AsyncCmdWork of(CmdStep cmdStep, MessageWithArgs desc) {
    Preconditions.checkNotNull(cmdStep);
    Preconditions.checkNotNull(desc);
    return new AsyncCmdWork(cmdStep, desc);
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return desc;
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
  }

  @Override
  public List<CmdStep> getSteps() {
    return Collections.singletonList(cmdStep);
  }

  /**
   * Replacing the step is not supported and always throws.
   */
  @Override
  public void updateSteps(List<CmdStep> steps) {
    throw new UnsupportedOperationException();
  }

  @Override
  public List<ProgressSummary> getProgressSummaries(CmdWorkCtx ctx) {
    return Collections.singletonList(cmdStep.getProgressSummary(ctx));
  }

  @Override
  public boolean isParallel() {
    return false;
  }

  /**
   * For example, a step in INIT is reused as is, while a DONE step with a FAILURE output is
   * retried and wrapped again with the same description.
   */
  @Override
  public CmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
    switch (cmdStep.getStatus()) {
    case INIT:
      return AsyncCmdWork.of(cmdStep, desc);
    case ABORTED:
    case WORKING:
      throw new IllegalStateException(String.format(
          "Cannot retry step in state %s", cmdStep.getStatus()));
    // A DONE step that succeeded is rejected by the state check, since there is nothing to retry.
    case DONE:
      Preconditions.checkState(cmdStep.getOutput().getType() != WorkOutputType.SUCCESS);
      return AsyncCmdWork.of(cmdStep.retry(ctx, dryRun), desc);
    // Reached only if the status enum holds a value not covered above.
    default:
      throw new IllegalStateException(String.format(
          "Cannot be in this state. CmdStep state is %s", cmdStep.getStatus()));
    }
  }

}
