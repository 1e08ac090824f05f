/*
 * Adapts an HBase Table to the common HTable type: scans, single-cell puts, table name lookups and
 * region listing. The Connection is kept only so getRegions can open a short-lived Admin. close
 * closes only the Table and leaves the Connection open.
 */
package com.wellerix.cmf.cdh7client.hbase;

import com.wellerix.cmf.cdhclient.common.hbase.HRegionInfo;
import com.wellerix.cmf.cdhclient.common.hbase.HTable;
import com.wellerix.cmf.cdhclient.common.hbase.ResultScanner;
import com.wellerix.cmf.cdhclient.common.hbase.Scan;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.KeyOnlyFilter;

/**
 * Implementation of HTable (corresponding to org.apache.hadoop.hbase.client.HTable)
 * for Client Version 7
 */
public class HTableImpl extends HTable {

  private Table htable;
  private Connection connection;

  public HTableImpl(Table htable, Connection connection) {
    this.htable = htable;
    this.connection = connection;
  }

  @Override
  public void close() throws IOException {
    htable.close();
  }

  @Override
  public List<HRegionInfo> getRegions() throws IOException {

    // An Admin is opened for this call and closed once the regions are read.
    List<org.apache.hadoop.hbase.HRegionInfo> regionInfos;
    try (Admin admin = connection.getAdmin()) {
      regionInfos = admin.getTableRegions(htable.getName());
    }
    // By here the Admin is already closed; only the copied region list is used from this point.
    List<HRegionInfo> regions = Lists.newArrayListWithCapacity(regionInfos.size());

    for (org.apache.hadoop.hbase.HRegionInfo region : regionInfos) {
      regions.add(new HRegionInfo(region.getStartKey(), region.getEndKey(), region.isOffline(),
          region.getRegionId(), region.getRegionName(), region.getRegionNameAsString(),
          region.getEncodedName(), region.isSplit()));
    }
    return regions;
  }

  @Override
  public ResultScanner getScanner(Scan scan) throws IOException {

    // The stop row is exclusive in an HBase scan, so the row equal to it is not returned.
    org.apache.hadoop.hbase.client.Scan hScan = new org.apache.hadoop.hbase.client.Scan(scan.getStartRow(), scan.getStopRow());
    // Batch caps how many cells one Result may carry for a wide row.
    hScan.setBatch(scan.getBatch());
    hScan.setCacheBlocks(scan.isCacheBlocks());
    // KeyOnlyFilter strips cell values, which is enough because ResultScannerImpl passes on only
    // the row key.
    if (scan.isKeyOnlyFilter()) {
      hScan.setFilter(new KeyOnlyFilter());
    }
    return new ResultScannerImpl(htable.getScanner(hScan));
  }

  @Override
  @SuppressWarnings("deprecation")
  public void put(byte[] row, byte[] family, byte[] qualifier, byte[] value)
      throws IOException {
    // addImmutable uses the given arrays without copying them, so callers should not change them
    // until put returns.
    htable.put(new Put(row).addImmutable(family, qualifier, value));
  }

  @Override
  public String getTableNameAsString() throws IOException {
    // Reads the descriptor through the Table, while getTableName takes the name the Table already
    // holds.
    return htable.getTableDescriptor().getNameAsString();
  }

  @Override
  public byte[] getTableName() {
    return htable.getName().getName();
  }

}
