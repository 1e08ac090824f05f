/*
 * Holds one HDFS cache directive as an immutable value: its numeric id, the cached path, the pool
 * it belongs to, cached and needed byte and file counts, and an expiry flag. The constructor takes
 * every value at once and each getter returns a stored field unchanged.
 */
package com.wellerix.cmf.cdhclient.common;

import com.google.common.base.Preconditions;

public class HdfsCacheDirectiveInfo {

  private final long id;
  private final String path;
  private final String pool;
  private final long bytesCached;
  private final long bytesNeeded;
  private final long filesCached;
  private final long filesNeeded;
  private final boolean expired;

  public HdfsCacheDirectiveInfo(long id,
                                String path, String pool, long bytesCached,
                                long bytesNeeded, long filesCached,
                                long filesNeeded, boolean expired) {
    // Only path and pool are checked; each throws NullPointerException when null. The six
    // primitive fields cannot be null and are stored without any range check.
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(pool);
    this.id = id;
    this.path = path;
    this.pool = pool;
    this.bytesCached = bytesCached;
    this.bytesNeeded = bytesNeeded;
    this.filesCached = filesCached;
    this.filesNeeded = filesNeeded;
    this.expired = expired;
  }

  public String getPath() {
    return path;
  }

  public String getPool() {
    return pool;
  }

  public long getBytesCached() {
    return bytesCached;
  }

  public long getBytesNeeded() {
    return bytesNeeded;
  }

  public long getFilesCached() {
    return filesCached;
  }

  public long getFilesNeeded() {
    return filesNeeded;
  }

  public boolean isExpired() {
    return expired;
  }

  public long getId() {
    return id;
  }
}
