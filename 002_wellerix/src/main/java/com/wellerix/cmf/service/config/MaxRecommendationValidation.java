/*
 * Forms the upper-bound variant of BoundedRecommendationValidation. Subclasses supply only
 * getMaxRecommendedValue, which is wrapped here as Range.atMost, with null meaning no
 * recommendation. The check and warn messages quote that range's upper endpoint together with the
 * recommendation description.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.Range;

/**
 * Validation which checks that a config parameter is less than some recommended
 * value.
 */
public abstract class MaxRecommendationValidation<T extends Comparable<T>>
    extends BoundedRecommendationValidation<T> {

  /**
   * Names the validator after the parameter's template name, so template "foo" gives
   * "foo_maximum_validator".
   */
  public MaxRecommendationValidation(BoundedParamSpec<T> paramSpec,
      String recDescription) {
    super(paramSpec.getTemplateName() +
                "_maximum_validator", paramSpec, recDescription);
  }

  @Override
  public String getDisplayName() {
    return I18n.t("config.common.validator." +
        "max_recommendation_validator.display_name",
        getParamSpec().getDisplayName());
  }

  @Override
  public String getDescription() {
    return I18n.t("config.common.validator." +
        "max_recommendation_validator.description",
        getParamSpec().getDisplayName(),
        getRecDescription());
  }

  @Override
  protected MessageWithArgs getCheckMsg(String configName, Range<T> recommendedValue) {
    // Throws NullPointerException when the validation was built without a recommendation
    // description, instead of producing a message with "null" in it.
    Preconditions.checkNotNull(getRecDescription());
    // upperEndpoint is always defined because getRecommendedValue builds only Range.atMost ranges.
    return MessageWithArgs.of(configName + " is less than " +
        getRecDescription() + ". Suggested maximum value: "
        + recommendedValue.upperEndpoint());
  }

  @Override
  protected MessageWithArgs getWarnMsg(String configName, Range<T> recommendedValue) {
    Preconditions.checkNotNull(getRecDescription());
    return MessageWithArgs.of(configName + " is recommended to be at most " +
        getRecDescription() + ". Suggested maximum value: " + recommendedValue.upperEndpoint());
  }

  @Override
  protected Range<T> getRecommendedValue(ValidationContext context) throws ParamParseException {
    T val = getMaxRecommendedValue(context);
    // Passes null through unchanged, following the getMaxRecommendedValue rule that null means no
    // recommendation, rather than building a range.
    return val != null ? Range.atMost(val): null;
  }


  /**
   * Returns the maximum recommended value for the configuration parameter.
   * If it returns null, there is no recommendation.
   * @return Returns {@code null} if no recommendation is available.
   */
  protected abstract T getMaxRecommendedValue(ValidationContext context) throws ParamParseException;
}
