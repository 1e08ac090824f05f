package com.wellerix.cmf.service;

import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.notification.Notification;
import com.wellerix.cmf.notification.NotificationProducer;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

/**
 * The result of one check by a {@link Validator} in a {@link ValidationContext}: a state, an
 * optional message and an optional link. A validation that went through a model validator also
 * carries the validator that produced it and whether the user suppressed that validator.
 */
public class Validation implements Notification {

  /**
   * The outcome of a validation. Later constants outrank earlier ones (see
   * {@link ValidationCollection}).
   */
  public enum ValidationState {
    /** The check passed. */
    CHECK,
    WARNING,
    ERROR
  }

  private final ValidationState state;
  private final ValidationContext context;
  @Nullable
  private final MessageWithArgs messageWithArgs;
  @Nullable
  private final Link link;
  @Nullable
  private final NotificationProducer notificationProducer;
  private final boolean suppressed;

  private Validation(ValidationState state, ValidationContext context,
      @Nullable MessageWithArgs messageWithArgs, @Nullable Link link,
      @Nullable NotificationProducer notificationProducer, boolean suppressed) {
    this.state = Preconditions.checkNotNull(state);
    this.context = Preconditions.checkNotNull(context);
    this.messageWithArgs = messageWithArgs;
    this.link = link;
    this.notificationProducer = notificationProducer;
    this.suppressed = suppressed;
  }

  /**
   * A copy of the given validation, tagged with the producer that raised it and whether that
   * producer is suppressed where the validation applies.
   */
  public Validation(NotificationProducer notificationProducer, boolean suppressed,
      Validation validation) {
    this(validation.state, validation.context, validation.messageWithArgs,
        validation.link, Preconditions.checkNotNull(notificationProducer), suppressed);
  }

  public static Validation of(ValidationState state, ValidationContext context,
      @Nullable MessageWithArgs msg) {
    return new Validation(state, context, msg, null, null, false);
  }

  public static Validation check(ValidationContext context) {
    return of(ValidationState.CHECK, context, null);
  }

  public static Validation check(ValidationContext context, @Nullable MessageWithArgs msg) {
    return of(ValidationState.CHECK, context, msg);
  }

  /**
   * The String forms take a message id with its arguments, or a message that is already
   * translated.
   */
  public static Validation check(ValidationContext context, String messageId, String... args) {
    return check(context, MessageWithArgs.of(messageId, args));
  }

  public static Validation warning(ValidationContext context, @Nullable MessageWithArgs msg) {
    return of(ValidationState.WARNING, context, msg);
  }

  public static Validation warning(ValidationContext context, @Nullable MessageWithArgs msg,
      @Nullable Link link) {
    return new Validation(ValidationState.WARNING, context, msg, link, null, false);
  }

  public static Validation warning(ValidationContext context, String messageId, String... args) {
    return warning(context, MessageWithArgs.of(messageId, args));
  }

  public static Validation error(ValidationContext context, @Nullable MessageWithArgs msg) {
    return of(ValidationState.ERROR, context, msg);
  }

  public static Validation error(ValidationContext context, @Nullable MessageWithArgs msg,
      @Nullable Link link) {
    return new Validation(ValidationState.ERROR, context, msg, link, null, false);
  }

  /**
   * An error shown against the given parameter rather than the context's own one.
   */
  public static Validation error(ValidationContext context, @Nullable MessageWithArgs msg,
      ParamSpec<?> paramSpec) {
    return error(context.detail(paramSpec), msg);
  }

  public static Validation error(ValidationContext context, String messageId, String... args) {
    return error(context, MessageWithArgs.of(messageId, args));
  }

  public ValidationState getState() {
    return state;
  }

  public ValidationContext getContext() {
    return context;
  }

  @Nullable
  public MessageWithArgs getMessageWithArgs() {
    return messageWithArgs;
  }

  /**
   * The translated message, or null if the validation has none.
   */
  @Nullable
  public String getMessage() {
    return messageWithArgs == null ? null : I18n.t(messageWithArgs);
  }

  /**
   * The validation's own link; without one, a validation of a parameter links to the dialog that
   * configures it, named by the parameter.
   */
  @Nullable
  public Link getLink() {
    ParamSpec<?> ps = context.getParamSpec();
    if (link != null || ps == null) {
      return link;
    }
    String url;
    switch (context.getLevel()) {
    case ROLE:
      url = CmfPath.GenericConfig.buildUrlForDialogWithParamSpec(context.getRole(), ps);
      break;
    case ROLE_CONFIG_GROUP:
      url = CmfPath.GenericConfig.buildUrlForDialogWithParamSpec(context.getRoleConfigGroup(), ps);
      break;
    case SERVICE:
      url = CmfPath.GenericConfig.buildUrlForDialogWithParamSpec(context.getService(), ps);
      break;
    case HOST:
      url = CmfPath.GenericConfig.buildUrlForDialogWithParamSpec(context.getHost(), ps);
      break;
    case CONFIG_CONTAINER:
      url = context.getConfigContainer().getConfigTypeEnum() == Enums.ConfigContainerType.SCM
          ? CmfPath.GenericConfig.buildUrlForSettingsDialogWithParamSpec(ps)
          : CmfPath.GenericConfig.buildUrlForAllHostsDialogWithParamSpec(ps);
      break;
    default:
      return null;
    }
    return new Link(I18n.t(ps.getDisplayNameMessage()), url);
  }

  @Override
  @Nullable
  public NotificationProducer getNotificationProducer() {
    return notificationProducer;
  }

  @Nullable
  public String getNotificationProducerId() {
    return notificationProducer == null ? NotificationProducer.NO_ID
        : notificationProducer.getNotificationProducerId();
  }

  /**
   * Errors are never suppressible; other validations are when their producer is.
   */
  @Override
  public boolean isSuppressible() {
    return state != ValidationState.ERROR && notificationProducer != null
        && notificationProducer.isSuppressible();
  }

  @Override
  public boolean isSuppressed() {
    return suppressed && isSuppressible();
  }

  /**
   * Validations are equal when their state, context and message are; the link, producer and
   * suppression are not compared.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof Validation)) {
      return false;
    }
    Validation other = (Validation) obj;
    return state == other.state
        && Objects.equal(context, other.context)
        && Objects.equal(messageWithArgs, other.messageWithArgs);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(state, context, messageWithArgs);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("state", state)
        .add("context", context)
        .add("message", messageWithArgs)
        .add("producer", getNotificationProducerId())
        .add("suppressed", suppressed)
        .toString();
  }
}
