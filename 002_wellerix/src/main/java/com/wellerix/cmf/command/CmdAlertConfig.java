/*
 * Holds four independent flags, each deciding whether a user alert is raised at one point in a
 * command's life: start, success, failure or abort. Flags can be set all at once through the
 * four-argument constructor or one by one through setters, so an instance is mutable after
 * creation. Equality and hashing compare the four flags by value.
 */
package com.wellerix.cmf.command;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

/**
 * Defines the different triggers for when to create a user
 * alert for command completion.
 */
public class CmdAlertConfig {

  private boolean alertOnStart;
  private boolean alertOnSuccess;
  private boolean alertOnFail;
  private boolean alertOnAbort;

  public CmdAlertConfig() {
    // Defaults to false for everything
  }

  /**
   * All four parameters are booleans in the order start, success, fail, abort, so swapped
   * arguments still compile and silently change which alerts fire.
   */
  public CmdAlertConfig(boolean alertOnStart, boolean alertOnSuccess, boolean alertOnFail, boolean alertOnAbort) {
    this.alertOnStart = alertOnStart;
    this.alertOnSuccess = alertOnSuccess;
    this.alertOnFail = alertOnFail;
    this.alertOnAbort = alertOnAbort;
  }

  public boolean getAlertOnStart() {
    return alertOnStart;
  }

  public void setAlertOnStart(boolean alertOnStart) {
    this.alertOnStart = alertOnStart;
  }

  public boolean getAlertOnSuccess() {
    return alertOnSuccess;
  }

  public void setAlertOnSuccess(boolean alertOnSuccess) {
    this.alertOnSuccess = alertOnSuccess;
  }

  public boolean getAlertOnFail() {
    return alertOnFail;
  }

  public void setAlertOnFail(boolean alertOnFail) {
    this.alertOnFail = alertOnFail;
  }

  public boolean getAlertOnAbort() {
    return alertOnAbort;
  }

  public void setAlertOnAbort(boolean alertOnAbort) {
    this.alertOnAbort = alertOnAbort;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("alertOnStart", alertOnStart)
        .add("alertOnSuccess", alertOnSuccess)
        .add("alertOnFail", alertOnFail)
        .add("alertOnAbort", alertOnAbort)
        .toString();
  }

  @Override
  public boolean equals(Object o) {
    // Requires the exact same runtime class, so a subclass instance never equals a plain
    // CmdAlertConfig even when every flag matches.
    if (o == null || o.getClass() != getClass()) {
      return false;
    }
    CmdAlertConfig that = (CmdAlertConfig) o;
    return this.alertOnStart == that.alertOnStart &&
        this.alertOnSuccess == that.alertOnSuccess &&
        this.alertOnFail == that.alertOnFail &&
        this.alertOnAbort == that.alertOnAbort;
  }

  @Override
  public int hashCode() {
    // Built from the same four fields as equals, so equal configs hash alike; changing a flag on
    // an instance held in a hash-based collection changes its hash.
    return Objects.hashCode(alertOnStart, alertOnSuccess, alertOnFail, alertOnAbort);
  }
}
