/*
 * Sets up the audit tracker settings used by the event coalescer: how long events are kept, read
 * from a system property, the event field holding its time, and the audit fields handed to the
 * tracker as FieldEvaluators.
 */
package com.wellerix.cmf.persist;

import com.wellerix.navigator.tracker.FieldEvaluator;
import com.wellerix.navigator.tracker.TrackerConfig;
import com.google.common.collect.ImmutableList;

public class CMAuditTrackerConfig extends TrackerConfig {

  public static final String AUDIT_TRACKER_CONFIG_TIME_TO_LIVE_MS =
      "com.wellerix.cmf.persist.cmAuditTrackerConfig.timeToLiveMs";

  /**
   * Name of the event property the tracker reads as each event's time.
   */
  private static final String EVENT_TIME = "createdInstant";

  @Override
  public String getEventTimeKey() {
    return EVENT_TIME;
  }

  public CMAuditTrackerConfig() {
    // Defaults to 10000 ms when the property is unset; a value that is not a long makes
    // Long.parseLong throw, so construction fails.
    setTimeToLive(Long.parseLong(System.getProperty(AUDIT_TRACKER_CONFIG_TIME_TO_LIVE_MS,
        "10000")));
    setFields(ImmutableList.of(new FieldEvaluator("auditType"), new FieldEvaluator("clusterId"),
        new FieldEvaluator("actingUserId"), new FieldEvaluator("serviceId"), new FieldEvaluator(
            "roleId"), new FieldEvaluator("commandId"), new FieldEvaluator("userId"),
        new FieldEvaluator("hostId"), new FieldEvaluator("hostTemplateId"), new FieldEvaluator(
            "configContainerId"), new FieldEvaluator("externalAccountId"), new FieldEvaluator(
            "message"), new FieldEvaluator("ipAddress"), new FieldEvaluator("allowed")));
  }

}
