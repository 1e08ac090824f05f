/*
 * Builds time-series query strings for utilization reports and reshapes the series those queries
 * return. The query builders turn a report config into an optional day and hour schedule
 * predicate. They splice it, with each metric's field, FROM clause and category, into one of three
 * SELECT templates and concatenate the results into a single semicolon-separated string. The
 * series helpers align points by a date-hour key in the default time zone, so they can sum
 * per-tenant series, union two series, scale values and divide one series by another into
 * percentages. All methods are static and keep no state between calls; helpers that change
 * metadata on a new series copy it first, while updateMetadata edits a series in place.
 */
package com.wellerix.server.web.reports;

import com.wellerix.cmon.firehose.nozzle.TimeSeriesRollupStatistics;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryHandler;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.TsDataType;
import com.wellerix.reports.TimeRange;
import com.wellerix.reports.UtilizationReportConfig;
import com.wellerix.server.web.common.charts.include.TimeSeriesResponse.Metadata;
import com.wellerix.server.web.common.charts.include.TimeSeriesResponse.RelatedQueries;
import com.wellerix.server.web.common.charts.include.TimeSeriesResponse.TimeSeries;
import com.wellerix.server.web.common.charts.include.TimeSeriesResponse.Units;
import com.wellerix.server.web.common.charts.include.TsPoint;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringEscapeUtils;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * Reports util functions.
 */
public class ReportsUtils {
  public static final String MEGABYTES = "megabytes";
  public static final String VCORES = "vcores";

  /**
   * The templates take, in order, the SELECT field, an optional FROM clause, the category, then
   * cluster and service names inside double quotes, and last the schedule predicate. Only
   * METRICS_FORMAT ends in a semicolon, so the builders append ";" after the other two templates
   * and not after it, and each query in a combined string ends with one semicolon.
   */
  private static final String METRICS_FORMAT_WITH_CLUSTERNAME =
      "SELECT %s %s WHERE category=%s AND clusterName=\"%s\" %s";
  private static final String METRICS_FORMAT_WITH_CLUSTER_AND_SERVICE =
      "SELECT %s %s WHERE category=%s AND clusterName=\"%s\" AND serviceName=\"%s\" %s";
  private static final String METRICS_FORMAT =
      "SELECT %s %s WHERE category=%s %s;";
  // Only exposed as package protected for tests.
  @VisibleForTesting
  static final String FROM_REPORTS_STR = "FROM REPORTS";

  /**
   * Returns the time series query predicate for schedule related filters. This includes day of week
   * and hour of day.
   * Assumes config is not null.
   */
  @VisibleForTesting
  static String getTsqueryPredicateForSchedule(UtilizationReportConfig config) {
    Preconditions.checkNotNull(config);
    String ret = "";
    // A day clause is written only for one to six selected days; an empty list or all seven means
    // no day restriction, e.g. days 1 and 3 give "day in (1,3)".
    if (config.getDaysOfWeek().size() > 0
        && config.getDaysOfWeek().size() < 7) {
      ret += String.format("day in (%s)", Joiner.on(',').join(config.getDaysOfWeek()));
    }
    // The hour clause is skipped when the config is all-day or already spans 0 to 23, since either
    // way every hour matches. With days 1,3 and hours 9 to 17 the result is "day in (1,3) hour in
    // [9:17]"; with no restriction it is the empty string, which callers splice straight into
    // their templates.
    if (!config.getIsAllDay()
        && (config.getStartHourOfDay() != 0 || config.getEndHourOfDay() != 23)) {
      if (!ret.isEmpty()) {
        ret += " ";
      }
      ret += String.format("hour in [%s:%s]",
          config.getStartHourOfDay(),
          config.getEndHourOfDay());
    }
    return ret;
  }

