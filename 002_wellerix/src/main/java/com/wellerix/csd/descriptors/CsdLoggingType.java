package com.wellerix.csd.descriptors;

public enum CsdLoggingType {
  LOG4J("log4j.properties"),
  LOGBACK("logback.xml"),
  GLOG(null),
  OTHER(null);

  private final String defaultLogConfigFilename;

  CsdLoggingType(String defaultLogConfigFilename) {
    this.defaultLogConfigFilename = defaultLogConfigFilename;
  }

  /** The name of the file that configures this kind of logging; null when there is none. */
  public String getDefaultLogConfigFilename() {
    return defaultLogConfigFilename;
  }
}
