package com.wellerix.ipe.model.impala;

import com.google.common.base.Preconditions;

/**
 * One labelled point of an event sequence; the timestamp is in nanoseconds since the start of
 * the sequence.
 */
public class ImpalaRuntimeProfileEvent {
  private final String label;
  private final long timestamp;

  public ImpalaRuntimeProfileEvent(String label, long timestamp) {
    this.label = Preconditions.checkNotNull(label);
    this.timestamp = timestamp;
  }

  public String getLabel() {
    return label;
  }

  public long getTimestamp() {
    return timestamp;
  }
}
