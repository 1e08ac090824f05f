/*
 * Mutable scan settings: start and stop rows, batch size, a block-caching flag and a key-only
 * flag, each read back through a plain getter.
 */
package com.wellerix.cmf.cdhclient.common.hbase;

public class Scan {
  private byte[] startRow;
  private byte[] stopRow;
  private int batch;
  private boolean cacheBlocks;
  private boolean keyOnlyFilter;

  /**
   * Leaves both rows null, batch at 0 and both flags false, which are the Java field defaults.
   */
  public Scan() {
  }

  /**
   * Stores the given arrays without copying them, so later changes the caller makes to them show
   * through getStartRow and getStopRow.
   */
  public Scan(byte[] startRow, byte[] stopRow) {
    this.startRow = startRow;
    this.stopRow = stopRow;
  }

  public byte[] getStartRow() {
    return startRow;
  }

  public void setStartRow(byte[] startRow) {
    this.startRow = startRow;
  }

  public byte[] getStopRow() {
    return stopRow;
  }

  public void setStopRow(byte[] stopRow) {
    this.stopRow = stopRow;
  }

  public int getBatch() {
    return batch;
  }

  public void setBatch(int batch) {
    this.batch = batch;
  }

  public boolean isCacheBlocks() {
    return cacheBlocks;
  }

  public void setCacheBlocks(boolean cacheBlocks) {
    this.cacheBlocks = cacheBlocks;
  }

  public boolean isKeyOnlyFilter() {
    return keyOnlyFilter;
  }

  public void setKeyOnlyFilter(boolean keyOnlyFilter) {
    this.keyOnlyFilter = keyOnlyFilter;
  }
}
