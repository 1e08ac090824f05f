/*
 * Keeps only properties whose spec has exactly the display group key given at construction;
 * through Objects.equal, a null key matches specs that have no key.
 */
package com.wellerix.server.web.cmf.config;

import com.google.common.base.Objects;

/**
 * Operation that filters based on display group key.
 */
public class DisplayGroupKeyFilterStrategy extends BaseConfigFilterStrategy {

  private final String displayGroupKey;

  public DisplayGroupKeyFilterStrategy(String displayGroupKey) {
    this.displayGroupKey = displayGroupKey;
  }

  @Override
  public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
    return Objects.equal(this.displayGroupKey, paramSpecProperty.getParamSpec().getDisplayGroupKey());
  }
}
