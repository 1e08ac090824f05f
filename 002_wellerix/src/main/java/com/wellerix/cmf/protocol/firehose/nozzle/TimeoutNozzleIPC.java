/*
 * Each public method picks one of the four durations given to the constructor, writes it into the
 * transceiver through setTimeout, then forwards its arguments unchanged to the wrapped delegate
 * and returns the delegate's result or lets its exception propagate. The transceiver's timeout is
 * state that persists between calls, so each method must set it before forwarding, and the value
 * seen by a call is whatever was set last. Most methods use defaultTimeout, and time series
 * queries use tsTimeout. Only getMRUsageSummary uses reportsTimeout. The summary overloads that
 * take a boolean, and the two-argument getTimeSeries2, can switch to shortTimeout. getTimeSeries2
 * without that flag chooses between the default and time series timeouts from the number of metric
 * ids in the request.
 */
package com.wellerix.cmf.protocol.firehose.nozzle;

import com.wellerix.cmon.firehose.nozzle.AvroContextSummarization;
import com.wellerix.cmon.firehose.nozzle.GetFilterMetadataRequest;
import com.wellerix.cmon.firehose.nozzle.GetFilterMetadataResponse;
import com.wellerix.cmon.firehose.nozzle.GetImpalaQueryProfilesRequest;
import com.wellerix.cmon.firehose.nozzle.GetImpalaQueryProfilesResponse;
import com.wellerix.cmon.firehose.nozzle.GetStoredWorkInfoResponse;
import com.wellerix.cmon.firehose.nozzle.GetWorkRequest;
import com.wellerix.cmon.firehose.nozzle.GetWorkResponse;
import com.wellerix.cmon.firehose.nozzle.GetYarnApplicationDetailsRequest;
import com.wellerix.cmon.firehose.nozzle.GetYarnApplicationDetailsResponse;
import com.wellerix.cmon.firehose.nozzle.SubjectStatusRequest;
import com.wellerix.cmon.firehose.nozzle.SubjectStatusResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDensityPlotsRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDensityPlotsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesHistogramsRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.AvroHBaseSummary;
import com.wellerix.cmon.firehose.nozzle.AvroHdfsSummary;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReport;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReportRequest;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReports;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReportsRequest;
import com.wellerix.cmon.firehose.nozzle.AvroHeatMapSummarization;
import com.wellerix.cmon.firehose.nozzle.AvroMRUsageRequest;
import com.wellerix.cmon.firehose.nozzle.AvroMRUsageSummarization;
import com.wellerix.cmon.firehose.nozzle.AvroMapredSummary;
import com.wellerix.cmon.firehose.nozzle.AvroMetricRange;
import com.wellerix.cmon.firehose.nozzle.AvroMetricSelector;
import com.wellerix.cmon.firehose.nozzle.AvroTaskTrackerRange;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2Request;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2Response;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeriesResponse;
import com.wellerix.cmon.firehose.nozzle.AvroZooKeeperSummary;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.cmon.firehose.nozzle.DeleteTimeSeriesEntityRequest;
import com.wellerix.cmon.firehose.nozzle.DeleteTimeSeriesEntityResponse;
import com.wellerix.cmon.firehose.nozzle.Filter;
import com.wellerix.cmon.firehose.nozzle.FindTimeSeriesGroupsRequest;
import com.wellerix.cmon.firehose.nozzle.GetActivitiesRequest;
import com.wellerix.cmon.firehose.nozzle.GetActivitiesResponse;
import com.wellerix.cmon.firehose.nozzle.GetAttemptByIdRequest;
import com.wellerix.cmon.firehose.nozzle.GetImpalaQueriesRequest;
import com.wellerix.cmon.firehose.nozzle.GetImpalaQueriesResponse;
import com.wellerix.cmon.firehose.nozzle.GetImpalaQueryDetailsRequest;
import com.wellerix.cmon.firehose.nozzle.GetImpalaQueryDetailsResponse;
import com.wellerix.cmon.firehose.nozzle.GetImpalaStoredQueryInfoResponse;
import com.wellerix.cmon.firehose.nozzle.GetQueryMetadataRequest;
import com.wellerix.cmon.firehose.nozzle.GetQueryMetadataResponse;
import com.wellerix.cmon.firehose.nozzle.KillJobRequest;
import com.wellerix.cmon.firehose.nozzle.NozzleIPC;
import com.wellerix.cmon.firehose.nozzle.Sort;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesGroupsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesMultiQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesMultiQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;

