/*
 * Common contract for reports and tenants: read their metric and histogram lists and append one
 * entry to either.
 */
package com.wellerix.server.web.reports;

import com.wellerix.cmon.firehose.nozzle.AvroHistogram;

import java.util.List;

public interface UtilizationReportBase {
  List<TimeSeriesStatsWrapper> getMetrics();

  List<AvroHistogram> getHistograms();

  void addMetric(TimeSeriesStatsWrapper metric);

  void addHistogram(AvroHistogram histogram);
}
