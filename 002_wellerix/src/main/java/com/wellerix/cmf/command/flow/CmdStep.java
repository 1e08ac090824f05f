package com.wellerix.cmf.command.flow;

import com.wellerix.cmf.command.ProgressSummary;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.TypedDbBase;
import com.wellerix.cmf.model.TypedDbBaseId;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

import org.joda.time.DateTimeUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A step of a flow command: it runs one {@link CmdWork} and keeps its output,
 * status, the child commands and contexts the work created, and when it ran.
 * A step is itself a {@link WorkOutput}, which is in wait until the work has
 * finished; updating it drives the work.
 */
public class CmdStep implements WorkOutput {

  private static final Logger LOG = LoggerFactory.getLogger(CmdStep.class);

  /**
   * The life cycle of a step: INIT until it first runs, WORKING while its
   * output is in wait, then DONE, or ABORTED when aborted or timed out.
   */
  public static enum Status {
    INIT,
    WORKING,
    DONE,
    ABORTED
  }

  private CmdWork work;
  /** Custom description; the work's own description is used when null. */
  private MessageWithArgs description;
  private boolean ignoreFailure;
  /** Time limit counted from the first run; zero means none. */
  private Duration timeout = Duration.ZERO;
  private Status status = Status.INIT;
  /**
   * The current output. When the work is its own output (e.g. a sequence),
   * only a flag is written, so the two stay one object after a JSON round trip.
   */
  @JsonIgnore
  private WorkOutput output;
  private Set<Long> childCmds = Sets.newLinkedHashSet();
  private Set<TypedDbBaseId> context = Sets.newLinkedHashSet();
  private Long startTimestamp;
  private Long endTimestamp;
  /** Set while reading JSON in which the output is the work. */
  @JsonIgnore
  private boolean outputIsWorkRead;

  // For JSON.
  private CmdStep() {
  }

  private CmdStep(CmdWork work, MessageWithArgs desc, boolean ignoreFailure,
      long timeout) {
    this.work = Preconditions.checkNotNull(work);
    this.description = desc;
    this.ignoreFailure = ignoreFailure;
    Preconditions.checkArgument(timeout >= 0);
    this.timeout = new Duration(timeout);
  }

  public static CmdStep of(CmdWork work) {
    return new CmdStep(work, null, false, 0);
  }

  public static CmdStep of(CmdWork work, MessageWithArgs desc) {
    return new CmdStep(work, desc, false, 0);
  }

  /**
   * @param ignoreFailure whether a failure of this step lets the enclosing
   *        work go on as if it had succeeded.
   */
  public static CmdStep of(CmdWork work, boolean ignoreFailure) {
    return new CmdStep(work, null, ignoreFailure, 0);
  }

  public static CmdStep of(CmdWork work, MessageWithArgs desc,
      boolean ignoreFailure) {
    return new CmdStep(work, desc, ignoreFailure, 0);
  }

  /**
   * @param timeout time in ms after the first run at which a step still in
   *        wait is aborted; 0 for none.
   */
  public static CmdStep of(CmdWork work, MessageWithArgs desc,
      boolean ignoreFailure, long timeout) {
    return new CmdStep(work, desc, ignoreFailure, timeout);
  }

  @JsonProperty("output")
  private WorkOutput getOutputJson() {
    return output == work ? null : output;
  }

  @JsonProperty("output")
  private void setOutputJson(WorkOutput output) {
    if (output != null) {
      this.output = output;
    }
  }

  @JsonProperty("outputIsWork")
  private boolean isOutputWork() {
    return output != null && output == work;
  }

  @JsonProperty("outputIsWork")
  private void setOutputWork(boolean outputIsWork) {
    // The work may be read after the flag.
    this.outputIsWorkRead = outputIsWork;
    if (outputIsWork && work != null) {
      this.output = (WorkOutput) work;
    }
  }

  @JsonProperty("work")
  private void setWork(CmdWork work) {
    this.work = work;
    if (outputIsWorkRead) {
      this.output = (WorkOutput) work;
    }
  }

