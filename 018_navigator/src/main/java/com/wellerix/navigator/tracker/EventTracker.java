package com.wellerix.navigator.tracker;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.ReadableInstant;

/**
 * Coalesces repeated events: an event whose tracked fields equal those of an event accepted less
 * than the configured time to live before it (by event time) is not accepted. At most
 * maxTrackedEvents distinct events are remembered; the least recently accepted is forgotten first.
 */
public class EventTracker {

  private final TrackerConfig config;
  private final Map<List<Object>, Long> lastAccepted;

  public EventTracker(TrackerConfig config, final int maxTrackedEvents) {
    this.config = config;
    this.lastAccepted = new LinkedHashMap<List<Object>, Long>(16, 0.75f, false) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<List<Object>, Long> eldest) {
        return size() > maxTrackedEvents;
      }
    };
  }

  /**
   * Returns whether the event should be kept, recording it as the last occurrence if so.
   */
  public synchronized boolean accept(Object event) {
    List<Object> key = Lists.newArrayListWithCapacity(config.getFields().size());
    for (FieldEvaluator field : config.getFields()) {
      key.add(field.evaluate(event));
    }
    long time = toMillis(FieldEvaluator.getValue(event, config.getEventTimeKey()));
    Long last = lastAccepted.get(key);
    if (last != null && time - last < config.getTimeToLive()) {
      return false;
    }
    // Re-insert so that the entry moves to the end of the eviction order.
    lastAccepted.remove(key);
    lastAccepted.put(key, time);
    return true;
  }

  private static long toMillis(Object time) {
    if (time instanceof Number) {
      return ((Number) time).longValue();
    } else if (time instanceof ReadableInstant) {
      return ((ReadableInstant) time).getMillis();
    } else if (time instanceof Date) {
      return ((Date) time).getTime();
    } else if (time instanceof java.time.Instant) {
      return ((java.time.Instant) time).toEpochMilli();
    }
    throw new IllegalArgumentException("Not an event time: " + time);
  }
}
