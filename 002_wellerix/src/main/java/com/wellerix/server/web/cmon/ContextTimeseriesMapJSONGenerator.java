package com.wellerix.server.web.cmon;

import com.wellerix.cmon.Context;
import com.wellerix.cmon.chart.ChartMetricDescriptor;
import com.wellerix.cmon.chart.ContextTimeseriesMap;
import com.wellerix.cmon.CMONSchema;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2ResponseElement;
import com.wellerix.cmon.firehose.nozzle.DoubleMetricValue;
import com.wellerix.cmon.firehose.nozzle.SingleMetricData;
import com.wellerix.server.common.CsvGenerator;
import com.google.common.base.Preconditions;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContextTimeseriesMapJSONGenerator {
  private static final Logger LOG = LoggerFactory.getLogger(ContextTimeseriesMapJSONGenerator.class);

  /**
   * Number of decimal places kept in chart values, 2 unless overridden. It is read once at class
   * load, and a non-numeric value fails class initialization.
   */
  private static final Integer CHART_DATA_PRECISION = Integer.valueOf(
      System.getProperty("com.wellerix.server.web.cmon.CHART_DATA_PRECISION", "2"));

  /* Field names. */
  static final class Fields {
    static final String ID = "id";
    static final String DATA = "data";
  }

  /**
   * Generates the JSON string for all of the {@link ContextTimeseriesMap} elements.
   * @param timeSeriesMap the map to generate JSON data from
   * @param rangeStartSec the lower bound on timestamps (inclusive) of data points to include
   * @param rangeEndSec the upper bound on timestamps (inclusive) of data points to include
   * @return the JSON describing the map
   */
  public String generateJSON(ContextTimeseriesMap timeSeriesMap,
      long rangeStartSec, long rangeEndSec) throws IOException {

    CharArrayWriter writer = new CharArrayWriter();
    JsonGenerator generator =
        new JsonFactory().createJsonGenerator(writer)
          .useDefaultPrettyPrinter();
    writeContextTimeseriesMap(generator, timeSeriesMap, rangeStartSec, rangeEndSec);
    // Close before reading the writer so all buffered output has been flushed into it.
    generator.close();
    return writer.toString();
  }

  /**
   * Same output as the map variant, but for a single context's response element, wrapped in its
   * own array.
   */
  public String generateJSON(AvroTimeSeries2ResponseElement timeSeriesRespose, Context context,
      Map<Integer, ChartMetricDescriptor> metricsMetadata,
      long rangeStartSec, long rangeEndSec) throws IOException {

    CharArrayWriter writer = new CharArrayWriter();
    JsonGenerator generator =
        new JsonFactory().createJsonGenerator(writer)
          .useDefaultPrettyPrinter();
    writeAvroTimeSeries2Response(generator, timeSeriesRespose,
        context, metricsMetadata, rangeStartSec, rangeEndSec);
    generator.close();
    return writer.toString();
  }

  /**
   * Given a @Context and its @ContextChartData, this method generates a jSON object of the
   * following form. It generates an array that looks like below, with 1 element per metric.
   * [
   *   {
   *     id: "HDFS_hdfs1_17",
   *     data: "1317865588000;1.2\n1317865600000;1.8\n",
   *   },
   *   {
   *     id: "HDFS_hdfs1_78",
   *     data: "1317865588000;2.1\n1317865600000;1.5\n",
   *   }, ...
   * ]
   *
   * @param generator
   * @param timeSeriesMap
   * @param rangeStartSec the lower bound on timestamps (inclusive) of data points to include
   * @param rangeEndSec the upper bound on timestamps (inclusive) of data points to include
   * @throws IOException
   */
  public void writeContextTimeseriesMap(
      JsonGenerator generator, ContextTimeseriesMap timeSeriesMap, long rangeStartSec, long rangeEndSec)
      throws IOException {
    Preconditions.checkNotNull(generator);
    Preconditions.checkNotNull(timeSeriesMap);

    generator.writeStartArray();
    // Output order follows the map's entry order; each context contributes one object per metric,
    // not one per context.
    for(Map.Entry<Context, ContextTimeseriesMap.ContextChartData> contextData: timeSeriesMap.entrySet()) {
      Context context = contextData.getKey();
      ContextTimeseriesMap.ContextChartData data = contextData.getValue();
      writeAvroTimeSeries(generator, data.getTimeSeries(),
          context, data.getMetricsMetadata(), rangeStartSec, rangeEndSec);
    }
    generator.writeEndArray();
  }

  public void writeAvroTimeSeries2Response(
      JsonGenerator generator, AvroTimeSeries2ResponseElement timeSeriesResponse,
      Context context, Map<Integer, ChartMetricDescriptor> metricsMetadata,
      long rangeStartSec, long rangeEndSec) throws IOException {
    Preconditions.checkNotNull(generator);
    Preconditions.checkNotNull(timeSeriesResponse);

    generator.writeStartArray();
    writeAvroTimeSeries(generator, timeSeriesResponse.getData(), context, metricsMetadata,
        rangeStartSec, rangeEndSec);
    generator.writeEndArray();
  }

  private void writeAvroTimeSeries(JsonGenerator generator,
      List<SingleMetricData> metricsData,
      Context context, Map<Integer, ChartMetricDescriptor> metricsMetadata,
      long rangeStartSec, long rangeEndSec) throws IOException, JsonGenerationException {
    // Each metric needs an entry in metricsMetadata; a missing id throws NullPointerException.
    for (SingleMetricData metricData : metricsData) {
      String dataSetId = getDataSetId(context, metricData.getMetricId());
      String data = "";

      ChartMetricDescriptor.DerivativeType dType =
          metricsMetadata.get(metricData.getMetricId()).getDerivativeType();
      double scale = metricsMetadata.get(metricData.getMetricId()).getDerivativeScale();
      switch (dType) {
        case PER_SECOND:
          // Only per-second derivatives consult the schema, to learn whether drops such as counter
          // resets should be hidden.
          MetricSchema.MetricInfo mi = CMONSchema.getSingleton().getMetricInfo(metricData.getMetricId());
          data = getDerivativeDataCSV(metricData.getValues(), dType, scale,
              mi.isIgnoreNegativeDerivative(), rangeStartSec, rangeEndSec);
          break;
        default:
          data = getDataCSV2(metricData.getValues(), rangeStartSec, rangeEndSec);
          break;
      }

      generator.writeStartObject();
      generator.writeStringField(Fields.ID, dataSetId);
      generator.writeStringField(Fields.DATA, data);
      generator.writeEndObject();
    }
  }

  /**
   * Returns the data set id for a metric of the given context.
   */
  private static String getDataSetId(Context context, int metricId) {
    // The empty string forces string concatenation, so the chars '_' are appended as text rather
    // than added as numbers. Example: type HDFS, id hdfs1, metric 17 gives HDFS_hdfs1_17.
    return (context.getType() + "" + '_' + context.getId() + '_' + metricId);
  }

  /**
   * Emits raw values whose timestamps fall inside the inclusive range, so padding samples outside
   * it are dropped.
   */
  private static String getDataCSV2(
      List<DoubleMetricValue> values, long rangeStartSec, long rangeEndSec) {
    CsvGenerator csv = new CsvGenerator();

    // Add data points to the CSV.
    for (DoubleMetricValue value : values) {
      if (value.getTimestampSeconds() < rangeStartSec
          || value.getTimestampSeconds() > rangeEndSec) {
        continue;
      }
      addCell(csv, value.getValue(), value.getTimestampSeconds());
    }

    return csv.toString();
  }

  /**
   * Emits, for each sample after the first, the slope from the previous distinct-timestamp sample
   * times scale. E.g. 100 at 10 s and 160 at 40 s give (160-100)/30 = 2.0 per second, stamped at
   * 40 s.
   */
  private static String getDerivativeDataCSV(List<DoubleMetricValue> values,
      ChartMetricDescriptor.DerivativeType dType,
      double scale, boolean ignoreNegativeSlope,
      long rangeStartSec, long rangeEndSec) {
    Preconditions.checkArgument(dType != ChartMetricDescriptor.DerivativeType.NONE);

    CsvGenerator csv = new CsvGenerator();
    DoubleMetricValue lastValue = null;
    double slope;
    for (DoubleMetricValue value : values) {
      slope = 0.0;
      // A sample with the same timestamp as the previous one is skipped entirely, and the earlier
      // sample stays as the baseline.
      if ((lastValue != null)
          && (lastValue.getTimestampSeconds().longValue() != value.getTimestampSeconds().longValue())) {
        // Samples must arrive in ascending time; an out-of-order sample throws
        // IllegalArgumentException and fails the whole chart.
        Preconditions.checkArgument(lastValue.getTimestampSeconds() < value.getTimestampSeconds());

        double changeInY = value.getValue() - lastValue.getValue();
        switch (dType) {
          case PER_SECOND:
            // Calculate rate of change for PER_SECOND derivatives
            double changeInX = (double) (value.getTimestampSeconds() - lastValue.getTimestampSeconds());
            Preconditions.checkState(changeInX != 0.0);
            slope = changeInY / (changeInX);
            break;
          default:
            LOG.error("Unsupport derivative type {}", dType);
            break;
        }

        // Filter out unrequested data & negative slopes.
        if (value.getTimestampSeconds() >= rangeStartSec
            && value.getTimestampSeconds() <= rangeEndSec
            && (!ignoreNegativeSlope || slope >= 0)) {
          addCell(csv, slope * scale, value.getTimestampSeconds());
        }
        // The baseline advances even when the point was filtered out, so slopes are always between
        // adjacent samples.
        lastValue = value;
      } else {
        lastValue = value;
        continue;
      }
    }

    return csv.toString();
  }

  /**
   * Round to the specified scale of precision.
   */
  private static Double getDoubleWithPrecision(double value, int precision) {
    // Rounds half-down, so exactly 1.125 becomes 1.12 at precision 2. Since BigDecimal takes the
    // exact binary value of the double, values like 0.125 + tiny error may round either way. NaN
    // or infinity throw NumberFormatException.
    return (new BigDecimal(value)).setScale(precision, BigDecimal.ROUND_HALF_DOWN).doubleValue();
  }

  /**
   * Helper method to add a data cell to the CSV.
   */
  private static void addCell(CsvGenerator csv, double value, long timestampInSeconds) {
    Double valueWithPrecision = getDoubleWithPrecision(value, CHART_DATA_PRECISION);
    // Timestamps are written as milliseconds, e.g. 1317865588 s becomes 1317865588000.
    csv.addCell(timestampInSeconds * 1000).addCell(valueWithPrecision.doubleValue())
        .addNewLine();
  }
}
