/*
 * Each call is forwarded directly to the wrapped Hadoop stream, with no buffering or state of its
 * own.
 */
package com.wellerix.cmf.cdh5client.hdfs;

import com.wellerix.cmf.cdhclient.common.hdfs.FSDataInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a Hadoop FSDataInputStream so callers depend only on the common FSDataInputStream
 * interface, not on Hadoop.
 */
public class FSDataInputStreamImpl implements FSDataInputStream {

  final org.apache.hadoop.fs.FSDataInputStream fsDataInputStream;

  public FSDataInputStreamImpl(org.apache.hadoop.fs.FSDataInputStream fsDataInputStream) {
    this.fsDataInputStream = fsDataInputStream;
  }

  @Override
  public void close() throws IOException {
    fsDataInputStream.close();
  }

  @Override
  public void readFully(long position, byte[] buffer) throws IOException {
    // Reads at an absolute file offset until the buffer is full, instead of reading from the
    // stream's current position.
    fsDataInputStream.readFully(position, buffer);
  }

  @Override
  public InputStream getInputStream() {
    // Returns the wrapped stream itself, so reads through it share state with this wrapper.
    return fsDataInputStream;
  }
}
