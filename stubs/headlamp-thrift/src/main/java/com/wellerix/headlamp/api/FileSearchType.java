/*
 * Stand-in for part of the Thrift API of the reports server (a separate program that is not in
 * this tree): the fields a file search matches on; the values follow the columns of a search
 * result, then the path terms.
 */
package com.wellerix.headlamp.api;

import org.apache.thrift.TEnum;

public enum FileSearchType implements TEnum {
  FILENAME(0),
  OWNER(1),
  GROUP(2),
  MODE(3),
  ATIME(4),
  MTIME(5),
  SIZE(6),
  RAW_SIZE(7),
  DSQUOTA(8),
  NSQUOTA(9),
  FILECOUNT(10),
  REPLICATION(11),
  PARENT(12),
  PATH(13);

  private final int value;

  private FileSearchType(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }
}
