package com.wellerix.cmf.tsquery;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Filter on an entity attribute. These can be built up from user queries (e.g.
 * hostName = "host35"), from metric attributes (e.g. hostId = "host13"), or from
 * metric attributes (e.g. when a null filter needs to be created)
 */
public class FilterEntityAttribute implements Filter {

  private static final ImmutableList<Filter> EMPTY_CHILD_LIST = ImmutableList.of();
  /**
   * Not final because a filter rename may repoint it through setPredicate.
   */
  private String predicate;
  private final String value;
  private final Comparator op;
  // Whether the filter was added programatically instead of to the original query
  private final boolean generatedFilter;
  private final boolean numericValue;

  /**
   * Create a new FilterEntityAttribute.
   * @param predicate The name of the attribute (e.g. hostName or any user defined attribute
   *     on the desired time series entities).
   * @param value The value of the attribute.
   * @param op The comparator.
   */
  public FilterEntityAttribute(String predicate, String value, String op) {
    this(predicate, value, Comparator.fromString(op));
  }

  public FilterEntityAttribute(String predicate, String value, Comparator op) {
    this(predicate, value, op, false, false);
  }

  /**
   * A numeric filter is rendered without quotes around its value, e.g. "x > 5".
   */
  public static FilterEntityAttribute createNumericFilterEntity(String predicate, String value,
      String op) {
    return new FilterEntityAttribute(predicate, value, Comparator.fromString(op), false, true);
  }

  /**
   * Marks the filter as generated so isDerivedFilter reports true.
   */
  public static FilterEntityAttribute createGeneratedStringFilter(String predicate, String value,
      Comparator op) {
    return new FilterEntityAttribute(predicate, value, op, true, false);
  }

  /**
   * Creates a new FilterEntityAttribute.
   *
   * @param predicate The name of the attribtue (e.g. hostName or any user defined attribute
   *     on the desired time series entities).
   * @param value The value of the attribute.
   * @param op The comparator.
   * @param generatedFilter True if this filter was derived, ie. added programatically instead
   *     of being part of the original query.
   * @param numericValue True if the value is numeric and is written without quotes.
   */
  private FilterEntityAttribute(String predicate, String value, Comparator op,
      boolean generatedFilter, boolean numericValue) {
    Preconditions.checkNotNull(predicate);
    Preconditions.checkNotNull(value);
    this.predicate = predicate;
    this.value = value;
    this.op = op;
    this.generatedFilter = generatedFilter;
    this.numericValue = numericValue;
  }

  public String getPredicate() {
    return predicate;
  }

  /**
   * This is used when performing a filter rename. After that rename the filter can point
   * at a new predicate.
   */
  public void setPredicate(String predicate) {
    this.predicate = predicate;
  }

  public String getValue() {
    return value;
  }

  @Override
  public ImmutableList<Filter> getFilters() {
    return EMPTY_CHILD_LIST;
  }

  @Override
  public FilterType getType() {
    return FilterType.ENTITY;
  }

  public Comparator getOp() {
    return op;
  }

  public boolean isDerivedFilter() {
    return generatedFilter;
  }

  @Override
  public String getFilterExpression() {
    return toString();
  }

  @Override
  public List<Filter> computeFiltersWithPredicate(String predicate) {
    // Predicate matching ignores case, so "HOSTNAME" matches a "hostName" filter.
    if (this.predicate.equalsIgnoreCase(predicate)) {
      return ImmutableList.<Filter>of(this);
    }
    return ImmutableList.of();
  }

  @Override
  public List<Filter> computeLeafFiltersWithType(FilterType type) {
    // Passing AND, OR or IS_NULL throws IllegalArgumentException; asking for NON_ENTITY returns an
    // empty list.
    Preconditions.checkNotNull(type);
    Preconditions.checkArgument(type.isEntityFilterType() || type.isNonEntityFilterType());
    if (type.isEntityFilterType()) {
      return ImmutableList.<Filter>of(this);
    }
    return ImmutableList.of();
  }

  @Override
  public String toString() {
    // Numeric values are written as is; other values are surrounded by double quotes
    if (numericValue) {
      // The comparator symbol is lower-cased, so RLIKE appears as "rlike".
      return String.format("%s %s %s", predicate, op.getComparator().toLowerCase(), value);
    } else {
      return String.format("%s %s \"%s\"", predicate, op.getComparator().toLowerCase(), value);
    }
  }

  @Override
  public StringBuilder getStringBuilder() {
    return new StringBuilder(toString());
  }
}
