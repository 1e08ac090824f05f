/*
 * Represents one tenant in a utilization report: its name, its own metrics and histograms, and an
 * optional list of child tenants, so tenants can nest. The metric and histogram lists start empty,
 * and addMetric or addHistogram append non-null entries, throwing NullPointerException on null.
 */
package com.wellerix.server.web.reports;

import com.wellerix.cmon.firehose.nozzle.AvroHistogram;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

public class UtilizationReportTenant implements UtilizationReportBase {

  private String name;
  /**
   * Unlike the other lists this one starts null, so getTenants returns null until setTenants is
   * called.
   */
  private List<UtilizationReportTenant> subTenants;
  private List<TimeSeriesStatsWrapper> metrics = Lists.newArrayList();
  private List<AvroHistogram> histograms = Lists.newArrayList();

  public UtilizationReportTenant(String tenantName) {
    this.name = tenantName;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Exposed as getTenants/setTenants but backed by the subTenants field.
   */
  public List<UtilizationReportTenant> getTenants() {
    return subTenants;
  }

  public void setTenants(List<UtilizationReportTenant> tenants) {
    this.subTenants = tenants;
  }

  @Override
  public List<TimeSeriesStatsWrapper> getMetrics() {
    return metrics;
  }

  public void setMetrics(List<TimeSeriesStatsWrapper> metrics) {
    this.metrics = metrics;
  }

  @Override
  public List<AvroHistogram> getHistograms() {
    return histograms;
  }

  public void setHistograms(List<AvroHistogram> histograms) {
    this.histograms = histograms;
  }

  @Override
  public void addMetric(TimeSeriesStatsWrapper metric) {
    Preconditions.checkNotNull(metric);
    this.metrics.add(metric);
  }

  @Override
  public void addHistogram(AvroHistogram histogram) {
    Preconditions.checkNotNull(histogram);
    this.histograms.add(histogram);
  }
}