  /**
   * Returns the number of hours selection by config for the given time range.
   */
  public static long getNumberOfHours(UtilizationReportConfig config, TimeRange timeRange) {
    Preconditions.checkNotNull(config);
    Preconditions.checkNotNull(timeRange);

    int startHour = config.getStartHourOfDay();
    int endHour = config.getEndHourOfDay();
    // A null day list counts as empty, and repeated days collapse in the set before the
    // one-to-six-day test.
    Set<Integer> daysOfWeek = Sets.newHashSet();
    if (config.getDaysOfWeek() != null) {
      for (Integer day : config.getDaysOfWeek()) {
        daysOfWeek.add(day);
      }
    }
    boolean filterByDay = (daysOfWeek.size() > 0 && daysOfWeek.size() < 7);
    boolean filterByHour = !config.getIsAllDay()
        && (startHour != 0 || endHour != 23);

    // Steps one hour at a time from start to end, both inclusive, reading hour and weekday in the
    // default time zone; Joda weekdays run 1 for Monday to 7 for Sunday. Example: start 00:00, end
    // 02:00 with no filters counts 00, 01 and 02, giving 3.
    Instant current = timeRange.getStartDate();
    long cnt = 0;
    Instant endInstant = timeRange.getEndDate();
    while (!current.isAfter(endInstant)) {
      DateTime dt = current.toDateTime();
      int hourOfDay = dt.getHourOfDay();
      int dayOfWeek = dt.getDayOfWeek();

      // An hour is skipped when either enabled filter returns true for it, so a true result from
      // TimeSeriesQueryHandler means excluded; only hours that pass every enabled filter are
      // counted.
      if ((filterByHour && TimeSeriesQueryHandler.filterByHour(startHour, endHour, hourOfDay))
          || (filterByDay && TimeSeriesQueryHandler.filterByDay(daysOfWeek, dayOfWeek))) {
        // Intentionally empty
      } else {
        cnt++;
      }

      // Adding a fixed 3600000 ms steps in absolute time rather than by wall-clock hour.
      current = current.plus(Duration.standardHours(1).getMillis());
    }
    return cnt;
  }

  /**
   * Returns the tsquery of cluster metrics for the given clusterName and impala service. A tsquery
   * could contain multiple queries, separated by ";".
   */
  public static String getTsQueryForImpala(String clusterName,
      String serviceName,
      UtilizationReportConfig config) {
    Preconditions.checkNotNull(clusterName);
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(config);
    // The same schedule predicate goes into every query built below.
    String schedulePredicate = ReportsUtils.getTsqueryPredicateForSchedule(config);
    StringBuilder sb = new StringBuilder();
    // Cluster Metrics.
    for (UsageMetricDef metric : UsageMetricDef.IMPALA_CLUSTER_METRICS) {
      // Report all aggregates for the given metrics
      String tsquery = String.format(
          METRICS_FORMAT_WITH_CLUSTER_AND_SERVICE,
          metric.getMetricField(),
          getFromClauseInTsquery(metric),
          metric.getCategory(),
          clusterName, serviceName, schedulePredicate);
      sb.append(tsquery);
      sb.append(";");
    }
    // Pool Metrics.
    switch (config.getTenantType()) {
      // USER tenants use the unscoped template, which carries its own semicolon, so nothing is
      // appended after it.
      case USER:
        for (UsageMetricDef metric : UsageMetricDef.IMPALA_USER_METRICS) {
          // Report all aggregates for the given metrics
          String tsquery = String.format(
              ReportsUtils.METRICS_FORMAT,
              metric.getMetricField(),
              getFromClauseInTsquery(metric),
              metric.getCategory(),
              schedulePredicate);
          sb.append(tsquery);
        }
        break;
      // POOL tenants stay scoped to the cluster and service, like the cluster metrics above.
      case POOL:
        for (UsageMetricDef metric : UsageMetricDef.IMPALA_POOL_METRICS) {
          // Report all aggregates for the given metrics
          String tsquery = String.format(
              METRICS_FORMAT_WITH_CLUSTER_AND_SERVICE,
              metric.getMetricField(),
              getFromClauseInTsquery(metric),
              metric.getCategory(),
              clusterName, serviceName, schedulePredicate);
          sb.append(tsquery);
          sb.append(";");
        }
        break;
      default:
        // Any other tenant type throws after the cluster queries are built, so no partial string
        // is returned.
        throw new IllegalArgumentException("Tenant type not supported.");
    }
    return sb.toString();
  }

