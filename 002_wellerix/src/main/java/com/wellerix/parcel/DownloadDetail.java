/*
 * Mutable bean recording one parcel download: start and end times, byte counts and errors. The
 * JsonIgnore getters derive percent progress, rate, activity and completion from those fields, and
 * serialization leaves them out.
 */
package com.wellerix.parcel;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;

/**
 * Bean for holding data about a parcel download.
 */
public class DownloadDetail {

  private DateTime startTime;
  private DateTime endTime;

  // 0 means "unknown".
  private long totalBytes;

  private long downloadedBytes;

  /**
   * Starts as an empty list and can be replaced through setErrors.
   */
  private List<ParcelError> errors = Lists.newArrayList();

  public DownloadDetail() {
  }

  public DateTime getStartTime() {
    return startTime;
  }

  public void setStartTime(DateTime startTime) {
    this.startTime = startTime;
  }

  public DateTime getEndTime() {
    return endTime;
  }

  public void setEndTime(DateTime endTime) {
    this.endTime = endTime;
  }

  public long getTotalBytes() {
    return totalBytes;
  }

  public void setTotalBytes(long totalBytes) {
    this.totalBytes = totalBytes;
  }

  public long getDownloadedBytes() {
    return downloadedBytes;
  }

  public void setDownloadedBytes(long downloadedBytes) {
    this.downloadedBytes = downloadedBytes;
  }

  public List<ParcelError> getErrors() {
    return errors;
  }

  public void setErrors(List<ParcelError> errors) {
    this.errors = errors;
  }

  @JsonIgnore
  public int getProgress() {
    // An unknown total of 0 yields 0 rather than dividing by zero.
    if (getTotalBytes() == 0) {
      return 0;
    }
    // Truncates toward zero: 250 of 1000 bytes gives 25, and 999 of 1000 gives 99.
    return (int) (((double) getDownloadedBytes() / (double) getTotalBytes()) *
        100);
  }

  @JsonIgnore
  public double getRate() {
    if (startTime == null) {
      return 0.0;
    }
    // A download that is still running measures up to Joda's current time.
    long end = endTime == null ? DateTimeUtils.currentTimeMillis() : endTime
        .toInstant().getMillis();
    // Bytes per elapsed millisecond, divided by 1000. For example, 2,000,000 bytes over 1000 ms
    // gives 2000 per ms, then 2.0.
    return ((double) downloadedBytes /
        (end - startTime.toInstant().getMillis())) / 1000.0;
  }

  @JsonIgnore
  public boolean isActive() {
    // Active means started and not yet ended.
    return startTime != null && endTime == null;
  }

  @JsonIgnore
  public boolean isCompleted() {
    // Completion needs a known, non-zero total that exactly equals the bytes downloaded.
    return totalBytes != 0 && (downloadedBytes == totalBytes);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("totalBytes", totalBytes)
        .add("downloadedBytes", downloadedBytes)
        .add("startTime", startTime)
        .add("endTime", endTime)
        .add("errors", errors)
        .toString();
  }
}
