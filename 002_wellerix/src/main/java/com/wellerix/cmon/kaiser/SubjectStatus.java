package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.model.CommissionState;

import java.util.List;

/**
 * The status of a health subject (a host, a service, a role, a nameservice) at one time, as the
 * monitoring records it beside the subject's health: the result of each of its health tests,
 * whether its configuration is stale, its maintenance mode and its commission state.
 */
public interface SubjectStatus {

  boolean isConfigStale();

  /** Whether the subject itself is in maintenance mode. */
  boolean inActualMaintenanceMode();

  /** Whether the subject is in maintenance mode, itself or through its service, host or cluster. */
  boolean inEffectiveMaintenanceMode();

  CommissionState getCommissionState();

  /** The result of each health test of the subject, in the order of its layout. */
  List<HealthTestSummary> getHealthCheckSummaries();

  /**
   * The result of the test on the subject; a test of which the status holds nothing is not
   * available. Never null.
   */
  HealthTestSummary getHealthCheckSummary(HealthTestDescriptor descriptor);
}
