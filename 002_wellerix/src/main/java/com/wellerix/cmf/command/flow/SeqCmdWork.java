package com.wellerix.cmf.command.flow;

import com.wellerix.cmf.command.ProgressSummary;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Runs steps one after the other. A step that fails or is aborted, unless it
 * ignores failure, stops the sequence. An optional finally step runs after
 * the steps whatever their outcome, also after an abort. The sequence is its
 * own output: it is in wait while a step is.
 */
public class SeqCmdWork extends AbstractCmdWork
    implements CompositeCmdWork, WorkOutput {

  /**
   * Called when the sequence has finished, with its output.
   */
  @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY,
      property = "@class")
  @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
      setterVisibility = JsonAutoDetect.Visibility.NONE,
      fieldVisibility = JsonAutoDetect.Visibility.ANY)
  public interface Callback {
    void onFinish(WorkOutput output, CmdWorkCtx ctx);
  }

  private List<CmdStep> steps;
  private CmdStep finallyStep;
  private Callback callback;
  /** Index of the step working or last worked; -1 before the first run. */
  private int currStep = -1;
  /** Whether the steps (not the finally step) are over. */
  private boolean stepsDone;
  private boolean aborted;
  private boolean finallyDone;

  // For JSON.
  private SeqCmdWork() {
  }

  private SeqCmdWork(List<CmdStep> steps, CmdStep finallyStep,
      Callback callback) {
    Preconditions.checkNotNull(steps);
    for (CmdStep step : steps) {
      Preconditions.checkNotNull(step);
    }
    this.steps = Lists.newArrayList(steps);
    this.finallyStep = finallyStep;
    this.callback = callback;
  }

  public static SeqCmdWork of(CmdWork... works) {
    List<CmdStep> steps = Lists.newArrayListWithCapacity(works.length);
    for (CmdWork work : works) {
      steps.add(CmdStep.of(work));
    }
    return new SeqCmdWork(steps, null, null);
  }

  public static SeqCmdWork of(CmdStep... steps) {
    return new SeqCmdWork(Lists.newArrayList(steps), null, null);
  }

  public static SeqCmdWork of(List<CmdStep> steps) {
    return new SeqCmdWork(steps, null, null);
  }

  /**
   * @param finallyStep run after the steps, whether they succeed, fail or are
   *        aborted; may be null.
   */
  public static SeqCmdWork of(List<CmdStep> steps, CmdStep finallyStep) {
    return new SeqCmdWork(steps, finallyStep, null);
  }

  /**
   * @param callback called once the sequence finished; may be null.
   */
  public static SeqCmdWork of(List<CmdStep> steps, CmdStep finallyStep,
      Callback callback) {
    return new SeqCmdWork(steps, finallyStep, callback);
  }

  /**
   * Runs the sequence from where it stands and returns it as the output.
   */
  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    Preconditions.checkArgument(ctx != null, "No context");
    if (!stepsDone) {
      if (currStep < 0) {
        currStep = 0;
      }
      while (currStep < steps.size()) {
        CmdStep step = steps.get(currStep);
        // A step kept from an earlier run (see retry) has already worked.
        if (step.getStatus() != CmdStep.Status.DONE
            && step.getStatus() != CmdStep.Status.ABORTED) {
          step.doWork(ctx);
        }
        WorkOutput out = step.getOutput();
        if (out.inWait()) {
          return this;
        }
        if ((out.getType() != WorkOutputType.SUCCESS && !step.ignoreFailure())
            || currStep == steps.size() - 1) {
          break;
        }
        currStep++;
      }
      stepsDone = true;
    }
    if (finallyStep != null && !finallyDone) {
      finallyStep.doWork(ctx);
      if (finallyStep.getOutput().inWait()) {
        return this;
      }
      finallyDone = true;
    }
    return this;
  }

  @Override
  public WorkOutput update(CmdWorkCtx ctx) {
    return doWork(ctx);
  }

  /**
   * Aborts the step in wait. The finally step is not aborted: it runs on the
   * next update.
   *
   * @return whether the sequence is still in wait.
   */
  @Override
  public boolean onAbort(CmdWorkCtx ctx) {
    if (!stepsDone) {
      if (currStep >= 0 && currStep < steps.size()) {
        steps.get(currStep).onAbort(ctx);
      }
      aborted = true;
      stepsDone = true;
    }
    return inWait();
  }

  @Override
  public boolean inWait() {
    return !stepsDone || (finallyStep != null && !finallyDone);
  }

  @Override
  public WorkOutputType getType() {
    Preconditions.checkState(!inWait(), "Sequence is in wait");
    if (aborted) {
      return WorkOutputType.ABORTED;
    }
    CmdStep failed = getFailedStep();
    return failed == null ? WorkOutputType.SUCCESS : failed.getOutput().getType();
  }

  /**
   * Returns the step whose failure is the outcome of the sequence, or null.
   */
  private CmdStep getFailedStep() {
    if (currStep >= 0 && currStep < steps.size()) {
      CmdStep step = steps.get(currStep);
      if (step.getOutput().getType() != WorkOutputType.SUCCESS
          && !step.ignoreFailure()) {
        return step;
      }
    }
    if (finallyStep != null
        && finallyStep.getOutput().getType() != WorkOutputType.SUCCESS
        && !finallyStep.ignoreFailure()) {
      return finallyStep;
    }
    return null;
  }

  /**
   * While in wait, the message of the step in wait; after, the message of the
   * step that decided the outcome.
   */
  @Override
  public MessageWithArgs getMessage() {
    if (!stepsDone) {
      return currStep < 0 ? null : steps.get(currStep).getOutput().getMessage();
    }
    if (finallyStep != null && !finallyDone) {
      return finallyStep.getOutput() == null
          ? null : finallyStep.getOutput().getMessage();
    }
    if (!aborted) {
      CmdStep failed = getFailedStep();
      if (failed != null) {
        return failed.getOutput().getMessage();
      }
    }
    if (currStep >= 0 && currStep < steps.size()) {
      CmdStep step = steps.get(currStep);
      if (step.getOutput() != null) {
        return step.getOutput().getMessage();
      }
    }
    return MessageWithArgs.of("message.command.flow.work.seq.success",
        String.valueOf(steps.size()));
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of("message.command.flow.work.seq.desc",
        String.valueOf(steps.size()));
  }

  /**
   * Calls the callback, if any.
   */
  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    if (callback != null) {
      callback.onFinish(output, ctx);
    }
  }

  /**
   * Returns a sequence that keeps the steps that succeeded and retries the
   * others.
   */
  @Override
  public SeqCmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
    List<CmdStep> retried = Lists.newArrayListWithCapacity(steps.size());
    for (CmdStep step : steps) {
      retried.add(step.retry(ctx, dryRun));
    }
    CmdStep newFinally = null;
    if (finallyStep != null) {
      newFinally = finallyStep.getStatus() == CmdStep.Status.INIT
          ? finallyStep : CmdStep.of(finallyStep.getWork(),
              finallyStep.getDescription(), finallyStep.ignoreFailure(),
              finallyStep.getTimeout());
    }
    return new SeqCmdWork(retried, newFinally, callback);
  }

  /**
   * The step working, or the last one that worked.
   */
  public CmdStep getCurrentStep() {
    Preconditions.checkState(currStep >= 0 && currStep < steps.size(),
        "No step has run");
    return steps.get(currStep);
  }

  public CmdStep getFinallyStep() {
    return finallyStep;
  }

  public Callback getCallback() {
    return callback;
  }

  public void setCallback(Callback callback) {
    this.callback = callback;
  }

  @Override
  public List<CmdStep> getSteps() {
    return steps;
  }

  @Override
  public void updateSteps(List<CmdStep> steps) {
    this.steps = Lists.newArrayList(Preconditions.checkNotNull(steps));
  }

  /**
   * One summary per step, the finally step last.
   */
  @Override
  public List<ProgressSummary> getProgressSummaries(CmdWorkCtx ctx) {
    List<ProgressSummary> summaries = Lists.newArrayList();
    for (CmdStep step : steps) {
      summaries.add(step.getProgressSummary(ctx));
    }
    if (finallyStep != null) {
      summaries.add(finallyStep.getProgressSummary(ctx));
    }
    return summaries;
  }

  @Override
  public boolean isParallel() {
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(steps, finallyStep, currStep, stepsDone, aborted,
        finallyDone);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    SeqCmdWork that = (SeqCmdWork) obj;
    return Objects.equal(steps, that.steps)
        && Objects.equal(finallyStep, that.finallyStep)
        && currStep == that.currStep
        && stepsDone == that.stepsDone
        && aborted == that.aborted
        && finallyDone == that.finallyDone;
  }
}
