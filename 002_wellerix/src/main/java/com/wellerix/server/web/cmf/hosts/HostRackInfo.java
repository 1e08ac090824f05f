package com.wellerix.server.web.cmf.hosts;

import com.wellerix.cmf.model.DbHost;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Encapsulates the host rack related info for the API presentation.
 */
public class HostRackInfo {

  @JsonProperty
  private final String rackId;

  @JsonProperty
  private final String hostName;

  @JsonProperty
  private final Long id;

  /**
   * Uses the host's display name, not its internal name.
   */
  public HostRackInfo(DbHost host) {
    rackId = host.getRackId();
    hostName = host.getDisplayName();
    id = host.getId();
  }

}
