/*
 * Names six heartbeat-duration buckets, and toString returns each bucket's label, such as
 * "30s-1m", instead of the constant name.
 */
package com.wellerix.server.web.cmf;

/**
 * Buckets for heartbeat durations.
 */
public enum HeartbeatDuration {
  HEARTBEAT_0S_30S("0s-30s"),
  HEARTBEAT_30S_1M("30s-1m"),
  HEARTBEAT_1M_2M("1m-2m"),
  HEARTBEAT_2M_5M("2m-5m"),
  HEARTBEAT_5M_10M("5m-10m"),
  HEARTBEAT_10M("10m+");

  private final String value;

  private HeartbeatDuration(String value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return value;
  }
}
