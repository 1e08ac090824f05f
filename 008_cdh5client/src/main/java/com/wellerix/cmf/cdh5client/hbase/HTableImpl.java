/*
 * Adapts an HBase table handle to the common HTable class. Region listing, scanning, single-cell
 * puts and name lookups all delegate to the handle, converting HBase types to the common ones.
 * Scanners it creates are wrapped in ResultScannerImpl.
 */
package com.wellerix.cmf.cdh5client.hbase;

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
    List<HRegionInfo> regions = Lists.newArrayListWithCapacity(htable.getRegionLocations().size());

    // Regions come out in the key order of HBase's region-location map; the server each region
    // sits on is dropped.
    for (org.apache.hadoop.hbase.HRegionInfo region : htable.getRegionLocations().navigableKeySet()) {
      regions.add(new HRegionInfo(region.getStartKey(), region.getEndKey(), region.isOffline(), region.getRegionId(), region.getRegionName(), region.getRegionNameAsString(), region.getEncodedName(), region.isSplit()));
    }

    return regions;
  }

  @Override
  public ResultScanner getScanner(Scan scan) throws IOException {
    // Only the start and stop rows, batch size, block caching and the key-only option carry over
    // from the common scan.
    org.apache.hadoop.hbase.client.Scan hScan = new org.apache.hadoop.hbase.client.Scan(scan.getStartRow(), scan.getStopRow());
    hScan.setBatch(scan.getBatch());
    hScan.setCacheBlocks(scan.isCacheBlocks());

    if (scan.isKeyOnlyFilter()) {
      // Cells come back without values; the wrapping scanner keeps only row keys anyway.
      hScan.setFilter(new KeyOnlyFilter());
    }

    return new ResultScannerImpl(htable.getScanner(hScan));
  }

  @Override
  public void put(byte[] row, byte[] family, byte[] qualifier, byte[] value) throws IOException {
    // Writes one cell per call.
    htable.put(new Put(row).add(family, qualifier, value));
  }

  @Override
  public String getTableNameAsString() throws IOException {
    // Reads the table descriptor, unlike getTableName, which returns the name bytes held by the
    // handle.
    return htable.getTableDescriptor().getNameAsString();
  }

  @Override
  public byte[] getTableName() {
    return htable.getTableName();
  }
}
