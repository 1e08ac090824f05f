package com.wellerix.csd.descriptors;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A program that the agent runs, with its arguments and environment.
 */
public interface RunnerDescriptor {

  String getProgram();

  List<String> getArgs();

  Map<String, String> getEnvironmentVariables();

  /** Variables whose values come from the configuration of related services. */
  Map<String, String> getReferencedEnvironmentVariables();

  /** Exit codes that mean success; when null only 0 does. */
  Set<Integer> getExpectedExitCodes();
}
