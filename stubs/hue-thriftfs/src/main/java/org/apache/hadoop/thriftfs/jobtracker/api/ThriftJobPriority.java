package org.apache.hadoop.thriftfs.jobtracker.api;

import org.apache.thrift.TEnum;

/**
 * Part of the stand-in for the Hue (thriftfs) plugin interface (see
 * {@link org.apache.hadoop.thriftfs.api.ThriftStruct}): the priority of a job.
 */
public enum ThriftJobPriority implements TEnum {
  VERY_HIGH(0),
  HIGH(1),
  NORMAL(2),
  LOW(3),
  VERY_LOW(4);

  private final int value;

  private ThriftJobPriority(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }

  /**
   * The constant with the given Thrift value, or null for a value this side does not know.
   */
  public static ThriftJobPriority findByValue(int value) {
    switch (value) {
      case 0:
        return VERY_HIGH;
      case 1:
        return HIGH;
      case 2:
        return NORMAL;
      case 3:
        return LOW;
      case 4:
        return VERY_LOW;
      default:
        return null;
    }
  }
}
