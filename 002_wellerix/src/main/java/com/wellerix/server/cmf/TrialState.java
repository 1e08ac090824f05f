package com.wellerix.server.cmf;

import org.joda.time.Instant;

/**
 * Interface for managing the state of a trial.
 */
public interface TrialState {
  public Instant getBeginTime();
  
  /**
   * Records when the trial started; the trial's remaining time is measured from this instant.
   */
  public void setBeginTime(Instant now);
}
