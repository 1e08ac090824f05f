package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.Range;

/**
 * A MinRecommendationValidation defines a minimum <b>recommended</b> value for
 * a ParamSpec.
 *
 * @param <T>
 *   Value type of the configuration parameter
 */
public abstract class MinRecommendationValidation<T extends Comparable<T>>
    extends BoundedRecommendationValidation<T> {

  /**
   * Creates a MinRecommendationValidation for the specified ParamSpec.
   *
   * @param paramSpec
   *     The specified ParamSpec
   * @param recDescription
   *     A human-readable string describing the value returned by
   *     {@link #getMinRecommendedValue(ValidationContext)}. It can include the
   *     min value itself. It is used in the message if the config is out of
   *     the valid range.
   */
  public MinRecommendationValidation(BoundedParamSpec<T> paramSpec,
                                     String recDescription) {
    // The "_minimum_validator" suffix keeps this validator's name distinct from the min/max one
    // built on the same ParamSpec.
    super(paramSpec.getTemplateName() + "_minimum_validator",
        paramSpec, recDescription);
  }

  @Override
  public String getDisplayName() {
    return I18n.t("config.common.validator.min_recommendation_validator" +
        ".display_name", getParamSpec().getDisplayName());
  }

  @Override
  public String getDescription() {
    return I18n.t("config.common.validator.min_recommendation_validator" +
        ".description", getParamSpec().getDisplayName(), getRecDescription());
  }

  @Override
  protected boolean passValidation(Range<T> recommendedValue, T configValue) {
    // The range is atLeast(min), so the check is inclusive: a value equal to the minimum passes.
    return recommendedValue.contains(configValue);
  }

  @Override
  protected MessageWithArgs getCheckMsg(String configName,
      Range<T> recommendedValue) {
    Preconditions.checkNotNull(getRecDescription());
    // lowerEndpoint() is safe here because getRecommendedValue only ever builds a range with a
    // lower bound.
    return MessageWithArgs.of(configName + " is at least "
        + getRecDescription() + ". Suggested minimum value: "
        + recommendedValue.lowerEndpoint());
  }

  @Override
  protected MessageWithArgs getWarnMsg(String configName,
      Range<T> recommendedValue) {
    Preconditions.checkNotNull(getRecDescription());
    return MessageWithArgs.of(configName + " is recommended to be at least "
        + getRecDescription() + ". Suggested minimum value: "
        + recommendedValue.lowerEndpoint());
  }

  /**
   * @param context
   *     The ValidationContext for this validation.
   * @return Range with a lower bound only
   */
  @SuppressWarnings("unchecked")
  @Override
  protected Range<T> getRecommendedValue(ValidationContext context)
      throws ParamParseException {
    // A null minimum yields a null range, which signals that there is no recommendation for this
    // context.
    T val = getMinRecommendedValue(context);
    return (val != null) ? Range.atLeast(val) : null;
  }

  /**
   * Subclasses may return null when no minimum applies to the given context.
   */
  protected abstract T getMinRecommendedValue(ValidationContext context)
      throws ParamParseException;
}
