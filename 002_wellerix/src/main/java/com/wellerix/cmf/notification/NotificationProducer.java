package com.wellerix.cmf.notification;

/**
 * Something that raises notifications a user may see and, where allowed, suppress: a health test
 * or a configuration validator. Its id names the suppression parameter of each entity type (see
 * {@link NotificationUtils#getNotificationSuppressionTemplateName}).
 */
public interface NotificationProducer {

  /**
   * The id of a producer that has none; such a producer has no suppression parameter. It is not
   * null: every validation's producer id is read (suppression, notification suppression config).
   */
  String NO_ID = "";

  /** The kind of notifications a producer raises. */
  enum NotificationType {
    HEALTH,
    CONFIG
  }

  NotificationType getType();

  String getNotificationProducerId();

  String getDisplayName();

  String getDescription();

  boolean isSuppressible();
}
