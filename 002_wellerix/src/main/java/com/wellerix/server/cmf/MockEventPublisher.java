/*
 * Records published events in memory instead of sending them anywhere: publishEvent appends each
 * event in arrival order and always reports success, and closing does nothing.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

public class MockEventPublisher implements EventStorePublishAPI {
  private final List<Event> events = Lists.newArrayList();

  @Override
  public void closePublishAPI() throws IOException {
  }

  @Override
  public boolean publishEvent(Event event) throws IOException {
    events.add(event);
    return true;
  }

  public void reset() {
    events.clear();
  }

  public List<Event> getEvents() {
    // Returns the live list, so later publishes and reset calls show through it.
    return events;
  }
}
