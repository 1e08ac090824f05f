package com.wellerix.cmf.service.config;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A config evaluator that overrides a TLS parameter value when the string
 * {@code {{CM_AUTO_TLS}}}
 * is encountered.
 */
public abstract class AbstractAutoTLSConfigEvaluator extends ParamSpecEvaluator<String> {

  AbstractAutoTLSConfigEvaluator(ParamSpec<String> paramSpec) {
    super(paramSpec);
  }

  AbstractAutoTLSConfigEvaluator(ParamSpec<String> paramSpec,
                                 String propertyNameOverride) {
    super(paramSpec, paramSpec.getRoleTypesToEmitFor(), propertyNameOverride, null);
  }

  AbstractAutoTLSConfigEvaluator(ParamSpec<String> paramSpec, boolean sensitive) {
    super(paramSpec, sensitive);
  }

  /**
   * Returns a {@code ParamSpecEvaluator} instance appropriate for a given
   * paramSpec.
   *
   * @param paramSpec The paramSpec for which to provide an evaluator.
   * @return an evaluator for a {@code TLS_ENABLED}, TLS password or TLS path
   * paramspec
   */
  public static ParamSpecEvaluator<?> getConfigEvaluator(ParamSpec<?> paramSpec) {
    // Label checks run in order, TLS_ENABLED first, so a param with several TLS labels takes the
    // first matching branch.
    if (paramSpec.getLabels().contains(ParamSpecLabel.TLS_ENABLED)) {
      // TLS_ENABLED values get a plain evaluator and are never replaced by the auto TLS marker.
      return new ParamSpecEvaluator<String>((ParamSpec<String>)paramSpec);
    } else if (!Sets.intersection(paramSpec.getLabels(), ParamSpecLabel.TLS_PASSWORDS)
        .isEmpty()) {
      return new AutoTLSPasswordParamSpecEvaluator((ParamSpec<String>)paramSpec);
    } else if (!Sets.intersection(paramSpec.getLabels(), ParamSpecLabel.TLS_PATHS)
        .isEmpty()) {
      return new AutoTLSPathParamSpecEvaluator((ParamSpec<String>)paramSpec);
    }
    // Reached only when the param has none of the three TLS label kinds.
    throw new IllegalStateException("Param spec " + paramSpec.getDisplayName() +
        " is labeled TLS_AUTO but is missing a TLS parameter type label.");
  }

  public static String getOverriddenValue(ParamSpec<?> paramSpec,
                                          Map<String, String> configData) {
    // Keep the branch order the same as getConfigEvaluator so both agree on how each param is
    // treated.
    if (paramSpec.getLabels().contains(ParamSpecLabel.TLS_ENABLED)) {
      // Abuse this method to return configuration value.
      return configData.get(paramSpec.getTemplateName());
    } else if (!Sets.intersection(paramSpec.getLabels(), ParamSpecLabel.TLS_PASSWORDS)
        .isEmpty()) {
      return AutoTLSPasswordParamSpecEvaluator.getOverriddenPassword(
          (ParamSpec<String>)paramSpec,
          configData.get(paramSpec.getTemplateName()));
    } else if (!Sets.intersection(paramSpec.getLabels(), ParamSpecLabel.TLS_PATHS)
        .isEmpty()) {
      return AutoTLSPathParamSpecEvaluator.getOverriddenPath(
          (ParamSpec<String>)paramSpec,
          configData.get(paramSpec.getTemplateName()));
    }
    throw new IllegalStateException("Param spec " + paramSpec.getDisplayName() +
        " is labeled TLS_AUTO but is missing a TLS parameter type label.");
  }

