/*
 * Builds a JSON-ready snapshot of a parcel's stage, progress counters, usage counts, description,
 * and translated errors and warnings; Jackson reads it through the annotated getters. A snapshot
 * comes either from a cluster parcel status record, which fills every field, or from static
 * factories. The factories go through the private constructor, which zeroes the combined progress
 * and usage counts and leaves the description empty. The error and warning lists are filled only
 * in the status-record constructor.
 */
package com.wellerix.server.web.cmf.parcel;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.parcel.ClusterParcelStatus;
import com.wellerix.parcel.ParcelDownloadException;
import com.wellerix.parcel.ParcelError;
import com.wellerix.parcel.ParcelStage;
import com.wellerix.parcel.ParcelUsageSummary;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A class that jsonifies ParcelStage and its state parameters.
 *
 */
public class ParcelStageAndState {
  // Parcel stage.
  private final ParcelStage stage;

  // Progress for per UI element.
  private final long progress;

  // Total progress for per UI element
  private final long totalProgress;

  // Partial completion count
  private final long count;

  // Total count for completion.
  private final long totalCount;

  // Combined progress and total progress for all Hosts.
  private final long combinedProgress;
  private final long combinedTotalProgress;

  // The counts of affected hosts, roles and services.
  private final long hostCount;
  private final long roleCount;
  private final long serviceCount;

  // List of errors.
  private final List<String> errors = Lists.newArrayList();

  // List of warnings.
  private final List<String> warnings = Lists.newArrayList();

  // Description of the state of the parcel.
  private final String description;

  /**
   * Only the static factories below call this. Combined progress, usage counts and description are
   * fixed at zero or empty, and the error and warning lists stay empty.
   */
  @VisibleForTesting
  private ParcelStageAndState(
      ParcelStage stage,
      long progress,
      long totalProgress,
      long count,
      long totalCount) {
    this.stage = stage;
    this.progress = progress;
    this.totalProgress = totalProgress;
    this.count = count;
    this.totalCount  = totalCount;
    this.combinedProgress = 0;
    this.combinedTotalProgress = 0;
    this.hostCount = 0;
    this.roleCount = 0;
    this.serviceCount = 0;
    this.description = "";
  }

  public ParcelStageAndState(ClusterParcelStatus.Info info) {
    this.stage = info.getStage();
    this.progress = info.getProgress();
    this.totalProgress = info.getTotalProgress();
    this.count  = info.getCount();
    this.totalCount = info.getTotalCount();

    this.combinedProgress = info.getCombinedProgress();
    this.combinedTotalProgress = info.getCombinedTotalProgress();

    // Usage information is optional; when it is absent, the host, role and service counts all
    // report zero.
    ParcelUsageSummary.Info usage = info.getUsageInfo();

    if (usage != null) {
      this.hostCount = usage.getHostCount();
      this.roleCount = usage.getRoleCount();
      this.serviceCount = usage.getServiceCount();
    } else {
      this.hostCount = 0;
      this.roleCount = 0;
      this.serviceCount = 0;
    }

    this.description = info.getDescription();

    // Add any availability errors, as download or local errors.
    for (Map.Entry<String, Throwable> e : info.getAvailErrors().entrySet()) {
      Throwable t = e.getValue();

      String i18nError = t instanceof ParcelDownloadException ?
          "message.parcel.download.error" : "message.parcel.local.error";

      errors.add(I18n.t(i18nError, e.getKey(), t.getMessage()));
    }

    // Add any per-host management errors.
    for (Map.Entry<DbHost, ParcelError> e :
      info.getMgmtErrors().entrySet()) {
      errors.add(
          I18n.t(
              "message.parcel.distribute.error",
              e.getKey().getDisplayName(),
              e.getValue().getMsg()));
    }

    // Upgrade warnings are already message keys with arguments and only need translating; they go
    // into the separate warnings list.
    for (MessageWithArgs msg : info.getUpgradeWarnings()) {
      warnings.add(I18n.t(msg));
    }
    // These errors are appended as given, without translation, after the availability and
    // management errors.
    errors.addAll(info.getErrors());
  }


  // Activated state.
  public static ParcelStageAndState createActivatedState() {
    return new ParcelStageAndState(ParcelStage.ACTIVATED, 0, 0, 0, 0);
  }

  // Remotely available state.
  public static ParcelStageAndState createRemoteState() {
    return new ParcelStageAndState(ParcelStage.AVAILABLE_REMOTELY, 0, 0, 0, 0);
  }

  // General state.
  public static ParcelStageAndState createState(
      ParcelStage stage, long progressPct, long totalProgressPct, long unpackedCount, long totalCount) {
    return new ParcelStageAndState(stage, progressPct, totalProgressPct, unpackedCount, totalCount);
  }

  // Downloaded state.
  public static ParcelStageAndState createDownloadedState(long totalCount) {
    // Both progress values are 100 and count equals totalCount. For example,
    // createDownloadedState(4) gives 100/100 and 4/4.
    return new ParcelStageAndState(ParcelStage.DOWNLOADED, 100, 100, totalCount, totalCount);
  }

  // Distributing state.
  public static ParcelStageAndState createDistributingState(
      long progressPct, long totalProgressPct, long unpackedCount, long totalCount) {
    return new ParcelStageAndState(ParcelStage.DISTRIBUTING, progressPct, totalProgressPct, unpackedCount, totalCount);
  }

  /**
   * The undistributed count serves as both progress and count. For example, (2, 5) gives progress
   * 2 of 5 and count 2 of 5, rather than percentages.
   */
  public static ParcelStageAndState createUndistributingState(long undistributedCount, long totalCount) {
    return new ParcelStageAndState(ParcelStage.UNDISTRIBUTING, undistributedCount, totalCount, undistributedCount, totalCount);
  }

  /**
   * Progress here is in bytes: bytesDownloaded out of the parcel size, while count and totalCount
   * track downloaded items.
   */
  public static ParcelStageAndState createDownloadingState(
      long bytesDownloaded, long size, long downloadedCount, long totalCount) {
    return new ParcelStageAndState(
        ParcelStage.DOWNLOADING, bytesDownloaded, size, downloadedCount, totalCount);
  }

  @JsonProperty
  public ParcelStage getStage() {
    return stage;
  }

  @JsonProperty
  public long getProgress() {
    return progress;
  }

  @JsonProperty
  public long getTotalProgress() {
    return totalProgress;
  }

  @JsonProperty
  public long getCount() {
    return count;
  }

  @JsonProperty
  public long getTotalCount() {
    return totalCount;
  }

  @JsonProperty
  public long getCombinedProgress() {
    return combinedProgress;
  }

  @JsonProperty
  public long getCombinedTotalProgress() {
    return combinedTotalProgress;
  }

  @JsonProperty
  public long getHostCount() {
    return hostCount;
  }

  @JsonProperty
  public long getRoleCount() {
    return roleCount;
  }

  @JsonProperty
  public long getServiceCount() {
    return serviceCount;
  }

  @JsonProperty
  public String getDescription() {
    return description;
  }

  /**
   * The list returned is the object's own mutable list, so a caller that adds to it changes this
   * snapshot.
   */
  @JsonProperty
  public List<String> getErrors() {
    return errors;
  }

  @JsonProperty
  public List<String> getWarnings() {
    return warnings;
  }
}
