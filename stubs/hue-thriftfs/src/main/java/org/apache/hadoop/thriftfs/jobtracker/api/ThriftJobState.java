package org.apache.hadoop.thriftfs.jobtracker.api;

import org.apache.thrift.TEnum;

/**
 * Part of the stand-in for the Hue (thriftfs) plugin interface (see
 * {@link org.apache.hadoop.thriftfs.api.ThriftStruct}): the run state of a job.
 */
public enum ThriftJobState implements TEnum {
  RUNNING(1),
  SUCCEEDED(2),
  FAILED(3),
  PREP(4),
  KILLED(5);

  private final int value;

  private ThriftJobState(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }

  /**
   * The constant with the given Thrift value, or null for a value this side does not know.
   */
  public static ThriftJobState findByValue(int value) {
    switch (value) {
      case 1:
        return RUNNING;
      case 2:
        return SUCCEEDED;
      case 3:
        return FAILED;
      case 4:
        return PREP;
      case 5:
        return KILLED;
      default:
        return null;
    }
  }
}
