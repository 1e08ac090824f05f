package com.wellerix.csd.descriptors.dependencyExtension;

public interface ExtensionConfigEntry {

  String getKey();

  /** Interpolated with the variables of the service. */
  String getValue();
}
