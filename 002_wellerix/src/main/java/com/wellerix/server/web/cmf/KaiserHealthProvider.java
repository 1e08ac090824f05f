package com.wellerix.server.web.cmf;

import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.Context;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2Response;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2ResponseElement;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeriesGroup;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.cmon.firehose.nozzle.DoubleMetricValue;
import com.wellerix.cmon.firehose.nozzle.FindTimeSeriesGroupsRequest;
import com.wellerix.cmon.firehose.nozzle.NozzleIPC;
import com.wellerix.cmon.firehose.nozzle.SingleMetricData;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesGroupsResponse;
import com.wellerix.cmon.kaiser.AbstractSubjectStatus;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.SubjectStatus;
import com.wellerix.cmon.kaiser.SubjectStatusFactory;
import com.wellerix.cmon.kaiser.SubjectStatusLayout;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.avro.AvroRemoteException;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class KaiserHealthProvider {
  private static final Logger LOG = LoggerFactory.getLogger(KaiserHealthProvider.class);

  private static final ThrottlingLogger THROTTLED_LOGGER = new ThrottlingLogger(LOG,
      Duration.standardMinutes(15));

  protected final MgmtServiceLocator mgmtServiceLocator;
  private final Duration validityPeriod;

  protected KaiserHealthProvider(MgmtServiceLocator mgmtServiceLocator, Duration validityPeriod) {
    this.mgmtServiceLocator = mgmtServiceLocator;
    this.validityPeriod = validityPeriod;
  }

  protected final Duration getValidityPeriod() {
    return validityPeriod;
  }

  /**
   * Holds the result of one metrics call: tsResponse stays null when the call failed, and timedOut
   * is set only when the failure was a socket timeout.
   */
  static class GetMetricsResponse {
    AvroTimeSeries2Response tsResponse = null;
    boolean timedOut = false;
  }

  /**
   * Never throws on IPC failure; errors are logged through the throttled logger and an empty
   * response is returned instead. The query window ends at instant and starts one validity period
   * earlier.
   */
  protected GetMetricsResponse getMetrics(NozzleType nozzleType, AvroTimeSeriesGroup[] groups,
      List<MetricEnum> metrics, Instant instant, boolean currentMode) {
    Preconditions.checkNotNull(nozzleType);
    Preconditions.checkNotNull(groups);
    Preconditions.checkNotNull(metrics);
    Preconditions.checkNotNull(instant);
    final GetMetricsResponse response = new GetMetricsResponse();
    try {
      response.tsResponse =
          mgmtServiceLocator.getNozzleIPCWrapper(nozzleType).getMetrics(groups, metrics,
              instant.minus(validityPeriod), instant, currentMode);
    } catch (AvroRemoteException e) {
      // Check if it's a SocketTimeoutException.
      if (e.getCause() instanceof SocketTimeoutException) {
        response.timedOut = true;
      }
      THROTTLED_LOGGER.error("Exception occurred while getting metrics", e);
    } catch (Throwable t) {
      THROTTLED_LOGGER.error("Exception occurred while getting metrics", t);
    }
    return response;
  }

  protected Double getDoubleFromResponseElement(AvroTimeSeries2ResponseElement element, MetricEnum metricEnum) {
    DoubleMetricValue v = getDoubleMetricValueFromResponseElement(element, metricEnum);
    if (v == null) {
      return null;
    }
    return v.getValue();
  }

  /**
   * Returns the last value of the first data entry whose metric id matches, or null when the
   * element is null, the metric is absent, or it has no values. The cast assumes the values are
   * DoubleMetricValue.
   */
  protected static DoubleMetricValue
      getDoubleMetricValueFromResponseElement(AvroTimeSeries2ResponseElement element, MetricEnum metricEnum) {
    if (element == null) {
      return null;
    }

    SingleMetricData metricData = null;
    for (SingleMetricData d : element.getData()) {
      if (d.getMetricId() == metricEnum.getUniqueMetricId()) {
        metricData = d;
        break;
      }
    }
    if (metricData == null || metricData.getValues().size() == 0) {
      return null;
    }
    return Iterables.getLast(metricData.getValues());
  }

  protected HealthTestResult.Summary
      getHealthFromResponseElement(AvroTimeSeries2ResponseElement element) {
    Double value = getDoubleFromResponseElement(element, MetricEnum.KAISER_HEALTH);
    // A missing value maps to NOT_AVAIL; otherwise the double is truncated to an int before
    // conversion, e.g. 2.0 becomes 2.
    return value == null ? HealthTestResult.Summary.NOT_AVAIL
        : HealthTestResult.Summary.safeFromInt(value.intValue());
  }

  /**
   * Get a map of Metric to value from an AvroTimeSeries2ResponseElement. Collection stops at the first status
   * metric without a value. If the time stamps don't match, or no value was found at all, this returns null.
   * Exposed publicly as it is static.
   *
   * @param subjectType of the subject.
   * @param subjectVersion of the subject.
   * @param element Time Series Data in Avro format.
   *
   * @return a map from Metric to most recent value. Returns null upon a serious error.
   */
  public static ImmutableMap<MetricEnum, Double>
      getStatusMetricsFromResponseElement(String subjectType, long subjectVersion, AvroTimeSeries2ResponseElement element) {

    ImmutableMap.Builder<MetricEnum, Double> b = ImmutableMap.builder();
    Long timestamp = null;
    // Metrics are visited in layout order; a missing metric ends collection, so later metrics are
    // dropped even if present.
    for (MetricEnum m : SubjectStatusLayout.getStatusMetrics(AbstractSubjectStatus.USABLE_BITS)) {
      DoubleMetricValue dp = getDoubleMetricValueFromResponseElement(element, m);
      if (dp == null) {
        // No value, stop collecting.
        break;
      } else if (timestamp == null) {
        // The first value found sets the timestamp every later metric must match.
        timestamp = dp.getTimestampSeconds();
      } else if (!timestamp.equals(dp.getTimestampSeconds())) {
        // Values not done at the same time, return null.
        THROTTLED_LOGGER.warn("Mismatched timestamps on subject status metrics for {}({}).", subjectType, subjectVersion);
        return null;
      }
      b.put(m, dp.getValue());
    }

    // If nothing was found, return no status.
    if (timestamp == null) {
      return null;
    }
    return b.build();
  }

  public static SubjectStatus getStatusFromResponseElement(String subjectType,
      long subjectVersion, AvroTimeSeries2ResponseElement element) {
    ImmutableMap<MetricEnum, Double> metrics = getStatusMetricsFromResponseElement(subjectType, subjectVersion, element);
    // Null covers both a timestamp mismatch and no value at all; either way a no-status object is
    // returned rather than null.
    if (metrics == null || metrics.isEmpty()) {
      return SubjectStatusFactory.createNoStatus(subjectType, subjectVersion, AbstractSubjectStatus.USABLE_BITS);
    }
    return SubjectStatusFactory.createFromMetricMap(subjectType, subjectVersion,
          AbstractSubjectStatus.USABLE_BITS, metrics);
  }

  /** As above, for a subject of a service of the given release (its major version counts). */
  public static SubjectStatus getStatusFromResponseElement(String subjectType,
      Release subjectVersion, AvroTimeSeries2ResponseElement element) {
    return getStatusFromResponseElement(subjectType,
        subjectVersion == null ? -1 : subjectVersion.major(), element);
  }

  /**
   * Get Contexts for a given attribute / attributeValue.
   *
   * @param nozzleType to call the findContexts on.
   * @param attributeName of the attribute on which to limit the search.
   * @param attributeValue value of the attribute matching which Contexts are fetched.
   * @param contextTypes Types of Contexts interested in.
   * @param limit Max number of Contexts to fetch.
   * @param detail Should details of each context be fetched.
   *
   * @return A Map from Context to a Map from String to String where the attributes describing that Context is returned
   *         if details is set, else returns null.
   *
   * @throws MgmtServiceLocatorException if there's an error getting the Nozzle IPC.
   * @throws AvroRemoteException if there's an error while making the IPC call.
   */
  protected Map<Context, Map<String, String>> getContextsByAttribute(NozzleType nozzleType, String attributeName,
      String attributeValue, Set<ContextType> contextTypes, int limit, boolean detail)
      throws MgmtServiceLocatorException, AvroRemoteException {
    Preconditions.checkNotNull(nozzleType);
    Preconditions.checkNotNull(attributeName);
    Preconditions.checkNotNull(attributeValue);
    Preconditions.checkNotNull(contextTypes);
    // At least one context type is required; an empty set fails with IllegalStateException.
    Preconditions.checkState(!contextTypes.isEmpty());

    FindTimeSeriesGroupsRequest request = new FindTimeSeriesGroupsRequest();
    request.setDetail(detail);
    request.setContexts(Lists.newArrayList(contextTypes));
    request.setAttributes(new HashMap<String, String>());
    request.getAttributes().put(attributeName, attributeValue);
    request.setLimit(limit);

    TimeSeriesGroupsResponse response;
    try {
      NozzleIPC nozzle = mgmtServiceLocator.getNozzleIPC(nozzleType);
      response = nozzle.findTimeSeriesGroups(request);
    } catch (AvroRemoteException e) {
      // Rethrow Avro Remote Exception.
      throw e;
    } catch (Throwable t) {
      // Throw Remote Exception for all other Throwables.
      throw new AvroRemoteException("Error making Nozzle IPC call", t);
    }

    Map<Context, Map<String, String>> ret = Maps.newHashMap();
    for (AvroTimeSeriesGroup group : response.getGroups()) {
      Context context = new Context(group.getName(), group.getContext());
      // Without detail each context maps to null, so callers must check the flag before reading
      // attributes.
      ret.put(context, detail ? group.getAttributes() : null);
    }
    return ret;
  }

  /**
   * Get metrics for the passed contexts between begin Instant and end Instant on the passed metric set.
   *
   * @param nozzleType Nozzle to fetch the metrics from.
   * @param contexts Set of contexts for which the metrics are requested.
   * @param metrics Metrics to fetch.
   * @param begin Instant from which to fetch the metrics.
   * @param end Instant till which to fetch the metrics.
   *
   * @return A Map from Context to AvroTimeSeries2ResponseElement containing the metrics data.
   *
   * @throws MgmtServiceLocatorException if there's an error getting the Nozzle IPC.
   * @throws AvroRemoteException if there's an error while making the IPC call.
   */
  protected Map<Context, AvroTimeSeries2ResponseElement> getMetricsForContexts(NozzleType nozzleType,
      Set<Context> contexts, Set<MetricEnum> metrics, Instant begin, Instant end)
        throws MgmtServiceLocatorException, AvroRemoteException {
    Preconditions.checkNotNull(nozzleType);
    Preconditions.checkNotNull(contexts);
    Preconditions.checkNotNull(metrics);
    Preconditions.checkNotNull(begin);
    Preconditions.checkNotNull(end);
    // The window must be non-empty; equal instants fail.
    Preconditions.checkArgument(begin.isBefore(end));

    // The array fixes an order for the set, and the response elements are matched back to contexts
    // by that same index.
    Context[] contextArray = contexts.toArray(new Context[contexts.size()]);
    AvroTimeSeriesGroup[] groupArray = new AvroTimeSeriesGroup[contexts.size()];
    for (int i = 0; i < contextArray.length; i++) {
      Context context = contextArray[i];
      AvroTimeSeriesGroup group = new AvroTimeSeriesGroup();
      group.setContext(context.getType());
      group.setName(context.getId());
      groupArray[i] = group;
    }

    List<AvroTimeSeries2ResponseElement> responses;
    NozzleIPCWrapper nozzle = mgmtServiceLocator.getNozzleIPCWrapper(nozzleType);
    try {
      responses =
          nozzle.getMetrics(groupArray, Lists.<MetricEnum> newArrayList(metrics), begin, end).getElements();
    } catch (AvroRemoteException e) {
      // Rethrow Avro Remote Exception.
      throw e;
    } catch (Throwable t) {
      // Throw Remote Exception for all other Throwables.
      throw new AvroRemoteException("Error making Nozzle IPC call", t);
    }

    // A linked map keeps the request order. This assumes the response has at least one element per
    // requested context, in order.
    Map<Context, AvroTimeSeries2ResponseElement> ret = Maps.newLinkedHashMap();
    for (int i = 0; i < contextArray.length; i++) {
      ret.put(contextArray[i], responses.get(i));
    }
    return ret;
  }

  /**
   * Whether Kaiser health processing should be used for this subject.
   *
   * @param subjectType of the subject against which health will be calculated against.
   *
   * @return true if kaiser health processing should be run.
   */
  public static boolean useKaiserForSubjectHealth(String subjectType) {
    // Any subject type outside the valid set is never run through Kaiser health processing.
    if (!HealthTestSubject.SubjectType.validSubjects.contains(subjectType)) {
      return false;
    }

    return true;
  }
}
