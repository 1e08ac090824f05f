package com.wellerix.cmon.chart;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmon.Context;
import com.wellerix.cmon.ContextMetric;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmon.CMONSchema;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.firehose.nozzle.AvroArchiveRecord;
import com.wellerix.cmon.firehose.nozzle.AvroMetric;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2Request;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2Response;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2ResponseElement;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeriesGroup;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.cmon.firehose.nozzle.DoubleMetricValue;
import com.wellerix.cmon.firehose.nozzle.NozzleIPC;
import com.wellerix.cmon.firehose.nozzle.SingleMetricData;
import com.wellerix.server.common.CsvGenerator;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.TimeRange;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a context chart, whose data is retrieved from firehose
 * and is used to generate a csv report.
 */
public class ContextChart {

  public static final Logger LOG = LoggerFactory.getLogger(ContextChart.class);

  private final TimeRange timeRange;
  private final ContextTimeseriesMap chartData;
  private final List<ContextMetric> requestedMetrics;
  private MgmtServiceLocator mgmtServiceLocator;
  private DbService mrService;

  private static final MetricSchema SCHEMA = CMONSchema.getSingleton();

  private static final boolean USE_ACTIVITY_MONITORING_TREE = true;

  /**
   * All firehose queries run in the constructor; a built instance already holds its data, and IPC
   * failures surface from construction.
   */
  public ContextChart(DbService mrService, MgmtServiceLocator mgmtServiceLocator,
                      List<ContextMetric> requestedMetrics, TimeRange timeRange)
      throws IOException, MgmtServiceLocatorException {
    // Copied so later changes to the caller's list do not affect this chart.
    this.requestedMetrics = new ArrayList<ContextMetric>(requestedMetrics);
    this.timeRange = timeRange;
    chartData = new ContextTimeseriesMap();
    this.mgmtServiceLocator = mgmtServiceLocator;
    this.mrService = mrService;
    retrieveReport();
  }

  private ContextTimeseriesMap retrieveReport() throws IOException, MgmtServiceLocatorException {
    // Created lazily, once, on the first context queried; with no requested metrics no client is
    // ever obtained.
    NozzleIPC nozzleClient = null;

    Map<Context, List<ChartMetricDescriptor>> contextMetricMap = Maps.newHashMap();

    // Groups metrics by context so each context costs one request carrying all of its metric ids.
    for (ContextMetric metric : requestedMetrics) {
      Context ctx = metric.getContext();
      List<ChartMetricDescriptor> metricList = contextMetricMap.get(ctx);
      if (metricList == null) {
        metricList = Lists.newArrayList();
        contextMetricMap.put(ctx, metricList);
      }
      metricList.add(metric.getMetric());
    }

    for (Map.Entry<Context, List<ChartMetricDescriptor>> metricsForContext : contextMetricMap.entrySet()) {
      Context ctx = metricsForContext.getKey();
      List<ChartMetricDescriptor> metrics = metricsForContext.getValue();

      List<Integer> metricIds = Lists.newArrayList();
      // If two descriptors share a metric id, the later one wins here while the id is still sent
      // twice.
      Map<Integer, ChartMetricDescriptor> metricsMetadata = new HashMap<Integer, ChartMetricDescriptor>();
      for (ChartMetricDescriptor metricDescriptor : metrics) {
        metricIds.add(metricDescriptor.getMetricId());
        metricsMetadata.put(metricDescriptor.getMetricId(), metricDescriptor);
      }

        Context queryContext = ctx;

        // If this is CLUSTER context for MR service it will be converted to MAPREDUCE service context.
        // Trying to query activity monitoring by CLUSTER context will cause an error since that
        // represents a cluster not service.
        if (ctx.getType() == ContextType.CLUSTER &&
            ctx.getId().equals("cluster")) {
          // The result is still stored under the original CLUSTER context, so callers see the key
          // they asked for.
          queryContext = new Context(mrService.getName(), ContextType.SERVICE);
        }

        // Only activity and service contexts can be queried; anything else fails before any
        // request is sent.
        Preconditions.checkArgument(ContextType.ACTIVITY == queryContext.getType()
            || ContextType.SERVICE == queryContext.getType());

        AvroTimeSeries2Request request = new AvroTimeSeries2Request();

        request.setTimeSeriesGroups(Lists.<AvroTimeSeriesGroup>newArrayList());
        AvroTimeSeriesGroup group = new AvroTimeSeriesGroup();
        group.setContext(queryContext.getType());
        group.setName(queryContext.getId());
        request.getTimeSeriesGroups().add(group);
        request.setStartTimeMillis(timeRange.getStartTime());
        request.setEndTimeMillis(timeRange.getEndTime());
        request.setMetricIds(metricIds);
        request.setDebug(false);

       if (nozzleClient == null) {
         nozzleClient = mgmtServiceLocator.getNozzleIPC(NozzleType.ACTIVITY_MONITORING);
       }

        AvroTimeSeries2Response resp = nozzleClient.getTimeSeries2(request);
        // One time series group is sent per request, so exactly one response element is expected
        // back.
        Preconditions.checkState(resp.getElements().size() == 1);
        // Throws if the same context is added twice; the grouping above keeps each context unique.
        chartData.addTimeSeriesDataForContext(ctx, resp.getElements().get(0), metricsMetadata);

    }

    if (NozzleIPCWrapper.getQueryTracingEnabled()) {
      LOG.info(NozzleIPCWrapper.TRACE_COLLECTOR.toPrettyString());
    }

    return chartData;
  }

