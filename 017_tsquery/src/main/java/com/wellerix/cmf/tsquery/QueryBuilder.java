package com.wellerix.cmf.tsquery;

import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Helper class for building tsquery strings.
 *
 */

public class QueryBuilder {

  /**
   * Select-list items, joined with "," by getQuery; an empty list becomes "*".
   */
  private final List<String> metrics = Lists.newArrayList();
  /**
   * Each entry becomes an entity-name equality filter, AND-ed with the category filters.
   */
  private final List<String> entityNames = Lists.newArrayList();
  private final List<String> categoryNames = Lists.newArrayList();
  /**
   * Only used when no entity or category filters are set; getQuery rejects having both.
   */
  private String queryId = null;
  /**
   * When null, the query has no FROM clause.
   */
  private QuerySpec.TsqueryTable table = null;

  /**
   * Instances are built and consumed only inside the static factory methods.
   */
  private QueryBuilder() {
  };

  /**
   * Get a tsquery that is looking for a specific entity name
   */
  public static String getQueryForEntityName(String entityName) {
    QueryBuilder queryBuilder = new QueryBuilder();
    queryBuilder.entityNames.add(entityName);
    return queryBuilder.getQuery();
  }

  /**
   * Get a tsquery which will return the specific metric.
   */
  public static String getQueryForMetric(MetricInfo metricInfo) {
    QueryBuilder queryBuilder = new QueryBuilder();
    queryBuilder.metrics.add(metricInfo.getName());
    return queryBuilder.getQuery();
  }

  /**
   * Builds "SELECT <metric> WHERE <entity name> = "<entityName>" AND <category> =
   * <entityCategory>"; the category is appended unquoted.
   */
  public static String getQueryForEntityAndMetric(RootMetricExpression root, String entityName,
      String entityCategory) {
    QueryBuilder queryBuilder = new QueryBuilder();
    addMetricExpressionToQuery(queryBuilder, root);
    queryBuilder.entityNames.add(entityName);
    queryBuilder.categoryNames.add(entityCategory);
    return queryBuilder.getQuery();
  }

  /**
   * Produces a query with a query_id filter and no entity filters, so getQuery's state check
   * passes.
   */
  public static String getQueryForImpalaQueryDetails(RootMetricExpression root, String queryId) {
    QueryBuilder queryBuilder = new QueryBuilder();
    addMetricExpressionToQuery(queryBuilder, root);
    queryBuilder.table = QuerySpec.TsqueryTable.IMPALA_QUERY_DETAILS;
    queryBuilder.queryId = queryId;
    return queryBuilder.getQuery();
  }

  /**
   *
   * @return a tsquery of the form SELECT metric FROM table WHERE attributeName = filterString
   */
  public static String getQueryForWorkItemStream(RootMetricExpression root, QuerySpec.TsqueryTable table,
      String attributeName, String filterString) {
    // The table name is lower-cased here, unlike getQuery, which appends the enum name as is.
    StringBuilder builder = new StringBuilder();
    builder.append("SELECT ").append(root.getMetric().getExpression()).append(" FROM ")
        .append(table.toString().toLowerCase());

    // A null, empty or whitespace-only filter yields a query with no WHERE clause; the filter
    // value is appended unquoted.
    if (StringUtils.isNotBlank(filterString)) {
      builder.append(" WHERE ").append(attributeName).append(" = ").append(filterString);
    }
    return builder.toString();
  }

  public static String getQueryForReportsQueryDetails(RootMetricExpression root, String entityName,
      String entityCategory) {
    QueryBuilder queryBuilder = new QueryBuilder();
    addMetricExpressionToQuery(queryBuilder, root);
    queryBuilder.table = QuerySpec.TsqueryTable.REPORTS;
    queryBuilder.entityNames.add(entityName);
    queryBuilder.categoryNames.add(entityCategory);
    return queryBuilder.getQuery();
  }

