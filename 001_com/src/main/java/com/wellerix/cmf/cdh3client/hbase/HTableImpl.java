/*
 * Wraps a CDH3 HBase table handle behind the common HTable type. It translates region info into
 * the common HRegionInfo type, common Scan settings into an HBase Scan, and single-cell puts into
 * an HBase Put. Scanners are returned wrapped in ResultScannerImpl.
 */
package com.wellerix.cmf.cdh3client.hbase;

import com.wellerix.cmf.cdhclient.common.hbase.HRegionInfo;
import com.wellerix.cmf.cdhclient.common.hbase.HTable;
import com.wellerix.cmf.cdhclient.common.hbase.ResultScanner;
import com.wellerix.cmf.cdhclient.common.hbase.Scan;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.filter.KeyOnlyFilter;

public class HTableImpl extends HTable {

  private org.apache.hadoop.hbase.client.HTable htable;

  public HTableImpl(org.apache.hadoop.hbase.client.HTable htable) {
    this.htable = htable;
  }

  @Override
  public void close() throws IOException {
    htable.close();
  }

  @Override
  public List<HRegionInfo> getRegions() throws IOException {
    List<HRegionInfo> regions = Lists.newArrayListWithCapacity(htable.getRegionsInfo().size());
    // Regions come from the key set of the map that getRegionsInfo returns, so they follow that
    // map's order.
    for (org.apache.hadoop.hbase.HRegionInfo region : htable.getRegionsInfo().keySet()) {
      regions.add(new HRegionInfo(region.getStartKey(), region.getEndKey(), region.isOffline(),
          region.getRegionId(), region.getRegionName(), region.getRegionNameAsString(),
          region.getEncodedName(), region.isSplit()));
    }
    return regions;
  }

  @Override
  public ResultScanner getScanner(Scan scan) throws IOException {
    // Only the start row, stop row, batch, block caching and key-only flag are carried over; no
    // other setting of the common Scan reaches HBase.
    org.apache.hadoop.hbase.client.Scan hScan = new org.apache.hadoop.hbase.client.Scan(scan.getStartRow(), scan.getStopRow());
    hScan.setBatch(scan.getBatch());
    hScan.setCacheBlocks(scan.isCacheBlocks());
    if (scan.isKeyOnlyFilter()){
      hScan.setFilter(new KeyOnlyFilter());
    }
    return new ResultScannerImpl(htable.getScanner(hScan));
  }

  @Override
  public void put(byte[] row, byte[] family, byte[] qualifier, byte[] value)
      throws IOException {
    // Each call writes exactly one cell: row, family, qualifier and value.
    htable.put(new Put(row).add(family, qualifier, value));
  }

  @Override
  public String getTableNameAsString() throws IOException {
    return htable.getTableDescriptor().getNameAsString();
  }

  @Override
  public byte[] getTableName() {
    return htable.getTableName();
  }
}
