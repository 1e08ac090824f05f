/*
 * Snapshots an HBase cluster status into a map from the common ServerName type to each live
 * server's load, and builds that map once in the constructor. getServers exposes the map's key set
 * read-only. getRegionsLoad converts one server's per-region load entries into the common
 * RegionLoad type on each call.
 */
package com.wellerix.cmf.cdh3client.hbase;

import com.wellerix.cmf.cdhclient.common.hbase.ClusterStatus;
import com.wellerix.cmf.cdhclient.common.hbase.RegionLoad;
import com.wellerix.cmf.cdhclient.common.hbase.ServerName;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.hbase.HServerLoad;

public class ClusterStatusImpl implements ClusterStatus {
  
  /**
   * Each key carries the name, hostname, port and start code, so a lookup needs an equal
   * ServerName, such as one taken from getServers.
   */
  private final Map<ServerName, HServerLoad> serversLoad;
  
  public ClusterStatusImpl(org.apache.hadoop.hbase.ClusterStatus clusterStatus) {
    Preconditions.checkNotNull(clusterStatus);
    serversLoad = new HashMap<ServerName, HServerLoad>();
    // The HBase client reports each live server by name and hands out its load by that name.
    for (org.apache.hadoop.hbase.ServerName info : clusterStatus.getServers()) {
      ServerName serverName = new ServerName(info.getServerName(),
          info.getHostname(), info.getPort(), info.getStartcode());
      serversLoad.put(serverName, clusterStatus.getLoad(info));
    }
  }  
  
  @Override
  public Collection<RegionLoad> getRegionsLoad(ServerName server) {
    Preconditions.checkNotNull(server);
    // The server must be a key of the map: for any other name, get yields null and the dereference
    // throws.
    Collection<HServerLoad.RegionLoad> regionsLoad = serversLoad.get(server).getRegionsLoad().values();
    ArrayList<RegionLoad> ret = new ArrayList<RegionLoad>(regionsLoad.size());
    for (HServerLoad.RegionLoad hbaseLoad : regionsLoad) {
      RegionLoad regionLoad = new RegionLoad(hbaseLoad.getNameAsString(), hbaseLoad
          .getStores(), hbaseLoad.getStorefiles(), hbaseLoad.getStorefileSizeMB(),
          hbaseLoad.getMemStoreSizeMB(), hbaseLoad.getStorefileIndexSizeMB());
      ret.add(regionLoad);
    }
    return ret;
  }

  @Override
  public Collection<ServerName> getServers() {
    return Collections.unmodifiableCollection(serversLoad.keySet());
  }
  
}
