package com.wellerix.cmf.service.config;

import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.Humanize;
import com.google.common.base.Preconditions;
import com.google.common.collect.Range;

/**
 * A MinRecommendationValidation for a byte-valued parameter spec.
 */
public abstract class MinRecommendationValidationByte
    extends MinRecommendationValidation<Long> {

  /**
   * Creates a MinRecommendationValidation for the specified ParamSpec.
   *
   * @param paramSpec
   *     The associated paramSpec
   * @param recDescription
   *     A human-readable string describing the recommended minimum value.
   *     It can include the min value itself. It is used in the message if
   *     the config is out of the valid range.
   */
  public MinRecommendationValidationByte(BoundedParamSpec<Long> paramSpec,
      String recDescription) {
    // Only the message text differs from the generic version; the pass rule and range come from
    // the parent.
    super(paramSpec, recDescription);
  }

  @Override
  protected MessageWithArgs getCheckMsg(String configName,
      Range<Long> recommendedValue) {
    Preconditions.checkNotNull(getRecDescription());
    // The minimum is shown through humanizeBytes instead of as a raw long, for readability.
    return MessageWithArgs.of(configName + " is at least "
        + getRecDescription() + ". Suggested minimum value: " + Humanize
        .humanizeBytes(recommendedValue.lowerEndpoint()));
  }

  @Override
  protected MessageWithArgs getWarnMsg(String configName,
      Range<Long> recommendedValue) {
    Preconditions.checkNotNull(getRecDescription());
    return MessageWithArgs.of(configName + " is recommended to be at least "
        + getRecDescription() + ". Suggested minimum value: " + Humanize
        .humanizeBytes(recommendedValue.lowerEndpoint()));
  }
}
