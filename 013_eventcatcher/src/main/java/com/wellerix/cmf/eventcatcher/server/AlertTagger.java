package com.wellerix.cmf.eventcatcher.server;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.EventAttributeMapBuilder;
import com.wellerix.cmf.event.EventUtil;
import com.wellerix.cmf.event.SimpleEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tags events with their alert attributes. The first registered predicate that finds an event
 * alertable makes it an alert: ALERT is true, ALERT_SUMMARY holds the summary, and
 * ALERT_SUPPRESSED (with ALERT_SUPPRESSION_REASON) tells whether the alert is suppressed. An
 * event that no predicate finds alertable keeps the ALERT and ALERT_SUPPRESSED values it came with
 * (false if none).
 */
public class AlertTagger {

  private final List<AlertPredicate> predicates = new CopyOnWriteArrayList<AlertPredicate>();

  public void addAlertPredicate(AlertPredicate predicate) {
    predicates.add(predicate);
  }

  public Event processEvent(Event event) {
    for (AlertPredicate predicate : predicates) {
      AlertDetails details = predicate.isAlertable(event);
      if (details != null) {
        return tag(event, details);
      }
    }
    return new SimpleEvent(event, new EventAttributeMapBuilder()
        .put(EventAttribute.ALERT, Boolean.toString(EventUtil.isAlert(event)))
        .put(EventAttribute.ALERT_SUPPRESSED, Boolean.toString(Boolean.parseBoolean(
            EventUtil.getFirstAttributeIfExists(event, EventAttribute.ALERT_SUPPRESSED.name()))))
        .build());
  }

  private static Event tag(Event event, AlertDetails details) {
    AlertDetails.SuppressionReason reason = details.getSuppressionReason();
    EventAttributeMapBuilder b = new EventAttributeMapBuilder()
        .put(EventAttribute.ALERT, Boolean.toString(true))
        .put(EventAttribute.ALERT_SUMMARY, details.getSummary())
        .put(EventAttribute.ALERT_SUPPRESSED, Boolean.toString(reason != null));
    if (reason != null) {
      b.put(EventAttribute.ALERT_SUPPRESSION_REASON, reason.name());
    }
    return new SimpleEvent(event, b.build());
  }
}