  public static String quoteAndEscape(String value) {
    // escapeJava turns quotes into \" and backslashes into \\, so the result is one quoted string
    // literal; e.g. a"b becomes "a\"b".
    return '"' + StringEscapeUtils.escapeJava(value) + '"';
  }

  public static String getTsQueryWithClusterAndServiceName(UsageMetricDef metric,
      String clusterName, String serviceName, boolean forTenant, @Nullable String poolName) {
    // A pool name is required only when forTenant is true.
    Preconditions.checkArgument(!forTenant || !Strings.isNullOrEmpty(poolName));
    Preconditions.checkNotNull(clusterName);
    Preconditions.checkNotNull(serviceName);
    // The schedule slot is empty here, so the query ends in a trailing space and carries no
    // semicolon; this builds one query, not a list.
    String ret = String.format(
        ReportsUtils.METRICS_FORMAT_WITH_CLUSTER_AND_SERVICE,
        metric.getMetricField(),
        getFromClauseInTsquery(metric),
        metric.getCategory(),
        clusterName,
        serviceName,
        "" /* schedulePredicate */);
    if (forTenant) {
      // The pool name is appended exactly as given, outside quotes.
      ret += " AND poolName=" + poolName;
    }
    return ret;
  }

  public static String getTsQueryForOverview(String clusterName,
      UtilizationReportConfig config,
      boolean hasYarn,
      boolean hasImpala) {
    Preconditions.checkNotNull(clusterName);
    Preconditions.checkNotNull(config);

    // Any tenant type other than USER selects the per-pool sets here, so unlike the Impala builder
    // this never throws on tenant type.
    boolean forUser = UtilizationReportConfig.UtilizationReportTenantType.USER.equals(config.getTenantType());
    String schedulePredicate = getTsqueryPredicateForSchedule(config);
    StringBuilder sb = new StringBuilder();
    // Hash sets drop metrics listed by more than one source, by UsageMetricDef equality, but
    // iterate in no fixed order, so the order of queries in the result can vary between calls.
    Collection<UsageMetricDef> clusterMetrics = Sets.newHashSet();
    Collection<UsageMetricDef> tenantMetrics = Sets.newHashSet();

    if (hasYarn) {
      clusterMetrics.addAll(UsageMetricDef.OVERVIEW_YARN_CLUSTER_METRICS);
      tenantMetrics.addAll(forUser? UsageMetricDef.OVERVIEW_YARN_PER_USER_METRICS :
          UsageMetricDef.OVERVIEW_YARN_PER_POOL_METRICS);
    }

    if (hasImpala) {
      clusterMetrics.addAll(UsageMetricDef.OVERVIEW_IMPALA_CLUSTER_METRICS);
      tenantMetrics.addAll(forUser? UsageMetricDef.OVERVIEW_IMPALA_PER_USER_METRICS :
          UsageMetricDef.OVERVIEW_IMPALA_PER_POOL_METRICS);
    }

    // The general cluster metrics are added regardless of the service flags, so even with neither
    // YARN nor Impala the result holds cluster queries.
    clusterMetrics.addAll(UsageMetricDef.OVERVIEW_CLUSTER_METRICS);
    for (UsageMetricDef metric : clusterMetrics) {
      // Report all aggregates for the given metrics
      String tsquery = String.format(
          ReportsUtils.METRICS_FORMAT_WITH_CLUSTERNAME,
          metric.getMetricField(),
          getFromClauseInTsquery(metric),
          metric.getCategory(),
          clusterName, schedulePredicate);
      sb.append(tsquery);
      sb.append(";");
    }
    // Tenant queries use the unscoped template with no cluster name and rely on its built-in
    // semicolon.
    for (UsageMetricDef metric : tenantMetrics) {
      // Report all aggregates for the given metrics
      String tsquery = String.format(
          ReportsUtils.METRICS_FORMAT,
          metric.getMetricField(),
          getFromClauseInTsquery(metric),
          metric.getCategory(),
          schedulePredicate);
      sb.append(tsquery);
    }
    return sb.toString();
  }