  @VisibleForTesting
  static SingleMetricData convertAvroMetricToSingleMetricData(List<AvroMetric> avroMetricData) {
    // An empty list gives null, not an empty series, since there is no first key to take the
    // metric id from.
    if (avroMetricData.isEmpty()) {
      return null;
    }
    SingleMetricData metricData = new SingleMetricData();
    metricData.setValues(Lists.<DoubleMetricValue>newLinkedList());
    // The metric id is taken from the first record only; all records are assumed to share that
    // key.
    metricData.setMetricId(avroMetricData.get(0).getKey());
    for (AvroMetric avroMetric : avroMetricData) {
      DoubleMetricValue value = new DoubleMetricValue();
      value.setValue((double)((AvroArchiveRecord)avroMetric.getValue()).getAverage());
      // Milliseconds are truncated to whole seconds, for example 1500 ms becomes 1 s.
      value.setTimestampSeconds(avroMetric.getTimestampMs()/1000);
      metricData.getValues().add(value);
    }

    return metricData;
 }

  /**
   * Returns the time series data retrieved from firehose.
   */
  public ContextTimeseriesMap getReportData() {
    return chartData;
  }

  /**
   * Logs the time series data.
   */
  public void logTimeSeries() {
    // Entries come out in hash-map order, so the context order in the log is not fixed.
    for (Map.Entry<Context, ContextTimeseriesMap.ContextChartData> entry : this.chartData.entrySet()) {
      LOG.info(entry.getKey().getId());
      ContextTimeseriesMap.ContextChartData chartData = entry.getValue();
      for (SingleMetricData metricData : chartData.getTimeSeries()) {
        MetricSchema.MetricInfo metricInfo = SCHEMA.getMetricInfo(metricData.getMetricId());
        LOG.info(I18n.t(metricInfo.getDescI18nKey()));
        for (DoubleMetricValue value : metricData.getValues()) {
          // Timestamps are stored in seconds and converted back to milliseconds for Date.
          String row = new Date(value.getTimestampSeconds()*1000) + "," + value.getValue();
          LOG.info(row);
        }
      }
    }
  }


  /**
   * Generate the list of all time series samples for all metrics for all contexts.
   *
   * NOTE: Each inner list represents a column in the eventual CSV.
   */
  private static List<List<DoubleMetricValue>>
      generateAllSampleLists(ContextTimeseriesMap reportData) {

    // Column order follows the hash-map order of contexts, then the order of series within each
    // context.
    List<List<DoubleMetricValue>> allSampleLists = Lists.newArrayList();
    for (Map.Entry<Context, ContextTimeseriesMap.ContextChartData> contextData : reportData.entrySet()) {
      ContextTimeseriesMap.ContextChartData chartData = contextData.getValue();
      for (SingleMetricData data : chartData.getTimeSeries()) {
        List<DoubleMetricValue> sampleList = Lists.newArrayList();
        allSampleLists.add(sampleList);
        sampleList.addAll(data.getValues());
      }
    }
    return allSampleLists;
  }

  /**
   * Used within getCSVDataFromReport to add a row to the output CSV.
   *
   * @param csv the output CSV
   * @param timestamp the row timestamp
   * @param values list of values to be added to the current row (null values give empty cells)
   */
  private static void addRow(CsvGenerator csv, long timestamp, List<Double> values) {
    // Zero marks "no row yet"; the first flush in the merge hits this and writes nothing. A real
    // sample at epoch second 0 would also be dropped.
    if (timestamp == 0) {
      // Row without a timestamp
      return;
    }
    csv.addCell(timestamp);

    // Every column gets a cell, empty where no value was set, so each row has the same width.
    for (int i = 0; i < values.size(); i++) {
      Double valueObj = values.get(i);
      if (valueObj != null) {
        csv.addCell(valueObj.doubleValue());
        // By setting it to null means that when we look for nulls later,
        // the ones that are non null must have a value from the
        // current row rather than a previous row.
        values.set(i, null);

      } else {
        csv.addCell("");
      }
    }

    csv.addNewLine();
  }

  ///CLOVER:OFF
  /**
   * Helper class to hold metadata for a sample in a time series list.
   *
   * Instances are ordered by time series sample timestamp, then the column index.
   */
  private static class SampleIndex implements Comparable<SampleIndex>{

    /**
     * constructor.
     *
     * @param colIndex the column (i.e. time series list) index of this sample
     * @param rowIndex the row (i.e. index within time series list) index of this sample
     * @param sample the sample itself
     */
    SampleIndex(int colIndex, int rowIndex, DoubleMetricValue sample) {
      this.colIndex = colIndex;
      this.rowIndex = rowIndex;
      this.sample = sample;
    }

