package com.wellerix.cmf.cdh3u4xclient.hbase;

import com.wellerix.cmf.cdhclient.common.hbase.HRegionInfo;
import com.wellerix.cmf.cdhclient.common.hbase.HRegionInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This implementation wraps HBase's HRegionInterface and transforms the
 * HBase classes into CDH types.
 */
public class HRegionInterfaceImpl implements HRegionInterface {

  /**
   * Adapter over HBase HRegionInterface; the constructor does not check for null.
   */
  private final org.apache.hadoop.hbase.ipc.HRegionInterface hregion;

  /**
   *
   * @param hRegionConnection this must not be null
   */
  public HRegionInterfaceImpl(org.apache.hadoop.hbase.ipc.HRegionInterface hRegionConnection) {
    this.hregion = hRegionConnection;
  }

  @Override
  public List<HRegionInfo> getOnlineRegions() throws IOException {
    // invoke the HRegionInterface method
    List<org.apache.hadoop.hbase.HRegionInfo> hbaseOnlineRegions = hregion.getOnlineRegions();

    // transform into an List of HRegionInfo
    List<HRegionInfo> ret = new ArrayList<HRegionInfo>(hbaseOnlineRegions.size());
    // Copies each HBase HRegionInfo into the common type field by field, keeping the order
    // returned by the region server.
    for (org.apache.hadoop.hbase.HRegionInfo hbaseInfo : hbaseOnlineRegions) {
      HRegionInfo info = new HRegionInfo(hbaseInfo.getStartKey(), hbaseInfo.getEndKey(), hbaseInfo.isOffline(), hbaseInfo.getRegionId(), hbaseInfo.getRegionName(), hbaseInfo.getRegionNameAsString(), hbaseInfo.getEncodedName(), hbaseInfo.isSplit());
      ret.add(info);
    }
    return ret;
  }
}
