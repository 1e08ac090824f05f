package com.wellerix.cmf.command.flow.work;

import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * A work that executes the initial work once, then keeps updating its output
 * while that output is still waiting.
 * 
 * Be careful when using this CmdWork as the desc of result of the work will
 * always be the {@link CmdWork#getDescription(CmdWorkCtx)} of the wrapped
 * {@link #work}.
 * 
 */
public class PollingWaitCmdWork extends AbstractCmdWork implements WorkOutput {

  private final CmdWork work;

  /**
   * Null until the first update; then it holds the latest output of the wrapped work.
   */
  private WorkOutput output;

  @JsonCreator
  private PollingWaitCmdWork(@JsonProperty("work") CmdWork work) {
    this.work = work;
  }

  @VisibleForTesting
  public CmdWork getWork() {
    return work;
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    return update(ctx);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(work);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final PollingWaitCmdWork that = (PollingWaitCmdWork) obj;
    return Objects.equal(this.work, that.work);
  }

  /**
   * Creates a {@link PollingWaitCmdWork}.
   * 
   * @param work the work to execute
   * @return a {@link PollingWaitCmdWork} object
   */
  public static PollingWaitCmdWork of(CmdWork work) {
    Preconditions.checkNotNull(work);

    return new PollingWaitCmdWork(work);
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return work.getDescription(ctx);
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    work.onFinish(output, ctx);
  }

  /**
   * Must not be called before the first update, since output is still null.
   */
  @Override
  public WorkOutputType getType() {
    return output.getType();
  }

  @Override
  public MessageWithArgs getMessage() {
    return output.getMessage();
  }

  @Override
  public boolean inWait() {
    // Counts as waiting until the wrapped work has run at least once.
    return output == null || output.inWait();
  }

  /**
   * The wrapped work's doWork runs only once; later calls poll the previous output. Returns this
   * so callers keep polling through this wrapper.
   */
  @Override
  public WorkOutput update(CmdWorkCtx ctx) {
    if (output == null) {
      output = work.doWork(ctx);
    } else {
      output = output.update(ctx);
    }

    return this;
  }

  /**
   * Fails with a NullPointerException if abort happens before the first update.
   */
  @Override
  public boolean onAbort(CmdWorkCtx ctx) {
    return output.onAbort(ctx);
  }

  /**
   * The retried wrapped work is wrapped again, so the new instance starts with no output and runs
   * it afresh.
   */
  @Override
  public CmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
    return of(getWork().retry(ctx, dryRun));
  }
}
