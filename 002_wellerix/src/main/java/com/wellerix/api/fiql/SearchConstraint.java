package com.wellerix.api.fiql;

import com.google.common.base.Preconditions;

/**
 * One condition of a FIQL query: a property, a comparator and the value to compare with.
 */
public class SearchConstraint {
  private final String property;
  private final SearchComparator comparator;
  private final String value;

  public SearchConstraint(String property, SearchComparator comparator, String value) {
    this.property = Preconditions.checkNotNull(property);
    this.comparator = Preconditions.checkNotNull(comparator);
    this.value = Preconditions.checkNotNull(value);
  }

  public String getProperty() {
    return property;
  }

  public SearchComparator getComparator() {
    return comparator;
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return property + comparator + value;
  }
}
