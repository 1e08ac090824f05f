package com.wellerix.cmon.kaiser.hbase;

/**
 * The status of an HBase master: the active one or a backup. Reported by its int value; its label
 * is looked up under
 * "label.masterRoleStatus." and the lower-cased name.
 */
public enum MasterRoleStatus {
  UNKNOWN(0),
  ACTIVE(1),
  BACKUP(2),
  NOT_RUNNING(3);

  public final int value;
  public final String resourceId;

  MasterRoleStatus(int value) {
    this.value = value;
    this.resourceId = "label.masterRoleStatus." + name().toLowerCase();
  }

  /** The state of an int value; UNKNOWN for values that no state has. */
  public static MasterRoleStatus safeFromInt(int value) {
    for (MasterRoleStatus s : values()) {
      if (s.value == value) {
        return s;
      }
    }
    return UNKNOWN;
  }
}
