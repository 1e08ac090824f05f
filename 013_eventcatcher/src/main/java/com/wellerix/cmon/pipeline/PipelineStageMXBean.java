package com.wellerix.cmon.pipeline;

/**
 * The statistics of a {@link PipelineStage}, for JMX.
 */
public interface PipelineStageMXBean {
  String getStageName();

  int getQueueSize();

  long getItemsProcessed();

  long getItemsDropped();

  long getItemsRejected();
}
