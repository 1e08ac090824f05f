/*
 * Routes each event to the EventTracker registered under its service name and returns that
 * tracker's verdict. Services with no tracker accept every event. setTrackers builds a complete
 * new map and then swaps it in with one atomic set, so accept sees either the old map or the new
 * one, never one half built. stop swaps in an empty map, after which every event is accepted.
 */
package com.wellerix.enterprise.audit;

import com.wellerix.navigator.tracker.EventTracker;
import com.wellerix.navigator.tracker.TrackerConfig;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Filters audit events per service through the trackers configured for it
 * (moved here from com.wellerix.navigator, where nothing used it).
 */
public class AuditEventTracker {
  private AtomicReference<Map<String, EventTracker>> trackers;
  private final int maxTrackedEvents;

  public AuditEventTracker(int maxTrackedEvents) {
    trackers = new AtomicReference<Map<String, EventTracker>>();
    trackers.set(new HashMap<String, EventTracker>());
    this.maxTrackedEvents = maxTrackedEvents;
  }

  public void setTrackers(Map<String, ? extends TrackerConfig> configs) {
    Map<String, EventTracker> trackers = Maps.newHashMap();
    for (Map.Entry<String, ? extends TrackerConfig> entry : configs.entrySet()) {
      TrackerConfig config = entry.getValue();
      // Every tracker gets the same maxTrackedEvents limit given to the constructor.
      trackers.put(entry.getKey(), new EventTracker(config, maxTrackedEvents));
    }
    this.trackers.set(trackers);
  }

  public boolean accept(String serviceName, Object event) {
    EventTracker tracker = trackers.get().get(serviceName);
    // An unconfigured service name means no filtering, so the event passes.
    if (tracker == null) {
      return true;
    }
    return tracker.accept(event);
  }


  public void stop() {
    trackers.set(new HashMap<String, EventTracker>());
  }
}
