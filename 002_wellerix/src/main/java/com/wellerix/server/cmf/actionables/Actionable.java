/*
 * Wraps a warning or error Validation together with an optional localized message and details, an
 * optional link and required facet metadata, for display to the user. The level, the notification
 * producer and the suppression flags all come from the wrapped validation. Equality ignores the
 * message and details.
 */
package com.wellerix.server.cmf.actionables;

import com.wellerix.cmf.notification.Notification;
import com.wellerix.cmf.notification.NotificationProducer;
import com.wellerix.cmf.service.Validation;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Represents an actionable item that should be brought to the user's attention.
 * Essentially a UI-specific wrapper around a Validation.
 */
public class Actionable implements Notification {
  /**
   * These named nulls let callers pass an absent link or message explicitly. The matching getters
   * then return null.
   */
  public static final Link NO_LINK = null;

  public static final MessageWithArgs NO_DETAILS_MESSAGE = null;
  public static final MessageWithArgs NO_MESSAGE = null;

  private final Validation validation;
  private final MessageWithArgs messageWithArgs;
  private final MessageWithArgs detailsMessageWithArgs;
  private final Link link;
  private final FacetableAttributes metadata;

  /**
   * Copy constructor.
   */
  public Actionable(Actionable actionable) {
    // Reuses the same references, so the copy shares its validation, messages, link and metadata
    // with the original.
    this(actionable.validation, actionable.messageWithArgs,
        actionable.detailsMessageWithArgs, actionable.link, actionable.metadata);
  }

  public Actionable(Validation validation,
      @Nullable MessageWithArgs messageWithArgs,
      @Nullable MessageWithArgs detailsMessageWithArgs,
      @Nullable Link link, FacetableAttributes metadata) {
    // Rejects a null validation or null metadata, and any validation state other than WARNING or
    // ERROR, the two states getLevel maps to a level.
    Preconditions.checkNotNull(validation);
    Preconditions.checkArgument(
        validation.getState() == Validation.ValidationState.WARNING ||
        validation.getState() == Validation.ValidationState.ERROR);
    Preconditions.checkNotNull(metadata);

    this.validation = validation;
    this.messageWithArgs = messageWithArgs;
    this.detailsMessageWithArgs = detailsMessageWithArgs;
    this.link = link;
    this.metadata = metadata;
  }

  public String getMessage() {
    // Translation happens on each call rather than at construction. A null message yields null
    // without any lookup.
    return messageWithArgs == null ? null : I18n.t(messageWithArgs);
  }

  public String getDetails() {
    return detailsMessageWithArgs == null ? null : I18n.t(detailsMessageWithArgs);
  }

  /**
   * Kept out of JSON output. Serializers instead see the message, details, link, metadata, level
   * and isSuppressed getters.
   */
  @JsonIgnore
  public Validation getValidation() {
    return validation;
  }

  public Link getLink() {
    return link;
  }

  public FacetableAttributes getMetadata() {
    return metadata;
  }

  public MessageLevel getLevel() {
    switch (validation.getState()) {
    case WARNING:
      return MessageLevel.WARN;
    case ERROR:
      return MessageLevel.ERROR;
    default:
      // Reached only if the validation reports a state other than WARNING or ERROR, which the
      // constructor refuses at creation.
      throw new IllegalStateException("Invalid validation state: " + validation.getState());
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof Actionable)) {
      return false;
    }
    Actionable other = (Actionable) obj;

    // Two actionables with the same validation, link and metadata are equal even when their
    // message or details differ. hashCode uses the same three fields so that the two stay
    // consistent.
    return Objects.equal(validation, other.getValidation()) &&
        Objects.equal(link, other.getLink()) &&
        Objects.equal(metadata, other.getMetadata());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(validation, link, metadata);
  }

  @JsonIgnore
  public NotificationProducer getNotificationProducer() {
    // Another simple delegation.
    return validation.getNotificationProducer();
  }

  @JsonIgnore
  public boolean isSuppressible() {
    // Another simple delegation.
    return validation.isSuppressible();
  }

  public boolean isSuppressed() {
    // Another simple delegation.
    return validation.isSuppressed();
  }
}