  /**
   * Runs the work the first time, later polls its output; once the output is
   * final the step is DONE and the work's onFinish is called. A step that is
   * still in wait past its timeout is aborted instead. An exception from the
   * work ends the step with a failure and is rethrown.
   */
  public void doWork(CmdWorkCtx ctx) {
    Preconditions.checkState(status == Status.INIT || status == Status.WORKING,
        "Step is %s and can not work", status);
    ctx.setListener(new CmdWorkCtx.Listener() {
      @Override
      public void childCmdAdded(DbCommand childCmd) {
        childCmds.add(childCmd.getId());
      }

      @Override
      public void contextAdded(TypedDbBase entity) {
        context.add(TypedDbBaseId.of(entity));
      }

      @Override
      public boolean childCmdRemoved(DbCommand childCmd) {
        return childCmds.remove(childCmd.getId());
      }
    });
    try {
      if (status == Status.INIT) {
        status = Status.WORKING;
        startTimestamp = DateTimeUtils.currentTimeMillis();
        output = work.doWork(ctx);
      } else if (getTimeout() > 0 && startTimestamp != null
          && DateTimeUtils.currentTimeMillis() - startTimestamp > getTimeout()) {
        abort(ctx, getTimeout());
        return;
      } else {
        output = output.update(ctx);
      }
    } catch (RuntimeException e) {
      output = new ExceptionWorkOutput(e);
      finish(Status.DONE, ctx);
      throw e;
    } finally {
      ctx.setListener(null);
    }
    if (!output.inWait()) {
      finish(Status.DONE, ctx);
    }
  }

  private void finish(Status endStatus, CmdWorkCtx ctx) {
    status = endStatus;
    endTimestamp = DateTimeUtils.currentTimeMillis();
    try {
      work.onFinish(output, ctx);
    } catch (RuntimeException e) {
      LOG.warn("Exception in onFinish of work " + work, e);
    }
  }

  private boolean abort(CmdWorkCtx ctx, Long timeoutMs) {
    boolean needsWait = false;
    try {
      needsWait = output.onAbort(ctx);
    } catch (RuntimeException e) {
      LOG.warn("Exception while aborting work " + work, e);
    }
    output = new AbortedWorkOutput(output, timeoutMs);
    finish(Status.ABORTED, ctx);
    return needsWait;
  }

  /**
   * Aborts the step if it is working: its output is aborted and the work's
   * onFinish gets an ABORTED output.
   *
   * @return whether the aborted output asked to keep waiting.
   */
  @Override
  public boolean onAbort(CmdWorkCtx ctx) {
    if (status != Status.WORKING) {
      return false;
    }
    return abort(ctx, null);
  }

  /**
   * Returns a step that runs the work again, if the step did not succeed.
   */
  public CmdStep retry(CmdWorkCtx ctx, boolean dryRun) {
    switch (status) {
    case INIT:
      return this;
    case WORKING:
      throw new IllegalStateException("Can not retry a working step");
    default:
      if (output != null && output.getType() == WorkOutputType.SUCCESS) {
        return this;
      }
      return new CmdStep(work.retry(ctx, dryRun), description, ignoreFailure,
          getTimeout());
    }
  }

  public Status getStatus() {
    return status;
  }

  public CmdWork getWork() {
    return work;
  }

  /**
   * Replaces the work of a step that has not run.
   */
  public void updateWork(CmdWork work) {
    Preconditions.checkState(status == Status.INIT);
    this.work = Preconditions.checkNotNull(work);
  }

  /**
   * The output of the work; null until the step has run.
   */
  public WorkOutput getOutput() {
    return output;
  }

  public MessageWithArgs getDescription() {
    return description;
  }

  public boolean ignoreFailure() {
    return ignoreFailure;
  }

  /** The time limit in ms; 0 for none. */
  public long getTimeout() {
    return timeout == null ? 0 : timeout.getMillis();
  }

  /** Ids of the commands the work started. */
  public Set<Long> getChildCmds() {
    return ImmutableSet.copyOf(childCmds);
  }

