/*
 * Pairs a peer with one of its clusters and carries that cluster's health and services. Health
 * starts as DISABLED and services as null until the setters are called. The setters accept null.
 */
package com.wellerix.cmf.aggregator;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiCmPeer;
import com.wellerix.api.model.ApiHealthSummary;
import com.wellerix.api.model.ApiService;

import java.util.Collection;
import java.util.Map;

public class PeerClusterInfo {

  private final ApiCmPeer peerInfo;
  private final ApiCluster cluster;
  private ApiHealthSummary health = ApiHealthSummary.DISABLED;
  private Map<String, Collection<ApiService>> services;

  public PeerClusterInfo(ApiCmPeer peerInfo, ApiCluster cluster) {
    this.peerInfo = peerInfo;
    this.cluster = cluster;
  }

  public ApiCmPeer getPeerInfo() {
    return peerInfo;
  }

  public ApiCluster getCluster() {
    return cluster;
  }

  public Map<String, Collection<ApiService>> getServices() {
    return services;
  }

  public void setServices(
      Map<String, Collection<ApiService>> services) {
    this.services = services;
  }

  public ApiHealthSummary getHealth() {
    return health;
  }

  public void setHealth(ApiHealthSummary health) {
    this.health = health;
  }
}
