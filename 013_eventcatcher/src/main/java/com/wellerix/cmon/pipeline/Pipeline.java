package com.wellerix.cmon.pipeline;

import com.wellerix.enterprise.EnterpriseService;
import com.wellerix.enterprise.EnterpriseServiceException;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.PrintWriter;
import java.util.List;

/**
 * A chain of {@link PipelineStage}s: an item received goes to the first stage, and each stage
 * hands what its receiver returns to the next. The stages are dependencies of the pipeline, so
 * they start and stop with it.
 */
public class Pipeline<T> extends EnterpriseService {
  private final List<PipelineStage<T>> stages = Lists.newCopyOnWriteArrayList();

  public Pipeline(String name) {
    super(name);
  }

  /** Appends a stage; stages are added before the pipeline starts. */
  public void addStage(PipelineStage<T> stage) {
    Preconditions.checkNotNull(stage);
    if (!stages.isEmpty()) {
      stages.get(stages.size() - 1).setNextStage(stage);
    }
    stages.add(stage);
    addDependency(stage);
  }

  /**
   * Queues an item at the first stage.
   *
   * @return false if the item was dropped
   */
  public boolean receiveEvent(T item) {
    Preconditions.checkState(!stages.isEmpty(), "Pipeline %s has no stages", getName());
    return stages.get(0).enqueue(item);
  }

  /** Runs an item through all stages in the calling thread. */
  public void receiveEventNoThreading(T item) throws ItemRejectedException {
    T current = item;
    for (PipelineStage<T> stage : stages) {
      if (current == null) {
        return;
      }
      current = stage.process(current);
    }
  }

  /**
   * Processes the items queued so far and stops the stages, in order.
   *
   * @throws ItemRejectedException if items are left unprocessed
   */
  public void stopAndFlush() throws ItemRejectedException {
    for (PipelineStage<T> stage : stages) {
      stage.flush();
      if (stage.getQueueSize() > 0) {
        throw new ItemRejectedException(String.format("Stage %s left %d items",
            stage.getStageName(), stage.getQueueSize()));
      }
    }
  }

  @Override
  protected void startService() throws EnterpriseServiceException {
  }

  @Override
  protected void stopService() throws EnterpriseServiceException {
  }

  @Override
  public void reportState(PrintWriter writer) {
    for (PipelineStage<T> stage : stages) {
      stage.reportState(writer);
    }
  }
}
