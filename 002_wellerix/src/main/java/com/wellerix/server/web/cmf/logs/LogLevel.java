package com.wellerix.server.web.cmf.logs;

import com.google.common.collect.Lists;

import java.util.List;

public enum LogLevel {
  TRACE,
  DEBUG,
  INFO,
  WARN,
  ERROR,
  FATAL;

  /**
   * Names are listed in declaration order, from TRACE up to FATAL.
   */
  public static final List<String> STRING_VALUES = Lists.newArrayList();
  static {
    for (LogLevel logLevel : LogLevel.values()) {
      STRING_VALUES.add(logLevel.name());
    }
  }

  /**
   * Converts a LogLevel String to its corresponding Enum.
   * If the String doesn't correspond to a legal Enum, returns null.
   */
  public static LogLevel safeLogLevel(String logLevelStr) {
    // The match is exact and case-sensitive, so "info" returns null, not INFO.
    try {
      return LogLevel.valueOf(logLevelStr);
    } catch (NullPointerException npe) {
      return null;
    } catch (IllegalArgumentException iae) {
      return null;
    }
  }
}
