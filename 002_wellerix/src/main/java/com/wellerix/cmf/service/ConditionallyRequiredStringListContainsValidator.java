package com.wellerix.cmf.service;

import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Requires a string list param to contain a given value when a condition holds; T is the list
 * type of the param.
 */
public class ConditionallyRequiredStringListContainsValidator<T>
    extends ConditionalErrorParamSpecValidator<T> {

  private final String targetValue;

  /**
   * Returns a Builder for a validator of the given string list param.
   */
  public static <T> Builder<T> builder(ServiceDataProvider sdp,
      ParamSpec<T> targetParam, String notificationProducerId, String msgKey) {
    return new Builder<T>(sdp, targetParam, notificationProducerId, msgKey);
  }

  /**
   * Builds a ConditionallyRequiredStringListContainsValidator; the target value is required.
   */
  public static class Builder<T>
      extends ConditionalErrorParamSpecValidator.Builder<Builder<T>, T> {
    private String targetValue;

    protected Builder(ServiceDataProvider sdp, ParamSpec<T> targetParam,
        String notificationProducerId, String msgKey) {
      super(sdp, targetParam, notificationProducerId, msgKey);
    }

    /**
     * The value that the list must contain when the condition holds.
     */
    public Builder<T> targetValue(String targetValue) {
      this.targetValue = targetValue;
      return this;
    }

    @Override
    public ConditionallyRequiredStringListContainsValidator<T> build() {
      super.build();
      Preconditions.checkNotNull(targetValue);
      return new ConditionallyRequiredStringListContainsValidator<T>(this);
    }
  }

  protected ConditionallyRequiredStringListContainsValidator(Builder<T> builder) {
    super(builder);
    this.targetValue = builder.targetValue;
  }

  @Override
  protected Collection<Validation> performValidation(ServiceHandlerRegistry shr,
      ValidationContext context, Release serviceVersion, Map<String, String> configsMap,
      T targetParamValue) throws ParamParseException {
    if (targetParamValue instanceof Collection
        && ((Collection<?>) targetParamValue).contains(targetValue)) {
      return Collections.emptyList();
    }
    return super.performValidation(shr, context, serviceVersion, configsMap, targetParamValue);
  }
}
