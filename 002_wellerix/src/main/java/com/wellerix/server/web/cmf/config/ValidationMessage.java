/*
 * Wraps one Validation as a Jackson-serialized model holding its message, its suppressed flag and
 * a suppression config built from the registry and that validation. Instances sort by message
 * text.
 */
package com.wellerix.server.web.cmf.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.config.NotificationSuppressionConfig;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

/**
 * Externally-visible model representing a particular configuration validation.
 *
 * This also handles the extra responsibility of populating the suppression
 * information.
 */
public class ValidationMessage implements Comparable<ValidationMessage> {
  @JsonProperty
  private final String message;

  @Nullable
  @JsonProperty
  private final boolean suppressed;

  @Nullable
  @JsonProperty
  private final NotificationSuppressionConfig suppressionConfig;

  public ValidationMessage(ServiceHandlerRegistry serviceHandlerRegistry, Validation validation) {
    Preconditions.checkNotNull(serviceHandlerRegistry);
    Preconditions.checkNotNull(validation);
    this.message = validation.getMessage();
    this.suppressed = validation.isSuppressed();
    this.suppressionConfig = NotificationSuppressionConfig.create(serviceHandlerRegistry, validation);
  }

  @Override
  public int compareTo(ValidationMessage o) {
    Preconditions.checkNotNull(o);
    // Ordering is plain String comparison of the messages, so it is case-sensitive. Two messages
    // with equal text compare as 0 even when their suppression differs.
    return message.compareTo(o.message);
  }
}
