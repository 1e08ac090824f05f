package com.wellerix.csd.descriptors;

import java.util.Map;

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

  Map<String, String> getAdditionalConfigs();
}
