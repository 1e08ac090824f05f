package com.wellerix.cmf.event.publish;

import com.wellerix.cmf.event.Event;

/**
 * The publisher used when there is no event store: it drops every event, and reports that the
 * event was not taken.
 */
public class NullEventPublisher implements EventStorePublishAPI {

  @Override
  public boolean publishEvent(Event event) {
    return false;
  }

  @Override
  public void closePublishAPI() {
    // Nothing to close
  }
}
