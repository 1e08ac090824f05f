package com.wellerix.cmf.command.flow.work;

import com.wellerix.cmf.command.ProgressSummary;
import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.CompositeCmdWork;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.components.ConfigHelper;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import javax.persistence.FlushModeType;

/**
 * Runs all its steps at once and gathers their outputs: the output is in
 * wait while any step is, and succeeds when every step succeeded or ignores
 * its failure.
 */
public class ScatterCmdWork extends AbstractCmdWork implements CompositeCmdWork {

  private List<CmdStep> steps;
  /**
   * Whether the entity manager flushes only on commit while the steps start,
   * so that many steps are written in one batch.
   */
  private final boolean batchCommit;
  /** Whether the config helper caches while the steps start. */
  private final boolean runWithConfigHelperCache;

  @JsonCreator
  protected ScatterCmdWork(
      @JsonProperty("steps") List<CmdStep> steps,
      @JsonProperty("batchCommit") boolean batchCommit,
      @JsonProperty("runWithConfigHelperCache") boolean runWithConfigHelperCache) {
    this.steps = Lists.newArrayList(Preconditions.checkNotNull(steps));
    this.batchCommit = batchCommit;
    this.runWithConfigHelperCache = runWithConfigHelperCache;
  }

  public static ScatterCmdWork of(CmdWork... works) {
    return of(Arrays.asList(works));
  }

  public static ScatterCmdWork of(List<? extends CmdWork> works) {
    List<CmdStep> steps = Lists.newArrayListWithCapacity(works.size());
    for (CmdWork work : works) {
      steps.add(CmdStep.of(work));
    }
    return ofSteps(steps);
  }

  public static ScatterCmdWork ofSteps(List<CmdStep> steps) {
    return new ScatterCmdWork(steps, false, false);
  }

  /**
   * @param batchCommit flush the entity manager only on commit while the
   *        steps start.
   * @param runWithConfigHelperCache let the config helper cache while the
   *        steps start.
   */
  public static ScatterCmdWork of(List<CmdStep> steps, boolean batchCommit,
      boolean runWithConfigHelperCache) {
    return new ScatterCmdWork(steps, batchCommit, runWithConfigHelperCache);
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    CmfEntityManager em = ctx.getCmfEM();
    ConfigHelper configHelper = null;
    if (batchCommit) {
      em.setFlushMode(FlushModeType.COMMIT);
    }
    if (runWithConfigHelperCache) {
      configHelper = ctx.getServiceDataProvider().getConfigHelper();
      configHelper.enableCache(em);
    }
    try {
      for (CmdStep step : steps) {
        // Steps kept from an earlier run (see retry) have already worked.
        if (step.getStatus() == CmdStep.Status.INIT) {
          step.doWork(ctx);
        }
      }
    } finally {
      if (configHelper != null) {
        configHelper.disableCache(em);
      }
      if (batchCommit) {
        em.setFlushMode(FlushModeType.AUTO);
      }
    }
    return gather();
  }

  /**
   * The output of the scatter, made of the steps.
   */
  protected WorkOutput gather() {
    return WorkOutputs.gather(steps);
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of("message.command.flow.work.scatter.desc",
        String.valueOf(steps.size()));
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
  }

  /**
   * Returns a scatter that keeps the steps that succeeded and retries the
   * others.
   */
  @Override
  public CmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
    List<CmdStep> retried = Lists.newArrayListWithCapacity(steps.size());
    for (CmdStep step : steps) {
      retried.add(step.retry(ctx, dryRun));
    }
    return new ScatterCmdWork(retried, batchCommit, runWithConfigHelperCache);
  }

  public List<CmdWork> getWorks() {
    List<CmdWork> works = Lists.newArrayListWithCapacity(steps.size());
    for (CmdStep step : steps) {
      works.add(step.getWork());
    }
    return works;
  }

  @Override
  public List<CmdStep> getSteps() {
    return steps;
  }

  @Override
  public void updateSteps(List<CmdStep> steps) {
    this.steps = Lists.newArrayList(Preconditions.checkNotNull(steps));
  }

  @Override
  public List<ProgressSummary> getProgressSummaries(CmdWorkCtx ctx) {
    List<ProgressSummary> summaries = Lists.newArrayList();
    for (CmdStep step : steps) {
      summaries.add(step.getProgressSummary(ctx));
    }
    return summaries;
  }

  @Override
  public boolean isParallel() {
    return true;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(steps, batchCommit, runWithConfigHelperCache);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    ScatterCmdWork that = (ScatterCmdWork) obj;
    return Objects.equal(steps, that.steps)
        && batchCommit == that.batchCommit
        && runWithConfigHelperCache == that.runWithConfigHelperCache;
  }
}
