package com.wellerix.cmf.model;

import com.wellerix.cmon.kaiser.HealthTestResult.Summary;

import java.util.Comparator;

/**
 * What the UI and the API show for a cluster, service, role or host: its state where the state
 * says more than the health (stopped, starting, ...), its health otherwise.
 */
public enum DisplayStatus {
  STOPPED(10),
  UNKNOWN(5),
  NONE(11),
  DOWN(2),
  UNKNOWN_HEALTH(4),
  DISABLED_HEALTH(7),
  CONCERNING_HEALTH(3),
  BAD_HEALTH(1),
  GOOD_HEALTH(12),
  STARTING(8),
  STOPPING(9),
  HISTORY_NOT_AVAILABLE(6);

  /** Orders statuses from the worst (lowest display order) to the best. */
  public static final Comparator<DisplayStatus> WORST_TO_BEST_DISPLAY_STATUS_COMPARATOR =
      new Comparator<DisplayStatus>() {
        @Override
        public int compare(DisplayStatus a, DisplayStatus b) {
          return Integer.compare(a.displayOrder, b.displayOrder);
        }
      };

  /** Position in a worst-to-best listing, from 1 with no gaps. */
  public final int displayOrder;
  /** The i18n key of the status's label. */
  public final String resourceId;

  DisplayStatus(int displayOrder) {
    this.displayOrder = displayOrder;
    this.resourceId = "label.displayStatus." + name().toLowerCase();
  }

  /**
   * The status of a health summary alone, as for a host or a health test. A missing summary is
   * unknown health.
   */
  public static DisplayStatus create(Summary health) {
    if (health == null) {
      return UNKNOWN_HEALTH;
    }
    switch (health) {
    case GREEN:
      return GOOD_HEALTH;
    case YELLOW:
      return CONCERNING_HEALTH;
    case RED:
      return BAD_HEALTH;
    case DISABLED:
      return DISABLED_HEALTH;
    case HISTORY_NOT_AVAIL:
      return HISTORY_NOT_AVAILABLE;
    case NOT_AVAIL:
    default:
      return UNKNOWN_HEALTH;
    }
  }

  /**
   * The status of a service or a cluster: a running one shows its health, the others their
   * state. Bad health still shows while starting or stopping.
   */
  public static DisplayStatus create(ServiceState state, Summary health) {
    if (state == null) {
      return UNKNOWN;
    }
    switch (state) {
    case RUNNING:
      return create(health);
    case STARTING:
      return health == Summary.RED ? BAD_HEALTH : STARTING;
    case STOPPING:
      return health == Summary.RED ? BAD_HEALTH : STOPPING;
    case STOPPED:
      return STOPPED;
    case NA:
      return NONE;
    case HISTORY_NOT_AVAILABLE:
      return HISTORY_NOT_AVAILABLE;
    case UNKNOWN:
    default:
      return UNKNOWN;
    }
  }

  /**
   * The status of a role. A role that should run but whose process is gone is DOWN, unless it was
   * taken offline or decommissioned, which stops it on purpose.
   */
  public static DisplayStatus create(RoleState state, ProcessState processState,
      CommissionState commissionState, Summary health) {
    if (state == null) {
      return UNKNOWN;
    }
    switch (state) {
    case RUNNING:
    case BUSY:
      if (processState == ProcessState.STOPPED || processState == ProcessState.EXITED
          || processState == ProcessState.FATAL) {
        return commissionState == CommissionState.OFFLINED
            || commissionState == CommissionState.DECOMMISSIONED ? STOPPED : DOWN;
      }
      return create(health);
    case STARTING:
      return health == Summary.RED ? BAD_HEALTH : STARTING;
    case STOPPING:
      return health == Summary.RED ? BAD_HEALTH : STOPPING;
    case STOPPED:
      return STOPPED;
    case NA:
      return NONE;
    case HISTORY_NOT_AVAILABLE:
      return HISTORY_NOT_AVAILABLE;
    case UNKNOWN:
    default:
      return UNKNOWN;
    }
  }
}
