package com.wellerix.cmf.protocol.firehose.status;

import com.wellerix.cmon.firehose.nozzle.AvroResourceManagerStatus;
import com.wellerix.cmon.kaiser.yarn.ResourceManagerHAState;

/**
 * The status of a YARN ResourceManager, with its HA state.
 */
public class ResourceManagerStatus extends RoleStatus {

  public ResourceManagerStatus(AvroResourceManagerStatus record) {
    super(record);
  }

  /** A status of unknown health, state and HA state. */
  public static ResourceManagerStatus createUnknownResourceManagerStatus() {
    return new ResourceManagerStatus(unknown(new AvroResourceManagerStatus()));
  }

  public ResourceManagerHAState getHAState() {
    return ResourceManagerHAState.safeFromInt((Integer) get("haState"));
  }
}
