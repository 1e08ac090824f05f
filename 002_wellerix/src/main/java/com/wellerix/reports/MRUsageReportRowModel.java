package com.wellerix.reports;

import com.wellerix.cmon.firehose.nozzle.AvroMRUsageRecord;

/**
 * One row of the MapReduce usage report: the jobs of one time bucket and one grouped value (a
 * user) in one group, as the activity monitor summed them.
 */
public class MRUsageReportRowModel {
  private final AvroMRUsageRecord record;

  public MRUsageReportRowModel(AvroMRUsageRecord record) {
    this.record = record;
  }

  /** The time bucket, as the activity monitor names it. */
  public String getTimeGroupBy() {
    return record.getTimeGroupBy();
  }

  /** The grouped value, such as the user. */
  public String getGroupBy() {
    return record.getGroupBy();
  }

  public String getGroup() {
    return record.getGroup();
  }

  public long getJobCount() {
    return record.getJobCount();
  }

  public long getTotalTasks() {
    return record.getTotalTasks();
  }

  public long getDuration() {
    return record.getDuration();
  }

  public long getCpuMilliseconds() {
    return record.getCpuMilliseconds();
  }

  public long getPhysicalMemoryBytes() {
    return record.getPhysicalMemoryBytes();
  }

  public long getTotalMaps() {
    return record.getTotalMaps();
  }

  public long getTotalReduces() {
    return record.getTotalReduces();
  }

  public long getFailedMaps() {
    return record.getFailedMaps();
  }

  public long getFailedReduces() {
    return record.getFailedReduces();
  }

  public long getMapInputBytes() {
    return record.getMapInputBytes();
  }

  public long getMapOutputBytes() {
    return record.getMapOutputBytes();
  }

  public long getHdfsBytesRead() {
    return record.getHdfsBytesRead();
  }

  public long getHdfsBytesWritten() {
    return record.getHdfsBytesWritten();
  }

  public long getLocalBytesRead() {
    return record.getLocalBytesRead();
  }

  public long getLocalBytesWritten() {
    return record.getLocalBytesWritten();
  }

  public long getDataLocalMaps() {
    return record.getDataLocalMaps();
  }

  public long getRackLocalMaps() {
    return record.getRackLocalMaps();
  }
}
