package com.wellerix.cmf.event;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;

/**
 * A line of a log: its level (null when unknown), message, time and the exception types it
 * reports. A {@link LogEventFilterer} adds the attributes of the rule that the line matches.
 */
public class LogEvent {

  private final Level level;
  private final String message;
  private final long timestamp;
  private final List<String> exceptionTypes;
  private final Map<String, List<String>> attributes = Maps.newHashMap();

  public LogEvent(Level level, String message, long timestamp) {
    this(level, message, timestamp, ImmutableList.<String>of());
  }

  public LogEvent(Level level, String message, long timestamp, List<String> exceptionTypes) {
    this.level = level;
    this.message = message;
    this.timestamp = timestamp;
    this.exceptionTypes = exceptionTypes == null
        ? ImmutableList.<String>of() : ImmutableList.copyOf(exceptionTypes);
  }

  public Level getLevel() {
    return level;
  }

  public String getMessage() {
    return message;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public List<String> getExceptionTypes() {
    return exceptionTypes;
  }

  public Map<String, List<String>> getAttributes() {
    return attributes;
  }

  @Override
  public String toString() {
    return "LogEvent{level=" + level + ", message=" + message + ", timestamp=" + timestamp
        + ", attributes=" + attributes + "}";
  }
}
