package com.wellerix.cmf.cdhclient.common.hdfs;

/**
 * Read-only view of a permission, exposing only its packed bit form.
 */
public interface FsPermission {

  /**
   * Returns this permission bits as a short value.
   *
   * @return short
   */
  public short toShort();

}
