package com.wellerix.csd.descriptors;

import java.util.List;

/**
 * The commands that run the first time a service starts.
 */
public interface ServiceInitDescriptor {

  interface ServiceInitStep {

    String getCommandName();

    boolean isFailureAllowed();
  }

  List<ServiceInitStep> getPreStartSteps();

  List<ServiceInitStep> getPostStartSteps();
}
