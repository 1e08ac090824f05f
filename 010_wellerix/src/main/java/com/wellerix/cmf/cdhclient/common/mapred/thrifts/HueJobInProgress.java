/*
 * Immutable per-job snapshot that HueJobClientImpl.getJobList assembles from one Thrift job record
 * and returns in lists from getJobs and getCompletedJobs. It groups the id, profile and status
 * objects with the priority, the desired map and reduce counts and three timestamps. The counts
 * and the timestamps are copied unchanged from the Thrift record, so their units and meaning are
 * those of the remote side. Every field is final and only readable through getters.
 */
package com.wellerix.cmf.cdhclient.common.mapred.thrifts;

/**
 * Details of a near real-time snapshot of a MapReduce job's state.
 *
 * Obtained from HueJobClient's getJobs() and getCompletedJobs(). Only subset of
 * Hadoop's fields are exported here.
 */
public class HueJobInProgress {

  /**
   * One constant for each ThriftJobPriority case that translatePriority handles, with the same
   * names; any other source value makes the job-list call fail.
   */
  public enum HueJobPriority {
    VERY_HIGH,
    HIGH,
    NORMAL,
    LOW,
    VERY_LOW
  }

  private final HueJobId jobId;
  private final HueJobProfile profile;
  private final HueJobStatus jobStatus;
  /**
   * Null when the Thrift record carried no priority, since getJobList only translates a non-null
   * value; readers must allow for that.
   */
  private final HueJobPriority priority;
  private final int desiredMaps;
  private final int desiredReduces;
  private final long startTime;
  private final long launchTime;
  private final long finishTime;

  public HueJobInProgress(HueJobId jobId,
                          HueJobProfile profile,
                          HueJobStatus jobStatus,
                          HueJobPriority priority,
                          int desiredMaps,
                          int desiredReduces,
                          long startTime,
                          long launchTime,
                          long finishTime) {
    this.jobId = jobId;
    this.profile = profile;
    this.jobStatus = jobStatus;
    this.priority = priority;
    this.desiredMaps = desiredMaps;
    this.desiredReduces = desiredReduces;
    this.startTime = startTime;
    this.launchTime = launchTime;
    this.finishTime = finishTime;
  }

  public HueJobId getJobId() {
    return jobId;
  }

  public HueJobProfile getProfile() {
    return profile;
  }

  public HueJobStatus getJobStatus() {
    return jobStatus;
  }

  public HueJobPriority getPriority() {
    return priority;
  }

  public int getDesiredMaps() {
    return desiredMaps;
  }

  public int getDesiredReduces() {
    return desiredReduces;
  }

  public long getStartTime() {
    return startTime;
  }

  public long getLaunchTime() {
    return launchTime;
  }

  public long getFinishTime() {
    return finishTime;
  }


}
