/*
 * Builds fake monitoring data for the UI: filter metadata, histogram responses and density plots
 * with one entry per AvroFilterType and random bin counts. STRING types get 11 labelled bins and
 * BOOLEAN types get true/false bins, and both are skipped for TSQUERY. All other types get 12
 * numeric bins, whose edges come from getLinearValue or, for BYTES, from getExponentialValue. WORK
 * output also gets a trailing empty STRING histogram or plot. Each builder call creates its own
 * unseeded Random, so values differ between calls.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmon.firehose.nozzle.AvroDensityPlot;
import com.wellerix.cmon.firehose.nozzle.AvroDensityPlotSlice;
import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;
import com.wellerix.cmon.firehose.nozzle.AvroFilterType;
import com.wellerix.cmon.firehose.nozzle.AvroHistoStats;
import com.wellerix.cmon.firehose.nozzle.AvroHistogram;
import com.wellerix.cmon.firehose.nozzle.AvroHistogramBin;
import com.wellerix.cmon.firehose.nozzle.AvroHistogramType;
import com.wellerix.cmon.firehose.nozzle.AvroHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.Units;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;

/**
 * Helpers for histograms
 */
public class HistogramUtils {

  /**
   * Chooses the contents: TSQUERY drops STRING and BOOLEAN entries, and WORK appends an empty
   * histogram or density plot.
   */
  public enum HistogramType {
    WORK,
    TSQUERY
  }

  /**
   * One metadata entry per AvroFilterType, named by its toString. Each entry is marked as a
   * single-item and workload default, supports histograms and has an empty valid-values list.
   */
  public static List<AvroFilterMetadata> getPerfectBeastFilterMetadata() {
    List<AvroFilterMetadata> metadata = Lists.newArrayList();
    for (AvroFilterType type : AvroFilterType.values()) {
      metadata.add(
        AvroFilterMetadata.newBuilder()
          .setDisplayName(type.toString() + " attribute")
          .setDescription(type.toString() + " attribute description")
          .setName(type.toString())
          .setSingleItemDefault(true)
          .setWorkloadDefault(true)
          .setFilterType(type)
          .setSupportsHistograms(true)
          .setValidValues(ImmutableList.<String>of())
          .build());
    }
    return metadata;
  }

