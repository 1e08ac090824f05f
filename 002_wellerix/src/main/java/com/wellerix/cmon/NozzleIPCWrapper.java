/*
 * Wraps a NozzleIPC client for callers that want display-ready results. Each method turns its
 * arguments into filters or a request object, calls the client, and then wraps the Avro result in
 * one of the nested Display classes or returns it as is. Query tracing is set per thread:
 * setQueryTracingEnabled should run on the request thread before any calls, because most methods
 * read the flag to set the debug flag. When results carry query traces, they are added to the one
 * static TRACE_COLLECTOR. The HDFS, HBase, MapReduce and ZooKeeper summary getters catch every
 * error, log it through a throttled logger and return an empty summary object.
 */
package com.wellerix.cmon;

import com.wellerix.cmf.protocol.firehose.nozzle.TimeoutNozzleIPC;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.firehose.MetricSelector;
import com.wellerix.cmon.firehose.nozzle.AvroContextReport;
import com.wellerix.cmon.firehose.nozzle.AvroContextSummarization;
import com.wellerix.cmon.firehose.nozzle.AvroHBaseSummary;
import com.wellerix.cmon.firehose.nozzle.AvroHdfsSummary;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReport;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReportRequest;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReports;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReportsRequest;
import com.wellerix.cmon.firehose.nozzle.AvroHealthSubject;
import com.wellerix.cmon.firehose.nozzle.AvroHeatMapSummarization;
import com.wellerix.cmon.firehose.nozzle.AvroMRUsageRecord;
import com.wellerix.cmon.firehose.nozzle.AvroMRUsageRequest;
import com.wellerix.cmon.firehose.nozzle.AvroMRUsageSummarization;
import com.wellerix.cmon.firehose.nozzle.AvroMapredSummary;
import com.wellerix.cmon.firehose.nozzle.AvroMetric;
import com.wellerix.cmon.firehose.nozzle.AvroMetricRange;
import com.wellerix.cmon.firehose.nozzle.AvroQueryTraceInfo;
import com.wellerix.cmon.firehose.nozzle.AvroTaskTrackerRange;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2Request;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2Response;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeriesGroup;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeriesResponse;
import com.wellerix.cmon.firehose.nozzle.AvroZooKeeperSummary;
import com.wellerix.cmon.firehose.nozzle.CompareType;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.cmon.firehose.nozzle.Filter;
import com.wellerix.cmon.firehose.nozzle.GetActivitiesRequest;
import com.wellerix.cmon.firehose.nozzle.GetAttemptByIdRequest;
import com.wellerix.cmon.firehose.nozzle.NozzleIPC;
import com.wellerix.cmon.firehose.nozzle.Sort;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.web.common.TraceCollectionInterceptor;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.avro.AvroRemoteException;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides helper methods that use NozzleIPC.
 *
 */
