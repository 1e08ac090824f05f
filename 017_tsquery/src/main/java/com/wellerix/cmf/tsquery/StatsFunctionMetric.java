/*
 * Implements the stats function, whose first child is the measured metric and whose second child
 * names the stat. Both the display name and the units are derived from these two children. The
 * display name translates a per-stat key around the child's display name. The units follow the
 * child, except for the counter stat. A missing second child is only logged, through a throttling
 * logger built with a 30-minute duration, before the children are read.
 */
package com.wellerix.cmf.tsquery;

import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Metric for the stats function, whose second child names the stat.
 *
 */
public class StatsFunctionMetric extends SchemaFunctionMetric {

  private static Logger LOG = LoggerFactory.getLogger(FunctionMetric.class);

  private static Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  protected StatsFunctionMetric(
      List<Metric> metrics,
      String expression,
      String function) {
    super(metrics, expression, function);
  }

  @Override
  public String getDisplayName() {
    checkChildrenValidity();
    String metricDisplayName = children.get(0).getDisplayName();
    String metricExpression = children.get(0).toString();
    // without a distinct display name for the metric, fall back to the expression.
    if (StringUtils.equalsIgnoreCase(metricDisplayName, metricExpression)) {
      // When the child's display name matches its expression (ignoring case), the whole function
      // text is returned.
      return this.toString();
    }

    // The stat child's text forms the translation key, so a stat of "avg" looks up
    // tsquery.stat.avg with the metric's display name as its argument.
    String statName = (children.get(1).toString());
    return Translator.t("tsquery.stat." + statName, metricDisplayName);
  }

  @Override
  public Units calculateUnits(int recursionLimit) {
    // Each nesting level uses up one unit of the recursion limit, and reaching zero throws instead
    // of recursing further.
    if (recursionLimit == 0) {
      throw new TooManyNestedParenthesisQueryException();
    }
    checkChildrenValidity();
    String statName = children.get(1).toString();
    Units units = children.get(0).calculateUnits(recursionLimit - 1);
    // The counter stat, matched ignoring case, turns the child's units into their integral. Every
    // other stat keeps the child's units unchanged.
    if (StringUtils.equalsIgnoreCase(statName, MetricFunction.TsqueryStat.COUNTER.name())) {
      return Units.getIntegralOfUnits(units);
    } else {
      return units;
    }
  }

  private void checkChildrenValidity() {
    if (children.size() < 2) {
      THROTTLED_LOG.warn("Trying to get display name on semantically invalid function metric." +
          "Should have been a query error before we reached this point: {}", this.toString());
    }
  }
}
