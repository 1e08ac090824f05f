package com.wellerix.csd.descriptors.health;

import java.util.List;

/**
 * What the user is told to do when a health test is bad.
 */
public interface HealthTestAdviceDescriptor {

  String getMessage();

  /** Names of the parameters the advice points at. */
  List<String> getParameters();

  /** Names of the commands the advice offers. */
  List<String> getCommands();
}
