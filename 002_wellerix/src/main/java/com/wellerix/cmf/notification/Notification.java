package com.wellerix.cmf.notification;

/**
 * Something shown to the user that a {@link NotificationProducer} raised, such as a configuration
 * validation or an actionable, and that may be suppressed when its producer allows it.
 */
public interface Notification {

  /** The producer that raised this notification, or null if none is known. */
  NotificationProducer getNotificationProducer();

  /** Whether the user may suppress this notification. */
  boolean isSuppressible();

  /** Whether this notification is suppressed. */
  boolean isSuppressed();
}
