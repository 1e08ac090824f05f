/*
 * Stand-in for part of the Thrift API of the reports server (a separate program that is not in
 * this tree): the time step of disk usage history.
 */
package com.wellerix.headlamp.api;

import org.apache.thrift.TEnum;

public enum HistogramTimeUnit implements TEnum {
  HOURS(0),
  DAYS(1),
  WEEKS(2);

  private final int value;

  private HistogramTimeUnit(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }
}
