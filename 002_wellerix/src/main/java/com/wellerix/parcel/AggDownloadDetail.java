/*
 * Folds a series of download details into one summary. Each added download adds its byte counts to
 * the totals, moves the start time back to the earliest known start, moves the end time forward to
 * the latest end, and appends its errors.
 */
package com.wellerix.parcel;

import com.google.common.collect.Lists;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Aggregated download detail
 */
public class AggDownloadDetail extends DownloadDetail {
  private DateTime startTime;
  private DateTime endTime;
  private long totalBytes;
  private long downloadedBytes;
  private List<ParcelError> errors = Lists.newArrayList();
  private List<DownloadDetail> downloads = Lists.newArrayList();
  /**
   * Once set, this stays true, so later downloads that have finished cannot bring back an end
   * time.
   */
  private boolean atLeastOneDownloadOngoing = false;

  public void addDownload(DownloadDetail download) {
    totalBytes += download.getTotalBytes();
    downloadedBytes += download.getDownloadedBytes();

    // Take min start time if specified
    if (download.getStartTime() != null &&
        ((startTime == null) || (startTime.isAfter(download.getStartTime())))) {
      startTime = download.getStartTime();
    }

    // Take max end time; it stays null once any download is ongoing (endTime == null)
    if (!atLeastOneDownloadOngoing) {
      // Example: ends of 10:00 then 10:05 give 10:05, but a download with no end then leaves the
      // end time null for good.
      if (download.getEndTime() == null) {
        atLeastOneDownloadOngoing = true;
        endTime = null;
      } else if (endTime == null) {
          endTime = download.getEndTime();
      } else if (endTime.isBefore(download.getEndTime())) {
          endTime = download.getEndTime();
      }
    }
    errors.addAll(download.getErrors());
    downloads.add(download);
  }

  @Override
  public DateTime getStartTime() {
    return startTime;
  }

  @Override
  public DateTime getEndTime() {
    return endTime;
  }

  @Override
  public long getTotalBytes() {
    return totalBytes;
  }

  @Override
  public long getDownloadedBytes() {
    return downloadedBytes;
  }

  @Override
  public List<ParcelError> getErrors() {
    return errors;
  }
}
