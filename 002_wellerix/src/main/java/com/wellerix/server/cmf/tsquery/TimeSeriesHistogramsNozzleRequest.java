/*
 * Turns a list of queries into one histogram request for a nozzle and sends it. The constructor
 * stores the queries and the settings they all share. call() builds a per-query request from each
 * Query and pairs it with a bins policy when that query carries histogram cut points. It bundles
 * these with the locale and sends the bundle through the nozzleClient inherited from
 * NozzleRequest. toString gives a one-line summary of the query strings and the time range.
 */
package com.wellerix.server.cmf.tsquery;

import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmon.firehose.nozzle.HistogramRequestBinsPolicy;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesHistogramRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesHistogramsRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesMultiQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryRequest;
import com.wellerix.server.cmf.tsquery.TimeSeriesQueryService.Query;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.avro.AvroRemoteException;

public class TimeSeriesHistogramsNozzleRequest extends NozzleRequest<TimeSeriesHistogramsResponse> {

  private final List<Query> queries;
  private final long startTime;
  private final long endTime;
  private final String locale;
  private final String desiredRollup;
  private final boolean mustUseDesiredRollup;
  private final String username;
  private final boolean isAdmin;

  /**
   * The nozzle type and locator go to the parent first, which may throw
   * MgmtServiceLocatorException before any field is set. Only queries is null-checked; the strings
   * are stored as given. The list is kept by reference, so changes the caller makes to it later
   * show up in call().
   */
  public TimeSeriesHistogramsNozzleRequest(List<Query> queries,
                                            long startTime,
                                            long endTime,
                                            String desiredRollup,
                                            boolean mustUseDesiredRollup,
                                            NozzleType nozzleType,
                                            MgmtServiceLocator mgmtServiceLocator,
                                            String locale,
                                            String username,
                                            boolean isAdmin)
    throws MgmtServiceLocatorException {
    super(nozzleType, mgmtServiceLocator);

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

  @Override
  public TimeSeriesHistogramsResponse call() throws AvroRemoteException {
    TimeSeriesMultiQueryRequest multiRequest = new TimeSeriesMultiQueryRequest();
    multiRequest.setRequests(Lists.<TimeSeriesQueryRequest>newArrayList());
    multiRequest.setLocale(locale);

    List<TimeSeriesHistogramRequest> histogramRequests = Lists.newArrayList();
    // Every query gets the same time range, rollup choice, user and admin flag. An empty query
    // list sends a request with no entries.
    for (Query query : queries) {
      TimeSeriesQueryRequest request = new TimeSeriesQueryRequest();
      request.setQuery(query.getTsquery());
      request.setDefaultStartTime(startTime);
      request.setDefaultEndTime(endTime);
      request.setDesiredRollup(desiredRollup);
      request.setMustUseDesiredRollup(mustUseDesiredRollup);
      request.setUser(username);
      request.setIsAdmin(isAdmin);

      // The policy stays null unless the query has cut points, so queries without cut points carry
      // no bins policy.
      HistogramRequestBinsPolicy binsPolicy = null;
      if (query.getHistogramCutPoints() != null) {
        binsPolicy = HistogramRequestBinsPolicy.newBuilder()
            .setCutPoints(query.getHistogramCutPoints())
            .build();
      }

      histogramRequests.add(TimeSeriesHistogramRequest.newBuilder()
          .setRequest(request).setBinsPolicy(binsPolicy).build());
    }

    // The per-query requests keep the order of the queries list.
    TimeSeriesHistogramsRequest histoRequest = TimeSeriesHistogramsRequest.newBuilder()
        .setLocale(locale)
        .setRequests(histogramRequests)
        .build();
    // Remote failures surface from this client call as AvroRemoteException.
    return nozzleClient.queryTimeSeriesHistograms(histoRequest);
  }

  @Override
  public String toString() {
    // Only the tsquery strings and the time range are shown; for queries "a" and "b" with start 0
    // and end 10 the result is "TimeSeriesHistogramsQuery: a, b startTime: 0 endTime: 10".
    List<String> tsqueries = Lists.newArrayList();
    for (Query query : queries) {
      tsqueries.add(query.getTsquery());
    }

    return "TimeSeriesHistogramsQuery: " + Joiner.on(", ").join(tsqueries) +
        " startTime: " + startTime + " endTime: " + endTime;
  }
}
