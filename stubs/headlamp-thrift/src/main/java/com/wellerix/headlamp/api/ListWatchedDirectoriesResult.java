/*
 * Stand-in for part of the Thrift API of the reports server (a separate program that is not in
 * this tree): the watched directories with their usage, as of the last index.
 */
package com.wellerix.headlamp.api;

import java.util.Iterator;
import java.util.List;

public class ListWatchedDirectoriesResult extends ThriftStruct<ListWatchedDirectoriesResult> {
  private static final long serialVersionUID = 1L;

  private static final Field WATCHED_DIRECTORIES =
      new Field(1, "watchedDirectories", Kind.list(Kind.struct(FileSearchResult.class)));
  private static final Field INDEX_TIMESTAMP = new Field(2, "indexTimestamp", Kind.I64);
  private static final Field[] FIELDS = { WATCHED_DIRECTORIES, INDEX_TIMESTAMP };

  public List<FileSearchResult> watchedDirectories;
  public long indexTimestamp;

  public ListWatchedDirectoriesResult() {
  }

  public List<FileSearchResult> getWatchedDirectories() {
    return watchedDirectories;
  }

  public Iterator<FileSearchResult> getWatchedDirectoriesIterator() {
    return watchedDirectories == null ? null : watchedDirectories.iterator();
  }

  public long getIndexTimestamp() {
    return indexTimestamp;
  }

  @Override
  public Field[] fields() {
    return FIELDS;
  }

  @Override
  public Object getFieldValue(Field field) {
    switch (field.id) {
    case 1:
      return watchedDirectories;
    case 2:
      // Returned boxed whether assigned or not, so isSet reports indexTimestamp set, unlike a
      // Thrift-generated struct, whose isset flag stays false until it is assigned.
      return indexTimestamp;
    default:
      throw new IllegalArgumentException(field.name);
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public void setFieldValue(Field field, Object value) {
    switch (field.id) {
    case 1:
      watchedDirectories = (List<FileSearchResult>) value;
      break;
    case 2:
      indexTimestamp = value == null ? 0L : (Long) value;
      break;
    default:
      throw new IllegalArgumentException(field.name);
    }
  }
}
