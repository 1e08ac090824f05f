/*
 * Stand-in for part of the Thrift API of the reports server (a separate program that is not in
 * this tree): the measure a disk usage graph shows.
 */
package com.wellerix.headlamp.api;

import org.apache.thrift.TEnum;

public enum DiskGraphValue implements TEnum {
  BYTES(0),
  RAW_BYTES(1),
  FILE_COUNT(2);

  private final int value;

  private DiskGraphValue(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }
}
