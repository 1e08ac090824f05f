/*
 * Contract for a trial license that can be begun, ended or aborted, reports days left and its
 * expiration, and notifies registered listeners as the trial changes.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.license.License;

import org.joda.time.DateTime;

/**
 * Interface for managing the trial license progression. 
 *
 */

public interface TrialManager {
  /**
   * A field in an interface is implicitly public static final, so this trial length in days is a
   * constant.
   */
  static public int DURATION_DAYS = 60;
  
  public interface TrialEventListener {
    public void began();
    public void durationReduced(int days);
    public void expired();
    public void aborted();
  }
  
  public boolean isOn();
  
  public boolean hasTried();
  
  public void begin();
  
  public void end();
  
  public void abort();
  
  public int getDaysLeft();
  
  public DateTime getExpirationDate();
  
  public License getLicense();
  
  public void addListener(TrialEventListener el);
}
