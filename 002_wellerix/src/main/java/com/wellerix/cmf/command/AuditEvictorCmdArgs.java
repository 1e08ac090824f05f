/*
 * Plain argument holder that AuditEvictCommandScheduler fills for the eviction work: a record
 * count and a cutoff time, both longs, with setters and package-private constructors.
 */
package com.wellerix.cmf.command;

import com.google.common.base.MoreObjects;

/**
 * Argument object passed to the AuditEvictorCmdWork
 */

public class AuditEvictorCmdArgs extends CmdArgs {

  protected long noOfRecords;
  /**
   * Cutoff as epoch milliseconds, as the scheduler fills it from Instant.getMillis.
   */
  protected long recordsOlderThanDate;

  public long getRecordsOlderThanDate() {
    return recordsOlderThanDate;
  }

  public void setRecordsOlderThanDate(long recordsOlderThanDate) {
    this.recordsOlderThanDate = recordsOlderThanDate;
  }

  public long getNoOfRecords() {
    return noOfRecords;
  }

  public void setNoOfRecords(long noOfRecordsValue) {
    noOfRecords = noOfRecordsValue;
  }

  AuditEvictorCmdArgs() {
    // With this constructor the cutoff stays 0 until its setter runs.
    noOfRecords = 0;
  }

  AuditEvictorCmdArgs(long noOfRecordsValue,long recordsOlderThanDate) {
    noOfRecords = noOfRecordsValue;
    this.recordsOlderThanDate = recordsOlderThanDate;
  }

  @Override
  protected MoreObjects.ToStringHelper toStringHelper() {
    return MoreObjects.toStringHelper(this).add("noOfRecords", noOfRecords)
        .add("recordsOlderThanDate", recordsOlderThanDate);
  }
}
