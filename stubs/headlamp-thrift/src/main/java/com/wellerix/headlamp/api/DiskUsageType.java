/*
 * Stand-in for part of the Thrift API of the reports server (a separate program that is not in
 * this tree): what disk usage is grouped by.
 */
package com.wellerix.headlamp.api;

import org.apache.thrift.TEnum;

public enum DiskUsageType implements TEnum {
  USER(0),
  GROUP(1),
  DIRECTORY(2);

  private final int value;

  private DiskUsageType(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }
}
