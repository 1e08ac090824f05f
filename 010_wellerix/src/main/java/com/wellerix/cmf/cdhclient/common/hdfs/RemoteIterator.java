package com.wellerix.cmf.cdhclient.common.hdfs;

import java.io.IOException;

/**
 * Remote iterators allow to page through results which are retrieved
 * remotely.
 */
public interface RemoteIterator<E> {

  /**
   * @return <tt>true</tt> if the iteration has more elements.
   * @throws IOException
   */
  boolean hasNext() throws IOException;

  /**
   * @return the next element in the iteration.
   * @throws IOException
   */
  E next() throws IOException;
}
