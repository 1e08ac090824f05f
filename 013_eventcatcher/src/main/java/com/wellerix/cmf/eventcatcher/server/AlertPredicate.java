package com.wellerix.cmf.eventcatcher.server;

import com.wellerix.cmf.event.Event;

/**
 * Decides whether an event is an alert.
 */
public interface AlertPredicate {

  /**
   * @return the details of the alert, or null if the event is not an alert for this predicate
   */
  AlertDetails isAlertable(Event event);
}
