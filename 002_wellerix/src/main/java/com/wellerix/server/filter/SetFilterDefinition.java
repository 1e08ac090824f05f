package com.wellerix.server.filter;

import com.wellerix.filter.CompareType;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A type of {@link FilterDefinition} which selects values from a predefined
 * set.
 *
 */
public class SetFilterDefinition extends FilterDefinitionImpl {
  /**
   * A sorted list of values.
   */
  private List<String> values;

  /**
   * Takes a set of values and converts them to a sorted list of values.
   *
   * @param displayNameKey the display format key in the i18n properties file
   * @param propertyName the property this definition filters on
   * @param supportedCompareTypes the supported compare types
   * @param values the possible filter values
   */
  public SetFilterDefinition(String displayNameKey, String propertyName,
      List<CompareType> supportedCompareTypes, Set<String> values) {
    super(displayNameKey, propertyName, supportedCompareTypes);
    // Copies the set into a list sized to fit, then sorts it, so getValues is in natural String
    // order. Example: {"b","a"} becomes ["a","b"].
    this.values = Lists.newArrayListWithCapacity(values.size());
    this.values.addAll(values);
    Collections.sort(this.values);
  }

  /**
   * @return the values
   */
  public List<String> getValues() {
    // Returns the internal list itself, so a caller that changes it also changes this definition.
    return values;
  }
}
