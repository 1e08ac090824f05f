package com.wellerix.cmf.service;

import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Strings;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Requires the target param to be set (a true boolean, a non-empty string or collection, any
 * other non-null value) when a condition holds. With failIfTargetParamPositive the rule turns
 * around: the target param must then be unset.
 */
public class ConditionallyRequiredConfigsValidator<T>
    extends ConditionalErrorParamSpecValidator<T> {

  private final boolean failIfTargetParamPositive;
  private final boolean ensureParamOwnership;

  /**
   * Returns a Builder for a validator of the given target param.
   */
  public static <T> Builder<T> builder(ServiceDataProvider sdp,
      ParamSpec<T> targetParam, String notificationProducerId, String msgKey) {
    return new Builder<T>(sdp, targetParam, notificationProducerId, msgKey);
  }

  /**
   * Builds a ConditionallyRequiredConfigsValidator.
   */
  public static class Builder<T>
      extends ConditionalErrorParamSpecValidator.Builder<Builder<T>, T> {
    private boolean failIfTargetParamPositive = false;
    private boolean ensureParamOwnership = true;

    protected Builder(ServiceDataProvider sdp, ParamSpec<T> targetParam,
        String notificationProducerId, String msgKey) {
      super(sdp, targetParam, notificationProducerId, msgKey);
    }

    /**
     * Fails when the target param is set, instead of when it is unset.
     */
    public Builder<T> failIfTargetParamPositive() {
      this.failIfTargetParamPositive = true;
      return this;
    }

    /**
     * Whether the handler of the validated level must declare the target param (default true).
     */
    public Builder<T> ensureParamOwnership(boolean ensureParamOwnership) {
      this.ensureParamOwnership = ensureParamOwnership;
      return this;
    }

    @Override
    public ConditionallyRequiredConfigsValidator<T> build() {
      super.build();
      return new ConditionallyRequiredConfigsValidator<T>(this);
    }
  }

  protected ConditionallyRequiredConfigsValidator(Builder<T> builder) {
    super(builder);
    this.failIfTargetParamPositive = builder.failIfTargetParamPositive;
    this.ensureParamOwnership = builder.ensureParamOwnership;
  }

  @Override
  protected boolean ensureParamOwnership() {
    return ensureParamOwnership;
  }

  /**
   * Whether a param value counts as set.
   */
  static boolean isPositive(Object value) {
    if (value == null) {
      return false;
    } else if (value instanceof Boolean) {
      return (Boolean) value;
    } else if (value instanceof String) {
      return !Strings.isNullOrEmpty((String) value);
    } else if (value instanceof Collection) {
      return !((Collection<?>) value).isEmpty();
    } else if (value instanceof Map) {
      return !((Map<?, ?>) value).isEmpty();
    }
    return true;
  }

  @Override
  protected Collection<Validation> performValidation(ServiceHandlerRegistry shr,
      ValidationContext context, Release serviceVersion, Map<String, String> configsMap,
      T targetParamValue) throws ParamParseException {
    // Only a value on the failing side is worth evaluating the condition for.
    if (isPositive(targetParamValue) != failIfTargetParamPositive) {
      return Collections.emptyList();
    }
    return super.performValidation(shr, context, serviceVersion, configsMap, targetParamValue);
  }
}
