/*
 * Adapts the stream returned by the Hadoop DFSClient's open to the common DFSInputStream
 * interface; getInputStream hands out that same stream, so sequential reads, positional readFully
 * and close all act on one underlying stream.
 */
package com.wellerix.cmf.cdh3client.hdfs;

import com.wellerix.cmf.cdhclient.common.hdfs.DFSInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a Hadoop DFSInputStream; close and readFully go straight through to it.
 */
public class DFSInputStreamImpl implements DFSInputStream {
  final org.apache.hadoop.hdfs.DFSClient.DFSInputStream dfsInputStream;

  public DFSInputStreamImpl(org.apache.hadoop.hdfs.DFSClient.DFSInputStream dfsInputStream) {
    this.dfsInputStream = dfsInputStream;
  }

  @Override
  public void close() throws IOException {
    dfsInputStream.close();
  }

  @Override
  public void readFully(long position, byte[] buffer) throws IOException {
    dfsInputStream.readFully(position, buffer);
  }

  @Override
  public InputStream getInputStream() {
    return dfsInputStream;
  }
}
