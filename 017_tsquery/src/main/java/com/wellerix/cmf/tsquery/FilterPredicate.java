package com.wellerix.cmf.tsquery;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * Filter representation via an operation.
 */
public class FilterPredicate implements Filter {
  /**
   * Maps a string representation of an operator to an enum value.
   */
  public static enum FilterOp {
    EQUAL("="),
    RLIKE("RLIKE"),
    NOT_EQUAL("!="),
    GREATER(">"),
    GREATER_EQUAL(">="),
    LESS("<"),
    LESS_EQUAL("<=");

    private final String operator;

    private FilterOp(String operator) {
      this.operator = operator;
    }

    /**
     * Filled once by the static block below and only read afterwards; each operator string is
     * distinct, so no entry overwrites another.
     */
    private static Map<String, FilterOp> mapFilterOpStringToOperator = Maps.newHashMap();

    static {
      for (FilterOp filterOp: values()) {
        // Keys are upper-cased so lookup is case-insensitive; "rlike" and "RLIKE" both resolve to
        // RLIKE. Symbol operators are unchanged by upper-casing.
        mapFilterOpStringToOperator.put(filterOp.operator.toUpperCase(), filterOp);
      }
    }

    /**
     * Maps a string representation of an operator to a FilterOp enum if possible.
     * Throws an {@link java.lang.IllegalArgumentException} if the string can't be
     * mapped to a FilterOp.
     *
     * @param filterOp the string representation of an operator
     * @return the corresponding FilterOp enum
     */
    public static FilterOp fromString(String filterOp) {
      // An unknown operator string fails here with IllegalArgumentException rather than returning
      // null; a null string throws NullPointerException from toUpperCase.
      Preconditions.checkArgument(mapFilterOpStringToOperator.containsKey(filterOp.toUpperCase()));
      FilterOp op = mapFilterOpStringToOperator.get(filterOp.toUpperCase());
      return op;
    }

    /**
     * @return the operator representing the FilterOp
     */
    public String getOperator() {
      return operator;
    }
  }


  private static final ImmutableList<Filter> EMPTY_CHILD_LIST = ImmutableList.of();
  private final String predicate;
  private final String value;
  private final FilterOp op;
  //Used to indicate if this is an auto-generated filter. This is used for insertion of
  //the filter in the filter manager.
  private final boolean generatedFilter;


  /**
   * Create an instance of the filter with the predicate, operator and value specified.
   *
   * @param predicate the metric over which the filter must be applied.
   * @param value the value to match using the operator
   * @param filterOp the operator to use as a string (will be converted to a
   *                 {@link com.wellerix.cmf.tsquery.FilterPredicate.FilterOp} enum
   *                 internally)
   */
  public FilterPredicate(final String predicate, final String value,
      final String filterOp) {
    // Operator parsing happens before the other constructor's null checks, so a bad operator
    // string fails first.
    this(predicate, value, FilterOp.fromString(filterOp));
  }

  /**
   * Create an instance of the filter with the predicate, operator and value specified.
   * A filter using this constructor is not a generated filter.
   *
   * @param predicate the metric over which the filter must be applied.
   * @param value the value to match using the operator
   * @param filterOp the operator to use as a
   *                 {@link com.wellerix.cmf.tsquery.FilterPredicate.FilterOp} enum
   */
  public FilterPredicate(final String predicate, final String value,
          final FilterOp filterOp) {
    this(predicate, value, filterOp, false);
  }

  /**
   * Create an instance of the filter with the predicate, operator and value specified.
   *
   * @param predicate the metric over which the filter must be applied.
   * @param value the value to match using the operator
   * @param filterOp the operator to use as a
   *                 {@link com.wellerix.cmf.tsquery.FilterPredicate.FilterOp} enum
   * @param generatedFilter whether this is an auto-generated filter
   */
  public FilterPredicate(final String predicate, final String value,
          final FilterOp filterOp, final boolean generatedFilter) {
    // Predicate and value must be non-null; the operator is not checked here, so a null FilterOp
    // only fails later in toString.
    Preconditions.checkNotNull(predicate);
    Preconditions.checkNotNull(value);
    this.predicate = predicate;
    this.value = value;
    this.op = filterOp;
    this.generatedFilter = generatedFilter;
  }


  /**
   * @return the predicate associated to the filter (metric or fact metric)
   */
  public String getPredicate() {
    return predicate;
  }

  /**
   * @return the value associated to the filter
   */
  public String getValue() {
    return value;
  }


  /**
   * @return a string version of this filter
   */
  @Override
  public String toString() {
    // Renders as "predicate operator value", e.g. "cpu_percent > 50", using the operator's symbol
    // rather than the enum name.
    return String.format("%s %s %s", predicate, op.getOperator(), value);
  }

  @Override
  public ImmutableList<Filter> getFilters() {
    // A predicate is a leaf, so it always reports the same shared empty child list.
    return EMPTY_CHILD_LIST;
  }

  @Override
  public FilterType getType() {
    return FilterType.LEAF;
  }

  /**
   * @return the operator associated to the filter
   */
  public FilterOp getOp() {
    return op;
  }

  /**
   * @return true if the filter is an auto-generated
   */
  public boolean isDerivedFilter() {
    // Reports the generatedFilter flag; the two-argument and string constructors always leave it
    // false.
    return generatedFilter;
  }

  /* (non-Javadoc)
   * @see com.wellerix.cmf.tsquery.Filter#computeFiltersWithPredicate(java.lang.String)
   */
  @Override
  public List<Filter> computeFiltersWithPredicate(String needle) {
    // Predicate matching ignores case, so needle "CPU" finds a filter on "cpu"; a match returns a
    // one-element list holding this filter, otherwise an empty list.
    if (predicate.equalsIgnoreCase(needle)) {
      return ImmutableList.<Filter>of(this);
    } else {
      return ImmutableList.<Filter>of();
    }
  }
}
