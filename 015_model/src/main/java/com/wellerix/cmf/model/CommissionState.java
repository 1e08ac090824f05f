package com.wellerix.cmf.model;

/**
 * The commission state of a host or role. The first three follow the decommission counter (0, 1,
 * 2); the ordinal is sent to the UI and the agents, so constants are only ever appended.
 */
public enum CommissionState {
  COMMISSIONED,
  DECOMMISSIONING,
  DECOMMISSIONED,
  UNKNOWN,
  OFFLINING,
  OFFLINED;

  /**
   * Throws ArrayIndexOutOfBoundsException for an ordinal out of range.
   */
  public static CommissionState getByOrdinal(int ordinal) {
    return values()[ordinal];
  }
}
