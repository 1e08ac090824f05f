package com.wellerix.cmf.protocol.firehose.status;

/**
 * A role of which one instance is active at a time and the others stand by to take over.
 */
public interface SingleMasterHighlyAvailableRole {

  /** Whether an instance is the active one. */
  enum ActiveStatus {
    ACTIVE,
    STANDBY,
    STOPPED,
    UNKNOWN
  }

  ActiveStatus getActiveStatus();
}
