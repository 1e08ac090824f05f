/*
 * Holds one mutable flag, hasNavRole, which is false until setHasNavRole changes it.
 */
package com.wellerix.cmf.rules;

public class ManagementService {
  private boolean hasNavRole = false;
  
  public boolean getHasNavRole() {
    return hasNavRole;
  }
  
  public void setHasNavRole(boolean hasNavRole) {
    this.hasNavRole = hasNavRole;
  }
}
