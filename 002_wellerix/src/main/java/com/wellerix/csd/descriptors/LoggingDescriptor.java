package com.wellerix.csd.descriptors;

import com.wellerix.csd.descriptors.generators.ConfigEntry;

import java.util.List;

public interface LoggingDescriptor {

  /** The directory of the logs. */
  String getDir();

  String getFilename();

  /** The parameter that holds the directory; "log_dir" when null. */
  String getConfigName();

  CsdLoggingType getLoggingType();

  /** The name of the file that configures the logging. */
  String getConfigFilename();

  /** True when users may change the log directory. */
  boolean isModifiable();

  /** Extra key/value entries written to the logging configuration. */
  List<ConfigEntry> getAdditionalConfigs();
}
