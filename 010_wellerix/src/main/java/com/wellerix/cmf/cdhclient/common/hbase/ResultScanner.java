/*
 * Yields scan results one Result per call to next. It is Closeable.
 */
package com.wellerix.cmf.cdhclient.common.hbase;

import java.io.Closeable;
import java.io.IOException;

public interface ResultScanner extends Closeable {
  Result next() throws IOException;
}