  /**
   * THE PERFECT BEAST -- one histogram with random bin values for each AvroFilterType.
   * STRING histograms have 11 bins and BOOLEAN histograms 2 bins; both are left out for TSQUERY.
   * All other types get a numeric histogram with 12 bins.
   */
  public static AvroHistogramsResponse createThePerfectBeastHistograms(HistogramType histogramType) {
    // Unseeded, so two calls with the same HistogramType return different bin values.
    Random random = new Random();
    AvroHistogramsResponse.Builder builder = AvroHistogramsResponse.newBuilder();
    // A mutable ArrayList is set here so histograms can be appended through getHistograms().add
    // below. The bin lists of STRING and NUMERIC histograms are set up the same way.
    builder.setHistograms(Lists.<AvroHistogram>newArrayList());
    for (AvroFilterType type : AvroFilterType.values()) {
      // STRING histograms are not produced for TSQUERY
      if (type.equals(AvroFilterType.STRING)) {
        if (!histogramType.equals(HistogramType.TSQUERY)) {
          AvroHistogram.Builder stringHistoBuilder = AvroHistogram.newBuilder();
          stringHistoBuilder.setDisplayName("This is a perfect STRING histogram");
          stringHistoBuilder.setAttributeName(type.toString());
          stringHistoBuilder.setType(AvroHistogramType.STRING);
          stringHistoBuilder.setBins(Lists.<AvroHistogramBin>newArrayList());

          // Ten labelled bins here plus one empty-label bin below gives 11 STRING bins.
          for (int i = 0; i < 10; i++) {
            AvroHistogramBin.Builder binBuilder = AvroHistogramBin.newBuilder();
            // nextInt() % 1000 lies in -999..999, so Math.abs gives a count in 0..999.
            binBuilder.setValue(Math.abs(random.nextInt() % 1000));
            binBuilder.setLabel("The Beast #" + i);
            binBuilder.setFilterExpression("user = \"the beast\"");
            stringHistoBuilder.getBins().add(binBuilder.build());
          }

          // The eleventh bin carries an empty label and a filter that matches an empty user value.
          AvroHistogramBin.Builder binBuilder = AvroHistogramBin.newBuilder();
          binBuilder.setValue(Math.abs(random.nextInt() % 1000));
          binBuilder.setLabel("");
          binBuilder.setFilterExpression("user = \"\"");
          stringHistoBuilder.getBins().add(binBuilder.build());
          builder.getHistograms().add(stringHistoBuilder.build());
        }
      } else if (type.equals(AvroFilterType.BOOLEAN)) {
        // BOOLEAN histograms are not produced for TSQUERY
        if (!histogramType.equals(HistogramType.TSQUERY)) {
          AvroHistogram.Builder booleanHistoBuilder = AvroHistogram.newBuilder();
          booleanHistoBuilder.setDisplayName("This a perfect BOOLEAN histogram");
          booleanHistoBuilder.setAttributeName(type.toString());
          booleanHistoBuilder.setType(AvroHistogramType.BOOLEAN);

          AvroHistogramBin.Builder trueBin = AvroHistogramBin.newBuilder();
          trueBin.setValue(Math.abs(random.nextInt() % 1000));
          trueBin.setLabel("True");
          trueBin.setFilterExpression("itIsPerfect = true");

          AvroHistogramBin.Builder falseBin = AvroHistogramBin.newBuilder();
          falseBin.setValue(Math.abs(random.nextInt() % 1000));
          falseBin.setLabel("False");
          falseBin.setFilterExpression("itIsPerfect = false");

          // BOOLEAN bins are set once as a fixed two-element list and are not appended to
          // afterwards.
          booleanHistoBuilder.setBins(ImmutableList.of(trueBin.build(), falseBin.build()));
          builder.getHistograms().add(booleanHistoBuilder.build());
        }
      } else { // NUMERIC
        AvroHistogram.Builder numericHistoBuilder = AvroHistogram.newBuilder();
        numericHistoBuilder.setDisplayName("This is a perfect " + type.toString() + " histogram");
        numericHistoBuilder.setAttributeName(type.toString());
        numericHistoBuilder.setType(AvroHistogramType.NUMERIC);
        numericHistoBuilder.setBins(Lists.<AvroHistogramBin>newArrayList());
        // Units use the type name as the only numerator, with no denominators.
        numericHistoBuilder.setGroupingUnits(Units.newBuilder().setNumerators(
            Lists.newArrayList(type.toString())).setDenominators(Collections.<String>emptyList()).build());
        // The scale string follows the edge function: EXPONENTIAL for BYTES, which uses powers of
        // ten, and LINEAR for the rest.
        numericHistoBuilder.setBinScale(type.equals(AvroFilterType.BYTES) ? "EXPONENTIAL" : "LINEAR");
        SummaryStatistics stats = new SummaryStatistics();
        // Bin i spans [edge(i), edge(i+1)). Linear bin 3 is [30.0, 40.0) and BYTES bin 3 is
        // [1000.0, 10000.0), so 12 bins cover 0–120 or 1–10^12.
        for (int i = 0; i < 12; i++) {
          AvroHistogramBin.Builder binBuilder = AvroHistogramBin.newBuilder();
          Double start = null;
          Double end = null;
          double value = Math.abs(random.nextInt() % 1000);
          if (type.equals(AvroFilterType.BYTES)) {
            start = getExponentialValue(i);
            end = getExponentialValue(i + 1);

          } else {
            start = getLinearValue(i);
            end = getLinearValue(i + 1);
          }
          binBuilder.setStartPointInclusive(start);
          binBuilder.setEndPointExclusive(end);
          binBuilder.setValue(value);
          // The outer bins get one-sided filters. Linear bin 0 becomes "perfect < 10.0" and bin 11
          // becomes "perfect >= 110.0", while the middle bins carry both bounds.
          if (i == 0 || i == 11) {
            // from -inf to the first value or the last value to +inf
            if (i == 11) {
              binBuilder.setFilterExpression("perfect >= " + start);
            } else {
              binBuilder.setFilterExpression("perfect < " + end);
            }
          } else {
            binBuilder.setFilterExpression("perfect >= " + start
                + " and perfect < " + end);
          }

          numericHistoBuilder.getBins().add(binBuilder.build());

          // pretend we are recording all the events in the bucket
          // to update the statistics
          double step =  (end - start) / value;
          // Adds value samples, all equal to start + step, where step = width / value. For bin
          // [30,40) with value 4, step is 2.5 and four samples of 32.5 are recorded. A zero value
          // gives an infinite step, but the loop then adds nothing.
          for (int v = 0; v < value; v++) {
            stats.addValue(start + step);
          }
        }

        // Because each bin adds exactly its value in samples, count equals the sum of the 12 bin
        // values and the sum and mean follow those samples.
        AvroHistoStats.Builder statsBuilder = AvroHistoStats.newBuilder()
          .setCount(stats.getN())
          .setSum(stats.getSum())
          .setMean(stats.getMean())
          .setSecondMoment(stats.getSecondMoment());
        numericHistoBuilder.setStatistics(statsBuilder.build());

        builder.getHistograms().add(numericHistoBuilder.build());
      }
    }
    // Appended after all typed histograms, so it is always the last entry for WORK.
    if (histogramType.equals(HistogramType.WORK)) { // add an empty histogram for Work
      AvroHistogram.Builder emptyHisto = AvroHistogram.newBuilder();
      emptyHisto.setDisplayName("Empty Histogram");
      emptyHisto.setAttributeName("Empty Histogram");
      emptyHisto.setType(AvroHistogramType.STRING);
      emptyHisto.setBins(Lists.<AvroHistogramBin>newArrayList());
      builder.getHistograms().add(emptyHisto.build());
    }
    return builder.build();
  }

