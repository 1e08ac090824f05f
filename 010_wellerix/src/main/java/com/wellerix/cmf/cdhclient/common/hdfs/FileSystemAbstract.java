/*
 * Shared paging over a RemoteIterator: subclasses turn each element into a FileStatus, and
 * listStatusImpl skips and limits them.
 */
package com.wellerix.cmf.cdhclient.common.hdfs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class with common FileSystem implementation methods
 *
 */
public abstract class FileSystemAbstract implements FileSystem {
  protected abstract FileStatus getNextFileStatus(RemoteIterator<?> iterator) throws IOException;

  /**
   * Skips offset entries, then collects up to limit of them. For example, offset 2 and limit 3
   * over ten children yields the third to fifth. A negative offset, an offset past the end, or a
   * limit of 0 yields an empty array, as does any negative limit except UNLIMITED.
   */
  protected FileStatus[] listStatusImpl(RemoteIterator<?> iterator, long offset, int limit) throws IOException {
    List<FileStatus> list = new ArrayList<FileStatus>();
    if (offset >= BEGINNING) {
      while (iterator.hasNext() && offset > 0) {
        iterator.next();
        offset--;
      }
      if (offset == 0) {
        while (iterator.hasNext() && (limit == UNLIMITED || (limit > 0))) {
          list.add(getNextFileStatus(iterator));
          if (limit > 0) {
            limit--;
          }
        }
      }
    }
    return list.toArray(new FileStatus[list.size()]);
  }
}