  private static void addMetricExpressionToQuery(QueryBuilder queryBuilder,
      RootMetricExpression root) {
    // The alias is wrapped in double quotes without escaping, so an alias containing a quote ends
    // the quoted text early.
    if (root.getAlias() != null) {
      queryBuilder.metrics.add(root.getMetric().getExpression() + " AS \"" + root.getAlias() + "\"");
    } else {
      queryBuilder.metrics.add(root.getMetric().getExpression());
    }
  }

  /**
   * No spaces around "=", e.g. predicate "hostname" and value "h1" give "hostname=h1".
   */
  public static String getFilterString(FilterEntityAttribute filter) {
    StringBuilder builder = new StringBuilder();
    builder.append(filter.getPredicate());
    builder.append("=");
    builder.append(filter.getValue());
    return builder.toString();
  }

  /**
   * Return a query in the form "SELECT [metrics] WHERE [name="name"] AND [categoryName=category]".
   */
  private String getQuery() {
    StringBuilder builder = new StringBuilder();
    builder.append("SELECT ");
    if (metrics.isEmpty()) {
      builder.append("*");
    } else {
      builder.append(StringUtils.join(metrics, ","));
    }
    if (table != null) {
      builder.append(" FROM " + table.toString());
    }
    // Entity and category filters take precedence; the query_id clause is emitted only when both
    // lists are empty.
    if (entityNames.size() <= 0 && categoryNames.size() <= 0) {
      if (queryId != null) {
        builder.append(" WHERE ");
        builder.append("query_id = \"" + queryId + "\"");
      }
    } else {
      // A query_id together with entity or category filters is rejected with
      // IllegalStateException.
      Preconditions.checkState(queryId == null);
      builder.append(" WHERE ");
      List<String> filters = Lists.newArrayList();
      for (String entityName : entityNames) {
        // Entity names are quoted but not escaped.
        filters.add(MonitoringTypes.ENTITY_NAME_ATTRIBUTE.toString() + " = \"" + entityName + "\"");
      }
      for (String categoryName : categoryNames) {
        filters.add(MonitoringTypes.CATEGORY_ATTRIBUTE.toString() + " = " + categoryName);
      }
      builder.append(StringUtils.join(filters, " AND "));
    }
    return builder.toString();
  }

  /**
   * Escape the double quotes in the passed in string.
   */
  public static String escape(String val) {
    // Example: a"b becomes a\"b. Existing backslashes are left unchanged.
    return StringUtils.replace(val, "\"", "\\\"");
  }

  /**
   * Wrap the response in last(EXPRESSION) if it isn't of a scalar type.
   */
  public static String wrapResponseInLast(String metricExpression) {
    Preconditions.checkNotNull(metricExpression);
    Metric result = TsqueryUtils.getParsedMetricExpression(metricExpression);
    return wrapInLastFunctionIfNecessary(result).toString();
  }

  /**
   * Any metric that is not a scalar-returning function, including a bare scalar, gets wrapped in
   * last(...).
   */
  private static Metric wrapInLastFunctionIfNecessary(Metric baseMetric) {
    Preconditions.checkNotNull(baseMetric);
    if (baseMetric instanceof FunctionMetric) {
      FunctionMetric fnMetric = (FunctionMetric) baseMetric;
      if (fnMetric.getMetricFunction().getReturnType().equals(Metric.DataType.SCALAR)) {
        return baseMetric;
      }
    }
    FunctionMetric lastFunction = FunctionMetric.newFunctionMetric(ImmutableList.of(baseMetric),
        FunctionMetric.MetricFunction.LAST.getFunctionString() + "(" + baseMetric.toString() + ")",
        FunctionMetric.MetricFunction.LAST.getFunctionString());
    return lastFunction;
  }

  /**
   * Named constant so the RootMetricExpression call below reads as "no alias".
   */
  private static final String NULL_ALIAS = null;

