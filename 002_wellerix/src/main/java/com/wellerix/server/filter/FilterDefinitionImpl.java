package com.wellerix.server.filter;

import com.wellerix.filter.CompareType;
import com.wellerix.filter.FilterDefinition;
import com.wellerix.server.web.common.I18n;

import java.util.List;

/**
 * A property that users may filter on: the key of its display name, the property that filters
 * name, and the comparisons allowed, in the order offered.
 */
public class FilterDefinitionImpl implements FilterDefinition {
  private final String displayName;
  private final String propertyName;
  private final List<CompareType> compareTypes;

  public FilterDefinitionImpl(String displayName, String propertyName,
      List<CompareType> compareTypes) {
    this.displayName = displayName;
    this.propertyName = propertyName;
    this.compareTypes = compareTypes;
  }

  @Override
  public String getDisplayName() {
    return I18n.t(displayName);
  }

  @Override
  public String getPropertyName() {
    return propertyName;
  }

  @Override
  public List<CompareType> getCompareTypes() {
    return compareTypes;
  }
}
