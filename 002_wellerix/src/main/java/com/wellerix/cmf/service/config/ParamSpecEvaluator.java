/*
 * Emits at most one EvaluatedConfig holding a ParamSpec's value, converted with toConfigFileString
 * and optionally passed through a format string. The constructors all chain to the five-argument
 * one, filling in role types, property names and sensitivity from the ParamSpec when they are not
 * given. Subclasses can override getParamSpec(context) and getParamSpecValue to choose the spec or
 * its value for each context.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.RangeMap;

import java.util.List;
import java.util.Set;

public class ParamSpecEvaluator<T> extends AbstractGenericConfigEvaluator {

  /**
   * Format for valueFormatString that wraps the value in double quotes: abc becomes "abc".
   */
  static final String QUOTE_VALUE_FORMAT_STRING = "\"%s\"";
  private final ParamSpec<T> paramSpec;
  /**
   * A null value means the config string is emitted without further formatting.
   */
  private final String valueFormatString;
  private final boolean sensitive;

  public ParamSpecEvaluator(ParamSpec<T> paramSpec) {
    this(paramSpec, paramSpec.getRoleTypesToEmitFor());
  }

  public ParamSpecEvaluator(ParamSpec<T> paramSpec, boolean sensitive) {
    this(paramSpec, paramSpec.getRoleTypesToEmitFor(),
        paramSpec.getPropertyNameMap(), null, sensitive);
  }

  public ParamSpecEvaluator(ParamSpec<T> paramSpec, String valueFormatString) {
    this(paramSpec, paramSpec.getRoleTypesToEmitFor(), paramSpec.getPropertyNameMap(),
        valueFormatString);
  }

  public ParamSpecEvaluator(ParamSpec<T> paramSpec,
                                Set<? extends Enum<?>> roleTypesToEmitFor) {
    this(paramSpec, roleTypesToEmitFor, paramSpec.getPropertyNameMap(), null);
  }

  /**
   * Uses the given property name for every release in SERVICE_ALL_VERSIONS_RANGE.
   */
  public ParamSpecEvaluator(ParamSpec<T> paramSpec,
                            Set<? extends Enum<?>> roleTypesToEmitFor,
                            String propertyName, String valueFormatString) {
    this(paramSpec, roleTypesToEmitFor,
        ImmutableRangeMap.of(
            Constants.SERVICE_ALL_VERSIONS_RANGE, propertyName), valueFormatString);
  }

  public ParamSpecEvaluator(ParamSpec<T> paramSpec,
                            Set<? extends Enum<?>> roleTypesToEmitFor,
                            RangeMap<Release, String> propertyNames,
                            String valueFormatString) {
    this(paramSpec, roleTypesToEmitFor, propertyNames, valueFormatString,
        paramSpec.isSensitive());
  }

  public ParamSpecEvaluator(ParamSpec<T> paramSpec,
                            Set<? extends Enum<?>> roleTypesToEmitFor,
                            RangeMap<Release, String> propertyNames,
                            String valueFormatString,
                            boolean sensitive) {
    super(roleTypesToEmitFor, propertyNames);
    this.paramSpec = paramSpec;
    this.valueFormatString = valueFormatString;
    this.sensitive = sensitive;
  }

  public ParamSpec<T> getParamSpec() {
    return paramSpec;
  }

  /**
   * Hook for choosing the spec for each context; evaluateConfig and getParamSpecValue both go
   * through it, so an override changes both together.
   */
  protected ParamSpec<T> getParamSpec(ConfigEvaluationContext context) {
    return paramSpec;
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(
      ConfigEvaluationContext context,
      String propertyName)
      throws ConfigGenException {
    ParamSpec<T> ps = getParamSpec(context);
    T propValue = getParamSpecValue(context);
    // A missing value throws only if the spec is required for the context's release; otherwise no
    // config is emitted.
    if (propValue == null) {
      if (ps.isRequired(context.getRelease())) {
        throw new ConfigGenException(String.format(
            "Unable to generate property value for config %s under context %s", ps, context));
      } else {
        return ImmutableList.of();
      }
    }
    String value = ps.toConfigFileString(propValue);
    // Example: with QUOTE_VALUE_FORMAT_STRING, a config string 8080 becomes "8080".
    value = valueFormatString == null ? value : String.format(valueFormatString, value);
    // The key is the propertyName argument, not the template name; sensitivity comes from the
    // field, which may differ from the spec's own flag.
    return ImmutableList.of(
        EvaluatedConfig.builder(propertyName, value)
            .finalConfig(ps.isFinalConfig())
            .sensitive(sensitive)
            .usesCredProv(ps.usesCredentialProvider(context.getRelease()))
            .alternateScriptName(ps.getAlternateScriptName(context.getRelease()))
            .build());
  }

  protected T getParamSpecValue(ConfigEvaluationContext ctx)
      throws ConfigGenException {
    return ConfigEvaluatorHelpers.getParamSpecValue(ctx, getParamSpec(ctx));
  }
}
