/*
 * Holds only a row key. getRow returns the stored array itself, not a copy.
 */
package com.wellerix.cmf.cdhclient.common.hbase;

public class Result {
  private byte[] row;

  public Result(byte[] row) {
    this.row = row;
  }

  public byte[] getRow() {
    return row;
  }
}
