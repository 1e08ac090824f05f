package com.wellerix.cmf.cdhclient.common.mapred;

import java.io.IOException;

/**
 * Asks a JobTracker running in HA mode for its HA state.
 */
public interface HAJobTrackerClient {

  /**
   * The HA states a JobTracker reports, by the names of the Hadoop HA protocol.
   */
  public enum HAServiceState {
    INITIALIZING, ACTIVE, STANDBY, STOPPING
  }

  HAServiceState getHaServiceState() throws IOException;
}
