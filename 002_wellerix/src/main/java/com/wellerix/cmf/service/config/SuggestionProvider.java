package com.wellerix.cmf.service.config;

import java.util.Set;

/**
 * A mixin interface for configuration parameters that may contain suggestions.
 */
public interface SuggestionProvider<T extends Comparable> {

  /**
   * @return The list of suggestions. May return {@code null}, which means
   * that there are no suggestions.
   */
  public Set<T> getSuggestions();
}
