/*
 * Immutable record of one job's reported status: its id, progress for the map, reduce, setup and
 * cleanup phases, run state, start time, owner, priority, and scheduling and failure text. The
 * constructor stores every value unchecked, so any int can reach runState.
 */
package com.wellerix.cmf.cdhclient.common.mapred;

public class JobStatus {


  /**
   * Run-state codes start at 1, not 0, so a zero runState matches none of them.
   */
  public static final int RUNNING = 1;
  public static final int SUCCEEDED = 2;
  public static final int FAILED = 3;
  public static final int PREP = 4;
  public static final int KILLED = 5;

  /**
   * Priorities are declared from highest to lowest, so ordinal() rises as priority falls:
   * VERY_HIGH is 0 and VERY_LOW is 4.
   */
  public enum JobPriority {
    VERY_HIGH,
    HIGH,
    NORMAL,
    LOW,
    VERY_LOW
  };

  private final JobID jobId;

  private final float mapProgress;
  private final float reduceProgress;
  private final float cleanupProgress;
  private final float setupProgress;
  /**
   * A plain int meant to hold one of the run-state constants above, compared with those constants
   * rather than with an enum.
   */
  private final int runState;
  private final long startTime;
  private final String user;
  private final JobPriority priority;
  private final String schedulingInfo;
  private final String failureInfo;

  public JobStatus(JobID jobId, float mapProgress, float reduceProgress,
      float cleanupProgress, float setupProgress, int runState,
      long startTime, String user, JobPriority priority, String schedulingInfo,
      String failureInfo) {

    this.jobId = jobId;
    this.mapProgress = mapProgress;
    this.reduceProgress = reduceProgress;
    this.cleanupProgress = cleanupProgress;
    this.setupProgress = setupProgress;
    this.runState = runState;
    this.startTime = startTime;
    this.user = user;
    this.priority = priority;
    this.schedulingInfo = schedulingInfo;
    this.failureInfo = failureInfo;

  }

  public JobID getJobId() {
    return jobId;
  }

  public float getMapProgress() {
    return mapProgress;
  }

  public float getReduceProgress() {
    return reduceProgress;
  }

  public float getCleanupProgress() {
    return cleanupProgress;
  }

  public float getSetupProgress() {
    return setupProgress;
  }

  public int getRunState() {
    return runState;
  }

  public long getStartTime() {
    return startTime;
  }

  public String getUser() {
    return user;
  }

  public JobPriority getPriority() {
    return priority;
  }

  public String getSchedulingInfo() {
    return schedulingInfo;
  }

  public String getFailureInfo() {
    return failureInfo;
  }
}
