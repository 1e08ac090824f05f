/*
 * Sends a batch of time-series query strings to a nozzle in one call. The constructor stores the
 * query strings and the settings shared by all of them. call() wraps each string in its own query
 * request carrying those settings and collects them into one multi-query request with the locale
 * and per-query stream limit. It sends that request through the nozzleClient inherited from
 * NozzleRequest. toString summarizes the queries, time range, user and admin flag.
 */
package com.wellerix.server.cmf.tsquery;

import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesMultiQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesMultiQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryRequest;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.avro.AvroRemoteException;
import org.springframework.util.StringUtils;

public class TimeSeriesMultiRequest 
    extends NozzleRequest<TimeSeriesMultiQueryResponse> {

  private final List<String> tsqueries;
  private final long startTime;
  private final long endTime;
  private final String locale;
  /**
   * Boxed so it may be null, in which case call() sends a null limit.
   */
  private final Integer streamsPerQueryLimit;
  private final String desiredRollup;
  private final boolean mustUseDesiredRollup;
  private final boolean returnFilteredOutStreams;
  private final boolean returnImpliedStreams;
  private final String username;
  private final boolean isAdmin;
  
  /**
   * The parent is built first from the nozzle type and locator and may throw
   * MgmtServiceLocatorException. Only tsqueries is null-checked, and the list is kept by
   * reference.
   */
  public TimeSeriesMultiRequest(List<String> tsqueries, 
                                long startTime, 
                                long endTime,
                                NozzleType nozzleType,
                                MgmtServiceLocator mgmtServiceLocator,
                                String locale, 
                                String desiredRollup,
                                boolean mustUseDesiredRollup,
                                Integer streamsPerQueryLimit,
                                boolean returnFilteredOutStreams,
                                boolean returnImpliedStreams,
                                String username,
                                boolean isAdmin)
    throws MgmtServiceLocatorException {
    super(nozzleType, mgmtServiceLocator);

    Preconditions.checkNotNull(tsqueries);
    this.tsqueries = tsqueries;
    this.startTime = startTime;
    this.endTime = endTime;
    this.locale = locale;
    this.desiredRollup = desiredRollup;
    this.mustUseDesiredRollup = mustUseDesiredRollup;
    this.streamsPerQueryLimit = streamsPerQueryLimit;
    this.returnFilteredOutStreams = returnFilteredOutStreams;
    this.returnImpliedStreams = returnImpliedStreams;
    this.username = username;
    this.isAdmin = isAdmin;
  }

  @Override
  public TimeSeriesMultiQueryResponse call() throws AvroRemoteException {
    TimeSeriesMultiQueryRequest multiRequest = new TimeSeriesMultiQueryRequest();
    // The list is set before the loop because the loop adds to it through getRequests().
    multiRequest.setRequests(Lists.<TimeSeriesQueryRequest>newArrayList());
    multiRequest.setLocale(locale);
    // The Integer is widened to long only when present; null stays null instead of being unboxed,
    // which would throw NullPointerException.
    multiRequest.setLimit(streamsPerQueryLimit == null ? null : streamsPerQueryLimit.longValue());
    
    // Requests follow the order of tsqueries; an empty list sends a multi-request with no entries.
    for (String tsquery : tsqueries) {
      TimeSeriesQueryRequest request = new TimeSeriesQueryRequest();
      request.setQuery(tsquery);
      request.setDefaultStartTime(startTime);
      request.setDefaultEndTime(endTime);
      request.setDesiredRollup(desiredRollup);
      request.setMustUseDesiredRollup(mustUseDesiredRollup);
      request.setReturnFilteredOutStreams(returnFilteredOutStreams);
      request.setReturnImpliedStreams(returnImpliedStreams);
      request.setUser(username);
      request.setIsAdmin(isAdmin);
      multiRequest.getRequests().add(request);
    }

    return nozzleClient.queryMultiTimeSeries(multiRequest);
  }

  @Override
  public String toString() {
    // For queries "a" and "b", times 0 and 10, user u and admin false this gives
    // "TimeSeriesMultiQuery: a,b startTime: 0 endTime: 10 user: u isAdmin: false".
    return "TimeSeriesMultiQuery: " + StringUtils.collectionToCommaDelimitedString(tsqueries) + 
        " startTime: " + startTime + " endTime: " + endTime
        + " user: " + username + " isAdmin: " + isAdmin;
  }
}
