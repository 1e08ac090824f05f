/*
 * Records one row of usage figures: a time period, user and group as strings, then seventeen Long
 * counters covering CPU seconds, memory bytes, job and task counts, duration, map and reduce
 * totals and failures, map input and output bytes, HDFS and local bytes read and written, and
 * data-local and rack-local map counts. It is bound as the XML root element mrUsageReportRow.
 * Equality, hashing and the string form use all twenty fields in declaration order.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "mrUsageReportRow")
public class ApiMrUsageReportRow {
  /**
   * A plain string; nothing here parses it or orders rows by it.
   */
  private String timePeriod;
  private String user;
  private String group;
  /**
   * Every numeric field is a boxed Long, so null marks a figure that was not supplied and differs
   * from zero; unboxing a null one into a long throws NullPointerException.
   */
  private Long cpuSec;
  private Long memoryBytes;
  private Long jobCount;
  private Long taskCount;
  private Long durationSec;
  /**
   * Nothing ties failedMaps to totalMaps or failedReduces to totalReduces, so a failure count
   * above its total is stored as given. A caller computing a failure ratio must handle null and a
   * zero total: failedMaps 3 with totalMaps 12 gives 0.25, while totalMaps 0 gives Infinity in
   * double arithmetic or ArithmeticException in long division.
   */
  private Long failedMaps;
  private Long totalMaps;
  private Long failedReduces;
  private Long totalReduces;
  private Long mapInputBytes;
  private Long mapOutputBytes;
  private Long hdfsBytesRead;
  private Long hdfsBytesWritten;
  private Long localBytesRead;
  private Long localBytesWritten;
  /**
   * dataLocalMaps and rackLocalMaps are independent counters; nothing here checks their sum
   * against totalMaps.
   */
  private Long dataLocalMaps;
  private Long rackLocalMaps;

  public ApiMrUsageReportRow() {
  }

  /**
   * Sets only the first eight fields; failedMaps through rackLocalMaps stay null until their
   * setters run, so a row built this way is unequal to one where those are set, even to zero.
   */
  public ApiMrUsageReportRow(String timePeriod, String user, String group, Long cpuSec, Long memoryBytes, Long jobCount, Long taskCount, Long durationSec) {
    this.timePeriod = timePeriod;
    this.user = user;
    this.group = group;
    this.cpuSec = cpuSec;
    this.memoryBytes = memoryBytes;
    this.jobCount = jobCount;
    this.taskCount = taskCount;
    this.durationSec = durationSec;
  }

  public String getTimePeriod() {
    return timePeriod;
  }

  public void setTimePeriod(String timePeriod) {
    this.timePeriod = timePeriod;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getGroup() {
    return group;
  }

  public void setGroup(String group) {
    this.group = group;
  }

  public Long getCpuSec() {
    return cpuSec;
  }

  public void setCpuSec(Long cpuSec) {
    this.cpuSec = cpuSec;
  }

  public Long getMemoryBytes() {
    return memoryBytes;
  }

  public void setMemoryBytes(Long memoryBytes) {
    this.memoryBytes = memoryBytes;
  }

  public Long getJobCount() {
    return jobCount;
  }

  public void setJobCount(Long jobCount) {
    this.jobCount = jobCount;
  }

  public Long getTaskCount() {
    return taskCount;
  }

  public void setTaskCount(Long taskCount) {
    this.taskCount = taskCount;
  }

  public Long getDurationSec() {
    return durationSec;
  }

  public void setDurationSec(Long durationSec) {
    this.durationSec = durationSec;
  }

  public Long getFailedMaps() {
    return failedMaps;
  }

  public void setFailedMaps(Long failedMaps) {
    this.failedMaps = failedMaps;
  }

  public Long getTotalMaps() {
    return totalMaps;
  }

  public void setTotalMaps(Long totalMaps) {
    this.totalMaps = totalMaps;
  }

  public Long getFailedReduces() {
    return failedReduces;
  }

  public void setFailedReduces(Long failedReduces) {
    this.failedReduces = failedReduces;
  }

  public Long getTotalReduces() {
    return totalReduces;
  }

  public void setTotalReduces(Long totalReduces) {
    this.totalReduces = totalReduces;
  }

  public Long getMapInputBytes() {
    return mapInputBytes;
  }

  public void setMapInputBytes(Long mapInputBytes) {
    this.mapInputBytes = mapInputBytes;
  }

  public Long getMapOutputBytes() {
    return mapOutputBytes;
  }

  public void setMapOutputBytes(Long mapOutputBytes) {
    this.mapOutputBytes = mapOutputBytes;
  }

  public Long getHdfsBytesRead() {
    return hdfsBytesRead;
  }

  public void setHdfsBytesRead(Long hdfsBytesRead) {
    this.hdfsBytesRead = hdfsBytesRead;
  }

  public Long getHdfsBytesWritten() {
    return hdfsBytesWritten;
  }

  public void setHdfsBytesWritten(Long hdfsBytesWritten) {
    this.hdfsBytesWritten = hdfsBytesWritten;
  }

  public Long getLocalBytesRead() {
    return localBytesRead;
  }

  public void setLocalBytesRead(Long localBytesRead) {
    this.localBytesRead = localBytesRead;
  }

  public Long getLocalBytesWritten() {
    return localBytesWritten;
  }

  public void setLocalBytesWritten(Long localBytesWritten) {
    this.localBytesWritten = localBytesWritten;
  }

  public Long getDataLocalMaps() {
    return dataLocalMaps;
  }

  public void setDataLocalMaps(Long dataLocalMaps) {
    this.dataLocalMaps = dataLocalMaps;
  }

  public Long getRackLocalMaps() {
    return rackLocalMaps;
  }

  public void setRackLocalMaps(Long rackLocalMaps) {
    this.rackLocalMaps = rackLocalMaps;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The getClass comparison means a subclass instance never equals a plain row.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiMrUsageReportRow that = (ApiMrUsageReportRow) o;
    // Each field goes through Guava's null-safe Objects.equal, so Long values match by numeric
    // value and null matches only null; a Long 0 and null differ.
    return Objects.equal(timePeriod, that.timePeriod) &&
        Objects.equal(user, that.user) &&
        Objects.equal(group, that.group) &&
        Objects.equal(cpuSec, that.cpuSec) &&
        Objects.equal(memoryBytes, that.memoryBytes) &&
        Objects.equal(jobCount, that.jobCount) &&
        Objects.equal(taskCount, that.taskCount) &&
        Objects.equal(durationSec, that.durationSec) &&
        Objects.equal(failedMaps, that.failedMaps) &&
        Objects.equal(totalMaps, that.totalMaps) &&
        Objects.equal(failedReduces, that.failedReduces) &&
        Objects.equal(totalReduces, that.totalReduces) &&
        Objects.equal(mapInputBytes, that.mapInputBytes) &&
        Objects.equal(mapOutputBytes, that.mapOutputBytes) &&
        Objects.equal(hdfsBytesRead, that.hdfsBytesRead) &&
        Objects.equal(hdfsBytesWritten, that.hdfsBytesWritten) &&
        Objects.equal(localBytesRead, that.localBytesRead) &&
        Objects.equal(localBytesWritten, that.localBytesWritten) &&
        Objects.equal(dataLocalMaps, that.dataLocalMaps) &&
        Objects.equal(rackLocalMaps, that.rackLocalMaps);
  }

  @Override
  public int hashCode() {
    // Hashes the twenty fields as one array in this order, so it stays consistent with equals only
    // while both list the same fields.
    return Objects.hashCode(timePeriod, user, group, cpuSec, memoryBytes, jobCount, taskCount, durationSec, failedMaps, totalMaps, failedReduces, totalReduces, mapInputBytes, mapOutputBytes, hdfsBytesRead, hdfsBytesWritten, localBytesRead, localBytesWritten, dataLocalMaps, rackLocalMaps);
  }

  @Override
  public String toString() {
    // Prints every field by name, including nulls, in declaration order.
    return MoreObjects.toStringHelper(this)
        .add("timePeriod", timePeriod)
        .add("user", user)
        .add("group", group)
        .add("cpuSec", cpuSec)
        .add("memoryBytes", memoryBytes)
        .add("jobCount", jobCount)
        .add("taskCount", taskCount)
        .add("durationSec", durationSec)
        .add("failedMaps", failedMaps)
        .add("totalMaps", totalMaps)
        .add("failedReduces", failedReduces)
        .add("totalReduces", totalReduces)
        .add("mapInputBytes", mapInputBytes)
        .add("mapOutputBytes", mapOutputBytes)
        .add("hdfsBytesRead", hdfsBytesRead)
        .add("hdfsBytesWritten", hdfsBytesWritten)
        .add("localBytesRead", localBytesRead)
        .add("localBytesWritten", localBytesWritten)
        .add("dataLocalMaps", dataLocalMaps)
        .add("rackLocalMaps", rackLocalMaps)
        .toString();
  }
}
