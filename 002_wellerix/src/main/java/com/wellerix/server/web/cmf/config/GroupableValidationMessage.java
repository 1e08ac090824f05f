package com.wellerix.server.web.cmf.config;

import com.wellerix.cmf.notification.NotificationProducer;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

/**
 * Specialization of {@link ValidationMessage} which allows for mapping
 * validation messages to a provider. This makes it easier for the UI to group
 * validations by their provider.
 */
public class GroupableValidationMessage extends ValidationMessage {

  /**
   * Id of the notification producer. HSM monitor id or "file" for a config
   * file.
   */
  @Nullable
  @JsonProperty
  private final String groupingId;

  /**
   * Display name. Locale-specific string, e.g. "HSM heart beating monitor".
   * Null if the notification producer has no display name, which is the case
   * for configs.
   */
  @Nullable
  @JsonProperty
  private final String groupingDisplayName;

  /**
   * Description. Locale-specific, e.g. "Checks if all hosts are heart-beating
   * with the SCM server." Null if the notification producer has no description,
   * as is the case for configs.
   */
  @Nullable
  @JsonProperty
  private final String groupingDescription;

  public GroupableValidationMessage(
      ServiceHandlerRegistry serviceHandlerRegistry, Validation validation) {
    super(serviceHandlerRegistry, validation);

    // Checked after super is called, so the superclass already sees the arguments first.
    Preconditions.checkNotNull(serviceHandlerRegistry);
    Preconditions.checkNotNull(validation);
    // The notification producer must be non-null or this throws NullPointerException; its display
    // name and description may be null.
    NotificationProducer np = validation.getNotificationProducer();
    groupingId = np.getNotificationProducerId();
    groupingDisplayName = np.getDisplayName();
    groupingDescription = np.getDescription();
  }
}
