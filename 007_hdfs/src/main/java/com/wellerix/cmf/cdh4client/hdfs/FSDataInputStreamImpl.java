package com.wellerix.cmf.cdh4client.hdfs;

import com.wellerix.cmf.cdhclient.common.hdfs.FSDataInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implementation of the client side input stream interface to HDFS.
 */

public class FSDataInputStreamImpl implements FSDataInputStream {
  final org.apache.hadoop.fs.FSDataInputStream fsDataInputStream;

  /**
   * Constructor
   *
   * @param fsDataInputStream The dfs input stream backing this object
   */
  public FSDataInputStreamImpl(
      org.apache.hadoop.fs.FSDataInputStream fsDataInputStream) {
    this.fsDataInputStream = fsDataInputStream;
  }

  @Override
  public void close() throws IOException {
    this.fsDataInputStream.close();
  }

  @Override
  public void readFully(long position, byte[] buffer) throws IOException {
    this.fsDataInputStream.readFully(position, buffer);
  }

  @Override
  public InputStream getInputStream() {
    return this.fsDataInputStream;
  }
}
