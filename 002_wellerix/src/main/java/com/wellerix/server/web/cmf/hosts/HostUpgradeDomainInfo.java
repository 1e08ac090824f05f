package com.wellerix.server.web.cmf.hosts;

import com.wellerix.cmf.model.DbHost;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Encapsulates the host upgrade domain related info for the API presentation.
 */
public class HostUpgradeDomainInfo {

  /**
   * The name of the upgrade domain.
   */
  @JsonProperty
  private final String upgradeDomain;

  /**
   * The name of the host belonging to this upgrade domain.
   */
  @JsonProperty
  private final String hostName;

  /**
   * The unique ID of the host belonging to this upgrade domain.
   */
  @JsonProperty
  private final String hostId;

  /**
   * Pairs the host's display name and hostId with the given domain name, which is stored
   * unchanged.
   */
  public HostUpgradeDomainInfo(DbHost host, String upgradeDomain) {
    this.upgradeDomain = upgradeDomain;
    hostName = host.getDisplayName();
    hostId = host.getHostId();
  }
}
