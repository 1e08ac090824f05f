/*
 * Holds a parsed query's root metrics, optional filter, table name and time, day and hour
 * predicates, and renders them back to query text. The constructor requires only the metric list
 * to be non-null and stores that list itself, so getRootMetrics returns the same list and callers
 * can edit it in place before calling toString. getTable resolves the raw table name to the enum
 * on each call. getStringBuilder appends clauses in a fixed order: the select list, from, where,
 * then the time, day and hour predicates.
 */
package com.wellerix.cmf.tsquery;

import com.wellerix.cmf.tsquery.time.DayPredicate;
import com.wellerix.cmf.tsquery.time.HourPredicate;
import com.wellerix.cmf.tsquery.time.TimePredicate;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/** This class is the result of parsing the query.
 *
 * It contains information about the metrics requested, and any predicates (e.g. time-range, filter)
 * that should be applied to the query.
 *
 */
public class QuerySpec {

  public enum TsqueryTable {
    ENTITY_DATA, IMPALA_QUERY_DETAILS, IMPALA_QUERIES, YARN_APPLICATIONS, REPORTS
  }

  private final List<RootMetricExpression> rootMetrics;

  private final Filter filter;

  private final TimePredicate timePredicate;

  private final String tableName;

  private final DayPredicate dayPredicate;

  private final HourPredicate hourPredicate;

  public QuerySpec(List<RootMetricExpression> metrics,
      Filter filter,
      String tableName,
      TimePredicate timePredicate,
      DayPredicate dayPredicate,
      HourPredicate hourPredicate) {
    Preconditions.checkNotNull(metrics);
    this.rootMetrics = metrics;
    this.filter = filter;
    this.tableName = tableName;
    this.timePredicate = timePredicate;
    this.dayPredicate = dayPredicate;
    this.hourPredicate = hourPredicate;
  }

  public List<RootMetricExpression> getRootMetrics() {
    return rootMetrics;
  }

  public Filter getRootFilter() {
    return filter;
  }

  public TsqueryTable getTable() {
    // A null table name means the default ENTITY_DATA table, so a query without a from clause
    // reads entity data.
    if (tableName == null) {
      return TsqueryTable.ENTITY_DATA;
    }
    // The lookup ignores case by upper-casing the name, so "reports" resolves to REPORTS. An
    // unknown name is rethrown as a QueryException with key tsquery.error.unknown_table and the
    // name as its argument.
    try {
      return TsqueryTable.valueOf(tableName.toUpperCase());
    } catch (IllegalArgumentException e) {
      throw new QueryException("tsquery.error.unknown_table", Lists.newArrayList(tableName));
    }
  }

  public TimePredicate getTimePredicate() {
    return timePredicate;
  }

  public DayPredicate getDayPredicate() {
    return dayPredicate;
  }

  public HourPredicate getHourPredicate() {
    return hourPredicate;
  }

  @Override
  public String toString() {
    return getStringBuilder().toString();
  }

  public StringBuilder getStringBuilder() {
    StringBuilder builder = new StringBuilder();
    builder.append("select ");
    List<String> metricExpressions = Lists.newArrayList();

    for (RootMetricExpression metricExpr : rootMetrics) {
      metricExpressions.add(metricExpr.toString());
    }

    // An empty root metric list renders as "select *".
    if (metricExpressions.size() > 0) {
      builder.append(StringUtils.join(metricExpressions, ", "));
    } else {
      builder.append("*");
    }

    // The raw table name is written exactly as given rather than the enum constant, so the
    // caller's casing is kept.
    if (tableName != null) {
      builder.append(" from " + tableName);
    }

    if (filter != null) {
      builder.append(" where ");
      builder.append(filter.getStringBuilder());
    }

    // Each predicate is preceded by a single space and carries its own keywords.
    if (timePredicate != null) {
      builder.append(" ");
      builder.append(timePredicate.getStringBuilder());
    }

    if (dayPredicate != null) {
      builder.append(" ").append(dayPredicate.getStringBuilder());
    }

    if (hourPredicate != null) {
      builder.append(" ").append(hourPredicate.getStringBuilder());
    }

    return builder;
  }
}
