/*
 * Supplies the display name, description and out-of-range messages for a recommendation that a
 * parameter lie between a lower and an upper bound. BoundedRecommendationValidation drives the
 * check and passes in the recommended Range; this class does not define how that range is computed
 * or tested.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.Range;

/**
 * A MinMaxValidation defines a minimum <b>recommended</b> and a maximum
 * <b>recommended</b> value for a ParamSpec.
 *
 * @param <T>
 *     Value type of the configuration parameter
 */
public abstract class MinMaxRecommendationValidation<T extends Comparable<T>>
    extends BoundedRecommendationValidation<T> {

  public MinMaxRecommendationValidation(BoundedParamSpec<T> paramSpec,
                                        String recDescription) {
    // The validator name is the template name plus a fixed suffix, so a template named "heap"
    // gives "heap_minimum_and_maximum_validator".
    super(paramSpec.getTemplateName() + "_minimum_and_maximum_validator",
        paramSpec, recDescription);
  }

  @Override
  public String getDisplayName() {
    return I18n.t("config.common.validator.min_max_recommendation_validator" +
        ".display_name", getParamSpec().getDisplayName());
  }

  @Override
  public String getDescription() {
    return I18n.t("config.common.validator.min_max_recommendation_validator" +
        ".description", getParamSpec().getDisplayName(), getRecDescription());
  }

  @Override
  protected MessageWithArgs getCheckMsg(String configName,
      Range<T> recommendedValue) {
    // Building a message needs a description; a null one fails here with NullPointerException
    // instead of printing "null".
    Preconditions.checkNotNull(getRecDescription());
    // Guava's Range.toString puts the two-dot leader character between endpoints; swapping it for
    // ASCII ".." renders a range such as "[1..10]".
    return MessageWithArgs.of(configName + " is between " + getRecDescription()
        + ". Suggested range: " + recommendedValue.toString().replace("\u2025", ".."));
  }

  @Override
  protected MessageWithArgs getWarnMsg(String configName,
      Range<T> recommendedValue) {
    Preconditions.checkNotNull(getRecDescription());
    // Same text as the check message, but phrased as a recommendation.
    return MessageWithArgs.of(configName + " is recommended to be between "
        + getRecDescription() + ". Suggested range: "
        + recommendedValue.toString().replace("\u2025", ".."));
  }
}
