/*
 * Sends one time-series query to a nozzle of a given type. The constructor stores the query text,
 * default time window, stream options, rollup and user identity, and call() copies them into a
 * fresh TimeSeriesQueryRequest on each run and returns the nozzle client's response.
 */
package com.wellerix.server.cmf.tsquery;

import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.google.common.base.Preconditions;

import org.apache.avro.AvroRemoteException;

/**
 * Class encapsulating a single nozzle request
 */
public class TimeSeriesSingleRequest extends NozzleRequest<TimeSeriesQueryResponse> {

  private final String tsquery;
  private final long startTime;
  private final long endTime;
  private final boolean returnFilteredOutStreams;
  private final boolean returnImpliedStreams;
  private final LDBTimeSeriesRollup rollup;
  private final boolean mustUseDesiredRollup;
  private final String username;
  private final boolean isAdmin;

  public TimeSeriesSingleRequest(String tsquery, long startTime, long endTime,
      NozzleType type, MgmtServiceLocator serviceLocator,
      boolean returnFilteredOutStreams, boolean returnImpliedStreams,
      LDBTimeSeriesRollup rollup, boolean mustUseDesiredRollup,
      String username, boolean isAdmin)
      throws MgmtServiceLocatorException {
    // The superclass gets the nozzle type and service locator, so a locator failure surfaces here
    // as MgmtServiceLocatorException, before any field is set.
    super(type, serviceLocator);

    // Only tsquery is checked; rollup is not, so a null rollup fails only later, when call()
    // invokes rollup.toString().
    Preconditions.checkNotNull(tsquery);
    this.tsquery = tsquery;
    this.startTime = startTime;
    this.endTime = endTime;
    this.returnFilteredOutStreams = returnFilteredOutStreams;
    this.returnImpliedStreams = returnImpliedStreams;
    this.rollup = rollup;
    this.mustUseDesiredRollup = mustUseDesiredRollup;
    this.username = username;
    this.isAdmin = isAdmin;
  }

  @Override
  public TimeSeriesQueryResponse call() throws AvroRemoteException {
    TimeSeriesQueryRequest request = new TimeSeriesQueryRequest();
    request.setQuery(tsquery);
    request.setDefaultStartTime(startTime);
    request.setDefaultEndTime(endTime);
    request.setReturnFilteredOutStreams(returnFilteredOutStreams);
    request.setReturnImpliedStreams(returnImpliedStreams);
    // The rollup goes over the wire as its string form, not as the enum value.
    request.setDesiredRollup(rollup.toString());
    request.setMustUseDesiredRollup(mustUseDesiredRollup);
    request.setUser(username);
    request.setIsAdmin(isAdmin);

    // nozzleClient comes from NozzleRequest; remote failures reach the caller as
    // AvroRemoteException.
    return nozzleClient.queryTimeSeries(request);
  }

  @Override
  public String toString() {
    return "TimeSeriesSingleQuery: " + tsquery + " startTime: " + startTime
        + " endTime: " + endTime;
  }
}