public class NozzleIPCWrapper {
  private static final Logger LOG = LoggerFactory
    .getLogger(NozzleIPCWrapper.class);
  /**
   * Wraps LOG with a 15-second throttling window. It is used only by the four summary getters,
   * whose catch blocks log each failure they see.
   */
  private static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardSeconds(15));

  /**
   * Filters selecting only map tasks.
   */
  private static final List<Filter> MAPS_ONLY =
    ImmutableList.of (
      makeEqualsFilter(MetricEnum.TASK_TYPE.getUniqueMetricId(),
        String.valueOf(MetricSchema.TaskType.MAP.ordinal())));

  /**
   * The filter value is the decimal string of the enum constant's ordinal, so reordering
   * TaskType's constants changes what this filter and MAPS_ONLY match.
   */
  private static final List<Filter> REDUCES_ONLY =
    ImmutableList.of (
      makeEqualsFilter(MetricEnum.TASK_TYPE.getUniqueMetricId(),
        String.valueOf(MetricSchema.TaskType.REDUCE.ordinal())));

  /**
   * A QueryTraceCollector collects QueryTrace objects. Everyone uses the same global QueryTraceCollector.
   */
  public static final QueryTraceCollector TRACE_COLLECTOR = new QueryTraceCollector();

  /**
   * This controls whether the various operations performed on the NozzleIPC will specify the debug flag,
   * which returns query traces.
   */
  static ThreadLocal<Boolean> QUERY_TRACING_ENABLED = new ThreadLocal<Boolean>() {
    // Defaults to false, so a thread that never called setQueryTracingEnabled sends non-debug
    // requests and collects no traces.
    protected Boolean initialValue() {
      return false;
    }
  };

  /**
   * Whether query tracing is enabled. This is a thread-local; if it is true, all NozzleIPC calls should identify
   * themselves as debug calls.
   *
   * @return Whether query tracing is enabled
   */
  public static boolean getQueryTracingEnabled() {
    // Reads only the calling thread's value, so a flag set on one request thread has no effect on
    // calls made from another thread.
    return QUERY_TRACING_ENABLED.get();
  }

  /**
   * Enables query tracing based off the tracing state in the HTTP session.
   *
   * @param session The HTTP session to look at.
   */
  public static void setQueryTracingEnabled(HttpSession session) {
    // The session's tracing state becomes this thread's flag. The value stays on the thread until
    // it is set again, so a pooled thread keeps it across requests.
    boolean traceValue = TraceCollectionInterceptor.getTracingState(session);
    QUERY_TRACING_ENABLED.set(traceValue);
  }

  /**
   * All calls go through this client. The summary getters always cast it to TimeoutNozzleIPC, and
   * getMetrics casts it only when the type check passes.
   */
  private final NozzleIPC nozzleIPC;

  /**
   * Package-private, so code outside the package gets an instance through wrapForTesting.
   */
  NozzleIPCWrapper(NozzleIPC nozzleIPC) {
    this.nozzleIPC = nozzleIPC;
  }

  @VisibleForTesting
  public static NozzleIPCWrapper wrapForTesting(final NozzleIPC nozzleIPC) {
    return new NozzleIPCWrapper(nozzleIPC);
  }

  /**
   * A view over one context report. It adds a children list that starts empty and is filled by
   * callers through setChildren or by mutating getChildren's list.
   */
  public static class DisplayContext {
    final AvroContextReport report;
    List<DisplayContext> children;

    public DisplayContext(AvroContextReport report) {
      this.report = report;
      children = new ArrayList<DisplayContext>();
    }

    public List<AvroMetric> getMetrics() {
      return report.getMetrics();
    }

    public String getName() {
      return report.getContextKey().toString();
    }

    public List<DisplayContext> getChildren() {
      return children;
    }

    public void setChildren(List<DisplayContext> children) {
      this.children = children;
    }

    public ContextType getContextType() {
      return report.getContext();
    }

    /**
     * Scans the report's metrics in order and returns the first whose key equals metricId, or null
     * if none match. The cost is linear in the number of metrics.
     */
    public AvroMetric getMetric(int metricId) {
      for (AvroMetric metric : report.getMetrics()) {
        if (metricId == metric.getKey()) {
          return metric;
        }
      }
      return null;
    }
  }

  public static class DisplayMRUsageSummarization {
    final List<AvroMRUsageRecord> mruRecords;

    public DisplayMRUsageSummarization(AvroMRUsageSummarization summarization) {
      // Keeps the summarization's own record list rather than a copy.
      mruRecords = summarization.getMruRecords();
    }

    public List<AvroMRUsageRecord> getMRUsageRecords() {
      return mruRecords;
    }
  }

  public static class DisplayContextSummarization {
    final List<DisplayContext> contexts;
    final int paginationSize;
    /**
     * A stateless function shared by all instances. It wraps each report in a new DisplayContext.
     */
    static final Function<AvroContextReport, DisplayContext> fn = new Function<AvroContextReport, DisplayContext>() {
      @Override
      public DisplayContext apply(AvroContextReport input) {
        return new DisplayContext(input);
      }
    };

    public DisplayContextSummarization(AvroContextSummarization avro) {
      // Collections2.transform gives a lazy view. Copying it into an ArrayList applies fn once per
      // report and gives a mutable list that is independent of the Avro list.
      contexts = new ArrayList<DisplayContext>(
        Collections2.transform(avro.getContextReports(), fn));
      paginationSize = avro.getPaginationSize();
    }

    public List<DisplayContext> getContexts() {
      return contexts;
    }

    public int getPaginationSize() {
      return paginationSize;
    }
  }

  /**
   * Holds a heat map grid together with the metric ids of its two axes. The bounds and rows are
   * copied into mutable lists, so changing them leaves the Avro object untouched.
   */
  public static class DisplayHeatMap {
    final int xMetric;
    final int yMetric;
    final List<Double> xBounds;
    final List<Double> yBounds;
    final List<List<Integer>> heatMap;

    public DisplayHeatMap(int xMetric, int yMetric, AvroHeatMapSummarization avro) {
      this.xMetric = xMetric;
      this.yMetric = yMetric;
      this.xBounds = new ArrayList<Double>(avro.getXBounds());
      this.yBounds = new ArrayList<Double>(avro.getYBounds());

      // Copy each row of the heatmap into its own mutable list.
      List<List<Integer>> heatMap = new ArrayList<List<Integer>>(avro.getHeatMap().size());
      for (List<Integer> intList : avro.getHeatMap()) {
        heatMap.add(new ArrayList<Integer>(intList));
      }
      this.heatMap = heatMap;
    }

    public int getXMetricId() {
      return xMetric;
    }

    public int getYMetricId() {
      return yMetric;
    }

    public List<Double> getXBounds() {
      return xBounds;
    }

    public List<Double> getYBounds() {
      return yBounds;
    }

    public List<List<Integer>> getHeatMap() {
      return heatMap;
    }
  }

  /**
   * Get to know what kind of tasks were running on what task trackers.
   *
   * @param taskType MAP, REDUCE, or anything else for no task type restriction
   * @param activityName Name of the activity
   * @param xMetric x-value of the grid square
   * @param yMetric y-value of the grid square
   * @return An AvroTaskTrackerRange for that request.
   * @throws IOException If there's an error getting the data
   */
  public AvroTaskTrackerRange getTaskTrackerCount(MetricSchema.TaskType taskType,
                                                  String activityName,
                                                  AvroMetricRange xMetric,
                                                  AvroMetricRange yMetric)
      throws IOException {
    // Any task type other than MAP or REDUCE yields an empty list, so the count is not restricted
    // by task type.
    List<Filter> filters = taskTypeToFilter(taskType);
    AvroTaskTrackerRange range = nozzleIPC.getTaskTrackerCountPerRange(
        filters, activityName, xMetric, yMetric, getQueryTracingEnabled());
    // The traces are recorded before returning, so the collector sees them even if the caller
    // drops the range.
    copyTraces(range.getQueryTraceInfo());
    return range;
  }

  public final Map<String, List<AvroMetric>> getTimeSeries(
      Context ctx, List<Integer> metricId, long startTime, long endTime) throws IOException {
    AvroTimeSeriesResponse timeSeries = null;

    // The context's type and id pick the series. The result maps each key to that series' metric
    // points between startTime and endTime.
    timeSeries = nozzleIPC.getTimeSeries(ctx.getType(), ctx.getId(), metricId, startTime, endTime, getQueryTracingEnabled());
    copyTraces(timeSeries.getQueryTraceInfo());
    return timeSeries.getTimeSeriesData();
  }


  /**
   * A named null for callers that pass no sort order.
   */
  static final Sort NO_SORT = null;

  public final DisplayContextSummarization getRootActivities(List<Filter> filters,
                                                             Sort sort, int start, int pageSize, String serviceName)
      throws IOException {
    // The root filter is added to a new list after the caller's filters, so the caller's list is
    // not modified; a null list just means the root filter is used alone.
    final Filter filter = makeRootFilter();
    ArrayList<Filter> filterList = new ArrayList<Filter>();
    if (filters != null) {
      filterList.addAll(filters);
    }
    filterList.add(filter);

    // Debug is passed as false here, so root listings return and collect no query traces even when
    // tracing is on.
    return new DisplayContextSummarization(
        getActivities(filterList, sort, start, pageSize, serviceName, false));
  }

  /** The metrics at the rollup that the store picks for the time range. */
  public AvroTimeSeries2Response getMetrics(AvroTimeSeriesGroup[] groups, List<MetricEnum> metrics,
      Instant start, Instant end) throws AvroRemoteException {
    // A null rollup leaves the rollup choice to the store.
    return getMetrics(groups, metrics, start, end, (LDBTimeSeriesRollup) null);
  }

  /**
   * The metrics of the range; in current mode (the range ends now) the raw data points, so that
   * the latest values are read as they were reported, else the rollup that the store picks.
   */
  public AvroTimeSeries2Response getMetrics(AvroTimeSeriesGroup[] groups, List<MetricEnum> metrics,
      Instant start, Instant end, boolean currentMode) throws AvroRemoteException {
    // Example: with currentMode true the request names RAW; with false it names no rollup, the
    // same as the four-argument overload.
    return getMetrics(groups, metrics, start, end,
        currentMode ? LDBTimeSeriesRollup.RAW : null);
  }

  public AvroTimeSeries2Response getMetrics(AvroTimeSeriesGroup[] groups, List<MetricEnum> metrics, Instant start,
                                            Instant end, LDBTimeSeriesRollup desiredRollup) throws AvroRemoteException {
    // Each argument is checked first, so a null fails with NullPointerException before any request
    // is built.
    Preconditions.checkNotNull(groups);
    Preconditions.checkNotNull(metrics);
    Preconditions.checkNotNull(start);
    Preconditions.checkNotNull(end);
    AvroTimeSeries2Request request = new AvroTimeSeries2Request();
    request.setTimeSeriesGroups(Arrays.asList(groups));
    request.setStartTimeMillis(start.getMillis());
    request.setEndTimeMillis(end.getMillis());
    // The id list is pre-sized to the metric count, then filled in order by the loop below, so ids
    // follow the order of metrics.
    request.setMetricIds(Lists.<Integer>newArrayListWithCapacity(metrics.size()));
    // The rollup travels as its enum constant name, or as null for no preference.
    request.setDesiredRollup(desiredRollup == null ? null : desiredRollup.name());
    for (MetricEnum metric : metrics) {
      request.getMetricIds().add(metric.getUniqueMetricId());
    }
    // Debug is always false, so getMetrics never collects query traces, whatever the thread's
    // tracing flag.
    request.setDebug(false);
    // When the client is a TimeoutNozzleIPC, its own getTimeSeries2 is called; otherwise the
    // interface method is used.
    if (nozzleIPC instanceof TimeoutNozzleIPC) {
      return ((TimeoutNozzleIPC) nozzleIPC).getTimeSeries2(request);
    }

    return nozzleIPC.getTimeSeries2(request);
  }

  /**
   * Helper for calls to getActivities that handles query tracing and copies traces to collector.
   */
  public final DisplayContextSummarization getActivities(List<Filter> filters, Sort sort, int start,
                                                         int pageSize, String serviceName)
      throws IOException {
    // The debug flag comes from this thread's tracing state, and any returned traces go to the
    // collector before wrapping.
    AvroContextSummarization context = getActivities(filters, sort, start,
        pageSize, serviceName, getQueryTracingEnabled());
    copyTraces(context.getQueryTraceInfo());
    return new DisplayContextSummarization(context);
  }

  /**
   * Builds a GetActivitiesRequest from the arguments and returns the summary NozzleIPC gives for it.
   */
  public AvroContextSummarization getActivities(List<Filter> filters, Sort sortBy, int startEntry,
                                                int limit, String serviceName, boolean debug) throws IOException {
    // Every argument is copied into the request unchanged. Only the summary part of the response
    // is returned, and no traces are copied here.
    GetActivitiesRequest request = new GetActivitiesRequest();
    request.setFilters(filters);
    request.setSortBy(sortBy);
    request.setStartEntry(startEntry);
    request.setLimit(limit);
    request.setServiceName(serviceName);
    request.setDebug(debug);
    return nozzleIPC.getActivities(request).getSummary();
  }

  public final DisplayContextSummarization getChildContexts(String parentName,
                                                            List<Filter> filters, Sort sort, int start, int pageSize,
                                                            String serviceName)
      throws IOException {

    AvroContextSummarization context = null;
    // A null filter list is replaced with a new one. Otherwise the parent filter is appended to
    // the caller's own list, which the caller will see afterwards.
    if (filters == null) {
      filters = Lists.newArrayList();
    }
    filters.add(makeParentFilter(parentName));
    // Parents whose name starts with "job_" are listed through getAttempts, with no service name;
    // all other parents go through getActivities.
    if (parentName.startsWith("job_")) {
      context = nozzleIPC.getAttempts(filters, sort, null, start, pageSize,
        getQueryTracingEnabled());
    } else {
      context = getActivities(filters, sort, start, pageSize, serviceName,
          getQueryTracingEnabled());
    }
    copyTraces(context.getQueryTraceInfo());
    return new DisplayContextSummarization(context);
  }

  public final DisplayContext getActivityById(String activityId)
      throws IOException {
    AvroContextSummarization activity = nozzleIPC.getActivityById(
        activityId, getQueryTracingEnabled());
    // A response with no report list yields null.
    if (activity.getContextReports() == null) {
      return null;
    }
    int numCtxReports = activity.getContextReports().size();
    // Anything but exactly one report is logged and yields null. Traces are copied only on the
    // single-report path.
    if (numCtxReports != 1) {
      LOG.warn("Firehose returned " + numCtxReports + " activity reports for activity " + activityId);
      return null;
    }

    copyTraces(activity.getQueryTraceInfo());
    return new DisplayContext(activity.getContextReports().get(0));
  }

  public final DisplayContext getAttemptById(String attemptId, String JobId)
      throws IOException {
    GetAttemptByIdRequest request = new GetAttemptByIdRequest();
    request.setAttemptId(attemptId);
    request.setJobId(JobId);
    request.setDebug(getQueryTracingEnabled());
    AvroContextSummarization attempt =
        nozzleIPC.getAttemptById(request);
    // A null report list yields null. Zero reports logs a warning and yields null; more than one
    // logs a warning but still wraps the first report, after copying traces.
    if (attempt.getContextReports() != null) {
      int numCtxReports = attempt.getContextReports().size();
      if (numCtxReports != 1) {
        LOG.warn("Firehose returned " + numCtxReports + " activity reports for attempt " + attemptId);
        if (numCtxReports == 0) {
          return null;
        }
      }
      copyTraces(attempt.getQueryTraceInfo());
      return new DisplayContext(attempt.getContextReports().get(0));
    }
    return null;
  }

  public final DisplayMRUsageSummarization getMRUsageSummary(AvroMRUsageRequest request)
      throws IOException {
    // The tracing flag is passed as a separate argument rather than set on the request.
    AvroMRUsageSummarization summarization =
        nozzleIPC.getMRUsageSummary(request, getQueryTracingEnabled());
    copyTraces(summarization.getQueryTraceInfo());

    return new DisplayMRUsageSummarization(summarization);
  }

  public final DisplayHeatMap getHeatMapData(String parentId,
                                             Sort sort, MetricSelector xMetric, MetricSelector yMetric, int numXBuckets,
                                             int numYBuckets, List<Filter> filters) throws IOException {
    Filter parentFilter = makeParentFilter(parentId);
    // The filters are copied before the parent filter is added, so the caller's list is left
    // unchanged.
    List<Filter> filters2 = Lists.newArrayList(filters);
    filters2.add(parentFilter);
    // Parent-scoped heat maps are always built over attempt contexts.
    return getHeatMapData(filters2, sort, ContextType.ATTEMPT, xMetric, yMetric,
        numXBuckets, numYBuckets);
  }

  public final DisplayHeatMap getHeatMapData(List<Filter> filters,
                                             Sort sort, ContextType contextType, MetricSelector xMetric, MetricSelector yMetric,
                                             int numXBuckets, int numYBuckets) throws IOException {
    // Each selector is converted with toAvro for the request. The bucket counts set the grid size
    // per axis, and the grid comes back in the summarization.
    AvroHeatMapSummarization heatMap =
        nozzleIPC.getHeatMapData(contextType, filters, sort, xMetric.toAvro(),
          numXBuckets, yMetric.toAvro(), numYBuckets, getQueryTracingEnabled());
    copyTraces(heatMap.getQueryTraceInfo());
    // The axis metric ids come from the selectors, not from the response.
    return new DisplayHeatMap(xMetric.getMetricID(), yMetric.getMetricID(),
      heatMap);
  }

  public final DisplayContextSummarization getSimilarActivities(String actId,
                                                                int limit) throws IOException {
    AvroContextSummarization context =
        nozzleIPC.getSimilarActivities(actId, limit, getQueryTracingEnabled());
    copyTraces(context.getQueryTraceInfo());
    // Traces are copied, and the reports are then wrapped one by one through
    // DisplayContextSummarization.
    return new DisplayContextSummarization(context);
  }

  public final AvroHealthReport getHealthReport(
      String locale, SubjectType subjectType, Release version,
      String subjectContextKey, String subjectConfigKey,
      Instant timestamp, boolean currentMode) throws IOException {
    // The subject type and release are sent as their toString forms. The timestamp is sent in
    // epoch milliseconds.
    AvroHealthReportRequest request = new AvroHealthReportRequest();
    request.setLocale(locale);
    request.setSubjectType(subjectType.toString());
    request.setSubjectVersion(version.toString());
    request.setTimestampMillis(timestamp.getMillis());
    request.setCurrentMode(currentMode);
    request.setContextKey(subjectContextKey);
    request.setConfigKey(subjectConfigKey);
    return nozzleIPC.getAvroHealthReport(request);
  }

  /**
   * The health report of a subject known by the major version of its service (-1 for a host,
   * which has none).
   */
  public final AvroHealthReport getHealthReport(
      String locale, HealthTestSubject.SubjectType subjectType, long majorVersion,
      String subjectContextKey, String subjectConfigKey,
      Instant timestamp, boolean currentMode) throws IOException {
    // The major version is sent as a decimal string, so a host's -1 is sent as "-1". Unlike the
    // overload above, no Release is needed.
    AvroHealthReportRequest request = new AvroHealthReportRequest();
    request.setLocale(locale);
    request.setSubjectType(subjectType.toString());
    request.setSubjectVersion(Long.toString(majorVersion));
    request.setTimestampMillis(timestamp.getMillis());
    request.setCurrentMode(currentMode);
    request.setContextKey(subjectContextKey);
    request.setConfigKey(subjectConfigKey);
    return nozzleIPC.getAvroHealthReport(request);
  }

  public final AvroHealthReports getHealthReports(
      String locale, Instant timestamp, boolean currentMode,
      List<AvroHealthSubject>subjects) throws IOException {
    // Every subject is sent in one request, and all reports come back in a single
    // AvroHealthReports.
    AvroHealthReportsRequest request = new AvroHealthReportsRequest();
    request.setLocale(locale);
    request.setTimestampMillis(timestamp.getMillis());
    request.setCurrentMode(currentMode);
    request.setSubjects(subjects);
    return nozzleIPC.getAvroHealthReports(request);
  }

  public final AvroHdfsSummary getHdfsSummary(String serviceName,
      List<String> nameNodeNames, long serviceVersion, Instant ts, boolean useShortTimeout) {
    try {
      // A null timestamp means the current instant.
      if (ts == null) {
        ts = new Instant();
      }
      // Any Throwable from the cast or from the call is caught and logged, and the caller gets a
      // newly constructed empty summary instead of an exception.
      return ((TimeoutNozzleIPC)nozzleIPC).getHdfsSummary(serviceName, nameNodeNames, serviceVersion,
          ts.getMillis(), useShortTimeout);
    } catch (Throwable t) {
      // Log throttled.
      THROTTLED_LOG.error("Error getting HDFS summary for {}: {}", serviceName, t);
      return new AvroHdfsSummary();
    }
  }

  public final AvroHBaseSummary getHBaseSummary(String serviceName,
      List<String> masterNames, long serviceVersion, Instant ts, boolean useShortTimeout) {
    try {
      // Same pattern as getHdfsSummary: a null timestamp becomes now, and every error becomes a
      // logged, empty AvroHBaseSummary.
      if (ts == null) {
        ts = new Instant();
      }
      return ((TimeoutNozzleIPC)nozzleIPC).getHBaseSummary(serviceName, masterNames, serviceVersion,
          ts.getMillis(), useShortTimeout);
    } catch (Throwable t) {
      THROTTLED_LOG.error("Error getting HBase summary for {}: {}", serviceName, t);
      return new AvroHBaseSummary();
    }
  }

  public final AvroMapredSummary getMapredSummary(String serviceName,
      List<String> jobTrackerNames, long serviceVersion, Instant ts, boolean useShortTimeout) {
    try {
      // Same pattern as getHdfsSummary: a null timestamp becomes now, and every error becomes a
      // logged, empty AvroMapredSummary.
      if (ts == null) {
        ts = new Instant();
      }
      return ((TimeoutNozzleIPC)nozzleIPC).getMapredSummary(serviceName, jobTrackerNames, serviceVersion,
          ts.getMillis(), useShortTimeout);
    } catch (Throwable t) {
      THROTTLED_LOG.error("Error getting MapReduce summary for {}: {}", serviceName, t);
      return new AvroMapredSummary();
    }
  }

  public final AvroZooKeeperSummary getZooKeeperSummary(String serviceName,
      List<String> zooKeeperServerNames, long serviceVersion, Instant ts, boolean useShortTimeout) {
    try {
      // Same pattern as getHdfsSummary: a null timestamp becomes now, and every error becomes a
      // logged, empty AvroZooKeeperSummary.
      if (ts == null) {
        ts = new Instant();
      }
      return ((TimeoutNozzleIPC)nozzleIPC).getZooKeeperSummary(serviceName, zooKeeperServerNames, serviceVersion,
          ts.getMillis(), useShortTimeout);
    } catch (Throwable t) {
      THROTTLED_LOG.error("Error getting ZooKeeper summary for {}: {}", serviceName, t);
      return new AvroZooKeeperSummary();
    }
  }

  /**
   * Matches contexts whose PARENT_ID metric equals parentName exactly. Each call returns a new
   * Filter, which callers may then change.
   */
  public static Filter makeParentFilter(String parentName) {
    Filter f = new Filter();
    f.setAttribute(MetricEnum.PARENT_ID.getUniqueMetricId());
    f.setCompareType(CompareType.EQ);
    f.setValue(parentName);
    return f;
  }

  /**
   * Differs from makeParentFilter only in its fixed value. getRootActivities appends it to the
   * caller's filters.
   */
  public static Filter makeRootFilter() {
    Filter f = new Filter();
    f.setAttribute(MetricEnum.PARENT_ID.getUniqueMetricId());
    f.setCompareType(CompareType.EQ);
    f.setValue("");
    return f;
  }

  /**
   * Helper to store query traces. Copies the necessary information into the QueryTraceCollector.
   *
   * @param avroInfos The AvroQueryTraceInfos to add to the collector; may be null.
   */
  private void copyTraces(List<AvroQueryTraceInfo> avroInfos) {
    // Responses without traces hand in null, which is skipped.
    if (avroInfos == null) {
      return;
    }
    for (AvroQueryTraceInfo avroInfo : avroInfos) {
      // The query string is converted with toString, and the parameters and runtime are passed to
      // the collector as they are.
      TRACE_COLLECTOR.addQueryTrace(avroInfo.getQueryString().toString(), avroInfo.getParameters(), avroInfo.getQueryRuntime());
    }
  }

  /**
   * The general form of the parent and root filters: an equality test of the given metric id
   * against value.
   */
  public static Filter makeEqualsFilter(int metricId, String value) {
    Filter f = new Filter();
    f.setAttribute(metricId);
    f.setCompareType(CompareType.EQ);
    f.setValue(value);
    return f;
  }

  /**
   * MAP and REDUCE return the shared immutable constants. Any other value, including null, returns
   * an empty immutable list, so callers must copy the result before adding filters.
   */
  public static List<Filter> taskTypeToFilter(MetricSchema.TaskType taskType) {
    List<Filter> filters;
    if (taskType == MetricSchema.TaskType.MAP) {
      filters = MAPS_ONLY;
    } else if (taskType == MetricSchema.TaskType.REDUCE) {
      filters = REDUCES_ONLY;
    } else {
      filters = ImmutableList.of();
    }
    return filters;
  }
}
