/*
 * A function metric whose units are the derivative of its first child's units. Other behaviour
 * comes from `SchemaFunctionMetric`.
 */
package com.wellerix.cmf.tsquery;

import java.util.List;

public class DerivativeFunctionMetric extends SchemaFunctionMetric {

  protected DerivativeFunctionMetric(List<Metric> metrics, String expression, String function) {
    super(metrics, expression, function);
  }

  @Override
  public Units calculateUnits(int recursionLimit) {
    if (recursionLimit == 0) {
      throw new TooManyNestedParenthesisQueryException();
    }
    // Only the first child is consulted for units; any further children do not affect the result.
    return Units.getDerivativeOfUnits(children.get(0).calculateUnits(recursionLimit - 1));
  }
}
