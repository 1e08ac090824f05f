/*
 * Validates JSON event filter text entered for a parameter against the event class fixed when the
 * spec is built. Null or blank values pass. Other text is parsed by FilterFactory and the
 * resulting filter checks itself against the event class, with each known parse, mapping or field
 * failure turned into one localized error. The builder always sets the JSON value format before
 * constructing, and construction fails when no event class was given.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.navigator.filter.Filter;
import com.wellerix.navigator.filter.FilterFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.StringUtils;

/**
 * Param spec to support entry of filters for events.
 */
public class NavigatorEventFilterParamSpec extends ParagraphParamSpec {

  /**
   * The message key prefix for localized messages.
   */
  private static final String I18N_PREFIX = "message.navigator.event_filter_validator.";

  /**
   * Each constant maps to a message key, e.g. INVALID_REGEX gives
   * "message.navigator.event_filter_validator.invalid_regex".
   */
  @VisibleForTesting
  enum I18nKeys implements I18nKey {
    INVALID_JSON,
    INVALID_FILTER,
    INVALID_FIELD,
    INVALID_REGEX;

    @Override
    public String getKey() {
      return I18N_PREFIX + name().toLowerCase();
    }

    @Override
    public int getNumArgs() {
      // None of these messages takes arguments, matching the MessageWithArgs.of calls made with
      // the key alone.
      return 0;
    }
  }

  private final Class<?> eventClass;

  /**
   * Constructs a new {@link Builder} object to get a new
   * NavigatorEventFilterParamSpec.
   *
   * @return builder object
   */
  public static Builder<?> builder() {
    return new Builder<>();
  }

  /**
   * Builder class for NavigatorEventFilterParamSpec objects.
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
    public NavigatorEventFilterParamSpec build() {
      // Set in build so every spec from this builder stores JSON values, whatever format the
      // caller chose earlier.
      valueFormat(ValueFormat.JSON);
      return new NavigatorEventFilterParamSpec(this);
    }
  }

  protected NavigatorEventFilterParamSpec(Builder<?> builder) {
     super(builder);
     // Fails with a NullPointerException when eventClass was never set on the builder.
     Preconditions.checkNotNull(builder.eventClass, "Missing event class.");
     this.eventClass = builder.eventClass;
  }

  @Override
  protected Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context, Object value) {
    Validation v = Validation.check(context);
    // An empty or whitespace-only value counts as no filter and validates as a success.
    if (value == null || StringUtils.isBlank(value.toString())) {
      return Collections.singleton(v);
    }

    Filter filter = null;
    try {
      FilterFactory factory = new FilterFactory();
      filter = factory.createFilter(value.toString());
      filter.validate(eventClass);
    } catch (JsonParseException jpe) {
      v = Validation.error(context,
          MessageWithArgs.of(I18nKeys.INVALID_JSON.getKey()));
    } catch (JsonMappingException jme) {
      // A mapping failure caused by a bad regular expression gets its own message; any other
      // mapping failure is reported as an invalid filter.
      if (jme.getCause() instanceof PatternSyntaxException) {
        v = Validation.error(context,
          MessageWithArgs.of(I18nKeys.INVALID_REGEX.getKey()));
      } else {
        v = Validation.error(context,
          MessageWithArgs.of(I18nKeys.INVALID_FILTER.getKey()));
      }
    } catch (NoSuchMethodException nsme) {
      // A NoSuchMethodException from creating or validating the filter is reported with the
      // invalid-field message.
      v = Validation.error(context,
          MessageWithArgs.of(I18nKeys.INVALID_FIELD.getKey()));
    } catch (RuntimeException re) {
      // Unchecked exceptions propagate unchanged, while any other checked exception is wrapped so
      // the method needs no throws clause.
      throw re;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    // Exactly one Validation is returned: the success check, or the error set by whichever catch
    // ran.
    return Collections.singleton(v);
  }
}
