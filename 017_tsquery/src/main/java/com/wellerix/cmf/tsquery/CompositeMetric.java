/*
 * A metric tree node whose children are joined by arithmetic operators: child i and child i+1 are
 * separated by operation i. Each calculate method recurses into the children, passing
 * `recursionLimit - 1`, and throws `TooManyNestedParenthesisQueryException` when the limit reaches
 * zero. This bounds how deeply nested composites are walked.
 */
package com.wellerix.cmf.tsquery;

import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/**
 * A composite metric is a set of metrics combined with arithmetic operations.
 */
public class CompositeMetric extends Metric {

  /**
   * Operations for the composite metric
   */
  public enum ArithmeticOperation {
    PLUS("+"),
    MINUS("-"),
    MULTI("*"),
    DIV("/");

    // The string representation of the operation
    private final String operation;

    private ArithmeticOperation(String operation) {
      this.operation = operation;
    }

    public String getOpString() {
      return operation;
    }

    /**
     * Note: This method is O(N), but that should be fine as the number of
     * arithmetic operations here will be small
     */
    public static ArithmeticOperation getArithmeticOperation(String operation) {
      // Matching is an exact string match on the symbol; an unrecognised string such as "%" throws
      // `IllegalArgumentException`.
      for (ArithmeticOperation op : values()) {
        if (op.getOpString().equals(operation)) {
          return op;
        }
      }
      throw new IllegalArgumentException("MetricOperation " + operation + " is unknown");
    }
  }

  public CompositeMetric(List<Metric> children, List<ArithmeticOperation> operations,
      String expression) {
    Preconditions.checkNotNull(children);
    Preconditions.checkNotNull(operations);
    Preconditions.checkNotNull(expression);
    Preconditions.checkArgument(children.size() > 0);
    // The invariant is one operator fewer than children. For example, children a, b, c need
    // exactly two operations, such as + and *; a single child needs none.
    Preconditions.checkArgument(operations.size() + 1 == children.size());
    this.expression = expression;
    // A composite has no metric info of its own; only its children carry it.
    this.metricInfo = null;
    this.children = children;
    this.operations = operations;
  }

  /**
   * Calls updateFromMetricInfoSource() on each of its children.
   */
  @Override
  public void updateFromMetricInfoSource(MetricInfo.MetricInfoSource source, int recursionLimit) {
    // The guard runs before any child is visited, and each level passes one less. The starting
    // limit therefore caps the recursion depth.
    if (recursionLimit == 0) {
      throw new TooManyNestedParenthesisQueryException();
    }
    for (Metric childMetric : children) {
      childMetric.updateFromMetricInfoSource(source, recursionLimit - 1);
    }
  }

  @Override
  public ImmutableList<String> calculateUnknownMetrics(int recursionLimit) {
    if (recursionLimit == 0) {
      throw new TooManyNestedParenthesisQueryException();
    }

    ImmutableList.Builder<String> builder = ImmutableList.builder();
    for (Metric childMetric : children) {
      // Children's unknown metric names are concatenated in child order, and duplicates are kept.
      builder.addAll(childMetric.calculateUnknownMetrics(recursionLimit - 1));
    }

    return builder.build();
  }

  @Override
  public TsquerySchemaMetrics calculateSchemaMetrics(int recursionLimit) {
    if (recursionLimit == 0) {
      throw new TooManyNestedParenthesisQueryException();
    }

    List<TsquerySchemaMetrics> schemaMetrics = Lists.newArrayList();
    for (Metric childMetric : children) {
      schemaMetrics.add(childMetric.calculateSchemaMetrics(recursionLimit - 1));
    }

    return TsquerySchemaMetrics.combineSchemaMetrics(schemaMetrics);
  }

  @Override
  public Units calculateUnits(int recursionLimit) {
    if (recursionLimit == 0) {
      throw new TooManyNestedParenthesisQueryException();
    }

    List<Units> childUnits = Lists.newArrayList();
    for (Metric childMetric : children) {
      childUnits.add(childMetric.calculateUnits(recursionLimit - 1));
    }

    // The units depend on the operators and the expression as well as the children's units, so the
    // combining logic lives in `Units`.
    return Units.fromChildUnits(childUnits, operations, expression);
  }

  @Override
  public MetricType getType() {
    return MetricType.COMPOSITE;
  }

  @Override
  public boolean calculateRequiresPadding(int recursionLimit) {
    // Always true, and it does not recurse, so no limit check is needed here.
    return true;
  }

  @Override
  public ImmutableSet<TimeSeriesEntityType> calculateEntityTypesForFactMetrics(int recursionLimit) {
    if (recursionLimit == 0) {
      throw new TooManyNestedParenthesisQueryException();
    }

    ImmutableSet.Builder<TimeSeriesEntityType> builder = ImmutableSet.builder();
    // Add all types and remove any which don't match
    Set<TimeSeriesEntityType> results = Sets.newHashSet(TimeSeriesEntityType.getAllTypes());
    for (Metric childMetric : children) {
      ImmutableSet<TimeSeriesEntityType> childResult =
          childMetric.calculateEntityTypesForFactMetrics(recursionLimit - 1);
      results.retainAll(childResult);
    }
    builder.addAll(results);
    return builder.build();
  }

  @Override
  public DataType getReturnType() {
    // If any child returns a stream, the whole expression is a stream; only an all-scalar
    // composite is scalar.
    for (Metric child : children) {
      if (child.getReturnType().equals(DataType.STREAM)) {
        return DataType.STREAM;
      }
    }
    return DataType.SCALAR;
  }
  @Override
  public String toString() {
    return getStringBuilder().toString();
  }

  @Override
  public StringBuilder getStringBuilder() {
    StringBuilder builder = new StringBuilder();

    builder.append("(");
    // For children a, b, c with + and *, this renders "(a + b * c)". Parentheses are always added,
    // so a single child renders as "(a)".
    for (int i = 0; i < children.size(); i++) {
      builder.append(children.get(i).getStringBuilder());
      if (i < operations.size()) {
        builder.append(" ");
        builder.append(operations.get(i).getOpString());
        builder.append(" ");
      }
    }
    builder.append(")");

    return builder;
  }
}
