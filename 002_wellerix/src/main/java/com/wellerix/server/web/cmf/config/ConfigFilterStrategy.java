package com.wellerix.server.web.cmf.config;

/**
 * Filter strategy interface.
 */
public interface ConfigFilterStrategy {

  /**
   * Returns whether the operation should be executed on this param spec value.
   * @param paramSpecValue the ParamSpecValue.
   * @return whether the operation should be executed.
   */
  public boolean filterMatchesValue(ParamSpecValue paramSpecValue);

  /**
   * Returns whether the operation should be executed on this param spec property.
   * @param paramSpecProperty the ParamSpecProperty.
   * @return whether the operation should be executed.
   */
  public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty);

  /**
   * Returns whether this is a filter that can only be applied post creation instead of being
   * a database query.
   */
  public boolean isPostCreationFilter();
}