  /**
   * Produces one density plot per included type, each with numSlices slices over consecutive equal
   * time windows starting at startTime. Each slice holds a freshly randomized histogram shaped
   * like those in createThePerfectBeastHistograms, except that numeric ones carry no statistics.
   */
  public static List<AvroDensityPlot> createThePerfectBeastDensityPlots(
      HistogramType histogramType, long startTime, long endTime, int numSlices) {
    Random random = new Random();
    /*
     * Populate a density plot for each filter type like the perfect beast.
     * All slices have the same length, so the last slice may not end
     * exactly at the end time.
     */
    long interval = (long) Math.floor((endTime - startTime ) / numSlices);

    // The interval above comes from long division, so it is already floored. For startTime 0,
    // endTime 1000 and numSlices 3, interval is 333 and the slices are [0,333), [333,666) and
    // [666,999], ending 1 short of endTime. numSlices 0 makes that division throw
    // ArithmeticException.
    List<AvroDensityPlot> densityPlotList = Lists.newArrayList();
    for (AvroFilterType type : AvroFilterType.values()) {
      // Reset for every type, so all plots share the same slice boundaries.
      long timeSliceStart = startTime;
      long timeSliceEnd = timeSliceStart + interval;
      AvroDensityPlot.Builder densityPlotBuilder = AvroDensityPlot.newBuilder();
      densityPlotBuilder.setSlices(Lists.<AvroDensityPlotSlice>newArrayList());
      if (type.equals(AvroFilterType.STRING)) {
        // STRING density plots are not produced for TSQUERY
        if (!histogramType.equals(HistogramType.TSQUERY)) {
          //Each slice has a histogram for the time range starting at timeSliceStart
          //and ending at timeSliceEnd; consecutive slices are interval apart.
          for (int k = 0; k < numSlices; k++) {
            AvroDensityPlotSlice.Builder slice = AvroDensityPlotSlice.newBuilder();
            AvroHistogram.Builder stringHistoBuilder = AvroHistogram.newBuilder();
            stringHistoBuilder.setDisplayName("This is a perfect STRING histogram");
            stringHistoBuilder.setAttributeName(type.toString());
            stringHistoBuilder.setType(AvroHistogramType.STRING);
            stringHistoBuilder.setBins(Lists.<AvroHistogramBin>newArrayList());

            for (int i = 0; i < 10; i++) {
              AvroHistogramBin.Builder binBuilder = AvroHistogramBin.newBuilder();
              binBuilder.setValue(Math.abs(random.nextInt() % 1000));
              binBuilder.setLabel("The Beast #" + i);
              binBuilder.setFilterExpression("user = \"the beast\"");
              stringHistoBuilder.getBins().add(binBuilder.build());
            }

            AvroHistogramBin.Builder binBuilder = AvroHistogramBin.newBuilder();
            binBuilder.setValue(Math.abs(random.nextInt() % 1000));
            binBuilder.setLabel("");
            binBuilder.setFilterExpression("user = \"\"");
            stringHistoBuilder.getBins().add(binBuilder.build());
            slice.setHistogram(stringHistoBuilder.build());
            slice.setStartTime(timeSliceStart);
            slice.setEndTime(timeSliceEnd);
            // Slide the window: the next slice starts where this one ended and is interval long.
            timeSliceStart = timeSliceEnd;
            timeSliceEnd += interval;

            densityPlotBuilder.getSlices().add(slice.build());
          }
          densityPlotList.add(densityPlotBuilder.build());
        }
      } else if (type.equals(AvroFilterType.BOOLEAN)) {
        // BOOLEAN density plots are not produced for TSQUERY
        if (!histogramType.equals(HistogramType.TSQUERY)) {
          //Each slice has a histogram for the time range starting at timeSliceStart
          //and ending at timeSliceEnd; consecutive slices are interval apart.
          for (int k = 0; k < numSlices; k++) {
            AvroDensityPlotSlice.Builder slice = AvroDensityPlotSlice.newBuilder();
            AvroHistogram.Builder booleanHistoBuilder = AvroHistogram.newBuilder();
            booleanHistoBuilder.setDisplayName("This a perfect BOOLEAN histogram");
            booleanHistoBuilder.setAttributeName(type.toString());
            booleanHistoBuilder.setType(AvroHistogramType.BOOLEAN);

            AvroHistogramBin.Builder trueBin = AvroHistogramBin.newBuilder();
            trueBin.setValue(Math.abs(random.nextInt() % 1000));
            trueBin.setLabel("True");
            trueBin.setFilterExpression("itIsPerfect = true");

            AvroHistogramBin.Builder falseBin = AvroHistogramBin.newBuilder();
            falseBin.setValue(Math.abs(random.nextInt() % 1000));
            falseBin.setLabel("False");
            falseBin.setFilterExpression("itIsPerfect = false");

            booleanHistoBuilder.setBins(ImmutableList.of(trueBin.build(), falseBin.build()));
            slice.setHistogram(booleanHistoBuilder.build());
            slice.setStartTime(timeSliceStart);
            slice.setEndTime(timeSliceEnd);
            timeSliceStart = timeSliceEnd;
            timeSliceEnd += interval;

            densityPlotBuilder.getSlices().add(slice.build());
          }
          densityPlotList.add(densityPlotBuilder.build());
        }
      } else { // NUMERIC
        //Each slice has a histogram for the time range starting at timeSliceStart
        //and ending at timeSliceEnd; consecutive slices are interval apart.
        for (int k = 0; k < numSlices; k++) {
          AvroDensityPlotSlice.Builder slice = AvroDensityPlotSlice.newBuilder();
          AvroHistogram.Builder numericHistoBuilder = AvroHistogram.newBuilder();
          numericHistoBuilder.setDisplayName("This is a perfect " + type.toString() + " histogram");
          numericHistoBuilder.setAttributeName(type.toString());
          numericHistoBuilder.setType(AvroHistogramType.NUMERIC);
          numericHistoBuilder.setBins(Lists.<AvroHistogramBin>newArrayList());
          numericHistoBuilder.setGroupingUnits(Units.newBuilder().setNumerators(
              Lists.newArrayList(type.toString())).setDenominators(Collections.<String>emptyList()).build());
          numericHistoBuilder.setBinScale(type.equals(AvroFilterType.BYTES) ? "EXPONENTIAL" : "LINEAR");
          // Numeric slice bins reuse the edges and filters of the standalone histograms, but no
          // SummaryStatistics are gathered here.
          for (int i = 0; i < 12; i++) {
            AvroHistogramBin.Builder binBuilder = AvroHistogramBin.newBuilder();
            Double start = null;
            Double end = null;
            if (type.equals(AvroFilterType.BYTES)) {
              start = getExponentialValue(i);
              end = getExponentialValue(i + 1);

            } else {
              start = getLinearValue(i);
              end = getLinearValue(i + 1);
            }
            binBuilder.setStartPointInclusive(start);
            binBuilder.setEndPointExclusive(end);
            binBuilder.setValue(Math.abs(random.nextInt() % 1000));

            if (i == 0 || i == 11) {
              if (i == 11) {
                binBuilder.setFilterExpression("perfect >= " + start);
              } else {
                binBuilder.setFilterExpression("perfect < " + end);
              }
            } else {
              binBuilder.setFilterExpression("perfect >= " + start
                  + " and perfect < " + end);
            }
            numericHistoBuilder.getBins().add(binBuilder.build());
          }
          slice.setHistogram(numericHistoBuilder.build());
          slice.setStartTime(timeSliceStart);
          slice.setEndTime(timeSliceEnd);
          timeSliceStart = timeSliceEnd;
          timeSliceEnd += interval;

          densityPlotBuilder.getSlices().add(slice.build());
        }
        densityPlotList.add(densityPlotBuilder.build());
      }
   }

   // For WORK, the empty STRING histogram is repeated in each slice, using the same window
   // sequence as the typed plots.
   if (histogramType.equals(HistogramType.WORK)) { // add an empty density plot for Work
     long timeSliceStart = startTime;
     long timeSliceEnd = timeSliceStart + interval;

     AvroDensityPlot.Builder densityPlotBuilder = AvroDensityPlot.newBuilder();
     densityPlotBuilder.setSlices(Lists.<AvroDensityPlotSlice>newArrayList());

     for (int k = 0; k < numSlices; k++) {
       AvroDensityPlotSlice.Builder slice = AvroDensityPlotSlice.newBuilder();
       AvroHistogram.Builder emptyHisto = AvroHistogram.newBuilder();
       emptyHisto.setDisplayName("Empty Histogram");
       emptyHisto.setAttributeName("Empty Histogram");
       emptyHisto.setType(AvroHistogramType.STRING);
       emptyHisto.setBins(Lists.<AvroHistogramBin>newArrayList());
       slice.setHistogram(emptyHisto.build());
       slice.setStartTime(timeSliceStart);
       slice.setEndTime(timeSliceEnd);
       timeSliceStart = timeSliceEnd;
       timeSliceEnd += interval;

       densityPlotBuilder.getSlices().add(slice.build());
     }
     densityPlotList.add(densityPlotBuilder.build());
   }
   return densityPlotList;
  }
  /**
   * Linear edge: index 0 gives 0.0 and index 12 gives 120.0.
   */
  private static double getLinearValue(int index) {
    return index * 10;
  }

  /**
   * Exponential edge: index 0 gives 1.0 and index 12 gives 1.0E12, so BYTES bin 0 starts at 1, not
   * 0.
   */
  private static double getExponentialValue(int index) {
    return Math.pow(10, index);
  }
}