  /** The entities the work reported as its context. */
  public Set<TypedDbBaseId> getContext() {
    return ImmutableSet.copyOf(context);
  }

  public Long getStartTimestamp() {
    return startTimestamp;
  }

  public Long getEndTimestamp() {
    return endTimestamp;
  }

  /**
   * Summarizes the step for display: description, state, outcome, child
   * commands, contexts, times and, for composite works, the summaries of the
   * nested steps.
   */
  public ProgressSummary getProgressSummary(CmdWorkCtx ctx) {
    ProgressSummary ps = new ProgressSummary();
    MessageWithArgs d = description != null
        ? description : work.getDescription(ctx);
    ps.setDescription(d == null ? null : I18n.t(d));
    ps.setIgnoreError(ignoreFailure);
    switch (status) {
    case INIT:
      ps.setState(ProgressSummary.State.NOT_RUN);
      break;
    case WORKING:
      ps.setState(ProgressSummary.State.RUNNING);
      break;
    default:
      ps.setState(output.getType() == WorkOutputType.SUCCESS
          ? ProgressSummary.State.SUCCEEDED : ProgressSummary.State.FAILED);
      break;
    }
    if (output != null && output.getMessage() != null) {
      ps.setOutcome(I18n.t(output.getMessage()));
    }

    CmfEntityManager em = ctx.getCmfEM();
    ServiceDataProvider sdp = ctx.getServiceDataProvider();
    for (Long id : childCmds) {
      DbCommand child = em.findCommand(id);
      if (child != null) {
        ps.addCommand(child, sdp.getServiceHandlerRegistry(),
            sdp.getOperationsManager(), sdp.getCurrentUserManager(), em);
      }
    }
    for (TypedDbBaseId id : context) {
      Object entity = em.findEntityById(id.getType().getEntityClass(), id.getId());
      if (entity != null) {
        ps.addContext((TypedDbBase) entity);
      }
    }

    Instant start = startTimestamp == null ? null : new Instant(startTimestamp);
    Instant end = endTimestamp == null ? null : new Instant(endTimestamp);
    if (status != Status.INIT && (start == null || end == null)) {
      // A step that ran without keeping its times shows those of its command.
      DbCommand cmd = em.findCommand(ctx.getCommandId());
      if (cmd != null) {
        start = start == null ? cmd.getStartInstant() : start;
        end = end == null ? cmd.getEndInstant() : end;
      }
    }
    ps.setStartFromInstant(start);
    ps.setEndFromInstant(end);

    if (work instanceof CompositeCmdWork) {
      CompositeCmdWork composite = (CompositeCmdWork) work;
      ps.setChildren(composite.getProgressSummaries(ctx));
      ps.setParallel(composite.isParallel());
    }
    return ps;
  }

  /**
   * Type of the output, where a step that ignores failure counts as a
   * success. Only valid once the step has run.
   */
  @Override
  public WorkOutputType getType() {
    Preconditions.checkState(output != null, "Step has not run");
    WorkOutputType type = output.getType();
    return ignoreFailure && !inWait() ? WorkOutputType.SUCCESS : type;
  }

  @Override
  public MessageWithArgs getMessage() {
    return output == null ? description : output.getMessage();
  }

  @Override
  public boolean inWait() {
    return status == Status.INIT || status == Status.WORKING;
  }

  /**
   * Runs the step (see {@link #doWork(CmdWorkCtx)}) and returns it.
   */
  @Override
  public WorkOutput update(CmdWorkCtx ctx) {
    doWork(ctx);
    return this;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(work, description, ignoreFailure, getTimeout(), status);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    CmdStep that = (CmdStep) obj;
    return Objects.equal(work, that.work)
        && Objects.equal(description, that.description)
        && ignoreFailure == that.ignoreFailure
        && getTimeout() == that.getTimeout()
        && status == that.status
        && Objects.equal(output, that.output);
  }

  @Override
  public String toString() {
    return com.google.common.base.MoreObjects.toStringHelper(this)
        .add("work", work)
        .add("status", status)
        .toString();
  }
}
