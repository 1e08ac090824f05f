package com.wellerix.cmf.cdhclient.common.hbase;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

/**
 * Table handle; close it to release its resources.
 */
public abstract class HTable implements Closeable {

  /** Returned when the table name cannot be determined */
  public static final String TABLE_NAME_UNKNOWN = "__CM_UNKNOWN_TABLE_NAME__";

  public abstract List<HRegionInfo> getRegions() throws IOException;

  public abstract ResultScanner getScanner(Scan scan) throws IOException;

  public abstract void put(byte[] row, byte[] family, byte[] column, byte[] value)
      throws IOException;

  public abstract String getTableNameAsString() throws IOException;

  /** Get table name as a byte array */
  public abstract byte[] getTableName() throws IOException;

  /** Does not throw exceptions */
  public String safeGetTableName() {
    try {
      return getTableNameAsString();
    } catch (Exception ex) {
      return TABLE_NAME_UNKNOWN;
    }
  }
}
