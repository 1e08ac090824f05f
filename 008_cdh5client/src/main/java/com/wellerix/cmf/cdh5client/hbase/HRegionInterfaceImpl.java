/*
 * Lists the regions online on one region server through an HBase admin, copying each HBase region
 * info into the common HRegionInfo type.
 */
package com.wellerix.cmf.cdh5client.hbase;

import com.wellerix.cmf.cdhclient.common.hbase.HRegionInfo;
import com.wellerix.cmf.cdhclient.common.hbase.HRegionInterface;
import com.wellerix.cmf.cdhclient.common.hbase.ServerName;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.client.HBaseAdmin;

public class HRegionInterfaceImpl implements HRegionInterface {

  private final HBaseAdmin admin;
  private final ServerName addr;


  public HRegionInterfaceImpl(HBaseAdmin admin, ServerName addr) {
    Preconditions.checkNotNull(admin);
    Preconditions.checkNotNull(addr);
    this.admin = admin;
    this.addr = addr;
  }

  @Override
  public List<HRegionInfo> getOnlineRegions() throws IOException {
    // An HBase server name is rebuilt from the stored host, port and start code; each call asks
    // the cluster again, and nothing is cached.
    List<org.apache.hadoop.hbase.HRegionInfo> hbaseOnlineRegions = admin.getOnlineRegions(org.apache.hadoop.hbase.ServerName.valueOf(addr.getHostname(), addr.getPort(), addr.getStartcode()));
    List<HRegionInfo> ret = new ArrayList<HRegionInfo>(hbaseOnlineRegions.size());
    
    for (org.apache.hadoop.hbase.HRegionInfo hbaseInfo : hbaseOnlineRegions) {
      // Keys, region id, names and the offline and split flags are copied field by field into the
      // common type.
      HRegionInfo info = new HRegionInfo(hbaseInfo.getStartKey(), hbaseInfo.getEndKey(), hbaseInfo.isOffline(), hbaseInfo.getRegionId(), hbaseInfo.getRegionName(), hbaseInfo.getRegionNameAsString(), hbaseInfo.getEncodedName(), hbaseInfo.isSplit());
      ret.add(info);
    }
    return ret;
  }
}