  /**
   * Construct the overridden config value for {@code paramSpec} as a function
   * of the {@code ParamSpecLabel} it is labeled with and the string value.
   * If the {@code value} is {@code {{CM_AUTO_TLS}}} and {@code paramSpec}
   * is labeled with a {@code ParamSpecLabel} in {@code labelsToMatch},
   * {@code mappingValue.getMappingValue(ParamSpecLabel)} is invoked in order to
   * determine the value of the overridden parameter.
   *
   * @param paramSpec The paramSpec corresponding to {@code value}.
   * @param value The value to check against the CM_AUTO_TLS value.
   * @param labelsToMatch The TLS label types to match against auto_tls.
   * @param mappingValue An instance of {@code MappingValue} that maps a
   * ParamSpecLabel to a string value.
   * @return the overridden value, or {@code value} itself if it isn't the
   * auto TLS marker
   */
  private static String mapToOverriddenValue(final ParamSpec<?> paramSpec,
      String value, Set<ParamSpecLabel> labelsToMatch, MappingValue mappingValue) {
    // A null value is rejected here; callers that allow null go through getOverriddenValueHelper.
    Preconditions.checkNotNull(value);
    // Surrounding whitespace is ignored, so " {{CM_AUTO_TLS}} " is still treated as the marker;
    // any other value passes through unchanged.
    if (!value.trim().equals("{{CM_AUTO_TLS}}")) {
      return value;
    }
    Set<ParamSpecLabel> matchingLabels =
        Sets.intersection(paramSpec.getLabels(), labelsToMatch);
    if (matchingLabels.isEmpty()) {
      throw new IllegalStateException("No valid TLS label on param: " +
          paramSpec.getDisplayName());
    }

    // Exactly one matching label is required; getOnlyElement throws when the param has two labels
    // from labelsToMatch.
    ParamSpecLabel matchingLabel = Iterables.getOnlyElement(matchingLabels);
    String overriddenValue = mappingValue.getMappingValue(matchingLabel);
    // A null mapping means the subclass doesn't handle this label, which is treated as a
    // configuration error.
    if (overriddenValue == null) {
      throw new IllegalStateException("Invalid TLS label: " + matchingLabel);
    }
    return overriddenValue;
  }

  static String getOverriddenValueHelper(final ParamSpec<String> paramSpec, String value,
                                         Set<ParamSpecLabel> labelsToMatch, MappingValue mappingValue) {
    // Null in gives null out, unlike mapToOverriddenValue, which rejects null.
    if (value == null) {
      return null;
    }
    return mapToOverriddenValue(paramSpec, value, labelsToMatch, mappingValue);
  }

  List<EvaluatedConfig> evaluateConfigHelper(ConfigEvaluationContext context, String propertyName,
                                             Set<ParamSpecLabel> labelsToMatch, MappingValue mappingValue)
      throws ConfigGenException {
    List<EvaluatedConfig> evaluatedConfigs = super.evaluateConfig(context, propertyName);

    // Null or empty base output becomes an immutable empty list, so no override is attempted.
    if (evaluatedConfigs == null || evaluatedConfigs.isEmpty()) {
      return ImmutableList.of();
    }

    // The base evaluator must produce exactly one config for this param.
    EvaluatedConfig evaluatedConfig = Iterables.getOnlyElement(evaluatedConfigs);
    String value = evaluatedConfig.getValue();

    String overriddenValue = mapToOverriddenValue(getParamSpec(), value, labelsToMatch,
        mappingValue);
    // When the value is not the marker, the original list is returned as is, keeping all its
    // config attributes.
    if (value.equals(overriddenValue)) {
      return evaluatedConfigs;
    }

    // newValue is used so the replacement keeps the original config's name and other attributes.
    return Lists.newArrayList(evaluatedConfig.newValue(overriddenValue));
  }

  /**
   * Given a {@code ParamSpecLabel}, return a string value corresponding to
   * the mapping for that label. This allows derived subclasses to customize the
   * actual property values for a {@code ParamSpec} labeled with some subset of
   * {@code ParamSpecLabel}s.
   */
  static interface MappingValue {
    public String getMappingValue(ParamSpecLabel label);
  }
}
