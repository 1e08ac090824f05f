/*
 * Validates JSON event tracker text entered for a parameter against the event class fixed at build
 * time. Non-blank text is bound by Jackson to a TrackerConfig, which then checks itself against
 * the event class. JSON syntax, mapping, field and value failures each become one localized error,
 * and the method returns a single Validation whenever it returns normally. The builder forces the
 * JSON value format, and construction needs a non-null event class.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.navigator.tracker.TrackerConfig;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang.StringUtils;

/**
 * Param spec to support entry of event trackers.
 */
public class NavigatorEventTrackerParamSpec extends ParagraphParamSpec {

  /**
   * The message key prefix for localized messages.
   */
  private static final String I18N_PREFIX = "message.navigator.event_tracker_validator.";

  /**
   * Keys are the prefix plus the lower-cased constant name, e.g. INVALID_VALUE becomes
   * "message.navigator.event_tracker_validator.invalid_value".
   */
  @VisibleForTesting
  enum I18nKeys implements I18nKey {
    INVALID_JSON,
    INVALID_TRACKER,
    INVALID_FIELD,
    INVALID_VALUE;

    @Override
    public String getKey() {
      return I18N_PREFIX + name().toLowerCase();
    }

    @Override
    public int getNumArgs() {
      return 0;
    }
  }

  private final Class<?> eventClass;

  /**
   * Constructs a new {@link Builder} object to get a new
   * NavigatorEventTrackerParamSpec.
   *
   * @return builder object
   */
  public static Builder<?> builder() {
    return new Builder<>();
  }

  /**
   * Builder class for NavigatorEventTrackerParamSpec objects.
   */
  public static class Builder<S extends Builder<S>> extends
      ParagraphParamSpec.Builder<S> {

    private Class<?> eventClass;

    /**
     * Sets the event class supported in this instance.
     */
    public Builder<S> eventClass(Class<?> eventClass) {
      this.eventClass = eventClass;
      return this;
    }

    @Override
    public NavigatorEventTrackerParamSpec build() {
      // Setting the format here overrides any format chosen earlier on the builder.
      valueFormat(ValueFormat.JSON);
      return new NavigatorEventTrackerParamSpec(this);
    }
  }

  protected NavigatorEventTrackerParamSpec(Builder<?> builder) {
     super(builder);
     // Throws NullPointerException with "Missing event class." when the builder never received
     // one.
     Preconditions.checkNotNull(builder.eventClass, "Missing event class.");
     this.eventClass = builder.eventClass;
  }

  @Override
  protected Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context, Object value) {
    Validation v = Validation.check(context);
    // Null, empty or whitespace-only values are accepted with no error.
    if (value == null || StringUtils.isBlank(value.toString())) {
      return Collections.singleton(v);
    }

    try {
      // A new mapper per call; readValue throws JsonParseException on malformed JSON and
      // JsonMappingException when the JSON can't be bound to TrackerConfig.
      ObjectMapper mapper = new ObjectMapper();
      TrackerConfig config = mapper.readValue(value.toString(), TrackerConfig.class);
      config.validate(eventClass);
    } catch (JsonParseException jpe) {
      v = Validation.error(context,
          MessageWithArgs.of(I18nKeys.INVALID_JSON.getKey()));
    } catch (JsonMappingException jme) {
      v = Validation.error(context,
        MessageWithArgs.of(I18nKeys.INVALID_TRACKER.getKey()));
    } catch (NoSuchMethodException nsme) {
      v = Validation.error(context,
          MessageWithArgs.of(I18nKeys.INVALID_FIELD.getKey()));
    } catch (IllegalArgumentException iae) {
      // This catch must stay ahead of the RuntimeException one, because IllegalArgumentException
      // is unchecked and would otherwise be rethrown instead of reported.
      v = Validation.error(context,
          MessageWithArgs.of(I18nKeys.INVALID_VALUE.getKey()));
    } catch (RuntimeException re) {
      // Other unchecked exceptions pass through unchanged; remaining checked ones are wrapped in a
      // RuntimeException.
      throw re;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    // Returns the success check, or the error from whichever catch ran, as a one-element
    // collection.
    return Collections.singleton(v);
  }
}
