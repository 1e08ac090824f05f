/*
 * Holds the parameters of one time-series query and sends it. The constructor rejects null groups,
 * nozzle type, metrics, start or end, while entity type, subtype and rollup may be null.
 * makeRequest gets the nozzle wrapper for the request's nozzle type and passes it the groups, the
 * metrics as a list, the range and the rollup. Locator and I/O failures are rethrown as
 * MetricsRequestException, and the message names the request through toString. isEmptyResponse
 * lets a caller tell whether a returned response holds any data at all.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2Response;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2ResponseElement;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeriesGroup;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;

import org.joda.time.Instant;

/**
 * One time-series query for the diagnostic bundle: the given metrics of a set of time series
 * groups (all of one entity type and subtype) over a time range, sent to one monitoring nozzle.
 */
public class MetricsRequest {
  private final AvroTimeSeriesGroup[] groups;
  private final String dbEntityType;
  private final String dbEntitySubtype;
  private final NozzleType nozzleType;
  private final ImmutableSet<MetricEnum> metrics;
  private final Instant start;
  private final Instant end;
  /** Null lets the store pick the rollup for the range. */
  private final LDBTimeSeriesRollup desiredRollup;

  public MetricsRequest(AvroTimeSeriesGroup[] groups, String dbEntityType,
      String dbEntitySubtype, NozzleType nozzleType, ImmutableSet<MetricEnum> metrics,
      Instant start, Instant end, LDBTimeSeriesRollup desiredRollup) {
    // Groups must not be null, since toString reads groups.length.
    this.groups = Preconditions.checkNotNull(groups);
    this.dbEntityType = dbEntityType;
    this.dbEntitySubtype = dbEntitySubtype;
    this.nozzleType = Preconditions.checkNotNull(nozzleType);
    this.metrics = Preconditions.checkNotNull(metrics);
    this.start = Preconditions.checkNotNull(start);
    this.end = Preconditions.checkNotNull(end);
    this.desiredRollup = desiredRollup;
  }

  public AvroTimeSeriesGroup[] getGroups() {
    return groups;
  }

  public String getDbEntityType() {
    return dbEntityType;
  }

  public String getDbEntitySubtype() {
    return dbEntitySubtype;
  }

  public NozzleType getNozzleType() {
    return nozzleType;
  }

  public ImmutableSet<MetricEnum> getMetrics() {
    return metrics;
  }

  public Instant getStart() {
    return start;
  }

  public Instant getEnd() {
    return end;
  }

  public LDBTimeSeriesRollup getDesiredRollup() {
    return desiredRollup;
  }

  /**
   * Sends the query to the nozzle of this request's monitoring service.
   */
  public AvroTimeSeries2Response makeRequest(MgmtServiceLocator mgmtServiceLocator)
      throws MetricsRequestException {
    try {
      // The metrics set is copied into a list, and the list follows the set's iteration order.
      return mgmtServiceLocator.getNozzleIPCWrapper(nozzleType).getMetrics(groups,
          ImmutableList.copyOf(metrics), start, end, desiredRollup);
    } catch (MgmtServiceLocatorException e) {
      // The message names the request, e.g. "(HOST, null, 3 groups, 5 metrics)".
      throw new MetricsRequestException("MgmtServiceLocatorException while making a "
          + nozzleType + " metrics request for " + this, e);
    } catch (IOException e) {
      throw new MetricsRequestException("IOException while making a " + nozzleType
          + " metrics request for " + this, e);
    }
  }

  /**
   * A response is empty when none of its elements carries any metric data.
   */
  public static boolean isEmptyResponse(AvroTimeSeries2Response response) {
    // A missing response or a missing element list counts as empty, not as an error.
    if (response == null || response.getElements() == null) {
      return true;
    }
    for (AvroTimeSeries2ResponseElement element : response.getElements()) {
      // Elements whose data is null or empty are passed over, and the first element with data ends
      // the scan with false.
      if (element.getData() != null && !element.getData().isEmpty()) {
        return false;
      }
    }
    // Reached also for an empty element list, which counts as empty.
    return true;
  }

  @Override
  public String toString() {
    // Only counts are shown, not the groups or metrics themselves; e.g. 2 groups and 4 metrics
    // give "(type, subtype, 2 groups, 4 metrics)".
    return "(" + dbEntityType + ", " + dbEntitySubtype + ", " + groups.length + " groups, "
        + metrics.size() + " metrics)";
  }
}
