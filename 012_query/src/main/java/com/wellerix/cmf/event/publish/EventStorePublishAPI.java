package com.wellerix.cmf.event.publish;

import com.wellerix.cmf.event.Event;

import java.io.IOException;

/**
 * API for putting events into the event store.
 */
public interface EventStorePublishAPI {

  /**
   * Hands an event to the store.
   *
   * @return true if the store took the event, false if it could not take it now (for example
   *         because its queue is full) and the caller may try again later
   * @throws IOException if the event could not be delivered
   */
  boolean publishEvent(Event event) throws IOException;

  /**
   * Stops using this publish API.
   */
  void closePublishAPI() throws IOException;
}