  /**
   * Reduces the tsquery to the single root metric matching metricExpression, adding
   * metricExpression if the tsquery has no root metrics.
   * <p/>
   * If scalarMetric is set, the metric is wrapped in last(...) unless it already returns a
   * scalar; otherwise stream-to-scalar functions are removed from it.
   * <p/>
   * Assumes that the passed in tsquery has only one query!
   */
  public static String getTsqueryWithOnlySingleMetricExpression(String tsquery,
      String metricExpression, boolean scalarMetric) {
    Preconditions.checkNotNull(tsquery);
    Preconditions.checkNotNull(metricExpression);
    List<TimeSeriesQuery> queries = TsqueryUtils.getParsedQuery(tsquery);
    // Multiple queries separated by ";" are rejected with IllegalStateException.
    Preconditions.checkState(queries.size() == 1);
    TimeSeriesQuery query = queries.get(0);
    // The added metric is converted before insertion, so the loop below converts a matching root a
    // second time.
    if (query.getSpec().getRootMetrics().isEmpty()) {
      Metric expr = TsqueryUtils.getParsedMetricExpression(metricExpression);
      Metric newMetric = convertMetric(expr, scalarMetric);
      query.getSpec().getRootMetrics()
          .add(new RootMetricExpression(newMetric, NULL_ALIAS));
    }
    // Matching compares the raw expression string exactly. If nothing matches, all original root
    // metrics are kept unconverted.
    for (RootMetricExpression expressionRoot : query.getSpec().getRootMetrics()) {
      if (metricExpression.equals(expressionRoot.getMetric().getExpression())) {
        expressionRoot.metric = convertMetric(expressionRoot.getMetric(), scalarMetric);
        // The loop breaks right after clearing the list it iterates over, so no
        // ConcurrentModificationException follows.
        query.getSpec().getRootMetrics().clear();
        query.getSpec().getRootMetrics().add(expressionRoot);
        break;
      }
    }
    return query.toString();
  }

  private static Metric convertMetric(Metric metric, boolean scalarMetric) {
    if (scalarMetric) {
      return wrapInLastFunctionIfNecessary(metric);
    } else {
      return removeScalarToStreamsFunctionOnStream(metric);
    }
  }

  /**
   * Returns a new tsquery string where the stream to scalar functions have been dropped
   * from the root metrics.
   */
  public static String removeScalarToStreamFunctionsWhereNecessary(String tsquery) {
    Preconditions.checkNotNull(tsquery);
    List<String> tsqueries = Lists.newArrayList();
    for (TimeSeriesQuery query : TsqueryUtils.getParsedQuery(tsquery)) {
      for (RootMetricExpression expressionRoot : query.getSpec().getRootMetrics()) {
        expressionRoot.metric = removeScalarToStreamsFunctionOnStream(expressionRoot.getMetric());
      }
      tsqueries.add(query.toString());
    }
    // Queries are rejoined with "; ", so the result can differ textually from the input even when
    // nothing was removed.
    return StringUtils.join(tsqueries, "; ");
  }

  /**
   * Removes functions that convert streams to scalars from the metric and, recursively,
   * from its children.
   */
  private static Metric removeScalarToStreamsFunctionOnStream(Metric metric) {
    Preconditions.checkNotNull(metric);
    if (metric.getType().equals(Metric.MetricType.ATOM)) {
      return metric;
    }

    if (metric.getType().equals(Metric.MetricType.SCALAR)) {
      return metric;
    }

    // Only the first child is kept, so any further arguments of the dropped function are
    // discarded.
    if (metric.getType().equals(Metric.MetricType.SCHEMA_FUNCTION) &&
        ((FunctionMetric) metric).getMetricFunction().convertsStreamsToScalars()) {
      return removeScalarToStreamsFunctionOnStream(metric.getChildMetrics().get(0));
    }

    // Mutates the metric in place; other holders of this Metric see the new children.
    if (metric.getType().equals(Metric.MetricType.SCHEMA_FUNCTION) ||
        metric.getType().equals(Metric.MetricType.COMPOSITE) ||
        metric.getType().equals(Metric.MetricType.FACT_FUNCTION)) {
      List<Metric> newChildren = Lists.newArrayList();
      for (Metric child : metric.getChildMetrics()) {
        newChildren.add(removeScalarToStreamsFunctionOnStream(child));
      }
      // Right now we have no other way of modifying the list of children for a metric
      // other than setting the member variable directly
      metric.children = newChildren;
      return metric;
    }
    // Any new MetricType must be handled above or it fails here.
    throw new UnsupportedOperationException("Unknown metric expression type: "
        + metric.getType());
  }

