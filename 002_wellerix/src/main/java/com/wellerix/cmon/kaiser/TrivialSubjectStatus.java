/*
 * Answers the SubjectStatus questions from four values fixed at construction and reports no health
 * test results. The result list is empty, and a lookup of any descriptor yields a NOT_AVAIL
 * summary.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.model.CommissionState;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A subject status that the server makes itself from the subject's own state, for subjects whose
 * health the monitoring does not compute: it holds no health test results.
 */
public class TrivialSubjectStatus implements SubjectStatus {
  private final boolean configStale;
  private final boolean actualMaintenanceMode;
  private final boolean effectiveMaintenanceMode;
  private final CommissionState commissionState;

  public TrivialSubjectStatus(boolean configStale, boolean actualMaintenanceMode,
      boolean effectiveMaintenanceMode, CommissionState commissionState) {
    this.configStale = configStale;
    this.actualMaintenanceMode = actualMaintenanceMode;
    this.effectiveMaintenanceMode = effectiveMaintenanceMode;
    // A null commission state fails here with NullPointerException, so getCommissionState never
    // returns null. The three flags are kept as given, with no check between actual and effective
    // maintenance mode.
    this.commissionState = Preconditions.checkNotNull(commissionState);
  }

  @Override
  public boolean isConfigStale() {
    return configStale;
  }

  @Override
  public boolean inActualMaintenanceMode() {
    return actualMaintenanceMode;
  }

  @Override
  public boolean inEffectiveMaintenanceMode() {
    return effectiveMaintenanceMode;
  }

  @Override
  public CommissionState getCommissionState() {
    return commissionState;
  }

  @Override
  public List<HealthTestSummary> getHealthCheckSummaries() {
    return ImmutableList.of();
  }

  @Override
  public HealthTestSummary getHealthCheckSummary(HealthTestDescriptor descriptor) {
    // Builds a fresh summary on each call for whatever descriptor is passed, including one this
    // subject never had.
    return new HealthTestSummary(descriptor, HealthTestResult.Summary.NOT_AVAIL, false);
  }
}
