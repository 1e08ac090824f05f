package com.wellerix.cmon.firehose;

/**
 * The monitoring pipelines: each takes in the data of its subjects, stores their time series and
 * answers queries on them through its nozzle.
 */
public class FirehosePipeline {

  /** The kinds of pipeline, by the subjects they monitor. */
  public enum PipelineType {
    HOST_MONITORING,
    SERVICE_MONITORING
  }

  private FirehosePipeline() {
  }
}
