/*
 * Adapts a Hadoop RemoteIterator to the common RemoteIterator interface; hasNext and next delegate
 * unchanged, so IOExceptions and end-of-iteration behaviour come straight from Hadoop.
 */
package com.wellerix.cmf.cdh5client.hdfs;

import com.wellerix.cmf.cdhclient.common.hdfs.RemoteIterator;

import java.io.IOException;

public class RemoteIteratorImpl<E> implements RemoteIterator<E> {
  protected final org.apache.hadoop.fs.RemoteIterator<E> iterator;

  public RemoteIteratorImpl(org.apache.hadoop.fs.RemoteIterator<E> it) {
    iterator = it;
  }
  public boolean hasNext() throws IOException {
    return iterator.hasNext();
  }


  @Override
  public E next() throws IOException {
    return iterator.next();
  }

}
