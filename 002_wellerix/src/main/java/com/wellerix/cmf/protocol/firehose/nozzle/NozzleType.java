package com.wellerix.cmf.protocol.firehose.nozzle;

import org.joda.time.Duration;

/**
 * Nozzle types that can be configured with different default timeout values.
 */
public enum NozzleType {
  /**
   * Constructor arguments are positional: four timeouts in seconds (default, time series, reports,
   * short) followed by the four matching property names in the same order. Swapping two of them
   * changes which timeout a property overrides.
   */
  ACTIVITY_MONITORING(
      60,   // default timeout, seconds
      60,   // time series timeout, seconds
      300,  // reports timeout, seconds
      2,    // short timeout, seconds
      "amon.default.timeout",
      "amon.ts.timeout",
      "amon.reports.timeout",
      "amon.short.timeout"),
  SERVICE_MONITORING(
      8,    // default timeout, seconds
      60,   // time series timeout, seconds
      60,   // reports timeout, seconds
      2,    // short timeout, seconds
      "smon.default.timeout",
      "smon.ts.timeout",
      "smon.reports.timeout",
      "smon.short.timeout"),
  HOST_MONITORING(
      60,   // default timeout, seconds
      60,   // time series timeout, seconds
      60,   // reports timeout, seconds
      2,    // short timeout, seconds
      "hmon.default.timeout",
      "hmon.ts.timeout",
      "hmon.reports.timeout",
      "hmon.short.timeout");


  private int defaultTimeoutSecs;
  private int defaultTsTimeoutSecs;
  private int defaulReportsTimeoutSecs;
  private int defaultShortTimeoutSecs;
  private String defaultTimeoutProperty;
  private String defaultTsTimeoutProperty;
  private String defaultReportsTimeoutProperty;
  private String defaultShortTimeoutProperty;

  /**
   * Reads an integer system property, falling back to defaultVal when the property is unset or not
   * parseable as an int. A value such as "30s" or "1.5" is silently ignored and the enum default
   * is used. Negative or zero values are accepted as they stand.
   */
  private static int getSystemPropertyAsInt(String key, int defaultVal) {
    String val = System.getProperty(key);
    if (val != null) {
      try {
        return Integer.valueOf(val);
      } catch (NumberFormatException e) {
        return defaultVal;
      }
    }
    return defaultVal;
  }

  /**
   * @param defaultTimeoutSecs     The default timeout for the nozzle.
   * @param defaultTsTimeoutSecs   The default time series timeout.
   * @param defaultMrUsageTimeoutSecs The default reports timeout.
   * @param defaultTimeoutProperty The default timeout to be overridden
   *                               by the system property with this name.
   * @param defaultTsTimeoutProperty The default time series timeout to be
   *                                 overridden by the system property with
   *                                 this name.
   * @param defaultMrUsageTimeoutProperty The default reports timeout to be
   *                                              overridden by the system
   *                                    property with this name
   */
  NozzleType(int defaultTimeoutSecs,
             int defaultTsTimeoutSecs,
             int defaultMrUsageTimeoutSecs,
             int defaultShortTimeoutSecs,
             String defaultTimeoutProperty,
             String defaultTsTimeoutProperty,
             String defaultMrUsageTimeoutProperty,
             String defaultShortTimeoutProperty) {
    this.defaultTimeoutSecs = defaultTimeoutSecs;
    this.defaultTsTimeoutSecs = defaultTsTimeoutSecs;
    // The third constructor argument, documented as the reports timeout, feeds the reports fields;
    // getReportsTimeout reads them.
    this.defaulReportsTimeoutSecs = defaultMrUsageTimeoutSecs;
    this.defaultShortTimeoutSecs = defaultShortTimeoutSecs;
    this.defaultTimeoutProperty = defaultTimeoutProperty;
    this.defaultTsTimeoutProperty = defaultTsTimeoutProperty;
    this.defaultReportsTimeoutProperty = defaultMrUsageTimeoutProperty;
    this.defaultShortTimeoutProperty = defaultShortTimeoutProperty;
  }

  /**
   * The system property is read on every call rather than once at construction, so changing it at
   * runtime affects later timeouts. Returns defaultTimeoutSecs seconds when the property is
   * absent, e.g. 8 seconds for SERVICE_MONITORING.
   */
  public Duration getDefaultTimeout() {
    return Duration.standardSeconds(getSystemPropertyAsInt(defaultTimeoutProperty,
        defaultTimeoutSecs));
  }
  public Duration getTsTimeout() {
    return Duration.standardSeconds(getSystemPropertyAsInt(defaultTsTimeoutProperty,
        defaultTsTimeoutSecs));
  }
  /**
   * Falls back to the reports seconds, e.g. 300 seconds for ACTIVITY_MONITORING versus 60 for the
   * other two types.
   */
  public Duration getReportsTimeout() {
    return Duration.standardSeconds(getSystemPropertyAsInt(defaultReportsTimeoutProperty,
        defaulReportsTimeoutSecs));
  }
  public Duration getShortTimeout() {
    return Duration.standardSeconds(getSystemPropertyAsInt(defaultShortTimeoutProperty,
        defaultShortTimeoutSecs));
  }

  public String getDefaultTimeoutProperty() {
    return defaultTimeoutProperty;
  }

  public String getDefaultTsTimeoutProperty() {
    return defaultTsTimeoutProperty;
  }
}
