/*
 * Exposes the cluster's servers and the region load entries of each server.
 */
package com.wellerix.cmf.cdhclient.common.hbase;

import java.util.Collection;

public interface ClusterStatus {
  public Collection<ServerName> getServers();
  public Collection<RegionLoad> getRegionsLoad(ServerName server);
}
