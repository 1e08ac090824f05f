/*
 * A log4j appender that keeps every event it receives in memory, in arrival order, so a test can
 * attach it, run code and then ask whether a message was logged.
 */
package com.wellerix.server.testhelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A log4j appender that helps tests check for the
 * presence of log messages.
 */
public class TestLogAppenderUtil extends AppenderSkeleton {
  private final List<LoggingEvent> log = new ArrayList<LoggingEvent>();

  @Override
  public boolean requiresLayout() {
    // No layout is needed because events are stored whole, not formatted.
    return false;
  }

  @Override
  protected void append(final LoggingEvent loggingEvent) {
    log.add(loggingEvent);
  }

  @Override
  public void close() {
  }

  public void clear() {
    log.clear();
  }

  public List<LoggingEvent> getLogs() {
    // Returns a copy, so callers cannot change the stored events.
    return new ArrayList<LoggingEvent>(log);
  }

  public boolean contains(String message) {
    for (LoggingEvent event : log) {
      String e = (String)event.getMessage();
      // Matches by substring and skips events whose message is null or empty; for example, "time"
      // matches a logged "timeout".
      if (StringUtils.isNotEmpty(e) && e.contains(message)) {
        return true;
      }
    }
    return false;
  }
}
