/*
 * Stream returned by DFSClient.open, offering positional full reads, closing, and a plain
 * InputStream view.
 */
package com.wellerix.cmf.cdhclient.common.hdfs;

import java.io.IOException;
import java.io.InputStream;

/**
 * Common interface for DfsInputStreams
 *
 */
public interface DFSInputStream {

  void readFully(long position, byte[] buf) throws IOException;

  void close() throws IOException;

  InputStream getInputStream();
}