  public static String getTsQueryForYarn(String clusterName,
      UtilizationReportConfig selectedConfig) {
    Preconditions.checkNotNull(clusterName);
    Preconditions.checkNotNull(selectedConfig);

    // Here pool metrics are always used, whatever the config's tenant type; only the schedule is
    // taken from the config.
    String schedulePredicate = getTsqueryPredicateForSchedule(selectedConfig);
    StringBuilder sb = new StringBuilder();

    // Cluster metrics.
    for (UsageMetricDef metric : UsageMetricDef.YARN_CLUSTER_METRICS) {
      // Report all aggregates for the given metrics
      String tsquery = String.format(
          ReportsUtils.METRICS_FORMAT_WITH_CLUSTERNAME,
          metric.getMetricField(),
          getFromClauseInTsquery(metric),
          metric.getCategory(),
          clusterName, schedulePredicate);
      sb.append(tsquery);
      sb.append(";");
    }
    // Pool metrics.
    for (UsageMetricDef metric : UsageMetricDef.YARN_POOL_METRICS) {
      // Report all aggregates for the given metrics
      String tsquery = String.format(
          ReportsUtils.METRICS_FORMAT,
          metric.getMetricField(),
          getFromClauseInTsquery(metric),
          metric.getCategory(),
          schedulePredicate);
      sb.append(tsquery);
    }
    return sb.toString();
  }

  static String getFromClauseInTsquery(UsageMetricDef metric) {
    // REPORTS-typed metrics get "FROM REPORTS"; others leave the slot empty, which only leaves an
    // extra space in the query.
    if (metric.getTsDataType().equals(TsDataType.REPORTS)) {
      return FROM_REPORTS_STR;
    } else {
      return "";
    }
  }

  public static Map<String, TimeSeries> aggregatePoolUserTimeSeries(
      List<TimeSeries> timeSeriesList) {
    Preconditions.checkNotNull(timeSeriesList);
    // Series are grouped by metric expression, so per-user or per-pool series of the same metric
    // merge into one result entry.
    Map<String, List<TimeSeries>> byMetric = Maps.newHashMap();
    Map<String, TimeSeries> ret = Maps.newHashMap();

    for (TimeSeries timeSeries : timeSeriesList) {
      String key = timeSeries.getMetadata().getMetricExpression();
      if (!byMetric.containsKey(key)) {
        byMetric.put(key, Lists.<TimeSeries>newArrayList());
      }
      byMetric.get(key).add(timeSeries);
    }

    for (Map.Entry<String, List<TimeSeries>> entry : byMetric.entrySet()) {
      String metricExpression = entry.getKey();
      List<TimeSeries> timeSeriesToMerge = entry.getValue();

      // A lone series is returned as the same object, keeping its related queries, unlike merged
      // results.
      if (timeSeriesToMerge.size() == 1) {
        // Optimize for simple case, just put it into map.
        ret.put(metricExpression, timeSeriesToMerge.get(0));
        continue;
      }

      // A merged result takes metadata and rollup name from the first series of its group and gets
      // an empty RelatedQueries.
      Metadata metadata = timeSeriesToMerge.get(0).getMetadata();
      String rollupUsed = timeSeriesToMerge.get(0).getRollupUsed();
      // Keys are zero-padded date-hour strings, so for four-digit years string order is
      // chronological and the merged points come out sorted by hour.
      Map<String, TsPoint> timeToPoints = Maps.newTreeMap();
      for (TimeSeries timeSeries : timeSeriesToMerge) {
        for (TsPoint newPt: timeSeries.getData()) {
          // All points in the same calendar hour collapse into one, including two points of one
          // series. The first point seen for an hour is kept as-is; later ones are added to its y
          // by mergeTsPoints, which keeps the first x and drops rollup statistics. Example: y 3
          // and 5 in the same hour become one point with y 8.
          String hourKey = getDateHourKey(newPt);

          TsPoint basePt = timeToPoints.get(hourKey);
          if (basePt == null) {
            timeToPoints.put(hourKey, newPt);
          } else {
            timeToPoints.put(hourKey, mergeTsPoints(basePt, newPt));
          }
        }
      }
      List<TsPoint> newData = Lists.newArrayList();
      for (TsPoint pt : timeToPoints.values()) {
        newData.add(pt);
      }

      TimeSeries mergeResult = new TimeSeries(metadata, newData, rollupUsed, new RelatedQueries());
      ret.put(metricExpression, mergeResult);
    }
    return ret;
  }

