package com.wellerix.csd.descriptors;

import com.wellerix.csd.descriptors.generators.ConfigEntry;

import java.util.List;

public interface GatewayLoggingDescriptor {

  String getConfigFilename();

  CsdLoggingType getLoggingType();

  /** Extra key/value entries written to the logging configuration. */
  List<ConfigEntry> getAdditionalConfigs();
}
