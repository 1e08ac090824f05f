/*
 * Serves chart data over HTTP to users holding the monitoring role, as CSV or JSON text. The
 * activities endpoints open a read-only entity manager, check the service id, build a ContextChart
 * and render it. The service and host endpoints build an Avro time-series request themselves, send
 * it to a nozzle client and match each response element back to its context by position. The JSON
 * paths widen the requested window by a padding on both ends before fetching, then trim the output
 * back to the requested seconds. When the management service can't be located, every endpoint
 * returns an empty string.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmon.ChartMetricDescriptorWithContext;
import com.wellerix.cmon.Context;
import com.wellerix.cmon.GenerateChartParameters;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmon.ServiceChartParameters;
import com.wellerix.cmon.chart.ChartMetricDescriptor;
import com.wellerix.cmon.chart.ContextChart;
import com.wellerix.cmon.chart.ContextTimeseriesMap;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2Request;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2Response;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2ResponseElement;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeriesGroup;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.cmon.firehose.nozzle.NozzleIPC;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.web.common.TimeRange;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.avro.AvroRemoteException;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller class for the Charting related requests.
 */
@Controller
@RequestMapping("/*")
@PreAuthorize("hasRole('ROLE_MONITORING')")
public class ChartController extends BaseCmonController {

  public static final Logger LOG =
      LoggerFactory.getLogger(ChartController.class);

  /**
   * Wraps LOG with a 30-minute duration; it is used for the lookup and fetch failures that any
   * chart request can hit.
   */
  public static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  private final static String SERVICE_DEPENDENT_PREFIX =
      "services/{serviceId}/monitor/";
  private final static String SERVICE_INDEPENDENT_PREFIX = "monitor/";

  /** The number of milliseconds we want to pad our chart_request's timerange on both
   * ends.  This is needed so that our derivatives will have the appropriate data. */
  private final static int CHART_TIME_PADDING_MILLIS =
      getSystemPropertyAsInt("chart.request_time_range.padding.ms", 61000);

  /**
   * Generates chart data for an Activities chart when all of the contexts are
   * for the given service.
   */
  @RequestMapping("services/{serviceId}/monitor/activities_chart_csv")
  @ResponseBody
  public String generateChart(HttpSession session,
                              @PathVariable long serviceId,
                              @ModelAttribute GenerateChartParameters chartParameters)
      throws IOException, MgmtServiceLocatorException {
    // A new entity manager is created for each request and closed in the finally block on every
    // path, including the early return inside the try.
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      // The transaction has to be open before validateService reads the service through cmfEM.
      cmfEM.beginForRollbackAndReadonly();

      // Applies the session's query-tracing setting before any nozzle query is made for this
      // request.
      NozzleIPCWrapper.setQueryTracingEnabled(session);

      // The CSV path uses the requested range as given, with no padding, unlike the JSON path
      // below.
      TimeRange timeRange = new TimeRange(chartParameters.getStartTime(),
                                          chartParameters.getEndTime());


      ContextChart chart = new ContextChart(validateService(cmfEM, serviceId),
                                            getMgmtServiceLocator(),
                                            chartParameters.getContextMetrics(),
                                            timeRange);

      // Returning from inside the try still runs the finally block, which closes cmfEM.
      return chart.getCSVData().toString();
    }

