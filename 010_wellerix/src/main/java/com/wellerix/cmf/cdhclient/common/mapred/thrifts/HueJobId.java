/*
 * Holds a job's tracker id, numeric id and string form; HueJobClientImpl fills it from a
 * ThriftJobID and rebuilds a ThriftJobID from the same three fields for per-job calls.
 */
package com.wellerix.cmf.cdhclient.common.mapred.thrifts;

/**
 * Identifies an MR job
 */
public class HueJobId {
  private final String jobTrackerID;
  private final int jobID;
  private final String asString;

  public HueJobId(String jobTrackerID, int jobID, String asString) {
    this.jobTrackerID = jobTrackerID;
    this.jobID = jobID;
    this.asString = asString;
  }

  public String getJobTrackerID() {
    return jobTrackerID;
  }

  public int getJobID() {
    return jobID;
  }

  public String getAsString() {
    return asString;
  }
}
