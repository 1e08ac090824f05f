/*
 * Wraps an HBase ResultScanner and passes each row on as a common Result that carries only the row
 * key; cell data is not copied.
 */
package com.wellerix.cmf.cdh7client.hbase;

import com.wellerix.cmf.cdhclient.common.hbase.Result;
import com.wellerix.cmf.cdhclient.common.hbase.ResultScanner;

import java.io.IOException;

/**
 * Implementation of ResultScanner (corresponding to org.apache.hadoop.hbase.client.ResultScanner)
 * for Client Version 7
 */
public class ResultScannerImpl implements ResultScanner {

  private org.apache.hadoop.hbase.client.ResultScanner scanner;

  protected ResultScannerImpl(org.apache.hadoop.hbase.client.ResultScanner scanner) {
    this.scanner = scanner;
  }

  @Override
  public Result next() throws IOException {
    org.apache.hadoop.hbase.client.Result result = scanner.next();
    // Null at the end of the scan is passed through, so callers loop until next returns null.
    return result == null ? null : new Result(result.getRow());
  }

  @Override
  public void close() {
    scanner.close();
  }

}
