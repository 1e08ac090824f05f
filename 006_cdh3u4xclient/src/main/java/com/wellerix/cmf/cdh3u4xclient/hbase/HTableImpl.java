/*
 * Wraps an HBase client HTable as the common HTable. It lists the table's regions as common
 * HRegionInfo values, translates a common Scan into an HBase scan whose scanner is wrapped in
 * ResultScannerImpl, and writes single cells.
 */
package com.wellerix.cmf.cdh3u4xclient.hbase;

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

  private final org.apache.hadoop.hbase.client.HTable htable;

  public HTableImpl(org.apache.hadoop.hbase.client.HTable htable) {
    this.htable = htable;
  }

  @Override
  public void close() throws IOException {
    htable.close();
  }

  @Override
  public List<HRegionInfo> getRegions() throws IOException {
    // Regions are taken from the keys of the region-location map, in that map's key order, and the
    // server locations are dropped.
    final List<HRegionInfo> regions = Lists.newArrayListWithCapacity(htable.getRegionLocations().size());
    for (org.apache.hadoop.hbase.HRegionInfo region : htable.getRegionLocations().navigableKeySet()) {
      regions.add(new HRegionInfo(region.getStartKey(), region.getEndKey(), region.isOffline(), region.getRegionId(), region.getRegionName(), region.getRegionNameAsString(), region.getEncodedName(), region.isSplit()));
    }
    return regions;
  }

  @Override
  public ResultScanner getScanner(Scan scan) throws IOException {
    // Only the start row, stop row, batch size, block caching and key-only flag carry over to the
    // HBase scan.
    org.apache.hadoop.hbase.client.Scan hScan = new org.apache.hadoop.hbase.client.Scan(scan.getStartRow(), scan.getStopRow());
    hScan.setBatch(scan.getBatch());
    hScan.setCacheBlocks(scan.isCacheBlocks());
    if (scan.isKeyOnlyFilter()) {
      // KeyOnlyFilter strips cell values, so the server sends back only keys.
      hScan.setFilter(new KeyOnlyFilter());
    }
    return new ResultScannerImpl(htable.getScanner(hScan));
  }

  @Override
  public void put(byte[] row, byte[] family, byte[] qualifier, byte[] value)
      throws IOException {
    // Each call sends one Put that holds a single cell.
    htable.put(new Put(row).add(family, qualifier, value));
  }

  @Override
  public String getTableNameAsString() throws IOException {
    // The string name is read from the table descriptor, which is why this method can throw, while
    // getTableName returns the name bytes held by the HTable.
    return htable.getTableDescriptor().getNameAsString();
  }

  @Override
  public byte[] getTableName() {
    return htable.getTableName();
  }
}
