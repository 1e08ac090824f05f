package com.wellerix.navigator.tracker;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Configuration of an {@link EventTracker}: the fields whose values make two events the same, and
 * how long (in ms of event time) a repeat of an accepted event is suppressed. Read from the JSON
 * of the "navigator_event_tracker" parameter, e.g.
 * <code>{ "timeToLive" : 60000, "fields" : [ { "type" : "value", "name" : "username" } ] }</code>.
 */
public class TrackerConfig {

  /** The property of the audit events that holds their time. */
  private static final String EVENT_TIME = "eventTime";

  private long timeToLive;
  private List<FieldEvaluator> fields = ImmutableList.of();

  public long getTimeToLive() {
    return timeToLive;
  }

  public void setTimeToLive(long timeToLive) {
    this.timeToLive = timeToLive;
  }

  public List<FieldEvaluator> getFields() {
    return fields;
  }

  public void setFields(List<FieldEvaluator> fields) {
    this.fields = fields == null ? ImmutableList.<FieldEvaluator>of()
        : ImmutableList.copyOf(fields);
  }

  /**
   * The name of the event property that holds the event's time.
   */
  public String getEventTimeKey() {
    return EVENT_TIME;
  }

  /**
   * Checks the configuration against the class of the events it will track.
   *
   * @throws NoSuchMethodException if a field does not exist in the event class
   * @throws IllegalArgumentException if the time to live is negative
   */
  public void validate(Class<?> eventClass) throws NoSuchMethodException {
    Preconditions.checkArgument(timeToLive >= 0, "Time to live must not be negative.");
    for (FieldEvaluator field : fields) {
      field.validate(eventClass);
    }
  }
}
