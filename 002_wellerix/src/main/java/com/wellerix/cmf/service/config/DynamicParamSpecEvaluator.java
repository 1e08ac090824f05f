package com.wellerix.cmf.service.config;

import java.util.List;

/**
 * A helper class that allows finding a param spec dynamically at runtime,
 * looking it up through a config locator when the configuration is evaluated.
 */
public class DynamicParamSpecEvaluator<T> extends ParamSpecEvaluator<T> {

  private final ConfigLocator locator;
  private final ParamSpecId<ParamSpec<T>> paramSpecId;
  private final String overridePropertyName;

  /**
   * Without an override, the property name comes from the located param spec for the context's
   * release.
   */
  public DynamicParamSpecEvaluator(ConfigLocator locator,
      ParamSpecId<ParamSpec<T>> paramSpecId) {
    this(locator, paramSpecId, null);
  }

  public DynamicParamSpecEvaluator(ConfigLocator locator,
      ParamSpecId<ParamSpec<T>> paramSpecId, String propertyName) {
    // The parent gets no static spec; the spec is looked up per evaluation context instead.
    super(null, null, null, null, false);
    this.locator = locator;
    this.paramSpecId = paramSpecId;
    this.overridePropertyName = propertyName;
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context,
      String propertyName) throws ConfigGenException {
    // Any property name passed in by the caller is always replaced, either by the override or by
    // the spec's release-specific name.
    propertyName = overridePropertyName != null ? overridePropertyName :
        this.getParamSpec(context).getPropertyName(context.getRelease());
    return  super.evaluateConfig(context, propertyName);
  }

  @Override
  public ParamSpec<T> getParamSpec() {
    // The param spec is only available through the evaluation context.
    throw new UnsupportedOperationException();
  }

  @Override
  protected ParamSpec<T> getParamSpec(ConfigEvaluationContext ctx) {
    return ConfigEvaluatorHelpers.findParamSpec(ctx, locator, paramSpecId);
  }

}
