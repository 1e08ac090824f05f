/*
 * Stand-in for part of the Thrift API of the reports server (a separate program that is not in
 * this tree): which quotas a quota search lists.
 */
package com.wellerix.headlamp.api;

import org.apache.thrift.TEnum;

public enum QuotaSearchType implements TEnum {
  ALL(0);

  private final int value;

  private QuotaSearchType(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }
}
