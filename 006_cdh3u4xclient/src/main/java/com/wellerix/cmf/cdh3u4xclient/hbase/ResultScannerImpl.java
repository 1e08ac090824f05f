/*
 * Adapts an HBase result scanner to the common interface, and each result it returns carries only
 * the row key.
 */
package com.wellerix.cmf.cdh3u4xclient.hbase;

import com.wellerix.cmf.cdhclient.common.hbase.Result;
import com.wellerix.cmf.cdhclient.common.hbase.ResultScanner;

import java.io.IOException;

public class ResultScannerImpl implements ResultScanner {

  private final org.apache.hadoop.hbase.client.ResultScanner scanner;

  protected ResultScannerImpl(org.apache.hadoop.hbase.client.ResultScanner scanner) {
    this.scanner = scanner;
  }

  @Override
  public Result next() throws IOException {
    final org.apache.hadoop.hbase.client.Result result = scanner.next();
    // A null from HBase means the scan is finished and is passed through as null; otherwise only
    // the row key is kept.
    return result == null ? null : new Result(result.getRow());
  }

  @Override
  public void close() {
    scanner.close();
  }

}