  @VisibleForTesting
  static TsPoint mergeTsPoints(TsPoint pt1, TsPoint pt2) {
    Preconditions.checkNotNull(pt1);
    Preconditions.checkNotNull(pt2);
    // Both points must share an hour key or an IllegalArgumentException is thrown; the result
    // keeps pt1's time and type and sums the two y values.
    Preconditions.checkArgument(getDateHourKey(pt1).equals(getDateHourKey(pt2)));
    // It's aggregate to hourly level, so ignore rollup information for now.
    return new TsPoint(pt1.x, pt1.y + pt2.y, pt1.type, null);
  }

  @Nullable
  public static TimeSeries safeScaleTimeSeries(@Nullable TimeSeries source, double scale) {
    // A null series gives null rather than throwing.
    if (source == null) {
      return source;
    }
    List<TsPoint> newData = Lists.newArrayList();
    // Each y and the value fields of its rollup statistics are multiplied by scale, while times
    // and type stay; e.g. scale 0.001 turns y 2500 into 2.5. Metadata is copied, but the related
    // queries object is handed over as is.
    for (TsPoint pt : source.getData()) {
      TimeSeriesRollupStatistics newRollup = copyRollupStatsWithScale(pt.rollupStatistics, scale);
      newData.add(new TsPoint(pt.x, pt.y * scale, pt.type, newRollup));
    }
    return new TimeSeries(Metadata.copy(source.getMetadata()), newData, source.getRollupUsed(),
        source.getRelatedQueries());
  }

  @Nullable
  public static TimeSeries safeGeneratePercentageTimeSeries(@Nullable TimeSeries dividendTs,
      @Nullable TimeSeries divisorTs,
      @Nullable String newMetricExpression,
      double scale) {
    if (dividendTs == null || divisorTs == null || newMetricExpression == null) {
      return null;
    }

    // The result copies the dividend's metadata, renamed and with its units replaced by a single
    // "percent" numerator.
    Metadata newMetadata = Metadata.copy(dividendTs.getMetadata());
    newMetadata.setMetricExpression(newMetricExpression);
    Units units = new Units();
    units.getNumerators().add("percent");
    newMetadata.setUnits(units);

    // Divisor points are keyed by hour; if several fall in the same hour the last one read wins.
    Map<String, Double> divisorMap = Maps.newHashMap();
    for (TsPoint pt : divisorTs.getData()) {
      divisorMap.put(getDateHourKey(pt), pt.y);
    }

    List<TsPoint> newData = Lists.newArrayList();
    for (TsPoint pt : dividendTs.getData()) {
      String key = getDateHourKey(pt);
      // Dividend hours with no divisor point or a zero divisor are dropped rather than giving
      // infinite or NaN values, so the result can hold fewer points than the dividend.
      if (!divisorMap.containsKey(key)) {
        continue;
      }
      double divisor = divisorMap.get(key);
      if (divisor == 0.0) {
        continue;
      }
      // Example: y 30 over divisor 120 with scale 1 gives factor 100/120 and y 25; scale
      // multiplies the result, so scale 2 would give 50. Rollup statistics are scaled by the same
      // factor.
      double factor = 100.0 * scale / divisor;
      TimeSeriesRollupStatistics newRollup = copyRollupStatsWithScale(pt.rollupStatistics, factor);
      newData.add(new TsPoint(pt.x, pt.y * factor, pt.type, newRollup));
    }
    return new TimeSeries(newMetadata, newData, dividendTs.getRollupUsed(),
        dividendTs.getRelatedQueries());
  }

