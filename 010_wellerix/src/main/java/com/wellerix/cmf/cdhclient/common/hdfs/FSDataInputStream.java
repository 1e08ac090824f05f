/*
 * Positional full reads and a plain InputStream view for a file returned by FileSystem.open,
 * closed through Closeable.
 */
package com.wellerix.cmf.cdhclient.common.hdfs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Common interface for FSDataInputStreams
 *
 */
public interface FSDataInputStream extends Closeable {
  
  public void readFully(long position, byte[] buf) throws IOException;
  
  public InputStream getInputStream();
}
