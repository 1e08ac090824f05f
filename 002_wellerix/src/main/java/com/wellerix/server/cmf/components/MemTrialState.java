package com.wellerix.server.cmf.components;

import com.wellerix.server.cmf.TrialState;

import org.joda.time.Instant;

/**
 * Trial state implementation that just keeps the information in memory.
 */
public class MemTrialState implements TrialState {

  /**
   * Null until setBeginTime is called; the state lives only as long as this object.
   */
  private Instant time;

  @Override
  public Instant getBeginTime() {
    return time;
  }

  @Override
  public void setBeginTime(Instant time) {
    this.time = time;
  }
}