    @Override
    public int compareTo(SampleIndex other) {
      // Sorted by timestamp first, then column; the sign is taken rather than casting the long
      // difference to int, which could overflow.
      long delta = sample.getTimestampSeconds() - other.sample.getTimestampSeconds();
      if (delta != 0) {
        return delta > 0 ? 1 : -1;
      } else {
        if (this != other) {
          // Two distinct entries with equal timestamps must come from different columns, since
          // each column has at most one entry queued.
          Preconditions.checkState(colIndex != other.colIndex);
        }
        return this.colIndex - other.colIndex;
      }
    }

    @Override
    public boolean equals(Object o) {
      // Equality matches compareTo; hashCode is not overridden, so these must not be used as hash
      // keys.
      if (o instanceof SampleIndex) {
        SampleIndex o2 = (SampleIndex)o;
        return compareTo(o2) == 0;
      } else {
        return false;
      }
    }

    final int colIndex;
    final int rowIndex;
    final DoubleMetricValue sample;
  }
  ///CLOVER:ON

  /**
   * Returns the time series data in CSV format.
   *
   * NOTE: This uses a priority queue to merge the time series by timestamp.
   */
  public CsvGenerator getCSVData() {
    return getCSVDataFromReport(getReportData());
  }

  @VisibleForTesting
  /**
   * Generate CSV data from given report.
   */
  static CsvGenerator getCSVDataFromReport(ContextTimeseriesMap reportData) {
    // Each column is expected to be sorted by timestamp already; the merge only orders the heads
    // of the columns.
    List<List<DoubleMetricValue>> allSampleLists = generateAllSampleLists(reportData);

    int numSampleLists = allSampleLists.size();

    /**
     * This holds the current values that might be added to the
     * output. Some columns will have actual values and some will
     * be null, which means that the cell is left empty.
     */
    List<Double> values = Lists.newArrayListWithCapacity(numSampleLists);

    /**
     * Create the sample list index queue, sorted by
     * the earliest unprocessed sample per sample list.
     */
    Queue<SampleIndex> sampleIndexQueue = new PriorityQueue<SampleIndex>();
    // The queue holds at most one pending sample per column, which keeps the merge a k-way merge
    // over the columns.
    for (int i = 0; i < numSampleLists; i++) {
      List<DoubleMetricValue> sampleList = allSampleLists.get(i);
      // Initially, no column has any data.
      values.add(null);
      if (sampleList.size() > 0) {
        // NOTE: We can assume/require the samples in each column to be sorted by time.
        DoubleMetricValue sample = sampleList.get(0);
        sampleIndexQueue.add(new SampleIndex(i, 0, sample));
      }
    }

    // -1 and 0 mean nothing has been seen yet; the first flush is then a no-op because of the zero
    // check in addRow.
    int currentColIndex = -1;
    long currentTimestamp = 0L;
    CsvGenerator csv = new CsvGenerator();
    while (sampleIndexQueue.size() > 0) {
      // Always the earliest pending sample, with ties broken by lower column index.
      SampleIndex nextSampleIndex = sampleIndexQueue.remove();

      // Convert the sample timestamp from seconds to milliseconds.
      long nextTimeStamp = nextSampleIndex.sample.getTimestampSeconds() * 1000;

      // A second value for a column that is already filled must belong to a new row, whatever its
      // timestamp.
      if (values.get(nextSampleIndex.colIndex) != null) {
        // If we have already seen a value for the next column we want to look at,
        // that means we are starting to add a new row, so we need to flush the old one.
        addRow(csv, currentTimestamp, values);
        currentTimestamp = nextTimeStamp;
      } else if (nextSampleIndex.colIndex == currentColIndex
          || currentColIndex == -1 || currentTimestamp < nextTimeStamp) {
        // Add the row in three cases:
        // 1. this is the next value for the current column, the chances are good (i.e. readings every x secs)
        //    that it will be has the same timestamp as the current row, however if it is not
        //    we need to treat it like the colIndex != currentColIndex case below
        // 2. this is the first sample we are seeing.
        // 3. The new timestamp we are looking at is later than the current timestamp, we flush the results.
        addRow(csv, currentTimestamp, values);
        currentTimestamp = nextTimeStamp;
      }
      currentColIndex = nextSampleIndex.colIndex;

      // Now that all is sorted and we have taken into account various corner cases,store the new value
      // and process the next value in the sample.
      values.set(currentColIndex, nextSampleIndex.sample.getValue());


      int nextRowIndex = nextSampleIndex.rowIndex + 1;
      // Pushes the next sample of the same column, if any, so the column stays in the merge.
      if (nextRowIndex < allSampleLists.get(currentColIndex).size()) {
        DoubleMetricValue sample = allSampleLists.get(currentColIndex).get(nextRowIndex);
        sampleIndexQueue.add(new SampleIndex(currentColIndex, nextRowIndex, sample));
      }
    }

    // We need to add one last row for the last timestamp.
    addRow(csv, currentTimestamp, values);

    return csv;
  }
}
