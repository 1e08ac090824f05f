package com.wellerix.server.web.cmf;

import com.wellerix.cmf.event.Event;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Result of an events query: the events found, and the errors that kept the query from the event
 * server. Both lists start empty, never null.
 */
public class EventQueriesResponse {
  private List<Event> events = Lists.newArrayList();
  private List<String> errors = Lists.newArrayList();

  public List<Event> getEvents() {
    return events;
  }

  public void setEvents(List<Event> events) {
    this.events = events;
  }

  public List<String> getErrors() {
    return errors;
  }

  public void setErrors(List<String> errors) {
    this.errors = errors;
  }
}
