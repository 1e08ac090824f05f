package com.wellerix.cmf.eventcatcher.server;

public interface EventCatcherServiceMXBean {
  /**
   * This JMX object name is used when the service registers itself in main().
   */
  String NAME = 
      "com.wellerix.cmf.eventcatcher.server:type=EventCatcherServiceMXBean";
  /**
   * The value -1 is a sentinel; a real document count is never negative, so callers can tell it
   * apart.
   */
  long UNKNOWN_DOCUMENT_COUNT = -1;

  /**
   * Get the number of documents in the index.
   * 
   * @return the number of documents in the index. Returns "UNKNOWN_DOCUMENT_COUNT" to indicate that the count is unavailable. 
   */
  long getEventCount();
  
  /**
   * Get the maximum capacity of the index.
   */
  long getMaxEventCapacity();
  
  /**
   * Number of events with no event code attribute.
   */
  long getNumEventsWithoutEventCodes();

  /**
   * Number of events with an unknown event code attribute.
   */
  long getNumEventsWithUnknownEventCodes();
  
  /**
   * Number of events that do not match the published schema.
   */
  long getNumEventsNotMatchingSchema();
}
