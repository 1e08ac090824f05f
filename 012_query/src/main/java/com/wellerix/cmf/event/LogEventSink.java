package com.wellerix.cmf.event;

/**
 * Receives the log events that a {@link LogEventFilterer} lets through.
 */
public interface LogEventSink {

  void acceptEvent(LogEvent event);
}
