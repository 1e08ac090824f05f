package com.wellerix.cmf.model;

import com.google.common.base.Preconditions;

/**
 * Reads the commission state from a decommission counter and guards its transitions.
 */
public class CommissionStateUtils {

  /** The stored counts of a role being taken offline and of one that is offline. */
  public static final long OFFLINING_COUNT = 3;
  public static final long OFFLINED_COUNT = 4;

  private CommissionStateUtils() {
  }

  /**
   * 0 is commissioned, 1 decommissioning and 2 (the second increment) decommissioned; any other
   * count is unknown.
   */
  public static CommissionState getCommissionState(long decommissionCount) {
    if (decommissionCount == 0) {
      return CommissionState.COMMISSIONED;
    } else if (decommissionCount == 1) {
      return CommissionState.DECOMMISSIONING;
    } else if (decommissionCount == 2) {
      return CommissionState.DECOMMISSIONED;
    } else if (decommissionCount == OFFLINING_COUNT) {
      return CommissionState.OFFLINING;
    } else if (decommissionCount == OFFLINED_COUNT) {
      return CommissionState.OFFLINED;
    }
    return CommissionState.UNKNOWN;
  }

  /**
   * Decommissioning starts only from commissioned and finishes only from decommissioning; any
   * state may be recommissioned. Other moves throw IllegalStateException.
   */
  public static void checkBeforeTransition(Decommissionable entity,
      CommissionState target) {
    CommissionState current = entity.getCommissionState();
    switch (target) {
    case DECOMMISSIONING:
      Preconditions.checkState(current == CommissionState.COMMISSIONED,
          "Cannot start decommissioning %s from state %s", entity, current);
      break;
    case DECOMMISSIONED:
      Preconditions.checkState(current == CommissionState.DECOMMISSIONING,
          "Cannot finish decommissioning %s from state %s", entity, current);
      break;
    case OFFLINING:
      Preconditions.checkState(current == CommissionState.COMMISSIONED,
          "Cannot start offlining %s from state %s", entity, current);
      break;
    case OFFLINED:
      Preconditions.checkState(current == CommissionState.OFFLINING,
          "Cannot finish offlining %s from state %s", entity, current);
      break;
    case COMMISSIONED:
      break;
    default:
      throw new IllegalStateException("Unsupported transition to " + target);
    }
  }
}
