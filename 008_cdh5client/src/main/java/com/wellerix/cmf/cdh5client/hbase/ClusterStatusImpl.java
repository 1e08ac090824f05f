/*
 * Wraps an HBase cluster status snapshot behind the common ClusterStatus interface. The
 * constructor builds one map from common ServerName keys to the HBase server names they were made
 * from. getServers exposes those keys, and getRegionsLoad uses them to find the HBase name again
 * and copy that server's per-region load figures. Nothing is refreshed after construction, so
 * every call reads the same snapshot.
 */
package com.wellerix.cmf.cdh5client.hbase;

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

public class ClusterStatusImpl implements ClusterStatus {

  private final org.apache.hadoop.hbase.ClusterStatus clusterStatus;
  /**
   * Filled only in the constructor; getRegionsLoad expects its argument to equal one of these
   * keys.
   */
  private final Map<ServerName, org.apache.hadoop.hbase.ServerName> servernameMap;

  public ClusterStatusImpl(org.apache.hadoop.hbase.ClusterStatus clusterStatus) {
    Preconditions.checkNotNull(clusterStatus);
    this.clusterStatus = clusterStatus;

    // Create the server name mapping
    servernameMap = new HashMap<ServerName, org.apache.hadoop.hbase.ServerName>(clusterStatus.getServers().size());
    for (org.apache.hadoop.hbase.ServerName hbaseSrvName : clusterStatus.getServers()) {
      ServerName serverName = new ServerName(hbaseSrvName.getServerName(), hbaseSrvName.getHostname(), hbaseSrvName.getPort(), hbaseSrvName.getStartcode());
      servernameMap.put(serverName, hbaseSrvName);
    }

  }

  @Override
  public Collection<RegionLoad> getRegionsLoad(ServerName server) {
    Preconditions.checkNotNull(server);
    // The common name is translated back to the HBase name before the snapshot is asked for load.
    ServerLoad hbaseLoad = clusterStatus.getLoad(servernameMap.get(server));
    ArrayList<RegionLoad> ret = new ArrayList<RegionLoad>(hbaseLoad.getRegionsLoad().size());
    
    // The byte[] map key is not used; the region name comes from the load object itself.
    for (Map.Entry<byte[], org.apache.hadoop.hbase.RegionLoad> entry : hbaseLoad.getRegionsLoad().entrySet()) {
      org.apache.hadoop.hbase.RegionLoad hbaseRegionLoad = entry.getValue();
      RegionLoad regionLoad = new RegionLoad(hbaseRegionLoad.getNameAsString(),
              hbaseRegionLoad.getStores(), hbaseRegionLoad.getStorefiles(), hbaseRegionLoad.getStorefileSizeMB(),
              hbaseRegionLoad.getMemStoreSizeMB(), hbaseRegionLoad.getStorefileIndexSizeMB());
      ret.add(regionLoad);
    }
    return ret;
  }

  @Override
  public Collection<ServerName> getServers() {
    return Collections.unmodifiableCollection(servernameMap.keySet());
  }
}
