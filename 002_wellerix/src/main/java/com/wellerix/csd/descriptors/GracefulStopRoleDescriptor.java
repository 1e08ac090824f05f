package com.wellerix.csd.descriptors;

/**
 * How to stop a role gracefully before it is killed.
 */
public interface GracefulStopRoleDescriptor {

  Long getTimeout();

  RunnerDescriptor getRunner();
}
