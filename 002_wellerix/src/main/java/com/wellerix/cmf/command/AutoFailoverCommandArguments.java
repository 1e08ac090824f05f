/*
 * Extends HaFedCommandArguments with two names, annFCName and sbnFCName, that take part in
 * equality and hashing together with the base fields.
 */
package com.wellerix.cmf.command;

import com.google.common.base.Objects;

/**
 * Arguments for an auto NameNode failover.
 */

public class AutoFailoverCommandArguments extends HaFedCommandArguments {
  private String annFCName;
  private String sbnFCName;

  public void setAnnFCName(String annFCName) {
    this.annFCName = annFCName;
  }

  public String getAnnFCName() {
    return this.annFCName;
  }

  public void setSbnFCName(String sbnFCName) {
    this.sbnFCName = sbnFCName;
  }

  public String getSbnFCName() {
    return this.sbnFCName;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(super.hashCode(), annFCName, sbnFCName);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    // Requires an exact class match, so a subclass instance never equals an instance of this
    // class, even with the same fields.
    if (getClass() != obj.getClass()) {
      return false;
    }
    final AutoFailoverCommandArguments that = (AutoFailoverCommandArguments) obj;

    return super.equals(that)
        && Objects.equal(this.annFCName, that.annFCName)
        && Objects.equal(this.sbnFCName, that.sbnFCName);
  }
}
