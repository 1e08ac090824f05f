/*
 * Lists the regions online on one region server through an Admin, for a server given in the common
 * ServerName type. Both the admin and the address must be non-null at construction. Each call
 * rebuilds the HBase ServerName from host, port and start code, and copies each HRegionInfo into
 * the common type.
 */
package com.wellerix.cmf.cdh7client.hbase;

import com.wellerix.cmf.cdhclient.common.hbase.HRegionInfo;
import com.wellerix.cmf.cdhclient.common.hbase.HRegionInterface;
import com.wellerix.cmf.cdhclient.common.hbase.ServerName;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.client.Admin;

/**
 * Implementation of HRegionInterface, backed by an Admin
 * for Client Version 7
 */
public class HRegionInterfaceImpl implements HRegionInterface {

  private final Admin admin;
  private final ServerName addr;

  public HRegionInterfaceImpl(Admin admin, ServerName addr) {
    this.admin = Preconditions.checkNotNull(admin);
    this.addr = Preconditions.checkNotNull(addr);
  }

  @Override
  @SuppressWarnings("deprecation")
  public List<HRegionInfo> getOnlineRegions() throws IOException {

    // The start code is part of the HBase server name, so a server restarted with a new start code
    // no longer matches this address.
    List<org.apache.hadoop.hbase.HRegionInfo> hbaseOnlineRegions =
      admin.getOnlineRegions(org.apache.hadoop.hbase.ServerName.valueOf(addr.getHostname(),
        addr.getPort(), addr.getStartcode()));
    List<HRegionInfo> ret = new ArrayList<>(hbaseOnlineRegions.size());
    for (org.apache.hadoop.hbase.HRegionInfo hbaseInfo : hbaseOnlineRegions) {
      // Copies eight fields, including both byte and string forms of the region name.
      HRegionInfo info =
        new HRegionInfo(hbaseInfo.getStartKey(), hbaseInfo.getEndKey(), hbaseInfo.isOffline(),
          hbaseInfo.getRegionId(), hbaseInfo.getRegionName(), hbaseInfo.getRegionNameAsString(),
          hbaseInfo.getEncodedName(), hbaseInfo.isSplit());

      ret.add(info);
    }
    return ret;
  }
}
