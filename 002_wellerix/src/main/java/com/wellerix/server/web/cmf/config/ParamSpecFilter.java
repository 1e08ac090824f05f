/*
 * Lets a property through when its ParamSpec is in a caller-supplied set.
 */
package com.wellerix.server.web.cmf.config;

import com.wellerix.cmf.service.config.ParamSpec;

import java.util.Set;

/**
 * A configuration filter that lets through all properties matching specific ParamSpecs.
 *
 */
public class ParamSpecFilter extends BaseConfigFilterStrategy {

  private Set<ParamSpec<?>> paramSpecsToMatch;

  public ParamSpecFilter(Set<ParamSpec<?>> paramSpecsToMatch) {
    this.paramSpecsToMatch = paramSpecsToMatch;
  }

  @Override
  public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
    // Membership uses the set's own lookup, so it depends on ParamSpec equality and hashing; an
    // empty set matches no property.
    return paramSpecsToMatch.contains(paramSpecProperty.getParamSpec());
  }
}
