package com.wellerix.cmf.cluster;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

/**
 * The batch size, failure threshold and sleep time of a cluster rolling restart that another
 * command runs as one of its steps. The other rolling restart settings come from that command.
 * It is nested in other command arguments as plain JSON, without a type property.
 */
public class SimpleRollingRestartClusterCmdArgs {

  /**
   * Defaults match those of {@link RollingRestartClusterCmdArgs}: slaves restart one at a time.
   */
  public int slaveBatchSize = 1;
  public int slaveFailCountThreshold;
  public int sleepSeconds;

  public SimpleRollingRestartClusterCmdArgs(int slaveBatchSize, int slaveFailCountThreshold,
      int sleepSeconds) {
    this.slaveBatchSize = slaveBatchSize;
    this.slaveFailCountThreshold = slaveFailCountThreshold;
    this.sleepSeconds = sleepSeconds;
  }

  public SimpleRollingRestartClusterCmdArgs() {
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(slaveBatchSize, slaveFailCountThreshold, sleepSeconds);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || obj.getClass() != getClass()) {
      return false;
    }
    SimpleRollingRestartClusterCmdArgs that = (SimpleRollingRestartClusterCmdArgs) obj;
    return slaveBatchSize == that.slaveBatchSize
        && slaveFailCountThreshold == that.slaveFailCountThreshold
        && sleepSeconds == that.sleepSeconds;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("slaveBatchSize", slaveBatchSize)
        .add("slaveFailCountThreshold", slaveFailCountThreshold)
        .add("sleepSeconds", sleepSeconds)
        .toString();
  }
}
