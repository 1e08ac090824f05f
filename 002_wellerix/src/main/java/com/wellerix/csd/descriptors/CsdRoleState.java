package com.wellerix.csd.descriptors;

/**
 * A state a role must be in for a command to run.
 */
public enum CsdRoleState {
  RUNNING,
  STOPPED
}
