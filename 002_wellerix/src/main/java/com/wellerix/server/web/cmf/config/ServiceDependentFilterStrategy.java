package com.wellerix.server.web.cmf.config;

import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.google.common.base.Preconditions;

/**
 * Filter out all properties which depend on another service param spec.
 */
public class ServiceDependentFilterStrategy implements ConfigFilterStrategy {

  // String of the _value_ of the desired parameter spec.
  private final String query;

  public ServiceDependentFilterStrategy(String query) {
    Preconditions.checkNotNull(query);
    this.query = query;
  }

  @Override
  public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
    // Only service-typed specs pass here; the value check below then keeps just the values equal
    // to the query.
    return paramSpecProperty.getParamSpec() instanceof ServiceParamSpec;
  }

  @Override
  public boolean filterMatchesValue(ParamSpecValue paramSpecValue) {
    // An exact, case-sensitive comparison; a null current value never matches.
    return query.equals(paramSpecValue.getCurrentValue());
  }

  @Override
  public boolean isPostCreationFilter() {
    return false;
  }
}
