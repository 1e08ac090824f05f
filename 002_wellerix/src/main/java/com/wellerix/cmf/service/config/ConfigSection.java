package com.wellerix.cmf.service.config;

import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Signature of a Config section.
 *
 */
public interface ConfigSection {
  /**
   * Section name as it appears in the generated file.
   */
  public String getName();

  /**
   * @return list of evaluated configs that this section knows about
   */
  @Nonnull
  public ImmutableList<EvaluatedConfig> getConfigs();

  /**
   * Whether this section holds the given evaluated config.
   */
  public boolean contains(EvaluatedConfig ec);
}
