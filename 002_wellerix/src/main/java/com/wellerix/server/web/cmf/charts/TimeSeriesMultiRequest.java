/*
 * Sends a batch of time-series queries to a Nozzle as one multi-query call and returns the
 * Nozzle's response. The constructor stores the query strings, the time window, the locale and the
 * per-query stream limit, and the base class obtains the Nozzle client. call() then builds the
 * batch and makes the remote call. When it runs through submit() and getResponse() from
 * NozzleRequest, call() executes on the executor, and any AvroRemoteException reaches the caller
 * wrapped in an ExecutionException.
 */
package com.wellerix.server.web.cmf.charts;

import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesMultiQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesMultiQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryRequest;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.avro.AvroRemoteException;
import org.springframework.util.StringUtils;

/**
 * A callable wrapper for caller via the NozzleIPC.
 * Here we wrap the parameter for a simple request, then wrap the request for this specific call.
 */
public class TimeSeriesMultiRequest extends NozzleRequest<TimeSeriesMultiQueryResponse> {

  /**
   * Stored as passed and read only when call() or toString() runs.
   */
  private final List<String> tsqueries;
  private final long startTime;
  private final long endTime;
  private final String locale;
  private final long streamsPerQueryLimit;

  public TimeSeriesMultiRequest(List<String> tsqueries,
            long startTime, long endTime, NozzleType nozzleType,
            MgmtServiceLocator mgmtServiceLocator, String locale,
            long streamsPerQueryLimit) throws MgmtServiceLocatorException {
    super(nozzleType, mgmtServiceLocator);

    this.tsqueries = tsqueries;
    this.startTime = startTime;
    this.endTime = endTime;
    this.locale = locale;
    this.streamsPerQueryLimit = streamsPerQueryLimit;
  }

  @Override
  public TimeSeriesMultiQueryResponse call() throws AvroRemoteException {
    TimeSeriesMultiQueryRequest multiRequest = new TimeSeriesMultiQueryRequest();
    // The empty list is installed first because the loop below adds each sub-request through
    // getRequests().
    multiRequest.setRequests(Lists.<TimeSeriesQueryRequest>newArrayList());
    multiRequest.setLocale(locale);
    multiRequest.setLimit(streamsPerQueryLimit);

    // Builds one sub-request per query string, and all of them share the same default start and
    // end times. An empty list sends a batch with no sub-requests.
    for (String tsquery : tsqueries) {
      TimeSeriesQueryRequest request = new TimeSeriesQueryRequest();
      request.setQuery(tsquery);
      request.setDefaultStartTime(startTime);
      request.setDefaultEndTime(endTime);
      multiRequest.getRequests().add(request);
    }
    return nozzleClient.queryMultiTimeSeries(multiRequest);
  }

  @Override
  public String toString() {
    return "TimeSeriesMultiQuery: " + StringUtils.collectionToCommaDelimitedString(tsqueries)
        + " startTime: " + startTime + " endTime: " + endTime;
  }
}