  @Nullable
  public static TimeSeries unionTimeSeries(@Nullable TimeSeries timeSeries1,
      @Nullable TimeSeries timeSeries2, String newMetricExpression) {
    Preconditions.checkNotNull(newMetricExpression);
    // Returns null only when both inputs are null; a single missing series is treated as an empty
    // point list.
    if (timeSeries1 == null && timeSeries2 == null) {
      return null;
    }

    Metadata newMetadata = null;
    String rollupUsed = null;
    RelatedQueries relatedQueries = null;
    List<TsPoint> points1 = null;
    List<TsPoint> points2 = null;
    // Metadata, rollup name and related queries come from the first series when present, otherwise
    // from the second.
    if (timeSeries1 == null) {
      newMetadata = Metadata.copy(timeSeries2.getMetadata());
      rollupUsed = timeSeries2.getRollupUsed();
      relatedQueries = timeSeries2.getRelatedQueries();
      points1 = Lists.newArrayList();
      points2 = timeSeries2.getData();
    } else {
      newMetadata = Metadata.copy(timeSeries1.getMetadata());
      rollupUsed = timeSeries1.getRollupUsed();
      relatedQueries = timeSeries1.getRelatedQueries();
      points1 = timeSeries1.getData();
      if (timeSeries2 == null) {
        points2 = Lists.newArrayList();
      } else {
        points2 = timeSeries2.getData();
      }
    }
    newMetadata.setMetricExpression(newMetricExpression);
    // The new tsquery joins both sources' queries with ";", or holds only the one present.
    newMetadata.setTsquery(safeCombineTsqueryFromTimeSeries(timeSeries1, timeSeries2));

    TimeSeries timeSeries = new TimeSeries(newMetadata, unionTsPointLists(points1, points2),
        rollupUsed, relatedQueries);
    return timeSeries;

  }

  private static String safeCombineTsqueryFromTimeSeries(@Nullable TimeSeries ts1, @Nullable TimeSeries ts2) {
    StringBuilder tsquery = new StringBuilder();
    if (ts1 != null) {
      tsquery.append(ts1.getMetadata().getTsquery());
    }
    if (ts2 != null) {
      if (ts1 != null) {
        tsquery.append(";");
      }
      tsquery.append(ts2.getMetadata().getTsquery());
    }
    return tsquery.toString();
  }

  private static List<TsPoint> unionTsPointLists(List<TsPoint> points1, List<TsPoint> points2) {
    Preconditions.checkNotNull(points1);
    Preconditions.checkNotNull(points2);

    List<TsPoint> merged = Lists.newArrayList();
    int index1 = 0;
    int index2 = 0;
    // A two-pointer merge that expects both lists sorted by x ascending. Points sharing an hour
    // key are summed by mergeTsPoints and advance both lists; otherwise the earlier point is
    // copied. Example: [10:00 y1, 11:00 y2] with [10:30 y4] gives 10:00 y5, then 11:00 y2.
    while (index1 < points1.size() && index2 < points2.size()) {
      TsPoint point1 = points1.get(index1);
      TsPoint point2 = points2.get(index2);
      String key1 = getDateHourKey(point1);
      String key2 = getDateHourKey(point2);

      TsPoint point = null;

      if (key1.equals(key2)) {
        point = mergeTsPoints(point1, point2);
        index1++;
        index2++;
      } else if (point1.x < point2.x) {
        // Copies are new TsPoint objects but share the original rollup statistics object.
        point = new TsPoint(point1.x, point1.y, point1.type, point1.rollupStatistics);
        index1++;
      } else {
        point = new TsPoint(point2.x, point2.y, point2.type, point2.rollupStatistics);
        index2++;
      }
      merged.add(point);
    }

    // Whatever remains of either list after the other runs out is copied in order.
    while (index1 < points1.size()) {
      TsPoint point1 = points1.get(index1);
      merged.add(new TsPoint(point1.x, point1.y, point1.type, point1.rollupStatistics));
      index1++;
    }

    while (index2 < points2.size()) {
      TsPoint point2 = points2.get(index2);
      merged.add(new TsPoint(point2.x, point2.y, point2.type, point2.rollupStatistics));
      index2++;
    }

    return merged;
  }


