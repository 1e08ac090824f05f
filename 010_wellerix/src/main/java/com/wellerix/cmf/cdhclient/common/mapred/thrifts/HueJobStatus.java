/*
 * Immutable job status built by HueJobClientImpl.getJobList: four phase progress values copied
 * unchanged from the Thrift status, plus the run state translated to the local enum.
 */
package com.wellerix.cmf.cdhclient.common.mapred.thrifts;

/**
 * Describes the current status of a job
 */
public class HueJobStatus {

  /**
   * Matches the five ThriftJobState cases handled by translateRunState; any other run state makes
   * the whole job-list call fail.
   */
  public enum State {
    RUNNING,
    SUCCEEDED,
    FAILED,
    PREP,
    KILLED
  }

  private final double setupProgress;
  private final double mapProgress;
  private final double reduceProgress;
  private final double cleanupProgress;
  private final State jobState;

  public HueJobStatus(double setupProgress, double mapProgress, double reduceProgress,
                      double cleanupProgress, State jobState) {
    this.setupProgress = setupProgress;
    this.mapProgress = mapProgress;
    this.reduceProgress = reduceProgress;
    this.cleanupProgress = cleanupProgress;
    this.jobState = jobState;
  }

  public double getSetupProgress() {
    return setupProgress;
  }

  public double getMapProgress() {
    return mapProgress;
  }

  public double getReduceProgress() {
    return reduceProgress;
  }

  public double getCleanupProgress() {
    return cleanupProgress;
  }

  public State getJobState() {
    return jobState;
  }
}
