/*
 * Runs a list of steps through an inner SeqCmdWork and fails only once the number of failed
 * finished steps goes over a threshold. The class is its own WorkOutput: doWork and update both
 * recount failures and then return this, so getType and inWait can report failure ahead of the
 * inner sequence's own state. Once the threshold is exceeded, the inner sequence is aborted. retry
 * keeps succeeded steps in the passed list and builds a new inner sequence from the rest, and
 * getSteps joins the two lists.
 */
package com.wellerix.cmf.command.flow.work;

import com.wellerix.cmf.command.ProgressSummary;
import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.CompositeCmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * A composite command work that fails only after some failure count threshold of
 * steps have failed.
 */
public class FailThreshSeqCmdWork extends AbstractCmdWork
    implements CompositeCmdWork, WorkOutput {

  /**
   * Failure needs a count strictly above this value: with 1, the first failed step is tolerated
   * and the second fails the work; with 0, any failure does.
   */
  private int failCountThresh;
  private SeqCmdWork seqCmdWork;

  /**
   * Set only by updateAndCheckFailure and never cleared on this object; while true it overrides
   * the inner type and waiting state.
   */
  private boolean hasFailed = false;

  /**
   * Steps which already succeeded before earlier calls to retry().
   */
  private List<CmdStep> passed = Lists.newArrayList();

  /**
   * Only for internal usage by retry(), which sets {@code seqCmdWork}.
   */
  private FailThreshSeqCmdWork() {
  }

  private FailThreshSeqCmdWork(List<CmdStep> steps, int failCountThresh) {
    this.failCountThresh = failCountThresh;
    this.seqCmdWork = SeqCmdWork.of(steps);
  }

  /**
   * See {@code SeqCmdWork#of(List)} for documentation.
   */
  public static FailThreshSeqCmdWork of(List<CmdWork> works,
      int failCountThresh) {
    List<CmdStep> steps = Lists.newArrayListWithCapacity(works.size());
    for (CmdWork work : works) {
      steps.add(CmdStep.of(work, true));
    }
    return new FailThreshSeqCmdWork(steps, failCountThresh);
  }

  public static FailThreshSeqCmdWork of(int failCountThresh,
      List<CmdStep> steps) {
    // All steps must ignore failure.
    for (CmdStep s : steps) {
      // The inner sequence must not stop on its own at a failure, since this class does the
      // counting; a step that does not ignore failure makes this throw IllegalArgumentException.
      Preconditions.checkArgument(s.ignoreFailure());
    }

    return new FailThreshSeqCmdWork(steps, failCountThresh);
  }

  @Override
  public WorkOutput doWork(final CmdWorkCtx ctx) {
    updateAndCheckFailure(ctx);
    return this;
  }

  @Override
  public MessageWithArgs getDescription(final CmdWorkCtx ctx) {
    // Counts only the current inner steps, not passed ones from earlier retries. For 5 steps with
    // two DONE, one of them successful, and the third WORKING, the args are "5", "2", "1" and "
    // (third step's description)".
    int stepCount = seqCmdWork.getSteps().size();
    int attempts = 0, success = 0;
    String currStepDesc = null;

    for (CmdStep s : seqCmdWork.getSteps()) {
      if (s.getStatus() == CmdStep.Status.DONE) {
        attempts++;
        if (s.getOutput().getType() == WorkOutputType.SUCCESS) {
          success++;
        }
      } else {
        if (s.getStatus() ==CmdStep.Status.WORKING) {
          // At most one step is expected to be WORKING at a time; a second one throws
          // IllegalStateException.
          Preconditions.checkState(currStepDesc == null);
          currStepDesc = s.getProgressSummary(ctx).getDescription();
        }
      }
    }

    return MessageWithArgs.of("message.command.flow.work.failThreshSeq.desc", String.valueOf(stepCount),
        String.valueOf(attempts), String.valueOf(success),
        currStepDesc == null ? "" : " (" + currStepDesc + ")");
  }

  @Override
  public void onFinish(final WorkOutput output, final CmdWorkCtx ctx) {
    seqCmdWork.onFinish(output, ctx);
  }

  @Override
  public boolean onAbort(final CmdWorkCtx ctx) {
    return seqCmdWork.onAbort(ctx);
  }

  @Override
  public WorkOutputType getType() {
    // A detected threshold breach wins over whatever the inner sequence reports.
    if (hasFailed) {
      return WorkOutputType.FAILURE;
    }
    return seqCmdWork.getType();
  }

  @Override
  public MessageWithArgs getMessage() {
    return seqCmdWork.getMessage();
  }

  @Override
  public boolean inWait() {
    // Once failed, the work stops waiting even if inner steps are unfinished, so the flow can end.
    if (hasFailed) {
      return false;
    }
    return seqCmdWork.inWait();
  }

  @Override
  public WorkOutput update(final CmdWorkCtx ctx) {
    updateAndCheckFailure(ctx);
    // Always return FailThreshSeqCmdWork instead of inner CmdWork.
    return this;
  }

  /**
   * Recounts from scratch on every call over DONE inner steps only. Because the check repeats,
   * onAbort is called again on each later update while the count stays above the threshold.
   */
  private void updateAndCheckFailure(final CmdWorkCtx ctx) {
    seqCmdWork.update(ctx);
    int failCount = 0;
    for (CmdStep step : seqCmdWork.getSteps()) {
      if (step.getStatus() == CmdStep.Status.DONE) {
        WorkOutput currOutput = step.getOutput();
        if (currOutput.getType() == WorkOutputType.FAILURE) {
          failCount++;
        }
      }
    }
    if (failCount > failCountThresh) {
      hasFailed = true;
      // Abort after fail is detected.
      seqCmdWork.onAbort(ctx);
    }
  }

  /**
   * The passed list is left out of both hashCode and equals.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(this.seqCmdWork, this.failCountThresh,
        this.hasFailed);
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final FailThreshSeqCmdWork that = (FailThreshSeqCmdWork) obj;
    return Objects.equal(this.seqCmdWork, that.seqCmdWork) &&
        Objects.equal(this.failCountThresh, that.failCountThresh) &&
        Objects.equal(this.hasFailed, that.hasFailed);
  }

  @VisibleForTesting
  @Override
  public List<CmdStep> getSteps() {
    // Passed steps come first, then the current inner steps, copied into a new list.
    List<CmdStep> result = Lists.newArrayList(passed);
    result.addAll(seqCmdWork.getSteps());
    return result;
  }

  @Override
  public void updateSteps(List<CmdStep> steps) {
    throw new UnsupportedOperationException();
  }

  @Override
  public List<ProgressSummary> getProgressSummaries(CmdWorkCtx ctx) {
    List<ProgressSummary> summaries = Lists.newArrayList();
    for (CmdStep step : getSteps()) {
      summaries.add(step.getProgressSummary(ctx));
    }
    return summaries;
  }

  @Override
  public boolean isParallel() {
    return seqCmdWork.isParallel();
  }

  @Override
  /*
   * Succeeded steps are kept as passed; steps not yet run are re-executed
   * as is, and failed steps are retried.
   */
  public FailThreshSeqCmdWork retry(final CmdWorkCtx ctx, final boolean dryRun) {
    FailThreshSeqCmdWork result = new FailThreshSeqCmdWork();
    List<CmdStep> reExecute = Lists.newArrayList();
    List<CmdStep> passed = Lists.newArrayList(this.passed);

    for (CmdStep step : seqCmdWork.getSteps()) {
      // Example: A succeeded, B failed, C never ran gives passed [A] and a new sequence [B
      // retried, C].
      if (step.getOutput() == null) {
        // No output means not executed. Hence re-execute.
        reExecute.add(step);
      } else {
        if (step.getOutput().getType() == WorkOutputType.SUCCESS) {
          passed.add(step);
        } else {
          reExecute.add(step.retry(ctx, dryRun));
        }
      }
    }

    // The new sequence is assigned to this object as well as to the result, so both share it.
    result.seqCmdWork = this.seqCmdWork = SeqCmdWork.of(reExecute);
    // hasFailed keeps its default false in the result, so failures are counted afresh over the
    // re-executed steps only.
    result.passed = passed;
    result.failCountThresh = this.failCountThresh;
    return result;
  }
}
