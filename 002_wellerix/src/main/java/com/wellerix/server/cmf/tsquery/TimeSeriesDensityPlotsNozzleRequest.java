/*
 * Builds and sends one density-plot request to a single nozzle for a batch of time-series queries.
 * The constructor only captures the time range, rollup, locale and user settings that all queries
 * share. When the executor given to submit runs call, each query becomes a TimeSeriesQueryRequest,
 * wrapped in a density-plot request with its slice count, optional histogram cut points and
 * continue-from index. All of them then go out in one IPC call, and the nozzle's response is
 * returned.
 */
package com.wellerix.server.cmf.tsquery;

import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmon.firehose.nozzle.HistogramRequestBinsPolicy;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDensityPlotRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDensityPlotsRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDensityPlotsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesMultiQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryRequest;
import com.wellerix.server.cmf.tsquery.TimeSeriesQueryService.Query;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.avro.AvroRemoteException;

/**
 * This class encapsulates the information necessary to make an IPC
 * request for a set of density plots from a single nozzle type. A
 * TimeSeriesDensityPlotRequest is created for each query and all of
 * them are sent in a single TimeSeriesDensityPlotsRequest.
 *
 */
public class TimeSeriesDensityPlotsNozzleRequest extends
  NozzleRequest<TimeSeriesDensityPlotsResponse> {
  /**
   * Order is kept: the i-th density-plot request sent is built from the i-th query.
   */
  private final List<Query> queries;
  private final long startTime;
  private final long endTime;
  private final String locale;
  private final String desiredRollup;
  private final boolean mustUseDesiredRollup;
  private final String username;
  private final boolean isAdmin;

  public TimeSeriesDensityPlotsNozzleRequest(
    List<Query> queries,
    long startTime, long endTime,
    String desiredRollup,
    boolean mustUseDesiredRollup,
    NozzleType nozzleType,
    MgmtServiceLocator mgmtServiceLocator,
    String locale,
    String username,
    boolean isAdmin) throws MgmtServiceLocatorException {
    super(nozzleType, mgmtServiceLocator);

    // Only queries is null-checked here; the superclass checks nozzleType and the locator, and the
    // other arguments are stored as given.
    Preconditions.checkNotNull(queries);
    this.queries = queries;

    this.startTime = startTime;
    this.endTime = endTime;
    this.locale = locale;
    this.desiredRollup = desiredRollup;
    this.mustUseDesiredRollup = mustUseDesiredRollup;
    this.username = username;
    this.isAdmin = isAdmin;
  }

  public TimeSeriesDensityPlotsResponse call() throws AvroRemoteException {
    TimeSeriesMultiQueryRequest multiRequest =
      new TimeSeriesMultiQueryRequest();

    multiRequest.setRequests(Lists.<TimeSeriesQueryRequest>newArrayList());
    multiRequest.setLocale(locale);

    List<TimeSeriesDensityPlotRequest> densityPlotRequests =
      Lists.newArrayList();

    for (Query query : queries) {
      TimeSeriesQueryRequest request = new TimeSeriesQueryRequest();
      request.setQuery(query.getTsquery());
      request.setDefaultStartTime(startTime);
      request.setDefaultEndTime(endTime);
      request.setDesiredRollup(desiredRollup);
      request.setMustUseDesiredRollup(mustUseDesiredRollup);
      request.setUser(username);
      // The same user name and admin flag are copied unchanged onto every per-query request.
      request.setIsAdmin(isAdmin);
      // Stays null when the query gives no cut points, so that request carries no bins policy.
      HistogramRequestBinsPolicy binsPolicy = null;

      if (query.getHistogramCutPoints() != null) {
        binsPolicy = HistogramRequestBinsPolicy.newBuilder()
          .setCutPoints(query.getHistogramCutPoints()).build();
      }

      // Ten slices unless the query sets its own count. For example, a query asking for 4 gets 4,
      // and one returning null keeps 10.
      int numSlices = 10;

      if (query.getDensityPlotNumSlices() != null) {
        numSlices = query.getDensityPlotNumSlices();
      }

      // The continue-from slice index is copied unchanged from the query; the slice count and bins
      // policy come from the steps above.
      densityPlotRequests.add(
        TimeSeriesDensityPlotRequest.newBuilder()
          .setRequest(request)
          .setSlices(numSlices)
          .setBinsPolicy(binsPolicy)
          .setSliceIndexToContinueFrom(
              query.getSliceIndexToContinueFrom())
          .build());

    }

    TimeSeriesDensityPlotsRequest densityPlotsRequest =
      TimeSeriesDensityPlotsRequest.newBuilder()
      .setLocale(locale)
      .setRequests(densityPlotRequests)
      .build();

    // A single blocking IPC call carries every query. An AvroRemoteException thrown here leaves
    // call and reaches the client as an ExecutionException from getResponse.
    return nozzleClient.queryTimeSeriesDensityPlots(densityPlotsRequest);
  }

  /**
   * Shows only the query strings and time range, for example "TimeSeriesDensityPlotsQuery: q1, q2
   * startTime: 0 endTime: 60000".
   */
  public String toString() {
    List<String> tsqueries = Lists.newArrayList();

    for (Query query : queries) {
      tsqueries.add(query.getTsquery());
    }
    return ("TimeSeriesDensityPlotsQuery: "
        + Joiner.on(", ").join(tsqueries)
        + " startTime: " + startTime
        + " endTime: " + endTime);
  }
}