import java.util.List;

import org.apache.avro.AvroRemoteException;
import org.apache.avro.ipc.HttpTransceiver;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a NozzleIPC and sets the transceiver timeout appropriate for
 * each call before delegating to it.
 */
public class TimeoutNozzleIPC implements NozzleIPC {
  /**
   * Warnings about a missing transceiver go through the throttling logger so that repeating on
   * every call does not flood the log.
   */
  private final static Logger LOG =
      LoggerFactory.getLogger(TimeoutNozzleIPC.class);
  /**
   * Because the field is static, one ThrottlingLogger serves every TimeoutNozzleIPC in the JVM, so
   * whatever throttling state it keeps is shared across instances rather than kept per wrapper.
   */
  private final static ThrottlingLogger THROTTLING_LOGGER =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));
  /**
   * May be null. This class only ever changes it through setTimeout, and the timeout written there
   * stays in effect until the next call overwrites it.
   */
  private final HttpTransceiver transceiver;
  /**
   * Not checked for null. A null delegate would fail with a NullPointerException only on the first
   * forwarded call, after the timeout has already been set.
   */
  private final NozzleIPC ipc;
  /**
   * These four Duration values are fixed at construction and reused for every call. Nothing in
   * this class recomputes them later.
   */
  private final Duration defaultTimeout;
  private final Duration tsTimeout;
  private final Duration reportsTimeout;
  private final Duration shortTimeout;

  /**
   * Only defaultTimeout and shortTimeout are checked for null. A null tsTimeout or reportsTimeout
   * is stored as given and fails with a NullPointerException in setTimeout only when a call that
   * uses it is made, while a null transceiver is tolerated and only disables timeout setting.
   */
  public TimeoutNozzleIPC(
      HttpTransceiver transceiver,
      NozzleIPC ipc,
      Duration defaultTimeout,
      Duration tsTimeout,
      Duration reportsTimetout,
      Duration shortTimeout) {
    // These two checks fail fast with a NullPointerException at construction. Nearly every method
    // uses defaultTimeout, and every boolean overload can select shortTimeout.
    Preconditions.checkNotNull(defaultTimeout);
    Preconditions.checkNotNull(shortTimeout);
    this.transceiver = transceiver;
    this.ipc = ipc;
    this.defaultTimeout = defaultTimeout;
    this.tsTimeout = tsTimeout;
    // The parameter spelled reportsTimetout ends up in reportsTimeout, which only
    // getMRUsageSummary reads.
    this.reportsTimeout = reportsTimetout;
    this.shortTimeout = shortTimeout;
  }

  /**
   * Every delegating method calls this before forwarding, because the transceiver is shared and
   * keeps whatever timeout the previous call set. Without a transceiver the call still proceeds
   * with the transceiver's prior setting and a warning is logged at most once per 30 minutes. The
   * cast to int limits timeouts to about 24.8 days of milliseconds; longer durations overflow.
   */
  private boolean setTimeout(Duration timeout) {
    // Returning false instead of throwing lets the caller carry on. No caller in this class reads
    // the boolean result.
    if (transceiver == null) {
      THROTTLING_LOGGER.warn("Failed to set timeout: Transceiver not provided");
      return false;
    }
    // getMillis returns a long that is narrowed for the transceiver API. For example, a 300-second
    // Duration becomes 300000 and a 2-second one becomes 2000.
    transceiver.setTimeout((int)timeout.getMillis());
    return true;
  }

  /**
   * Chooses the timeout for a time series request: a null request, a null metric list, or more
   * than one metric gets tsTimeout, while exactly one metric or an empty list gets defaultTimeout.
   * For example, 3 metric ids give tsTimeout and 1 gives defaultTimeout.
   */
  private Duration calculateTimeSeriesTimeout(AvroTimeSeries2Request request) {
    // A null request still goes on to the delegate's getTimeSeries2 unchanged. It only affects
    // which timeout is chosen here.
    if (request == null) {
      return tsTimeout;
    }
    // Only single-metric requests get the default timeout
    if (request.getMetricIds() == null) {
      return tsTimeout;
    }
    // The comparison is strict, so a list of exactly two ids already gets tsTimeout. getMetricIds
    // is read twice, and the null check above guards the size call.
    return request.getMetricIds().size() > 1 ? tsTimeout : defaultTimeout;
  }

  @Override
  public AvroHealthReport getAvroHealthReport(AvroHealthReportRequest request)
      throws AvroRemoteException {
    // request.getSubjectType() is evaluated before delegation, so a null request throws here
    // before the timeout is set.
    LOG.debug("getAvroHealthReport: {}", request.getSubjectType());
    // The same single-subject report uses defaultTimeout. The timeout is set only after the debug
    // log line has run.
    setTimeout(defaultTimeout);
    return ipc.getAvroHealthReport(request);
  }

  @Override
  public AvroHealthReports getAvroHealthReports(AvroHealthReportsRequest request)
      throws AvroRemoteException {
    // Health reports for many subjects use the time series timeout, while the single report above
    // uses the default timeout.
    setTimeout(tsTimeout);
    return ipc.getAvroHealthReports(request);
  }

  @Override
  public AvroHdfsSummary getHdfsSummary(
      String serviceName, List<String> nameNodeNames, long serviceVersion, long timestampMillis)
      throws AvroRemoteException {
    // The interface form adds no logging or timeout of its own. Both happen once, inside the
    // five-argument overload it calls with useShortTimeout false.
    return getHdfsSummary(serviceName, nameNodeNames, serviceVersion, timestampMillis, false);
  }

  /**
   * The short timeout is used when the caller asks for it; otherwise this summary call uses the
   * default timeout. The four-argument interface form always passes false.
   */
  public AvroHdfsSummary getHdfsSummary(
      String serviceName, List<String> nameNodeNames, long serviceVersion,
      long timestampMillis, boolean useShortTimeout)
      throws AvroRemoteException {
    // Only the service name is logged. The node names, version and timestamp are forwarded without
    // being logged.
    LOG.debug ("getHdfsSummary: {}", serviceName);
    // With useShortTimeout true the shortTimeout is used, for example 2 seconds if that is what
    // was configured, while false uses defaultTimeout. The flag is consumed here and is not
    // forwarded, since the delegate method takes only four arguments.
    setTimeout(useShortTimeout ? shortTimeout : defaultTimeout);
    return ipc.getHdfsSummary(serviceName, nameNodeNames, serviceVersion, timestampMillis);
  }

  @Override
  public AvroHBaseSummary getHBaseSummary(
      String serviceName, List<String> masterNames, long serviceVersion, long timestampMillis)
      throws AvroRemoteException {
    // Same pattern as getHdfsSummary: the interface form pins useShortTimeout to false.
    return getHBaseSummary(serviceName, masterNames, serviceVersion, timestampMillis, false);
  }

  public AvroHBaseSummary getHBaseSummary(
      String serviceName, List<String> masterNames, long serviceVersion,
      long timestampMillis, boolean useShortTimeout)
      throws AvroRemoteException {
    LOG.debug ("getHBaseSummary: {}", serviceName);
    // The choice between the short and default timeouts works as in getHdfsSummary. The master
    // names pass through unchanged.
    setTimeout(useShortTimeout ? shortTimeout : defaultTimeout);
    return ipc.getHBaseSummary(serviceName, masterNames, serviceVersion, timestampMillis);
  }

  @Override
  public AvroMapredSummary getMapredSummary(
      String serviceName, List<String> jobTrackerNames, long serviceVersion, long timestampMillis)
      throws AvroRemoteException {
    // The interface form always takes the default timeout through the overload below.
    return getMapredSummary(serviceName, jobTrackerNames, serviceVersion, timestampMillis, false);
  }

  public AvroMapredSummary getMapredSummary(
      String serviceName, List<String> jobTrackerNames, long serviceVersion,
      long timestampMillis, boolean useShortTimeout)
      throws AvroRemoteException {
    LOG.debug ("getMapredSummary: {}", serviceName);
    // The job tracker names are forwarded as given. The flag only selects the timeout and never
    // reaches the delegate.
    setTimeout(useShortTimeout ? shortTimeout : defaultTimeout);
    return ipc.getMapredSummary(serviceName, jobTrackerNames, serviceVersion, timestampMillis);
  }

  @Override
  public AvroZooKeeperSummary getZooKeeperSummary(
      String serviceName, List<String> zkServerNames, long serviceVersion, long timestampMillis)
      throws AvroRemoteException {
    // The interface form delegates with false, so ZooKeeper summaries default to defaultTimeout.
    return getZooKeeperSummary(serviceName, zkServerNames, serviceVersion, timestampMillis, false);
  }

  public AvroZooKeeperSummary getZooKeeperSummary(
      String serviceName, List<String> zkServerNames, long serviceVersion,
      long timestampMillis, boolean useShortTimeout)
      throws AvroRemoteException {
    LOG.debug ("getZooKeeperSummary: {}", serviceName);
    // The short or default choice here mirrors the other summary overloads. The flag only selects
    // the timeout and is not forwarded.
    setTimeout(useShortTimeout ? shortTimeout : defaultTimeout);
    return ipc.getZooKeeperSummary(serviceName, zkServerNames, serviceVersion, timestampMillis);
  }

  @Override
  public String getSchema()
      throws AvroRemoteException {
    // A schema fetch has no request to inspect, so it always gets defaultTimeout.
    setTimeout(defaultTimeout);
    return ipc.getSchema();
  }

  /**
   * All the activity and attempt lookups from here through getHeatMapData use defaultTimeout. The
   * one exception is getMRUsageSummary, which uses reportsTimeout.
   */
  @Override
  public GetActivitiesResponse getActivities(GetActivitiesRequest request)
      throws AvroRemoteException {
    setTimeout(defaultTimeout);
    return ipc.getActivities(request);
  }

  @Override
  public AvroContextSummarization getActivityById(
      String activityId, boolean debug)
      throws AvroRemoteException {
    setTimeout(defaultTimeout);
    return ipc.getActivityById(activityId, debug);
  }

  @Override
  public AvroContextSummarization getSimilarActivities(
      String activityId, int limit, boolean debug)
      throws AvroRemoteException {
    setTimeout(defaultTimeout);
    return ipc.getSimilarActivities(activityId, limit, debug);
  }

  @Override
  public AvroContextSummarization getAttemptById(GetAttemptByIdRequest request)
      throws AvroRemoteException {
    setTimeout(defaultTimeout);
    return ipc.getAttemptById(request);
  }

  /**
   * The filters and metric ranges are forwarded without validation. Any check on them happens in
   * the delegate.
   */
  @Override
  public AvroTaskTrackerRange getTaskTrackerCountPerRange(
      List<Filter> filters, String activityName, AvroMetricRange xmetric, AvroMetricRange ymetric,
      boolean debug)
      throws AvroRemoteException {
    setTimeout(defaultTimeout);
    return ipc.getTaskTrackerCountPerRange(filters, activityName, xmetric, ymetric, debug);
  }

  /**
   * startEntry and limit are forwarded as given. This wrapper applies no paging bounds.
   */
  @Override
  public AvroContextSummarization getAttempts(
      List<Filter> filters, Sort sortBy, List<Integer> metricFilter,
      int startEntry, int limit, boolean debug)
      throws AvroRemoteException {
    setTimeout(defaultTimeout);
    return ipc.getAttempts(filters, sortBy, metricFilter, startEntry, limit, debug);
  }

  @Override
  public AvroMRUsageSummarization getMRUsageSummary(
      AvroMRUsageRequest request,
      boolean debug)
      throws AvroRemoteException {
    // MR usage summaries use the reports timeout, which is separate from the time series and
    // default timeouts.
    setTimeout(reportsTimeout);
    return ipc.getMRUsageSummary(request, debug);
  }

  @Override
  public AvroHeatMapSummarization getHeatMapData(
      ContextType contextType, List<Filter> filters, Sort sortBy,
      AvroMetricSelector xMetric, int numXAxisBuckets,
      AvroMetricSelector yMetric, int numYAxisBuckets, boolean debug)
      throws AvroRemoteException {
    // The bucket counts and metric selectors are not inspected, so a large heat map gets the same
    // defaultTimeout as a small one.
    setTimeout(defaultTimeout);
    return ipc.getHeatMapData(contextType, filters, sortBy, xMetric, numXAxisBuckets,
        yMetric, numYAxisBuckets, debug);
  }

  @Override
  public AvroTimeSeriesResponse getTimeSeries(
      ContextType context, String contextKey, List<Integer> metricId,
      long startTime, long endTime, boolean debug)
      throws AvroRemoteException {
    // Time series queries, both single and multi, use tsTimeout regardless of how many metrics
    // they request; only getTimeSeries2 chooses between timeouts.
    setTimeout(tsTimeout);
    return ipc.getTimeSeries(context, contextKey, metricId, startTime, endTime, debug);
  }
  
  /**
   * The short timeout overrides the metric-count rule entirely when useShortDuration is true, so
   * even a multi-metric request gets the short timeout.
   */
  public AvroTimeSeries2Response getTimeSeries2(
      AvroTimeSeries2Request request,
      boolean useShortDuration)
      throws AvroRemoteException {
    // For example, a request with 5 metric ids gets tsTimeout when useShortDuration is false and
    // shortTimeout when it is true. calculateTimeSeriesTimeout is not even called in the second
    // case.
    Duration timeout = useShortDuration ? shortTimeout : calculateTimeSeriesTimeout(request);
    setTimeout(timeout);
    return ipc.getTimeSeries2(request);
  }

  /**
   * The interface form never requests the short timeout, so the timeout depends only on the number
   * of metric ids in the request.
   */
  @Override
  public AvroTimeSeries2Response getTimeSeries2(
      AvroTimeSeries2Request request)
      throws AvroRemoteException {
    return getTimeSeries2(request, false);
  }

  @Override
  public TimeSeriesGroupsResponse findTimeSeriesGroups(FindTimeSeriesGroupsRequest request)
      throws AvroRemoteException {
    // Although it concerns time series, group discovery uses defaultTimeout and not tsTimeout.
    setTimeout(defaultTimeout);
    return ipc.findTimeSeriesGroups(request);
  }

  @Override
  public Void killJob(KillJobRequest request) throws AvroRemoteException {
    // Killing a job uses defaultTimeout. The delegate's Void result, normally null, is returned
    // unchanged.
    setTimeout(defaultTimeout);
    return ipc.killJob(request);
  }

  @Override
  public TimeSeriesQueryResponse queryTimeSeries(
      TimeSeriesQueryRequest request)
      throws AvroRemoteException {
    // tsTimeout is used no matter what the request contains. Unlike getTimeSeries2, nothing here
    // counts metrics.
    setTimeout(tsTimeout);
    return ipc.queryTimeSeries(request);
  }

  @Override
  public TimeSeriesMultiQueryResponse queryMultiTimeSeries(
      TimeSeriesMultiQueryRequest multiRequest)
      throws AvroRemoteException {
    // A multi-query uses the same tsTimeout as a single query, however many queries it bundles.
    setTimeout(tsTimeout);
    return ipc.queryMultiTimeSeries(multiRequest);
  }

  @Override
  public DeleteTimeSeriesEntityResponse deleteTimeSeriesEntity(
      DeleteTimeSeriesEntityRequest request)
      throws AvroRemoteException {
    // Deleting a time series entity uses defaultTimeout, not tsTimeout.
    setTimeout(defaultTimeout);
    return ipc.deleteTimeSeriesEntity(request);
  }

  @Override
  public GetImpalaQueriesResponse getExecutingImpalaQueries(GetImpalaQueriesRequest request)
          throws AvroRemoteException {
    // The Impala query listing, detail, metadata and stored-info calls that follow all use
    // defaultTimeout.
    setTimeout(defaultTimeout);
    return ipc.getExecutingImpalaQueries(request);
  }

  @Override
  public GetImpalaQueriesResponse getCompletedImpalaQueries(GetImpalaQueriesRequest request)
          throws AvroRemoteException {
    setTimeout(defaultTimeout);
    return ipc.getCompletedImpalaQueries(request);
  }

  @Override
  public GetImpalaQueryDetailsResponse getImpalaQueryDetails(GetImpalaQueryDetailsRequest request)
          throws AvroRemoteException {
    setTimeout(defaultTimeout);
    return ipc.getImpalaQueryDetails(request);
  }

  @Override
  public GetQueryMetadataResponse getQueryMetadata(GetQueryMetadataRequest request)
          throws AvroRemoteException {
    setTimeout(defaultTimeout);
    return ipc.getQueryMetadata(request);
  }

  @Override
  public GetImpalaStoredQueryInfoResponse getImpalaStoredQueryInfo()
          throws AvroRemoteException{
    setTimeout(defaultTimeout);
    // This call takes no request, so no argument can influence the timeout.
    return ipc.getImpalaStoredQueryInfo();
  }

  @Override
  public SubjectStatusResponse getSubjectStatus(SubjectStatusRequest request,
      boolean currentMode) throws AvroRemoteException {
    setTimeout(defaultTimeout);
    // currentMode is forwarded unchanged and does not affect the timeout choice.
    return ipc.getSubjectStatus(request, currentMode);
  }

  @Override
  public TimeSeriesHistogramsResponse queryTimeSeriesHistograms(
      TimeSeriesHistogramsRequest request) throws AvroRemoteException {
    // Histogram queries share tsTimeout with the other time series query methods.
    setTimeout(tsTimeout);
    return ipc.queryTimeSeriesHistograms(request);
  }

  @Override
  public TimeSeriesDensityPlotsResponse queryTimeSeriesDensityPlots(
      TimeSeriesDensityPlotsRequest request) throws AvroRemoteException {
    // Density plot queries also use tsTimeout, the same as histograms.
    setTimeout(tsTimeout);
    return ipc.queryTimeSeriesDensityPlots(request);
  }

  @Override
  public GetImpalaQueryProfilesResponse getImpalaQueryProfiles(
      GetImpalaQueryProfilesRequest request) throws AvroRemoteException {
    setTimeout(defaultTimeout);
    // Fetching query profiles uses defaultTimeout, the same as the other Impala lookups, however
    // many profiles are requested.
    return ipc.getImpalaQueryProfiles(request);
  }

  @Override
  public GetFilterMetadataResponse getImpalaFilterMetadata(GetFilterMetadataRequest request)
      throws AvroRemoteException {
    setTimeout(defaultTimeout);
    return ipc.getImpalaFilterMetadata(request);
  }

  @Override
  public GetWorkResponse getExecutingWork(GetWorkRequest request) throws AvroRemoteException {
    setTimeout(defaultTimeout);
    // The executing and completed work queries and the YARN methods through the end of the class
    // all use defaultTimeout.
    return ipc.getExecutingWork(request);
  }

  @Override
  public GetWorkResponse getCompletedWork(GetWorkRequest request) throws AvroRemoteException {
    setTimeout(defaultTimeout);
    return ipc.getCompletedWork(request);
  }

  @Override
  public GetFilterMetadataResponse getYarnFilterMetadata(GetFilterMetadataRequest request)
      throws AvroRemoteException {
    setTimeout(defaultTimeout);
    // YARN filter metadata uses the same defaultTimeout as getImpalaFilterMetadata.
    return ipc.getYarnFilterMetadata(request);
  }

  @Override
  public GetYarnApplicationDetailsResponse getYarnApplicationDetails(
      GetYarnApplicationDetailsRequest request) throws AvroRemoteException {
    setTimeout(defaultTimeout);
    return ipc.getYarnApplicationDetails(request);
  }

  @Override
  public GetStoredWorkInfoResponse getYarnStoredApplicationInfo() throws AvroRemoteException {
    setTimeout(defaultTimeout);
    // Like getImpalaStoredQueryInfo, this call has no request and always uses defaultTimeout.
    return ipc.getYarnStoredApplicationInfo();
  }
}
