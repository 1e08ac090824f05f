/*
 * Wraps an HBase client ClusterStatus and presents its servers and per-region load in the common
 * client types. The constructor builds a map from each common ServerName to the HBase ServerName
 * it was copied from. getServers exposes that map's keys, and getRegionsLoad uses the map to turn
 * a caller's ServerName back into the HBase name before asking the status for its load. Lookups
 * therefore rely on the common ServerName's equals and hashCode matching the values built here.
 */
package com.wellerix.cmf.cdh7client.hbase;

import com.wellerix.cmf.cdhclient.common.hbase.ClusterStatus;
import com.wellerix.cmf.cdhclient.common.hbase.RegionLoad;
import com.wellerix.cmf.cdhclient.common.hbase.ServerName;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.hbase.ServerLoad;

/**
 * Implementation of ClusterStatus (corresponding to org.apache.hadoop.hbase.ClusterStatus)
 * for Client Version 7
 */
public class ClusterStatusImpl implements ClusterStatus {

  private final org.apache.hadoop.hbase.ClusterStatus clusterStatus;
  private final Map<com.wellerix.cmf.cdhclient.common.hbase.ServerName, org.apache.hadoop.hbase.ServerName> servernameMap;

  @SuppressWarnings("deprecation")
  public ClusterStatusImpl(org.apache.hadoop.hbase.ClusterStatus clusterStatus) {
    Preconditions.checkNotNull(clusterStatus);
    this.clusterStatus = clusterStatus;
    // Presized to the server count; the map is filled only here and never changed afterwards.
    servernameMap = new HashMap<>(clusterStatus.getServers().size());
    for (org.apache.hadoop.hbase.ServerName hbaseSrvName : clusterStatus.getServers()) {
      ServerName serverName =
        new ServerName(hbaseSrvName.getServerName(), hbaseSrvName.getHostname(), hbaseSrvName.getPort(),
          hbaseSrvName.getStartcode());
      servernameMap.put(serverName, hbaseSrvName);
    }
  }

  @Override
  @SuppressWarnings("deprecation")
  public Collection<RegionLoad> getRegionsLoad(ServerName server) {

    Preconditions.checkNotNull(server);

    // Only a ServerName equal to one returned by getServers maps to an HBase name; any other gives
    // null here, and that null is handed to getLoad unchanged.
    ServerLoad hbaseLoad = clusterStatus.getLoad(servernameMap.get(server));
    ArrayList<RegionLoad> ret = new ArrayList<>(hbaseLoad.getRegionsLoad().size());

    // Entries are keyed by region name bytes; only the values are used, since the name is read
    // again from each RegionLoad. Result order follows the map's iteration order.
    for (Map.Entry<byte[], org.apache.hadoop.hbase.RegionLoad> entry : hbaseLoad.getRegionsLoad().entrySet()) {

      org.apache.hadoop.hbase.RegionLoad hbaseRegionLoad = entry.getValue();

      // Copies six fields; the size figures stay in megabytes as HBase reports them.
      RegionLoad regionLoad =
        new RegionLoad(hbaseRegionLoad.getNameAsString(), hbaseRegionLoad.getStores(),
          hbaseRegionLoad.getStorefiles(), hbaseRegionLoad.getStorefileSizeMB(),
          hbaseRegionLoad.getMemStoreSizeMB(), hbaseRegionLoad.getStorefileIndexSizeMB());
      ret.add(regionLoad);
    }

    return ret;
  }

  @Override
  public Collection<ServerName> getServers() {
    // A read-only view of the key set, so callers cannot add or remove servers from the lookup
    // map.
    return Collections.unmodifiableCollection(servernameMap.keySet());
  }

}
