package com.wellerix.cmf.notification;

import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.google.common.base.Preconditions;

/**
 * Names of the parameters that suppress a producer's notifications.
 */
public class NotificationUtils {

  /** The type of entity whose configuration holds a suppression parameter. */
  public enum NotificationEntityType {
    SCM,
    HOST,
    SERVICE,
    ROLE;

    /** The entity type of the subjects of a health test subject type. */
    public static NotificationEntityType from(HealthTestSubject.SubjectType subjectType) {
      Preconditions.checkNotNull(subjectType);
      if (subjectType.isHostSubjectType()) {
        return HOST;
      } else if (subjectType.isRoleSubjectType()) {
        return ROLE;
      } else if (subjectType.isServiceSubjectType()) {
        return SERVICE;
      }
      throw new IllegalArgumentException("No notification entity type for " + subjectType);
    }
  }

  private NotificationUtils() {
  }

  /**
   * The template name of the parameter that suppresses the producer's notifications on an
   * entity of the given type, e.g. "role_config_suppression_log4j_safety_valve".
   */
  public static String getNotificationSuppressionTemplateName(
      NotificationEntityType entityType, NotificationProducer producer) {
    Preconditions.checkNotNull(producer);
    return getNotificationSuppressionTemplateName(entityType, producer.getType(),
        producer.getNotificationProducerId());
  }

  public static String getNotificationSuppressionTemplateName(
      NotificationEntityType entityType, NotificationProducer.NotificationType type,
      String notificationProducerId) {
    Preconditions.checkNotNull(entityType);
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(notificationProducerId);
    return String.format("%s_%s_suppression_%s", entityType.name().toLowerCase(),
        type.name().toLowerCase(), notificationProducerId.toLowerCase());
  }
}
