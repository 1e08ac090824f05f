package com.wellerix.server.cmf.tsquery;

import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmon.MgmtServiceNotRunningException;
import com.wellerix.cmon.firehose.FirehosePipeline;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesBulkQueryDensityPlotsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesBulkQueryHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDensityPlotsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesError;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesErrorType;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesMultiQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarning;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.charts.include.TimeSeriesResponse;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeoutException;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to query timeseries data.  Allows execution of multiple
 * queries in one request.
 *
 * Each request is sent to the host monitoring and service monitoring nozzles,
 * unless the query overrides the pipeline type it should be sent to.
 */
public class TimeSeriesQueryService {
  /**
   * Read once at class load from a JVM system property of this name, with 10000 as the fallback
   * when it is unset or not an integer.
   */
  public static final int ENTITY_METADATA_QUERY_STREAM_LIMIT =
      Integer.getInteger("com.wellerix.server.cmf.tsquery.TimeSeriesQueryService.ENTITY_METADATA_QUERY_STREAM_LIMIT",
          10000);
  protected final static Logger LOG =
      LoggerFactory.getLogger(TimeSeriesQueryService.class);
  protected final static Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));
  public static final boolean MUST_USE_DESIRED_ROLLUP = true;

  /**
   * The default fan-out when a query does not pick a pipeline. Each request goes to both nozzles,
   * and their answers are merged.
   */
  private final List<NozzleType> NOZZLES_TO_SEND_TO =
      ImmutableList.of(NozzleType.HOST_MONITORING,
          NozzleType.SERVICE_MONITORING);
  public static final int DEFAULT_DENSITY_PLOT_SLICES = 10;
  private final MgmtServiceLocator mgmtServiceLocator;
  private final ExecutorService firehoseRequestPool;
  private final ScmParamTrackerStore trackerStore;

  public enum ServiceErrorType {
    UNKNOWN,
    TIMEOUT,
    INVALID_NOZZLE,
    NOZZLE_NOT_RUNNING
  }

  /**
   * Mutable request bean. Of its fields, this class reads only tsquery and pipelineType. The
   * histogram, slice and continuation fields pass through untouched.
   */
  public static class Query {
    private String tsquery;
    private String pipelineType;
    private List<Double> histogramCutPoints;
    private Integer densityPlotNumSlices;
    private Integer sliceIndexToContinueFrom;

    public String getTsquery() {
      return tsquery;
    }

    public void setTsquery(String tsquery) {
      this.tsquery = tsquery;
    }

    public String getPipelineType() {
      return pipelineType;
    }

    public void setPipelineType(String pipelineType) {
      this.pipelineType = pipelineType;
    }

    public List<Double> getHistogramCutPoints() {
      return histogramCutPoints;
    }

    public void setHistogramCutPoints(List<Double> histogramCutPoints) {
      this.histogramCutPoints = histogramCutPoints;
    }

    public Integer getDensityPlotNumSlices() {
      return densityPlotNumSlices;
    }

    public void setDensityPlotNumSlices(Integer densityPlotNumSlices) {
      this.densityPlotNumSlices = densityPlotNumSlices;
    }

    public Integer getSliceIndexToContinueFrom() {
      return sliceIndexToContinueFrom;
    }

    public void setSliceIndexToContinueFrom(Integer sliceIndexToContinueFrom) {
      this.sliceIndexToContinueFrom = sliceIndexToContinueFrom;
    }

    /**
     * Rejects a null tsquery up front. Every other field stays null.
     */
    public static Query create(String tsquery) {
      Preconditions.checkNotNull(tsquery);
      Query query = new Query();
      query.setTsquery(tsquery);
      return query;
    }
  }

  /**
   * The locator and pool are required. trackerStore is stored as given and is read later for every
   * response timeout.
   */
  public TimeSeriesQueryService(MgmtServiceLocator mgmtServiceLocator,
      ExecutorService firehoseRequestPool,
      ScmParamTrackerStore trackerStore) {
    Preconditions.checkNotNull(mgmtServiceLocator);
    Preconditions.checkNotNull(firehoseRequestPool);
    this.mgmtServiceLocator = mgmtServiceLocator;
    this.firehoseRequestPool = firehoseRequestPool;
    this.trackerStore = trackerStore;
  }

  /**
   * Query the requested list of histograms.
   *
   * @param queries - list of queries to query and histogram.
   * @param startTime - start timestamp to query
   * @param endTime - end timestamp to query
   * @param desiredRollup - desired rollup of timeseries to query
   * @param mustUseDesiredRollup - must use the desired rollup, fail if this rollup is
   *     not able to be used
   */
  public TimeSeriesHistogramsResponse queryTimeSeriesHistograms(List<Query> queries,
      long startTime,
      long endTime,
      String desiredRollup,
      boolean mustUseDesiredRollup,
      String username,
      boolean isAdmin) {
    Preconditions.checkNotNull(queries);
    List<TimeSeriesHistogramsNozzleRequest> requests = Lists.newArrayList();

    // Check if the query has overridden the nozzle type it should be sent to.
    String nozzleOverride = null;
    // Only the last query's pipeline type survives this loop. That is enough only because the
    // check below limits overrides to one-query requests.
    for (Query query : queries) {
      nozzleOverride = query.getPipelineType();
    }

    // An override on a request with more than one query is an IllegalStateException, not an error
    // response.
    Preconditions.checkState(nozzleOverride == null || queries.size() == 1,
        "Nozzle override only expected for single query histogram requests.");

    // Pick the list of nozzles to query on.
    List<NozzleType> nozzlesToSendTo = NOZZLES_TO_SEND_TO;
    // The override must equal the toString of the HOST_MONITORING or SERVICE_MONITORING pipeline
    // type. Any other string throws UnsupportedOperationException.
    if (nozzleOverride != null) {
      if (nozzleOverride
          .equals(FirehosePipeline.PipelineType.HOST_MONITORING.toString())) {
        nozzlesToSendTo = ImmutableList.of(NozzleType.HOST_MONITORING);
      } else if (nozzleOverride
          .equals(FirehosePipeline.PipelineType.SERVICE_MONITORING.toString())) {
        nozzlesToSendTo = ImmutableList.of(NozzleType.SERVICE_MONITORING);
      } else {
        throw new UnsupportedOperationException(
            "Unexpected nozzle override: " + nozzleOverride);
      }
    }

    // Todo: Should the query fail or return the response if one of the nozzles fail to start the query?
    for (NozzleType nozzleType : nozzlesToSendTo) {
      // Building a request can fail while the nozzle is being located. The first such failure
      // returns an error response for every query. Requests already built for other nozzles are
      // dropped, and none has been submitted yet.
      try {
        TimeSeriesHistogramsNozzleRequest request =
            new TimeSeriesHistogramsNozzleRequest(
                queries,
                startTime,
                endTime,
                desiredRollup,
                mustUseDesiredRollup,
                nozzleType,
                this.mgmtServiceLocator,
                I18n.getLocale().toString(),
                username,
                isAdmin);
        requests.add(request);
      } catch (MgmtServiceNotRunningException e) {
        return getHistogramErrorResponse(nozzleType, queries, ServiceErrorType.NOZZLE_NOT_RUNNING);
      } catch (MgmtServiceLocatorException e) {
        THROTTLED_LOG.warn(e.getMessage(), e);
        return getHistogramErrorResponse(nozzleType, queries, ServiceErrorType.INVALID_NOZZLE);
      }
    }

    // Now that we have a list of requests for nozzles, send them all out.
    for (TimeSeriesHistogramsNozzleRequest request : requests) {
      // Submission waits until every request is built, so a locator failure never leaves a request
      // running. Once submitted, the nozzles work in parallel on the shared pool.
      request.submit(this.firehoseRequestPool);
    }

    // We can now wait for all the responses.
    List<TimeSeriesHistogramsResponse> responseList = Lists.newArrayList();
    // Responses are collected in nozzle order. The first timeout, exception, internal error or
    // size mismatch ends the whole call with an error naming that nozzle. Results from nozzles
    // that already answered are discarded.
    for (TimeSeriesHistogramsNozzleRequest request : requests) {
      TimeSeriesHistogramsResponse nozzleResponse = null;
      try {
        nozzleResponse = request.getResponse(getTimeout());
      } catch (TimeoutException e) {
        THROTTLED_LOG.warn("Histogram query timeout on nozzle " +
            request.getNozzleType().name());
        return getHistogramErrorResponse(request.getNozzleType(), queries, ServiceErrorType.TIMEOUT);
      } catch (Exception e) {
        THROTTLED_LOG.warn("Histogram query failed on nozzle " +
            request.getNozzleType().name(),
            e);
        return getHistogramErrorResponse(request.getNozzleType(), queries, ServiceErrorType.UNKNOWN);
      }

      // A nozzle reporting an INTERNAL_ERROR fails the whole request, since its data
      // would be partial at best. This is checked before the results are merged.
      for (TimeSeriesBulkQueryHistogramsResponse response : nozzleResponse.getBulkQueryResponses()) {
        // Only a bulk response whose sole error is INTERNAL_ERROR counts here. Other errors are
        // passed on to the merge.
        if (hasInternalError(response.getErrors())) {
          THROTTLED_LOG.warn("Histogram query failed on nozzle " +
              request.getNozzleType().name() + " with INTERNAL_ERROR");
          return getHistogramErrorResponse(request.getNozzleType(), queries, ServiceErrorType.UNKNOWN);
        }
      }

      // Verify that the number of bulk responses matches the number of queries sent in.
      if (nozzleResponse.getBulkQueryResponses().size() != queries.size()) {
        THROTTLED_LOG.warn("Histogram query failed on nozzle " +
            request.getNozzleType().name() + " with the nozzle returning " +
            nozzleResponse.getBulkQueryResponses().size() + " responses instead of the expected " +
            queries.size());
        return getHistogramErrorResponse(request.getNozzleType(), queries, ServiceErrorType.UNKNOWN);
      }
      responseList.add(nozzleResponse);
    }

    // If we have multiple responses and queries, we need to merge the responses to provide the client
    // with a single list of bulk query responses ordered by their query.
    TimeSeriesHistogramsResponseHelper helper = new TimeSeriesHistogramsResponseHelper();
    // Every entry in responseList has passed both checks, so each holds exactly queries.size()
    // bulk responses.
    return helper.mergeResponses(responseList);
  }

  /**
   * Return the timeout for time series queries.
   */
  private long getTimeout() {
    // Looked up each time a response is awaited, not cached at construction.
    long timeout = trackerStore.get(ScmParams.TIMESERIES_REQUEST_TIMEOUT);
    return timeout;
  }

  /*
Builds an error response carrying the same error for every query.
   */
  private TimeSeriesHistogramsResponse getHistogramErrorResponse(NozzleType nozzleType,
      List<Query> queries,
      ServiceErrorType type) {
    // Has the same shape as a successful response: one entry per query, in query order, each
    // holding the single shared error and no results. With no queries the list is empty.
    List<TimeSeriesBulkQueryHistogramsResponse> singleResponses = Lists.newArrayList();
    TimeSeriesError error = new TimeSeriesError();
    // Always typed INTERNAL_ERROR, whatever the ServiceErrorType. The specific cause appears only
    // in the translated message.
    error.setType(TimeSeriesErrorType.INTERNAL_ERROR);
    error.setMessage(getErrorMessage(nozzleType, type));
    for (Query query : queries) {
      TimeSeriesBulkQueryHistogramsResponse singleResponse = TimeSeriesBulkQueryHistogramsResponse.newBuilder()
          .setTsQuery(query.getTsquery())
          .setErrors(ImmutableList.of(error))
          .setWarnings(ImmutableList.<TimeSeriesWarning>of())
          .setSingleQueryResponses(Lists.newArrayList())
          .build();
      singleResponses.add(singleResponse);
    }
    return TimeSeriesHistogramsResponse.newBuilder()
        .setBulkQueryResponses(singleResponses).build();
  }

  /**
   * Query time series density plots as requested.
   * @param queries - queries to query density plots on.
   * @param startTime - start timestamp to query
   * @param endTime - end timestamp to query
   * @param desiredRollup - desired rollup of timeseries to query
   * @param mustUseDesiredRollup - must use the desired rollup, fail if this rollup is
   *     not able to be used
   */
  public TimeSeriesDensityPlotsResponse queryTimeSeriesDensityPlots(List<Query> queries,
      long startTime,
      long endTime,
      String desiredRollup,
      boolean mustUseDesiredRollup,
      String username,
      boolean isAdmin) {
    // Same flow as the histogram query: optional single-query override, build all requests, submit
    // all, then await and validate each nozzle before merging.
    Preconditions.checkNotNull(queries);
    List<TimeSeriesDensityPlotsNozzleRequest> requests = Lists.newArrayList();

    // Check if the query has overridden the nozzle type it should be sent to.
    String nozzleOverride = null;
    for (Query query : queries) {
      nozzleOverride = query.getPipelineType();
    }

    // An override on a request with more than one query is an IllegalStateException.
    Preconditions.checkState(nozzleOverride == null || queries.size() == 1,
        "Nozzle override only expected for single query density plot requests.");

    // Pick the list of nozzles to query on.
    List<NozzleType> nozzlesToSendTo = NOZZLES_TO_SEND_TO;
    if (nozzleOverride != null) {
      if (nozzleOverride
          .equals(FirehosePipeline.PipelineType.HOST_MONITORING.toString())) {
        nozzlesToSendTo = ImmutableList.of(NozzleType.HOST_MONITORING);
      } else if (nozzleOverride
          .equals(FirehosePipeline.PipelineType.SERVICE_MONITORING.toString())) {
        nozzlesToSendTo = ImmutableList.of(NozzleType.SERVICE_MONITORING);
      } else {
        throw new UnsupportedOperationException(
            "Unexpected nozzle override: " + nozzleOverride);
      }
    }

    // Todo: Should the query fail or return the response if one of the nozzles fail to start the query?
    for (NozzleType nozzleType : nozzlesToSendTo) {
      try {
        TimeSeriesDensityPlotsNozzleRequest request =
            new TimeSeriesDensityPlotsNozzleRequest(
                queries,
                startTime,
                endTime,
                desiredRollup,
                mustUseDesiredRollup,
                nozzleType,
                this.mgmtServiceLocator,
                I18n.getLocale().toString(),
                username,
                isAdmin);
        requests.add(request);
      } catch (MgmtServiceNotRunningException e) {
        // Stops at the first nozzle that cannot be located. Nothing has been submitted at this
        // point.
        return getDensityPlotErrorResponse(nozzleType, queries, ServiceErrorType.NOZZLE_NOT_RUNNING);
      } catch (MgmtServiceLocatorException e) {
        THROTTLED_LOG.warn(e.getMessage(), e);
        return getDensityPlotErrorResponse(nozzleType, queries, ServiceErrorType.INVALID_NOZZLE);
      }
    }

    // Now that we have a list of requests for nozzles, send them all out.
    for (TimeSeriesDensityPlotsNozzleRequest request : requests) {
      // Submitted only after every request was built successfully.
      request.submit(this.firehoseRequestPool);
    }

    // We can now wait for all the responses.
    List<TimeSeriesDensityPlotsResponse> responseList = Lists.newArrayList();
    for (TimeSeriesDensityPlotsNozzleRequest request : requests) {
      TimeSeriesDensityPlotsResponse nozzleResponse = null;
      try {
        nozzleResponse = request.getResponse(getTimeout());
      } catch (TimeoutException e) {
        THROTTLED_LOG.warn("Density plot query timeout on nozzle " +
            request.getNozzleType().name());
        return getDensityPlotErrorResponse(request.getNozzleType(), queries, ServiceErrorType.TIMEOUT);
      } catch (Exception e) {
        THROTTLED_LOG.warn("Density plot query failed on nozzle " +
            request.getNozzleType().name(),
            e);
        return getDensityPlotErrorResponse(request.getNozzleType(), queries, ServiceErrorType.UNKNOWN);
      }

      // A nozzle reporting an INTERNAL_ERROR fails the whole request, since its data
      // would be partial at best. This is checked before the results are merged.
      for (TimeSeriesBulkQueryDensityPlotsResponse response : nozzleResponse.getBulkQueryResponses()) {
        // Only a sole INTERNAL_ERROR fails the request. Other errors are merged and passed on.
        if (hasInternalError(response.getErrors())) {
          THROTTLED_LOG.warn("Density plot query failed on nozzle " +
              request.getNozzleType().name() + " with INTERNAL_ERROR");
          return getDensityPlotErrorResponse(request.getNozzleType(), queries, ServiceErrorType.UNKNOWN);
        }
      }

      // Verify that the number of bulk responses matches the number of queries sent in.
      if (nozzleResponse.getBulkQueryResponses().size() != queries.size()) {
        THROTTLED_LOG.warn("Density plot query failed on nozzle " +
            request.getNozzleType().name() + " with the nozzle returning " +
            nozzleResponse.getBulkQueryResponses().size() + " responses instead of the expected " +
            queries.size());
        return getDensityPlotErrorResponse(request.getNozzleType(), queries, ServiceErrorType.UNKNOWN);
      }
      responseList.add(nozzleResponse);
    }

    // If we have multiple responses and queries, we need to merge the responses to provide the client
    // with a single list of bulk query responses ordered by their query.
    TimeSeriesDensityPlotsResponseHelper helper = new TimeSeriesDensityPlotsResponseHelper();
    return helper.mergeResponses(responseList);
  }

  /*
Builds an error response carrying the same error for every query.
   */
  private TimeSeriesDensityPlotsResponse getDensityPlotErrorResponse(NozzleType nozzleType,
      List<Query> queries,
      ServiceErrorType type) {
    // One entry per query, in query order, each with the same INTERNAL_ERROR and no plots.
    List<TimeSeriesBulkQueryDensityPlotsResponse> singleResponses = Lists.newArrayList();
    TimeSeriesError error = new TimeSeriesError();
    error.setType(TimeSeriesErrorType.INTERNAL_ERROR);
    error.setMessage(getErrorMessage(nozzleType, type));
    for (Query query : queries) {
      TimeSeriesBulkQueryDensityPlotsResponse singleResponse = TimeSeriesBulkQueryDensityPlotsResponse.newBuilder()
          .setTsQuery(query.getTsquery())
          .setErrors(ImmutableList.of(error))
          .setWarnings(ImmutableList.<TimeSeriesWarning>of())
          .setSingleQueryResponses(Lists.newArrayList())
          .build();
      singleResponses.add(singleResponse);
    }
    return TimeSeriesDensityPlotsResponse.newBuilder().setBulkQueryResponses(singleResponses).build();
  }

  /**
   * Query multiple time series queries at a time.
   *
   * @param queries - queries to query.
   * @param startTime - start timestamp to query
   * @param endTime - end timestamp to query
   * @param desiredRollup - desired rollup of timeseries to query
   * @param mustUseDesiredRollup - must use the desired rollup, fail if this rollup is
   *     not able to be used
   * @param streamLimit - limit timeseries per time stream returned.
   * @param returnFilteredOutStreams - should we return filtered out time streams.
   * @param returnImpliedStreams - should we return implied time streams.
   * @param username - Optional username: used when storing api history from service monitor
   * @param isAdmin - Is the user an admin;
   * @return Response from the service as a list of TimeSeriesResponse, one per query.
   *
   * @throws IOException
   */
  public List<TimeSeriesResponse> queryTimeSeries(List<Query> queries,
      long startTime,
      long endTime,
      String desiredRollup,
      boolean mustUseDesiredRollup,
      int streamLimit,
      boolean returnFilteredOutStreams,
      boolean returnImpliedStreams,
      String username,
      boolean isAdmin) throws IOException {
    // Unlike the histogram and density plot paths, failures here return error responses instead of
    // throwing. The exceptions are a bad override, which throws, and the checks below.
    Preconditions.checkNotNull(queries);

    TimeSeriesResponseHelper helper = new TimeSeriesResponseHelper(this);

    // Check if the query has overridden the nozzle type it should be sent to.
    String nozzleOverride = null;
    // tsqueries keeps the caller's query order. Both the merge and the final conversion index into
    // it.
    List<String> tsqueries = Lists.newArrayList();
    for (Query query : queries) {
      nozzleOverride = query.getPipelineType();
      tsqueries.add(query.getTsquery());
    }

    // An override on a request with more than one query is an IllegalStateException.
    Preconditions.checkState(nozzleOverride == null || queries.size() == 1,
        "Nozzle override only expected for single query timeseries requests.");

    // Pick the list of nozzles to query on.
    List<NozzleType> nozzlesToSendTo = NOZZLES_TO_SEND_TO;
    if (nozzleOverride != null) {
      if (nozzleOverride
          .equals(FirehosePipeline.PipelineType.HOST_MONITORING.toString())) {
        nozzlesToSendTo = ImmutableList.of(NozzleType.HOST_MONITORING);
      } else if (nozzleOverride
          .equals(FirehosePipeline.PipelineType.SERVICE_MONITORING.toString())) {
        nozzlesToSendTo = ImmutableList.of(NozzleType.SERVICE_MONITORING);
      } else {
        throw new UnsupportedOperationException(
            "Unexpected nozzle override: " + nozzleOverride);
      }
    }

    // Create a multi-request object for each nozzle.
    List<TimeSeriesMultiRequest> requests = Lists.newArrayList();
    for (NozzleType nozzleType : nozzlesToSendTo) {
      try {
        TimeSeriesMultiRequest request =
            new TimeSeriesMultiRequest(tsqueries, startTime, endTime, nozzleType,
                this.mgmtServiceLocator,
                I18n.getLocale().toString(),
                desiredRollup,
                mustUseDesiredRollup,
                streamLimit,
                returnFilteredOutStreams,
                returnImpliedStreams,
                username,
                isAdmin);
        requests.add(request);
      } catch (MgmtServiceNotRunningException e) {
        // A nozzle that cannot be located yields one error-carrying TimeSeriesResponse per query.
        // No request has been submitted yet.
        return getErrorResponse(nozzleType, tsqueries, ServiceErrorType.NOZZLE_NOT_RUNNING);
      } catch (MgmtServiceLocatorException e) {
        THROTTLED_LOG.warn(e.getMessage(), e);
        return getErrorResponse(nozzleType, tsqueries, ServiceErrorType.INVALID_NOZZLE);
      }
    }

    // Now that we have a list of requests for nozzles, send them all out.
    for (TimeSeriesMultiRequest request : requests) {
      // Sent only after all requests were built.
      request.submit(this.firehoseRequestPool);
    }

    // We can now wait for all the responses.
    List<List<TimeSeriesQueryResponse>> mergedBulkQueryResponses =
        Lists.newArrayListWithCapacity(tsqueries.size());

    for (TimeSeriesMultiRequest request : requests) {
      TimeSeriesMultiQueryResponse nozzleResponse = null;
      try {
        nozzleResponse = request.getResponse(getTimeout());
      } catch (TimeoutException e) {
        THROTTLED_LOG.warn("Time series query timeout on nozzle " +
            request.getNozzleType().name());
        return getErrorResponse(request.getNozzleType(), tsqueries, ServiceErrorType.TIMEOUT);
      } catch (Exception e) {
        THROTTLED_LOG.warn("Time series query failed on nozzle " +
            request.getNozzleType().name(),
            e);
        return getErrorResponse(request.getNozzleType(), tsqueries, ServiceErrorType.UNKNOWN);
      }

      // A nozzle reporting an INTERNAL_ERROR fails the whole request, since its data
      // would be partial at best. This is checked before the results are merged.
      for (TimeSeriesQueryResponse response : nozzleResponse.getResponses()) {
        // A sole INTERNAL_ERROR from any nozzle fails every query, even if other nozzles answered.
        if (hasInternalError(response.getErrors())) {
          THROTTLED_LOG.warn("Time series query failed on nozzle " +
              request.getNozzleType().name() + " with INTERNAL_ERROR");
          return getErrorResponse(request.getNozzleType(), tsqueries, ServiceErrorType.UNKNOWN);
        }
      }

      // Verify that the number of bulk responses matches the number of queries sent in.
      if (nozzleResponse.getResponses().size() != tsqueries.size()) {
        THROTTLED_LOG.warn("Time series query failed on nozzle " +
            request.getNozzleType().name() + " with the nozzle returning " +
            nozzleResponse.getResponses().size() + " responses instead of the expected " +
            tsqueries.size());
        return getErrorResponse(request.getNozzleType(), tsqueries, ServiceErrorType.UNKNOWN);
      }

      helper.mergeNozzleResponses(nozzleResponse, mergedBulkQueryResponses);
    }

    List<TimeSeriesResponse> serviceResponse = Lists.newArrayList();
    // index walks tsqueries in step with mergedBulkQueryResponses, relying on the helper to keep
    // one entry per query in query order.
    int index = 0;
    for (List<TimeSeriesQueryResponse> allNozzleResponsesForBulkQuery : mergedBulkQueryResponses) {
      TimeSeriesResponse responseForThisBulkQuery =
          helper.convertMultiNozzleResponseToServiceResponse(tsqueries.get(index),
              allNozzleResponsesForBulkQuery);
      serviceResponse.add(responseForThisBulkQuery);
      index++;
    }

    return serviceResponse;
  }

  /**
   * True only for exactly one error of type INTERNAL_ERROR. A list holding INTERNAL_ERROR
   * alongside other errors, or an empty list, returns false.
   */
  private boolean hasInternalError(List<TimeSeriesError> errors) {
    return errors.size() == 1 &&
        errors.get(0).getType().equals(TimeSeriesErrorType.INTERNAL_ERROR);
  }

  /**
   * Query time series with the given tsquery.  Times are Epoch time in millis.
   * This queries RAW data without requiring that rollup.
   *
   * @param tsquery - filter to query and return data.
   * @param startTime - start timestamp to query
   * @param endTime - end timestamp to query
   */
  public TimeSeriesQueryResponse queryTimeSeries(
      String tsquery,
      long startTime,
      long endTime,
      boolean returnFilteredOutStreams,
      boolean returnImpliedStreams,
      String username,
      boolean isAdmin) throws IOException {
    // Asks for RAW but does not require it, since mustUseDesiredRollup is false.
    return queryTimeSeries(tsquery,
        startTime,
        endTime,
        returnFilteredOutStreams,
        returnImpliedStreams,
        LDBTimeSeriesRollup.RAW,
        false,
        username,
        isAdmin);
  }

  /**
   * Query a time series stream for the given tsquery.
   *
   * @param tsquery - filter to query
   * @param startTime - start timestamp to query
   * @param endTime - end timestamp to query
   * @param returnFilteredOutStreams - should we return filtered out streams.
   * @param returnImpliedStreams - should we return the implied streams from the tsquery that matched the query.
   * @param desiredRollup - desired rollup to query
   * @param mustUseDesiredRollup - whether the desired rollup must be used.
   * @param username - Optional username: used when storing api history from service monitor
   * @param isAdmin - Is the user an admin;
   *
   * @return Response from the service as a TimeSeriesQueryResponse.
   *
   * @throws IOException
   */
  public TimeSeriesQueryResponse queryTimeSeries(String tsquery,
      long startTime,
      long endTime,
      boolean returnFilteredOutStreams,
      boolean returnImpliedStreams,
      LDBTimeSeriesRollup desiredRollup,
      boolean mustUseDesiredRollup,
      String username,
      boolean isAdmin) throws IOException {
    // This path has no pipeline override. It always goes to both default nozzles, and every
    // failure is thrown instead of returned as an error response.
    Preconditions.checkNotNull(tsquery);

    List<TimeSeriesSingleRequest> requests = Lists.newArrayList();

    for (NozzleType nozzleType : NOZZLES_TO_SEND_TO) {
      try {
        TimeSeriesSingleRequest request =
            new TimeSeriesSingleRequest(tsquery,
                startTime,
                endTime,
                nozzleType,
                this.mgmtServiceLocator,
                returnFilteredOutStreams,
                returnImpliedStreams,
                desiredRollup,
                mustUseDesiredRollup,
                username,
                isAdmin);
        requests.add(request);
      } catch (MgmtServiceLocatorException e) {
        THROTTLED_LOG.warn(e.getMessage(), e);
        // The locator failure is logged and rethrown to the caller unchanged.
        throw e;
      }
    }

    // Now that we have a list of requests for nozzles, send them all out.
    for (TimeSeriesSingleRequest request : requests) {
      // Submitted only after requests for both nozzles were built.
      request.submit(this.firehoseRequestPool);
    }

    // We can now wait for all the responses.
    List<TimeSeriesQueryResponse> responses = Lists.newArrayList();

    for (TimeSeriesSingleRequest request : requests) {
      NozzleType nozzleType = request.getNozzleType();
      try {
        TimeSeriesQueryResponse response = request.getResponse(getTimeout());

        // Same test as hasInternalError. The RuntimeException thrown here is caught by the
        // Exception handler below, then logged and wrapped again.
        if (response.getErrors().size() == 1 && response.getErrors().get(0).getType()
            .equals(TimeSeriesErrorType.INTERNAL_ERROR)) {
          String logMessage = "Time series query failed on nozzle " +
              nozzleType.name();
          THROTTLED_LOG.warn(logMessage);
          throw new RuntimeException(
              getErrorMessage(nozzleType, ServiceErrorType.UNKNOWN));
        }

        responses.add(response);
      } catch (TimeoutException e) {
        String logMessage = "Time series query timeout on nozzle " +
            nozzleType.name();
        THROTTLED_LOG.warn(logMessage);
        // The timeout reaches the caller as the cause of a RuntimeException.
        throw new RuntimeException(e);
      } catch (Exception e) {
        String logMessage = "Time series query failed on nozzle " +
            nozzleType.name();
        THROTTLED_LOG.warn(logMessage, e);
        throw new RuntimeException(e);
      }
    }

    // If we have multiple responses, we need to merge the responses to provide the client
    // with a single time series response.
    TimeSeriesQueryResponseHelper helper = new TimeSeriesQueryResponseHelper(this);
    // Only responses free of a sole internal error reach the merge.
    TimeSeriesQueryResponse result = helper.mergeResponses(responses);

    // check response for errors and throw an exception if applicable
    // with the translated message
    processResponseErrors(result);
    return result;
  }

  /**
   * Maps an error type to a localized message that names the query. QUERY_EXCEPTION,
   * ILLEGAL_FUNCTION_ARGUMENT and INVALID_TSQUERY_FUNCTION return the server message unchanged.
   * Unlisted types are logged and shown as a generic internal error.
   */
  public static String convertErrorToTranslatedMessage(TimeSeriesError error, String tsquery) {
    switch (error.getType()) {
      case INVALID_METRIC:
        return I18n.t("error.charts.invalidMetric", error.getMessage(), tsquery);
      case ILLEGAL_SELECT_STAR_QUERY:
      case ILLEGAL_SELECT_SCALAR_QUERY:
        return I18n.t("error.charts.illegalNoMetricsOrFiltersQuery", tsquery);
      case ILLEGAL_TOO_MANY_LEVELS_QUERY:
        return I18n.t("error.charts.illegalTooManyLevelsQuery", tsquery);
      case START_TIME_AFTER_END_TIME:
        return I18n.t("error.charts.startTimeAfterEndTime", error.getMessage(), tsquery);
      case INVALID_TIME_FORMAT:
        return I18n.t("error.charts.invalidTimeFormat", error.getMessage(), tsquery);
      case ILLEGAL_EMPTY_QUERY:
        return I18n.t("error.charts.illegalEmptyQuery");
      // Reaching this case means an internal error got past the single-error checks, for example
      // one listed alongside other errors.
      case INTERNAL_ERROR:
        THROTTLED_LOG.warn("Unhandled internal error for query: {}", tsquery);
        return I18n.t("error.charts.internalError");
      case UNKNOWN_METRIC_FUNCTION_NAME:
        return I18n.t("error.charts.unknownMetricFunctionName", error.getMessage(), tsquery);
      case ILLEGAL_FUNCTION_ARGUMENT:
        // Fall through
      case QUERY_EXCEPTION:
        // message is returned as is
        return error.getMessage();
      case INVALID_REGEX_FILTER:
        return I18n.t("error.charts.invalidRegExFilter", error.getMessage(), tsquery);
      case INVALID_TSQUERY_FUNCTION:
        // message is returned as is
        return error.getMessage();
      case INVALID_HOUR_PREDICATE_VALUE:
        return I18n.t("error.tsquery.invalid_hour_predicate_value", error.getMessage(), tsquery);
      default:
        LOG.warn("Unknown error type: " + error.getType() + " with message" + error.getMessage());
        return I18n.t("error.charts.internalError");
    }
  }

  /**
   * Same mapping for warnings. Unlisted types fall back to the generic internal error text.
   */
  public static String convertWarningToTranslatedMessage(TimeSeriesWarning warning, String tsquery) {
    switch (warning.getType()) {
      case UNMATCHED_FILTER:
        return I18n.t("error.charts.unmatchedFilter", warning.getMessage(), tsquery);
      case PARTIAL_RESULTS:
        return I18n.t("error.charts.partialResults", warning.getMessage(), tsquery);
      case FACT_FUNCTION_USED_DEFAULT:
        return I18n.t("error.charts.factFunctionUsedDefault", warning.getMessage(), tsquery);
      case QUERY_WARNING:
        // purposeful fall-through
      case NO_DATA_POINTS_FOR_METRIC_FILTER:
        // purposeful fall-through
      case DEPRECATED_METRICS:
        // message is returned as is
        return warning.getMessage();
      case INTEGRAL_COMPATIBILITY_MODE:
        // The warning message must be epoch milliseconds. Any other text makes Long.parseLong
        // throw NumberFormatException.
        return I18n.t("error.charts.integralCompatibilityMode",
            Humanize.humanizeDateTimeMedium(new Instant(Long.parseLong(warning.getMessage()))));
      default:
        LOG.warn("Unknown warning type: " + warning.getType() + " with message" + warning.getMessage());
        return I18n.t("error.charts.internalError");
    }
  }

  /**
   * Collects the translated top-level errors, then those of each single response, each followed by
   * a newline. The single-response errors are labelled with their own tsquery.
   */
  private void processResponseErrors(TimeSeriesQueryResponse response)
      throws RuntimeException {
    // check response for errors and throw an exception if applicable
    // with the translated message
    StringBuffer errorMessage = new StringBuffer();
    String tsquery = response.getTsquery();
    for (TimeSeriesError error : response.getErrors()) {
      errorMessage.append(convertErrorToTranslatedMessage(error, tsquery));
      errorMessage.append("\n");
    }
    for (TimeSeriesSingleQueryResponse singleResponse : response.getResponses()) {
      tsquery = singleResponse.getTsquery();
      for (TimeSeriesError error : singleResponse.getErrors()) {
        errorMessage.append(convertErrorToTranslatedMessage(error, tsquery));
        errorMessage.append("\n");
      }
    }
    // An empty buffer means no errors, and the method returns normally.
    if (errorMessage.length() > 0) {
      String errorString = errorMessage.toString();
      THROTTLED_LOG.warn("Time series query failed on " + errorString);
      throw new TimeSeriesQueryResponseException(errorString);
    }
  }

  /*
Builds an error response carrying the same error for every query.
   */
  private List<TimeSeriesResponse> getErrorResponse(NozzleType nozzleType,
      List<String> tsqueries,
      ServiceErrorType type) {
    List<TimeSeriesResponse> errorResponses = Lists.newArrayList();
    // One error response per query, in query order. With no queries the list is empty.
    for (String tsquery : tsqueries) {
      TimeSeriesResponse individualErrorResponse = new TimeSeriesResponse();
      individualErrorResponse.getErrors().add(getErrorMessage(nozzleType, type));
      individualErrorResponse.setTsquery(tsquery);
      errorResponses.add(individualErrorResponse);
    }
    return errorResponses;
  }


  /**
   * Any nozzle other than SERVICE_MONITORING is labelled host monitor. UNKNOWN and any unlisted
   * type use the generic internal error message.
   */
  public static String getErrorMessage(NozzleType nozzleType, ServiceErrorType type) {
    Preconditions.checkNotNull(nozzleType);
    Preconditions.checkNotNull(type);
    String translatedMonitorString;
    final String errorMessage;
    if (nozzleType.equals(NozzleType.SERVICE_MONITORING)) {
      translatedMonitorString = I18n.t("common.role.type.servicemonitor");
    } else {
      translatedMonitorString = I18n.t("common.role.type.hostmonitor");
    }
    if (type.equals(ServiceErrorType.TIMEOUT)) {
      errorMessage = I18n.t("error.timeout", translatedMonitorString);
    } else if (type.equals(ServiceErrorType.INVALID_NOZZLE)) {
      errorMessage = I18n.t("error.invalidNozzle", translatedMonitorString);
    } else if (type.equals(ServiceErrorType.NOZZLE_NOT_RUNNING)) {
      errorMessage = I18n.t("error.nozzleNotRunning", translatedMonitorString);
    } else {
      errorMessage = I18n.t("error.internalErrorWhileQuerying", translatedMonitorString);
    }
    return errorMessage;
  }

  /**
   * API to supply entity metadata to the APIs. It uses metadata from the
   * time series themselves once they are queried.
   */
  public List<TimeSeriesResponse.Metadata> getEntityMetadataListFromQuery(String tsquery,
      long startTime,
      long endTime,
      int limit,
      String userName,
      boolean isAdmin) {

    // userName must be non-null here, although the query methods take it as optional.
    Preconditions.checkNotNull(tsquery);
    Preconditions.checkNotNull(userName);

    // A limit of zero or less throws IllegalStateException.
    Preconditions.checkState(limit > 0);

    List<TimeSeriesResponse.Metadata> entities = new ArrayList<TimeSeriesResponse.Metadata>();
    try {
      Query query = new Query();
      query.setTsquery(tsquery);
      // limit caps time streams per query. RAW is requested but not required, and filtered-out and
      // implied streams are excluded.
      List<TimeSeriesResponse> controllerResponse =
          queryTimeSeries(ImmutableList.of(query),
              startTime,
              endTime,
              LDBTimeSeriesRollup.RAW.toString(),
              false,
              limit,
              false,
              false,
              userName,
              isAdmin);

      // Error responses carry no time series, so a nozzle failure yields an empty list, not an
      // exception.
      if (controllerResponse.size() > 0) {
        TimeSeriesResponse response = controllerResponse.get(0);
        List<TimeSeriesResponse.TimeSeries> timeSeriesList = response.getTimeSeries();
        for (TimeSeriesResponse.TimeSeries timeSeries : timeSeriesList) {
          entities.add(timeSeries.getMetadata());
        }
      }
    } catch (IOException e) {
      THROTTLED_LOG.warn("Error getting entity metadata list for query: " +
          tsquery, e);
    }
    return entities;
  }
}
