package com.wellerix.cmf.cdh3u4xclient.hbase;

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

/**
 * Adapts an HBase ClusterStatus to the common ClusterStatus interface, keeping the HBase server
 * names needed for load lookups.
 */
public class ClusterStatusImpl implements ClusterStatus {

  private final org.apache.hadoop.hbase.ClusterStatus clusterStatus;

  private final Map<ServerName, org.apache.hadoop.hbase.ServerName> servernameMap;

  /**
   *
   * @param clusterStatus this must not be null
   */
  public ClusterStatusImpl(org.apache.hadoop.hbase.ClusterStatus clusterStatus) {
    Preconditions.checkNotNull(clusterStatus);
    this.clusterStatus = clusterStatus;
    // The HBase ClusterStatus has a list of HBase ServerName instances. We need
    // to maintain a mapping between HBase ServerName instances and the CDH
    // ServerName wrappers for one reason. HServerLoad, which is retrievable
    // from the ClusterStatus, requires an HBase ServerName for lookup, rather
    // than a string or other identifier. Additionally, since these instances
    // are represented as keys in the HServerLoad map, they need to have
    // consistent implementations of hashCode() and equals(). So, in oder to
    // provide an easy implementation of getRegionsLoad(), we use a map to track
    // this association. Notes: 1) this requires that the initialization of
    // this implementation of ClusterStatus happens on the same pass in which
    // the HServerLoad is requested which isn't guaranteed by the interface.
    // It's generally true, it's just not spec'ed. If this becomes a problem,
    // we can always get clever and write some mapping lookup and ser/de with
    // custom implementations of the servername. 2) In practice, this will only
    // track a small number of instances; specifically, the number of region
    // servers in the cluster.
    servernameMap = new HashMap<ServerName, org.apache.hadoop.hbase.ServerName>(clusterStatus.getServers().size());
    for (org.apache.hadoop.hbase.ServerName hbaseSrvName : clusterStatus.getServers()) {
      // The wrapper copies name, hostname, port and start code, so two servers on the same host
      // and port with different start codes stay distinct keys.
      ServerName serverName = new ServerName(hbaseSrvName.getServerName(), hbaseSrvName.getHostname(), hbaseSrvName.getPort(), hbaseSrvName.getStartcode());
      servernameMap.put(serverName, hbaseSrvName);
    }
  }

  @Override
  public Collection<RegionLoad> getRegionsLoad(ServerName server) {
    Preconditions.checkNotNull(server);
    // Lookup works only for ServerName wrappers equal to ones built in the constructor; an unknown
    // server gives a null key for getLoad.
    HServerLoad hbaseLoad = clusterStatus.getLoad(servernameMap.get(server));
    ArrayList<RegionLoad> ret = new ArrayList<RegionLoad>(hbaseLoad.getRegionsLoad().size());
    // Only the values are copied; the byte[] region-name keys are dropped because the name string
    // is taken from each RegionLoad.
    for (Map.Entry<byte[], HServerLoad.RegionLoad> entry : hbaseLoad.getRegionsLoad().entrySet()) {
      HServerLoad.RegionLoad hbaseRegionLoad = entry.getValue();
      com.wellerix.cmf.cdhclient.common.hbase.RegionLoad regionLoad = new com.wellerix.cmf.cdhclient.common.hbase.RegionLoad(hbaseRegionLoad.getNameAsString(), hbaseRegionLoad.getStores(), hbaseRegionLoad.getStorefiles(), hbaseRegionLoad.getStorefileSizeMB(), hbaseRegionLoad.getMemStoreSizeMB(), hbaseRegionLoad.getStorefileIndexSizeMB());
      ret.add(regionLoad);
    }
    return ret;
  }

  @Override
  public Collection<ServerName> getServers() {
    // Read-only view of the map keys; callers cannot add or remove servers, and the order follows
    // the HashMap, not the HBase list.
    return Collections.unmodifiableCollection(servernameMap.keySet());
  }

}
