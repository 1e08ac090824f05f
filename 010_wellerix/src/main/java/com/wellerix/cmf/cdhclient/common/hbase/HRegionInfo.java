package com.wellerix.cmf.cdhclient.common.hbase;

/**
 * Region metadata; the byte-array getters return copies, so callers cannot change the stored keys
 * or name.
 */
public class HRegionInfo {

  private final byte[] endKey;

  private final boolean offline;

  private final long regionId;

  private final byte[] regionName;

  private final String regionNameStr;

  private final boolean split;

  private String encodedRegionName;

  private byte[] startKey;

  public HRegionInfo(byte[] startKey, byte[] endKey, boolean offline,
      long regionId, byte[] regionName, String regionNameStr,
      String encodedRegionName, boolean split) {
    this.startKey = startKey;
    this.endKey = endKey;
    this.offline = offline;
    this.regionId = regionId;
    this.regionName = regionName;
    // intern() makes both name strings non-null preconditions and lets many regions share one copy
    // of each name.
    this.regionNameStr = regionNameStr.intern();
    this.encodedRegionName = encodedRegionName.intern();
    this.split = split;
  }

  /**
   * Returns the startKey
   *
   * @return startKey
   */
  public byte[] getStartKey() {
    // Cloning fails with NullPointerException when startKey was set to null.
    return startKey.clone();
  }

  /**
   * Sets the startKey
   *
   * @param startKey
   */
  public void setStartKey(byte[] startKey) {
    // The array is stored without a copy, so the caller's later changes to it show through.
    this.startKey = startKey;
  }

  /**
   * Returns endKey
   *
   * @return endKey
   */
  public byte[] getEndKey() {
    return endKey.clone();
  }

  /**
   * Returns offline
   *
   * @return offline
   */
  public boolean isOffline() {
    return offline;
  }

  /**
   * Returns regionId
   *
   * @return regionId
   */
  public long getRegionId() {
    return regionId;
  }

  /**
   * Returns regionName
   *
   * @return regionName
   */
  public byte[] getRegionName() {
    return regionName.clone();
  }

  /**
   * Returns regionNameStr
   *
   * @return regionNameStr
   */
  public String getRegionNameStr() {
    return regionNameStr;
  }

  /**
   * Returns encodedRegionName
   *
   * @return encodedRegionName
   */
  public String getEncodedRegionName() {
    return encodedRegionName;
  }

  /**
   * Returns split
   *
   * @return split
   */
  public boolean isSplit() {
    return split;
  }

}