  private static TimeSeriesRollupStatistics copyRollupStatsWithScale(TimeSeriesRollupStatistics toCopy,
      double scale) {
    // Null statistics stay null, which points without rollup data rely on.
    if (toCopy == null) {
      return null;
    } else {
      // Value fields (max, min, sum, mean, sample value, standard deviation) scale linearly;
      // count, timestamps and cross-entity metadata are carried over unchanged.
      return TimeSeriesRollupStatistics.newBuilder()
          .setMax(toCopy.getMax() * scale)
          .setMaxTimestampMs(toCopy.getMaxTimestampMs())
          .setMin(toCopy.getMin() * scale)
          .setMinTimestampMs(toCopy.getMinTimestampMs())
          .setCount(toCopy.getCount())
          .setSum(toCopy.getSum() * scale)
          .setCrossEntityMetadata(toCopy.getCrossEntityMetadata())
          .setMean(toCopy.getMean() * scale)
          .setSampleTimestampMs(toCopy.getSampleTimestampMs())
          .setSampleValue(toCopy.getSampleValue() * scale)
          .setStdDev(toCopy.getStdDev() * scale)
          .build();
    }
  }

  public static void updateMetadata(TimeSeries timeSeries,
      @Nullable String newMetricExpressoin,
      @Nullable Units newUnits) {
    Preconditions.checkNotNull(timeSeries);
    // Changes the series' own metadata in place; a null argument leaves that field as it was.
    Metadata metadata = timeSeries.getMetadata();
    if (newMetricExpressoin != null) {
      metadata.setMetricExpression(newMetricExpressoin);
    }
    if (newUnits != null) {
      metadata.setUnits(newUnits);
    }
  }

  public static Units newUnitsWithNumerator(String numerator) {
    // Each call builds a fresh Units holding exactly one numerator.
    Units units = new Units();
    units.getNumerators().add(numerator);
    return units;
  }

  @Nullable
  public static Double safeRetrieveClosestPoint(@Nullable TimeSeries timeSeries,
      Instant target) {
    Preconditions.checkNotNull(target);
    // A null series or one with no points gives null.
    if (timeSeries == null || timeSeries.getData().isEmpty()) {
      return null;
    }
    TsPoint closestPt = null;
    Long delta = null;
    // Scans every point by absolute distance in milliseconds; the strict less-than keeps the
    // earlier point on ties. Example: target 10:20 with points at 10:00 and 10:40 returns the
    // 10:00 value. Only y is returned.
    for (TsPoint pt : timeSeries.getData()) {
      if (closestPt == null) {
        closestPt = pt;
        delta = Math.abs(pt.x - target.getMillis());
      } else {
        long newDelta = Math.abs(pt.x - target.getMillis());
        if (newDelta < delta) {
          closestPt = pt;
          delta = newDelta;
        }
      }
    }
    if (closestPt != null) {
      return closestPt.y;
    } else {
      return null;
    }
  }

  // YYYY-MM-DD'T'HH
  public static String getDateHourKey(TsPoint pt) {
    // The point's x is read as epoch milliseconds.
    Preconditions.checkNotNull(pt);
    return getDateHourKey(new Instant(pt.x));
  }

  public static String getDateHourKey(Instant instant) {
    Preconditions.checkNotNull(instant);
    // toDateTime uses the JVM default time zone, so two points share a key only when they fall in
    // the same local clock hour there. The quoted literals are just separators; a 9 a.m. time, for
    // instance, ends in "T09".
    DateTime dt = instant.toDateTime();
    return dt.toString("yyyy'-'MM'-'dd'T'HH'");
  }
}
