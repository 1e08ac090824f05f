package com.wellerix.csd.descriptors;

import java.util.Set;

/**
 * A command that runs a program on a role's host.
 */
public interface RoleCommandDescriptor {

  String getName();

  String getLabel();

  String getDescription();

  /** The state the role must be in for the command to run; null for any. */
  CsdRoleState getRequiredRoleState();

  RunnerDescriptor getCommandRunner();

  /** Exit codes that mean success; when null only 0 does. */
  Set<Integer> getExpectedExitCodes();

  boolean isInternal();
}