    catch (MgmtServiceLocatorException ex) {
      // Only a locator failure is caught here; it falls through to the empty result, while
      // IOException propagates to the caller.
      THROTTLED_LOG.warn("Could not locate Activity Monitoring Firehose.", ex);
    } finally {
      cmfEM.close();
    }
    return "";
  }

  /**
   * Generates chart data for an Activities chart when all of the contexts are
   * for the given service.
   */
  @RequestMapping("services/{serviceId}/monitor/activities_chart_json")
  @ResponseBody
  public String generateChartJSON(HttpSession session, @PathVariable long serviceId,
      @ModelAttribute GenerateChartParameters chartParameters)
      throws IOException, MgmtServiceLocatorException {
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.beginForRollbackAndReadonly();

      NozzleIPCWrapper.setQueryTracingEnabled(session);

      long requestedStartTimeMillis = chartParameters.getStartTime();
      long requestedEndTimeMillis = chartParameters.getEndTime();

      // For example, a start of 1,000,000 ms and an end of 2,000,000 ms with the default 61000 ms
      // padding fetch 939,000 to 2,061,000 ms, so the first in-range point has an earlier sample
      // to differentiate against.
      TimeRange timeRange = new TimeRange(requestedStartTimeMillis - CHART_TIME_PADDING_MILLIS,
                                          requestedEndTimeMillis + CHART_TIME_PADDING_MILLIS);

      ContextChart chart = new ContextChart(validateService(cmfEM, serviceId),
                                            getMgmtServiceLocator(),
                                            chartParameters.getContextMetrics(),
                                            timeRange);

      // The generator keeps only timestamps inside the requested seconds, so the padded samples
      // feed derivatives but are never emitted; 1,000,000 ms becomes a bound of 1000 s.
      ContextTimeseriesMapJSONGenerator timeseriesGenerator =
          new ContextTimeseriesMapJSONGenerator();

      // The requested start & end times are in millis, but we are generating per-second samples.
      String json = timeseriesGenerator.generateJSON(chart.getReportData(),
                                                     requestedStartTimeMillis / 1000,
                                                     requestedEndTimeMillis / 1000);

      return json;
    } catch (MgmtServiceLocatorException ex) {
      THROTTLED_LOG.warn("Could not locate Activity Monitoring Firehose.", ex);
    } finally {
      cmfEM.close();
    }

    return "";
  }

  /**
   * Generates chart data for a Service Monitoring Chart in the Cluster View.
   */
  @RequestMapping("monitor/service_chart_json")
  @ResponseBody
  public String generateServiceChartJSON(
      HttpSession session,
      @ModelAttribute ServiceChartParameters chartParameters)
      throws IOException, MgmtServiceLocatorException {
    // Host and service charts share one path and differ only in the NozzleType that selects the
    // client.
    return generateServiceOrHostChartJSON(
        NozzleType.SERVICE_MONITORING, session, chartParameters);
  }

  /**
   * Generate data for a Host monitoring chart in the Cluster View.
   */
  @RequestMapping("monitor/host_chart_json")
  @ResponseBody
  public String generateHostChartJSON(
      HttpSession session,
      @ModelAttribute ServiceChartParameters chartParameters)
      throws IOException, MgmtServiceLocatorException {
    return generateServiceOrHostChartJSON(
        NozzleType.HOST_MONITORING, session, chartParameters);
  }

  private String generateServiceOrHostChartJSON(
      NozzleType nozzleType,
      HttpSession session,
      ServiceChartParameters chartParameters)
      throws IOException, MgmtServiceLocatorException {
    NozzleIPCWrapper.setQueryTracingEnabled(session);

    NozzleIPC nozzleClient;
    try {
      // Unlike the activities endpoints, this path does not log the locator failure.
      nozzleClient = getMgmtServiceLocator().getNozzleIPC(nozzleType);
    } catch (MgmtServiceLocatorException ex) {
      // Without a management service, return empty chart data.
      return "";
    }

    // Ensure uniqueness of contexts
    LinkedHashSet<Context> contexts = new LinkedHashSet<Context>();
    for (ChartMetricDescriptorWithContext d : chartParameters.getMetrics()) {
      // ContextType.valueOf throws IllegalArgumentException for a type name it does not know, and
      // that exception escapes the handler.
      contexts.add(new Context(d.getContextName(),
               ContextType.valueOf(d.getContextType())));
    }

    AvroTimeSeries2Request request = new AvroTimeSeries2Request();
    request.setTimeSeriesGroups(Lists.<AvroTimeSeriesGroup>newArrayList());
    // Creates one group per distinct context in insertion order; the response elements are later
    // read back in this same order.
    for (Context context : contexts) {
      AvroTimeSeriesGroup group = new AvroTimeSeriesGroup();
      group.setName(context.getId());
      group.setContext(context.getType());
      request.getTimeSeriesGroups().add(group);
    }

    // Keyed by metric id, so when the same id is listed under two contexts, the later descriptor
    // replaces the earlier one; null entries are skipped.
    Map<Integer, ChartMetricDescriptor> metricsMetadata = Maps.newHashMap();
    for (ChartMetricDescriptorWithContext metric : chartParameters.getMetrics()) {
      if (metric != null) {
        metricsMetadata.put(metric.getMetricId(), metric);
      }
    }

    long requestedStartTimeMillis = chartParameters.getStartTime();
    long requestedEndTimeMillis = chartParameters.getEndTime();
    request.setStartTimeMillis(requestedStartTimeMillis - CHART_TIME_PADDING_MILLIS);
    request.setEndTimeMillis(requestedEndTimeMillis + CHART_TIME_PADDING_MILLIS);

    // The same metric id list is requested for every group, rather than only the ids listed with
    // that group's context.
    request.setMetricIds(Lists.newArrayList(metricsMetadata.keySet()));
    request.setDebug(false);

    AvroTimeSeries2Response response;
    try {
      // A remote failure is logged and yields an empty string, while other runtime exceptions
      // propagate.
      response = nozzleClient.getTimeSeries2(request);
    } catch (AvroRemoteException e) {
      THROTTLED_LOG.warn("Could not fetch time series: {}", chartParameters, e);
      return "";
    }

    ContextTimeseriesMap contextMap = new ContextTimeseriesMap();
    // Pairs the i-th distinct context with the i-th response element; get throws if the response
    // holds fewer elements than groups sent.
    int index = 0;
    for (Context context : contexts) {
      // Every context receives the full metricsMetadata map, which the generator uses to look up
      // each metric's derivative type and scale.
      contextMap.addTimeSeriesDataForContext(
          context, response.getElements().get(index++), metricsMetadata);
    }

    // The requested start & end times are in millis, but we are generating per-second samples.
    String json = new ContextTimeseriesMapJSONGenerator().generateJSON(contextMap,
        requestedStartTimeMillis / 1000,
        requestedEndTimeMillis / 1000);

    return json;
  }

  /**
   * Returns defaultVal when the property is unset or cannot be parsed; for example "abc" or " 5"
   * (with a space) both yield the default, while "-5" parses to -5.
   */
  private static int getSystemPropertyAsInt(String key, int defaultVal) {
    String val = System.getProperty(key);
    if (val != null) {
      try {
        return Integer.valueOf(val);
      } catch (NumberFormatException e) {
        // never mind, this resorts to default.
      }
    }
    return defaultVal;
  }
}
