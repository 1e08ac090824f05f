/*
 * Keeps a config property only when its param spec's labels include the one label named at
 * construction. Every value of a kept property passes, and the filter is not a post-creation
 * filter.
 */
package com.wellerix.server.web.cmf.config;

import com.wellerix.cmf.service.config.ParamSpecLabel;
import com.google.common.base.Preconditions;

/**
 * Filters out all configs that don't contain this specific label.
 */
public class SearchByLabelsStrategy implements ConfigFilterStrategy {

  private final ParamSpecLabel paramSpecLabel;

  public SearchByLabelsStrategy(String label) {
    Preconditions.checkNotNull(label);
    // An unknown label name does not throw here. The helper yields null instead, and that null is
    // what each spec's label set is then checked for.
    paramSpecLabel = getParamSpecLabelFromString(label);
  }

  private ParamSpecLabel getParamSpecLabelFromString(String label) {
    try {
      return ParamSpecLabel.valueOf(label);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  @Override
  public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
    return paramSpecProperty.getParamSpec().getLabels().contains(paramSpecLabel);
  }

  @Override
  public boolean filterMatchesValue(ParamSpecValue paramSpecValue) {
    return true;
  }

  @Override
  public boolean isPostCreationFilter() {
    return false;
  }
}
