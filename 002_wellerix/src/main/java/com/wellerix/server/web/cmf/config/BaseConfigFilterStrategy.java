/*
 * Answers true to every property and value check and false to isPostCreationFilter, so nothing is
 * filtered out.
 */
package com.wellerix.server.web.cmf.config;

/**
 * A filter strategy that allows everything.
 */
public class BaseConfigFilterStrategy implements ConfigFilterStrategy {

  @Override
  public boolean filterMatchesProperty(ParamSpecProperty property) {
    return true;
  }

  @Override
  public boolean filterMatchesValue(ParamSpecValue value) {
    return true;
  }

  @Override
  public boolean isPostCreationFilter() {
    return false;
  }
}