  /**
   * Return a query selecting the given scalar for the given entity.
   */
  public static String getQueryForScalarForEntity(double scalar, String entityName) {
    Preconditions.checkNotNull(entityName);
    QueryBuilder queryBuilder = new QueryBuilder();
    queryBuilder.metrics.add(Double.toString(scalar));
    queryBuilder.entityNames.add(entityName);
    return queryBuilder.getQuery();
  }

  public static String getQueryForScalarMetricForEntity(double scalar,
      String rootMetricExpression, String entityName) {
    Preconditions.checkNotNull(rootMetricExpression);
    Preconditions.checkNotNull(entityName);
    QueryBuilder queryBuilder = new QueryBuilder();
    queryBuilder.metrics.add(rootMetricExpression);
    // The scalar follows the metric, e.g. 5.0 gives "SELECT <expr>,5.0 WHERE ...".
    queryBuilder.metrics.add(Double.toString(scalar));
    queryBuilder.entityNames.add(entityName);
    return queryBuilder.getQuery();
  }

  /**
   * Build a tsquery string that requests the given metric (query) expressions for all entities of
   * the given type and possibly service.
   * <p/>
   * Example: - query expression: dfs_capacity - serviceName: hdfs-1 - entity type: HDFS
   * <p/>
   * will return: - SELECT dfs_capacity WHERE serviceName="hdfs-1" AND CATEGORY=HDFS
   *
   * @param serviceName ignored for the USER type; if null, the $SERVICENAME placeholder is used,
   *                    otherwise the service name to issue the query for.
   */
  public static String buildQueryForTypeAndMetricExpressions(
      Collection<String> metricExpressions,
      String serviceName,
      TimeSeriesEntityType type) {

    Preconditions.checkNotNull(metricExpressions);
    Preconditions.checkNotNull(type);

    String tsquery = null;
    // USER entities have no service scope, so serviceName is ignored even when non-null.
    if (type.equals(MonitoringTypes.USER_ENTITY_TYPE)) {
      // for USER category we have no service scope and serviceName parameter needs
      // to be ignored
      tsquery =
          String.format("SELECT %s WHERE CATEGORY=%s",
              Joiner.on(", ").join(metricExpressions), type.getCategory());
    } else if (serviceName != null) {
      tsquery =
          String.format("SELECT %s WHERE serviceName=\"%s\" AND CATEGORY=%s",
              Joiner.on(", ").join(metricExpressions), serviceName, type.getCategory());
    } else {
      // Leaves a literal $SERVICENAME placeholder for later substitution.
      tsquery =
          String.format("SELECT %s WHERE serviceName= $SERVICENAME AND CATEGORY=%s",
              Joiner.on(", ").join(metricExpressions), type.getCategory());
    }
    return tsquery;
  }

  /**
   * Returns a metric expression like stats(metricName, stat), with the stat name in lower case.
   *
   * @param metricName the name of the metric, such as cm_host_cpu_seconds_with_context
   * @param stat       the stat to apply
   */
  public static String getStatsMetricExpression(String metricName, FunctionMetric.MetricFunction.TsqueryStat stat) {
    Preconditions.checkNotNull(metricName);
    Preconditions.checkNotNull(stat);
    // Example: ("m", COUNTER) gives "stats(m, counter)".
    return String.format("stats(%s, %s)", metricName, stat.name().toLowerCase());
  }

  public static String getStatsMetricExpressionForCounterMetric(String metricName) {
    return getStatsMetricExpression(metricName, FunctionMetric.MetricFunction.TsqueryStat.COUNTER);
  }
}
