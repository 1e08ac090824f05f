/*
 * Decides through one shared AuditEventTracker whether an audit event should be persisted, and
 * counts the DbAudit events it rejects per audit type. The private constructor registers a single
 * CMAuditTrackerConfig under a fixed key and seeds a zero counter for every AuditType. accept then
 * asks the tracker and bumps the counter of a rejected audit's type. The counters live in a static
 * map shared by the whole process.
 */
package com.wellerix.cmf.persist;

import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.model.Enums;
import com.wellerix.enterprise.audit.AuditEventTracker;
import com.wellerix.navigator.tracker.TrackerConfig;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CM-specific event coalescer.
 *
 */
public class CMEventCoalescer {

  private static final String CM_AUDIT_COALESCER = "CM_AUDIT_COALESCER";

  private final AuditEventTracker tracker;

  private final CMAuditTrackerConfig cmAuditTrackerConfig = new CMAuditTrackerConfig();

  /**
   * Holds one inner map, stored under CM_AUDIT_COALESCER, from audit type string to rejected
   * count.
   */
  private static final Map<String, Map<String, Long>> coalescedCounters = Maps.newHashMap();

  /**
   * Must stay below coalescedCounters: static fields initialize in order, and the constructor's
   * initializeCounters would otherwise find a null map.
   */
  private static final CMEventCoalescer _INSTANCE = new CMEventCoalescer();

  private static Logger LOG = LoggerFactory.getLogger(CMEventCoalescer.class);

  private CMEventCoalescer() {
    // The tracker's capacity comes from a system property, default 1024; a non-integer value makes
    // construction throw.
    tracker =
        new AuditEventTracker(Integer.parseInt(System.getProperty(
            "com.wellerix.cmf.persist.cmEventCoalescer.maxTrackedEvents", "1024")));
    tracker.setTrackers(ImmutableMap.of(CM_AUDIT_COALESCER, (TrackerConfig) cmAuditTrackerConfig));
    initializeCounters();
  }

  public static CMEventCoalescer getInstance() {
    return _INSTANCE;
  }

  /**
   * Determines whether a CM event should be persisted based on the
   * CM-specific coalescing settings.
   * @param event
   * @return whether the event should be accepted.
   */
  boolean accept(Object event) {

    // true if the audit should be persisted
    boolean accepted = tracker.accept(CM_AUDIT_COALESCER, event);

    if (event instanceof DbAudit) {
      DbAudit audit = (DbAudit) event;
      if (!accepted) {
        Map<String, Long> eventFrequency = coalescedCounters.get(CM_AUDIT_COALESCER);
        // Unboxing fails with a NullPointerException if the type has no entry; initializeCounters
        // seeds one for each AuditType name.
        long count = eventFrequency.get(audit.getAuditType());
        // Restarts at 1 once the count reaches Long.MAX_VALUE or is negative, so 5 becomes 6 but
        // Long.MAX_VALUE becomes 1.
        count = ((count == Long.MAX_VALUE) || (count < 0)) ? 1 : count + 1;
        eventFrequency.put(audit.getAuditType(), count);
      }
      LOG.debug("Audit Event:{} was coalesced: {}", audit, !accepted);
    }
    return accepted;
  }

  /**
   * Stops the tracker
   */
  public void stop() {
    tracker.stop();
  }

  /**
   * Exposes the audit coalesced counter
   */
  public Map<String, Map<String, Long>> getCoalescedCounters() {
    // Only the outer map is read-only; the inner per-type map is the live, mutable one.
    return MapUtils.unmodifiableMap(coalescedCounters);
  }

  /**
   * Initialize coalesced audit counters
   */
  void initializeCounters() {
    // Rebuilding replaces the inner map, so maps fetched earlier through getAuditCoalescedCounters
    // stop seeing new counts.
    coalescedCounters.clear();
    coalescedCounters.put(CM_AUDIT_COALESCER, new HashMap<String, Long>());
    for (Enums.AuditType type : Enums.AuditType.values()) {
      coalescedCounters.get(CM_AUDIT_COALESCER).put(type.toString(), new Long(0));
    }
  }

  /**
   * Exposes the audit coalesced counters
   */
  public Map<String, Long> getAuditCoalescedCounters() {
    // Returns the live map rather than a copy, so callers see later counts and can change them.
    return coalescedCounters.get(CM_AUDIT_COALESCER);
  }

}
