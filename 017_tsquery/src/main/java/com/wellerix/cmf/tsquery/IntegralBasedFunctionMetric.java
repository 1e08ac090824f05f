package com.wellerix.cmf.tsquery;

import com.wellerix.enterprise.ThrottlingLogger;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents the integral-based functions in Tsquery - integral, sum and
 * counter_delta.
 */
public class IntegralBasedFunctionMetric extends SchemaFunctionMetric {

  // We use throttling log so that the warning below cannot flood the log
  private static Logger LOG = LoggerFactory.getLogger(IntegralBasedFunctionMetric.class);
  /**
   * Warnings are limited to one per 30 minutes, so repeated invalid queries cannot fill the log.
   */
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  protected IntegralBasedFunctionMetric(List<Metric> metrics, String expression,
                                        String function) {
    super(metrics, expression, function);
  }

  @Override
  public Units calculateUnits(int recursionLimit) {
    // A limit of 0 stops the recursion; each child is called with the limit lowered by one.
    if (recursionLimit == 0) {
      throw new TooManyNestedParenthesisQueryException();
    }
    // We just need to look at the unit of the first child.
    return Units.getIntegralOfUnits(children.get(0).calculateUnits(recursionLimit - 1));
  }

  @Override
  public String getDisplayName() {
    // We just grab the first child's display name for the function metric's
    // display name.
    if (children.size() < 1) {
      THROTTLED_LOG.warn("Trying to get display name on semantically invalid " +
          "function metric.Should have been a query error " +
          "before we reached this point: {}", toString());
      return toString();
    }

    // Assumes the first child is the integrated metric; any other children do not affect the name.
    String metricDisplayName = children.get(0).getDisplayName();
    String metricExpression = children.get(0).toString();
    // Sometimes display name is just as same as metric expression if query
    // does not have any descriptions. In that case we also just return the
    // function expression as the display name for the function metric.
    if (StringUtils.equalsIgnoreCase(metricDisplayName, metricExpression)) {
      return toString();
    }
    return metricDisplayName;
  }

}
