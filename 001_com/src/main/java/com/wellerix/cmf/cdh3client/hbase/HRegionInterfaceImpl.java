/*
 * Wraps a CDH3 region server RPC handle and converts its online regions into the common
 * HRegionInfo type, one by one and in the order returned. Each copy carries the start and end
 * keys, the offline and split flags, the region id and the three name forms.
 */
package com.wellerix.cmf.cdh3client.hbase;

import com.wellerix.cmf.cdhclient.common.hbase.HRegionInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HRegionInterfaceImpl implements HRegionInterface{
  
  private final org.apache.hadoop.hbase.ipc.HRegionInterface hregion;
  
  
  
  public HRegionInterfaceImpl(org.apache.hadoop.hbase.ipc.HRegionInterface hRegionConnection) {
    this.hregion=hRegionConnection;
  }



  @Override
  public List<com.wellerix.cmf.cdhclient.common.hbase.HRegionInfo> getOnlineRegions() throws IOException {
     List<org.apache.hadoop.hbase.HRegionInfo> hbaseOnlineRegions = hregion.getOnlineRegions();
    // Sized to the HBase list so the copy needs no resizing; an empty list from the server gives
    // an empty result.
    List<com.wellerix.cmf.cdhclient.common.hbase.HRegionInfo> ret = new ArrayList<com.wellerix.cmf.cdhclient.common.hbase.HRegionInfo>(hbaseOnlineRegions.size());
    
    for (org.apache.hadoop.hbase.HRegionInfo hbaseInfo : hbaseOnlineRegions) {
      com.wellerix.cmf.cdhclient.common.hbase.HRegionInfo info = new com.wellerix.cmf.cdhclient.common.hbase.HRegionInfo(hbaseInfo.getStartKey(),
          hbaseInfo.getEndKey(), hbaseInfo.isOffline(), hbaseInfo.getRegionId(),
          hbaseInfo.getRegionName(), hbaseInfo.getRegionNameAsString(), hbaseInfo.getEncodedName(),
          hbaseInfo.isSplit()
          );
      ret.add(info);
    }
    return ret;
  }

}
