/*
 * Adapts an HBase result scanner to the common ResultScanner, passing along only each row's key.
 */
package com.wellerix.cmf.cdh3client.hbase;

import com.wellerix.cmf.cdhclient.common.hbase.Result;
import com.wellerix.cmf.cdhclient.common.hbase.ResultScanner;

import java.io.IOException;

public class ResultScannerImpl implements ResultScanner {
  private org.apache.hadoop.hbase.client.ResultScanner scanner;
  protected ResultScannerImpl(org.apache.hadoop.hbase.client.ResultScanner scanner) {
    this.scanner = scanner;
  }
  @Override
  public Result next() throws IOException {
    org.apache.hadoop.hbase.client.Result result = scanner.next();
    // A null result marks the end of the scan and passes through as null; otherwise the cells are
    // dropped and only the row key is kept.
    return (result == null) ? null : new Result(result.getRow());
  }
  @Override
  public void close() {
      scanner.close();
  }
}
