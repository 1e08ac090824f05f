package com.wellerix.cmf.cdh4client.hdfs;

import com.wellerix.cmf.cdhclient.common.hdfs.DFSInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implementation of the client side input stream interface to HDFS.
 */

public class DFSInputStreamImpl implements DFSInputStream {
  /**
   * Backing Hadoop stream; the wrapper adds no buffering or state of its own.
   */
  final org.apache.hadoop.hdfs.DFSInputStream dfsInputStream;

  /**
   * Constructor
   *
   * @param dfsInputStream The dfs input stream backing this object
   */
  public DFSInputStreamImpl(
      org.apache.hadoop.hdfs.DFSInputStream dfsInputStream) {
    this.dfsInputStream = dfsInputStream;
  }

  @Override
  public void close() throws IOException {
    this.dfsInputStream.close();
  }

  @Override
  public void readFully(long position, byte[] buffer) throws IOException {
    // Positional read that fills the whole buffer; it throws instead of returning a short read.
    this.dfsInputStream.readFully(position, buffer);
  }

  @Override
  public InputStream getInputStream() {
    // Returns the same stream object, so reads through it and through this wrapper share one
    // position and one close.
    return this.dfsInputStream;
  }
}
