package com.wellerix.csd.descriptors;

import java.util.Set;

/**
 * How to stop a service or role gracefully before it is killed.
 */
public interface GracefulStopDescriptor {

  /** Milliseconds to wait before the process is killed. */
  Long getTimeout();

  RunnerDescriptor getRunner();

  /** The role type that coordinates the stop. */
  String getMasterRole();

  /** The role types the stop applies to. */
  Set<String> getRelevantRoleTypes();
}
