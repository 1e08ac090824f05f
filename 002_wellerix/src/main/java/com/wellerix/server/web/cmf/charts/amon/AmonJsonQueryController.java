/*
 * Serves activity-monitoring chart data. It parses a JSON list of query strings into AmonJsonQuery
 * objects and merges them into one combined query, remembering which input each metric id came
 * from. The combined query goes to the activity-monitoring nozzle in up to two calls: cluster
 * metrics for the service, and activity metrics for the listed activities. The returned series are
 * then routed back into one TimeSeriesResponse per input query, in input order.
 */
package com.wellerix.server.web.cmf.charts.amon;

import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmon.Context;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2Request;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2Response;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeriesGroup;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.cmon.firehose.nozzle.NozzleIPC;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.web.cmon.BaseCmonController;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.charts.include.TimeSeriesResponse;
import com.wellerix.server.web.common.charts.include.TimeSeriesResponse.TimeSeries;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.http.HttpSession;

import org.apache.avro.AvroRemoteException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/*")
public class AmonJsonQueryController extends BaseCmonController {
  public static final Logger LOG = LoggerFactory
      .getLogger(AmonJsonQueryController.class);

  /**
   * This is the number of milliseconds added to each side of every nozzle request. It defaults to
   * 61 000 when the system property is absent or not an integer.
   */
  private static final int CHART_TIME_PADDING_MILLIS = getSystemPropertyAsInt(
      "chart.request_time_range.padding.ms", 61 * 1000);

  /**
   * Returns time-series data corresponding to 1 or more activity-metric-ids.
   *
   * @param queriesJson json list of activity queries
   * @param startTime timestamp in millis to start time-series
   * @param endTime timestamp in millis to end time-series
   * @return 1 TimeSeriesResponse object per input query.
   */
  @RequestMapping("amon/charts/timeSeries")
  @ResponseBody
  public List<TimeSeriesResponse> queryTimeSeries(HttpSession session,
      @RequestParam(value = "tsquery", required = true) String queriesJson,
      @RequestParam(value = "startTime", required = true) long startTime,
      @RequestParam(value = "endTime", required = true) long endTime)
      throws IOException, MgmtServiceLocatorException {
    List<TimeSeriesResponse> result = Lists.newArrayList();
    try {
      NozzleIPCWrapper.setQueryTracingEnabled(session);

      // Maps the given metric ids (across all the queries) to the index representing
      // the query they came from in the original input.
      Map<Integer, Integer> metricIdToIndex = Maps.newHashMap();
      // Merging all inputs means the nozzle is called at most twice, rather than once per query.
      AmonJsonQuery combinedQuery = new AmonJsonQuery();
      int index = 0;
      for (String query : JsonUtil.safeListFromString(queriesJson)) {
        // One response is appended per input string, in input order, so result positions match the
        // indexes stored in metricIdToIndex.
        TimeSeriesResponse response = new TimeSeriesResponse();
        result.add(response);
        response.setTsquery(query);
        AmonJsonQuery amonQuery = JsonUtil.valueFromString(AmonJsonQuery.class, query);
        // A metric id that appears in several queries keeps the index of the last such query, so
        // its series go only to that query's response.
        for (int metricId : amonQuery.activityMetricIds) {
          metricIdToIndex.put(metricId, index);
        }
        for (int metricId : amonQuery.clusterMetricIds) {
          metricIdToIndex.put(metricId, index);
        }
        combinedQuery.activityMetricIds.addAll(amonQuery.activityMetricIds);
        combinedQuery.clusterMetricIds.addAll(amonQuery.clusterMetricIds);
        combinedQuery.activityIds.addAll(amonQuery.activityIds);
        // The first non-null service name fixes the combined service. Every later query must name
        // the same service, or checkArgument throws an IllegalArgumentException, which the catch
        // below does not handle.
        if (combinedQuery.serviceName == null) {
          combinedQuery.serviceName = amonQuery.serviceName;
        } else {
          Preconditions.checkArgument(combinedQuery.serviceName
              .equals(amonQuery.serviceName));
        }
        index++;
      }
      NozzleIPC nozzleClient = getMgmtServiceLocator().getNozzleIPC(
          NozzleType.ACTIVITY_MONITORING);
      // Only a single service can be queried.
      if (combinedQuery.serviceName != null) {
        // Cluster metrics are queried against a single SERVICE context named after the combined
        // service.
        List<Integer> metricIds = ImmutableList.copyOf(combinedQuery.clusterMetricIds);
        List<Context> contexts = ImmutableList.of(new Context(
            combinedQuery.serviceName, ContextType.SERVICE));
        Multimap<Integer, TimeSeries> metricIdToTimeSeries =
            getTimeSeriesFromNozzle(nozzleClient, contexts, metricIds, startTime,
                endTime);
        for (Entry<Integer, TimeSeries> entry : metricIdToTimeSeries.entries()) {
          // Each returned series is routed back to the response of the query that asked for its
          // metric id.
          index = metricIdToIndex.get(entry.getKey());
          result.get(index).getTimeSeries().add(entry.getValue());
        }
      }
      if (!combinedQuery.activityIds.isEmpty()) {
        // Each distinct activity id gets one ACTIVITY context in a single request. This call is
        // skipped when no query listed activities, even if activity metric ids were given.
        List<Integer> metricIds = ImmutableList.copyOf(combinedQuery.activityMetricIds);
        List<Context> contexts = Lists.newArrayList();
        for (String activityId : combinedQuery.activityIds) {
          contexts.add(new Context(activityId, ContextType.ACTIVITY));
        }
        Multimap<Integer, TimeSeries> metricIdToTimeSeries =
            getTimeSeriesFromNozzle(nozzleClient, contexts, metricIds, startTime,
                endTime);
        for (Entry<Integer, TimeSeries> entry : metricIdToTimeSeries.entries()) {
          index = metricIdToIndex.get(entry.getKey());
          result.get(index).getTimeSeries().add(entry.getValue());
        }
      }
    } catch (AvroRemoteException e) {
      // The responses built so far are kept, and one extra error-only response is appended after
      // them, so the list then has one more entry than the input.
      LOG.error(String.format("Exception: %s while answering query: %s", e.getMessage(),
          queriesJson));
      TimeSeriesResponse response = new TimeSeriesResponse();
      String message = e.getMessage();
      // A message mentioning ConnectException is replaced by a translated connection-refused text.
      // Any other message, possibly null, is passed through as is.
      if (message != null && message.indexOf("ConnectException") != -1) {
        response.getErrors().add(I18n.t("message.activityFirehoseConnectionRefused"));
      } else {
        response.getErrors().add(message);
      }
      result.add(response);
    }
    return result;

  }

  /**
   * Helper method to call nozzle to get the time series data.
   *
   * @param nozzleClient nozzle client
   * @param contexts contexts
   * @param metricIds metric ids
   * @param startTime start timestamps
   * @param endTime end timestamps
   * @return A multimap of metric-id to {@link TimeSeries} for easier retrieval.
   * @throws AvroRemoteException if the nozzle call fails.
   */
  private Multimap<Integer, TimeSeries> getTimeSeriesFromNozzle(
      NozzleIPC nozzleClient,
      List<Context> contexts, List<Integer> metricIds, long startTime, long endTime)
      throws AvroRemoteException {
    AmonJsonQueryControllerHelper helper = new AmonJsonQueryControllerHelper();
    AvroTimeSeries2Request request =
        getRequest(contexts, metricIds, startTime, endTime);
    AvroTimeSeries2Response avroResponse = nozzleClient.getTimeSeries2(request);
    // The conversion is given the unpadded times, together with the same metric ids and contexts
    // used in the request.
    return helper.toTimeSeriesList(avroResponse, metricIds, contexts, startTime, endTime);
  }

  private AvroTimeSeries2Request getRequest(List<Context> contexts,
      List<Integer> metricIds, long startTime, long endTime) {
    AvroTimeSeries2Request request = new AvroTimeSeries2Request();
    // For example, startTime 1 000 000 and endTime 2 000 000 with the default padding become a
    // request for 939 000 to 2 061 000.
    request.setStartTimeMillis(startTime - CHART_TIME_PADDING_MILLIS);
    request.setEndTimeMillis(endTime + CHART_TIME_PADDING_MILLIS);
    // --- SETTING WANTED GROUPS ---
    request.setTimeSeriesGroups(getTimeSeriesGroups(contexts));
    // --- SETTING QUERY PARAMETERS WANTED ---
    request.setMetricIds(metricIds);
    request.setDebug(false);
    return request;
  }

  /**
   * Each context becomes one group, named by its id and typed by its context type, in list order.
   */
  List<AvroTimeSeriesGroup> getTimeSeriesGroups(List<Context> contexts) {
    List<AvroTimeSeriesGroup> tsGroup = Lists.newArrayList();
    for (Context context : contexts) {
      AvroTimeSeriesGroup group = new AvroTimeSeriesGroup();
      group.setName(context.getId());
      group.setContext(context.getType());
      tsGroup.add(group);
    }
    return tsGroup;
  }

  private static int getSystemPropertyAsInt(String key, int defaultVal) {
    String val = System.getProperty(key);
    if (val != null) {
      try {
        // A decimal value such as "30000" yields 30000, while "30s" falls back to defaultVal.
        return Integer.valueOf(val);
      } catch (NumberFormatException ignored) {
        return defaultVal;
      }
    }
    return defaultVal;
  }
}
