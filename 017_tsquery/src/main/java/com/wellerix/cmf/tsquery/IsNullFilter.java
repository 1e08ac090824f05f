/*
 * Leaf filter that tests whether one named predicate is null or not null; it has no child filters,
 * renders as text such as "host is null", and returns itself from predicate or type lookups that
 * match it.
 */
package com.wellerix.cmf.tsquery;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Filters the time series that have the predicate
 * being compared to NULL.
 */
public class IsNullFilter implements Filter {

  private String predicate;
  /**
   * True renders the expression as "is null", false as "is not null".
   */
  private boolean shouldBeNull;

  public IsNullFilter(String name, boolean shouldBeNull) {
    Preconditions.checkNotNull(name);
    this.predicate = name;
    this.shouldBeNull = shouldBeNull;
  }

  /**
   * @return the predicate that this filter is comparing for the value NULL
   */
  public String getPredicate() {
    return predicate;
  }

  /**
   * @return if the predicate should be null
   */
  public boolean getShouldBeNull() {
    return shouldBeNull;
  }

  @Override
  public List<Filter> getFilters() {
    // A leaf has no sub-filters, so this is always empty.
    return ImmutableList.of();
  }

  @Override
  public FilterType getType() {
    return FilterType.IS_NULL;
  }

  @Override
  public String getFilterExpression() {
    if (shouldBeNull ) {
      return predicate + " is null";
    } else {
      return predicate + " is not null";
    }
  }

  @Override
  public List<Filter> computeFiltersWithPredicate(String predicate) {
    Preconditions.checkNotNull(predicate);
    // Names match without regard to case, so asking for "HOST" finds a filter built with "host".
    if (this.predicate.equalsIgnoreCase(predicate)) {
      return ImmutableList.<Filter>of(this);
    } else {
      return ImmutableList.of();
    }
  }

  @Override
  public List<Filter> computeLeafFiltersWithType(FilterType type) {
    Preconditions.checkNotNull(type);
    if (type.equals(FilterType.IS_NULL)) {
      return ImmutableList.<Filter> of(this);
    } else {
      return ImmutableList.of();
    }
  }

  @Override
  public StringBuilder getStringBuilder() {
    // Returns a fresh builder on each call, so callers can append to it without changing the
    // filter.
    return new StringBuilder(getFilterExpression());
  }
}
