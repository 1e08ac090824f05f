package com.wellerix.cmf.tsquery;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * This class is for filters which are logical filters, like AND and OR. These filters have
 * a type, and a collection of child filters and represent a step in the syntax tree for filter
 * expressions.
 *
 */
public class FilterOperator implements Filter {

  private final FilterType type;
  private final List<Filter> filters;
  private final String filterExpression;

  /**
   * Only AND and OR are allowed; the list is kept as given and may be empty.
   */
  public FilterOperator(List<Filter> filters, FilterType type, String filterExpression) {
    Preconditions.checkNotNull(filters);
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(filterExpression);
    // Leaf types are rejected here because their data lives in the leaf filter classes.
    Preconditions.checkArgument(type.equals(FilterType.AND) || type.equals(FilterType.OR));
    this.filters = filters;
    this.type = type;
    this.filterExpression = filterExpression;
  }

  @Override
  public List<Filter> getFilters() {
    return filters;
  }

  @Override
  public FilterType getType() {
    return type;
  }

  @Override
  public String getFilterExpression() {
    return filterExpression;
  }

  /**
   * Results keep the child order, and a filter appearing twice is returned twice.
   */
  @Override
  public List<Filter> computeFiltersWithPredicate(String predicate) {
    Preconditions.checkNotNull(predicate);
    List<Filter> ret = Lists.newArrayList();
    for (Filter filter : filters) {
      ret.addAll(filter.computeFiltersWithPredicate(predicate));
    }
    return ret;
  }

  @Override
  public List<Filter> computeLeafFiltersWithType(FilterType type) {
    Preconditions.checkNotNull(type);
    Preconditions.checkArgument(type.isEntityFilterType() || type.isNonEntityFilterType());
    List<Filter> ret = Lists.newArrayList();
    for (Filter filter : filters) {
      ret.addAll(filter.computeLeafFiltersWithType(type));
    }
    return ret;
  }

  @Override
  public String toString() {
    return getStringBuilder().toString();
  }

  /**
   * Parentheses are added only with more than one child, e.g. "(a = \"x\" and b = \"y\")"; a
   * single child prints bare and an empty list prints nothing.
   */
  @Override
  public StringBuilder getStringBuilder() {
    StringBuilder builder = new StringBuilder();

    if (filters.size() > 1) {
      builder.append("(");
    }
    for (int i = 0; i < filters.size(); i++) {
      // Write out the child filters, with AND or OR delimiters between them
      builder.append(filters.get(i).getStringBuilder());
      if (i < filters.size() - 1) {
        builder.append(" ");
        builder.append(type.toString().toLowerCase());
        builder.append(" ");
      }
    }
    if (filters.size() > 1) {
      builder.append(")");
    }

    return builder;
  }
}
