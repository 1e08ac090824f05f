package com.wellerix.csd.descriptors.supportBundle;

import com.wellerix.csd.descriptors.RunnerDescriptor;

/**
 * How the diagnostic data of a role is collected for a support bundle.
 */
public interface SupportBundleDescriptor {

  /** On which roles of the type the collection runs. */
  enum RunMode {
    ALL,
    SINGLE
  }

  String getDescription();

  RunMode getRunMode();

  RunnerDescriptor getRunner();

  /** Milliseconds the collection may take. */
  Long getTimeout();
}
