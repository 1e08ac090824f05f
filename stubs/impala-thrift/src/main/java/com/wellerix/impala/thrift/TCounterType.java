/*
 * Stand-in for part of the Impala Thrift definitions: the unit of a profile counter, by the
 * value it has on the wire.
 */
package com.wellerix.impala.thrift;

public enum TCounterType {
  UNIT(0),
  UNIT_PER_SECOND(1),
  CPU_TICKS(2),
  BYTES(3),
  BYTES_PER_SECOND(4),
  TIME_NS(5),
  DOUBLE_VALUE(6),
  NONE(7),
  TIME_MS(8),
  TIME_S(9);

  private final int value;

  TCounterType(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /** The type of the given wire value; null if it is unknown. */
  public static TCounterType findByValue(int value) {
    for (TCounterType type : values()) {
      if (type.value == value) {
        return type;
      }
    }
    return null;
  }
}
