package com.wellerix.cmf.tsquery;

import com.wellerix.cmf.tsquery.handler.QueryNumberFilterHandler;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * NonEntityFilter is used to compare the last value for an expression with a
 * constant.
 * 
 * <p>
 * Only scalar functions are supported. That is to say NonEntityFilter can
 * only compare values of scalar expressions.
 * 
 * <p>
 * Example:
 * <ul>
 * <li>last(cpu_percent) < 25</li>
 * <li>sum(last(jobs)) == 7</li>
 * </ul>
 */
public class NonEntityFilter implements Filter {

  private static final ImmutableList<Filter> EMPTY_CHILD_LIST = ImmutableList
      .of();

  private final FunctionMetric.MetricFunction scalarFunc;
  private final FunctionMetric rootMetric;
  private final Comparator comparator;
  private final QueryNumberFilterHandler.ParsedNumber parsedNumber;
  private final String filterExpression;

  /**
   * Creates a NonEntityFilter. The parameters have already been parsed and
   * transformed.
   * 
   * @param scalarFunc The function to apply to the root metric.
   * @param metrics The metrics to convert into a FunctionMetric.
   * @param comparator The comparator between which filters the metrics.
   * @param value The String to convert to a double.
   * @param filterExpression Original String of the filter expression.
   */
  public NonEntityFilter(String scalarFunc, List<Metric> metrics,
      String comparator, String value, String filterExpression) {
    Preconditions.checkNotNull(scalarFunc);
    Preconditions.checkNotNull(metrics);
    Preconditions.checkNotNull(comparator);
    Preconditions.checkNotNull(value);
    Preconditions.checkNotNull(filterExpression);

    // The function must produce a scalar so its single value can be compared with the constant; a
    // function returning a stream is rejected here.
    this.scalarFunc = FunctionMetric.MetricFunction.fromString(scalarFunc);
    if (Metric.DataType.SCALAR != this.scalarFunc.getReturnType()) {
      throw InvalidTsqueryFunction.newInvalidTsqueryFunctionWrongReturnType(
          filterExpression, this.scalarFunc, Metric.DataType.SCALAR);
    }

    // The function metric is built with an expression text like "last(cpu_percent)", joining the
    // metrics' toString values with commas.
    rootMetric = FunctionMetric.newFunctionMetric(metrics, String.format(
        "%s(%s)", scalarFunc, StringUtils.join(metrics, ",")), scalarFunc);

    this.comparator = Comparator.fromString(comparator);
    // The value is parsed eagerly, so a malformed number fails while the filter is being built
    // rather than during evaluation.
    parsedNumber = QueryNumberFilterHandler.tryToConvertToDouble(value,
        filterExpression);
    this.filterExpression = filterExpression;
  }

  @Override
  public List<Filter> getFilters() {
    return EMPTY_CHILD_LIST;
  }

  @Override
  public FilterType getType() {
    return FilterType.NON_ENTITY;
  }

  public FunctionMetric.MetricFunction getScalarFunction() {
    return scalarFunc;
  }

  public Metric getRootMetric() {
    return rootMetric;
  }

  public Comparator getOp() {
    return comparator;
  }

  public double getValue() {
    return parsedNumber.value;
  }

  @Override
  public String getFilterExpression() {
    return filterExpression;
  }

  @Override
  public List<Filter> computeFiltersWithPredicate(String predicate) {
    return EMPTY_CHILD_LIST;
  }

  @Override
  public List<Filter> computeLeafFiltersWithType(FilterType type) {
    Preconditions.checkNotNull(type);
    // Only entity and non-entity filter types are accepted. This leaf is always a non-entity
    // filter, so it reports itself only for that type and returns an empty list for entity types.
    Preconditions.checkArgument(type.isEntityFilterType()
        || type.isNonEntityFilterType());
    if (type.isNonEntityFilterType()) {
      return ImmutableList.<Filter> of(this);
    } else {
      return ImmutableList.<Filter> of();
    }
  }

  @Override
  public String toString() {
    // The value is printed with Double.toString, so "7" appears as 7.0 and the text can differ
    // from filterExpression.
    return String.format("%s %s %s", rootMetric.toString(),
        comparator.getComparator(), Double.toString(parsedNumber.value));
  }

  @Override
  public StringBuilder getStringBuilder() {
    return new StringBuilder(toString());
  }

  /**
   * If the function converts streams to scalars then return its first child
   * metric, otherwise the root metric.
   * 
   * @return A {@link Metric}
   */
  public Metric getNonScalarMetricIfPossible() {
    Metric ret = rootMetric;
    // For a function like last(foo), this returns the stream foo; it assumes such a function has
    // at least one child.
    if (scalarFunc.convertsStreamsToScalars()) {
      ret = rootMetric.getChildMetrics().get(0);
    }
    return ret;
  }
}
