/*
 * Holds one utilization report as a mutable bean: its configuration and reporting window,
 * report-level metrics and histograms, tenants with their tenant type, scheduler type and
 * schedules. It can also carry an optional raw time-series response and an error message. The
 * two-argument constructor derives startDate, endDate and tenantType from its inputs, while the
 * no-argument one leaves every non-list field null. Every list field starts as an empty list;
 * addMetric and addHistogram append to it, and the setters replace it outright.
 */
package com.wellerix.server.web.reports;

import com.wellerix.cmf.cdhclient.common.yarn.SchedulerType;
import com.wellerix.cmon.firehose.nozzle.AvroHistogram;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.reports.TimeRange;
import com.wellerix.reports.UtilizationReportConfig;
import com.wellerix.reports.UtilizationReportConfig.UtilizationReportTenantType;
import com.wellerix.server.web.reports.UtilizationReportsController.UtilizationReportSchedule;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import org.joda.time.Instant;

/**
 * Implements UtilizationReportBase alongside UtilizationReportTenant, so both expose and grow
 * metrics and histograms through the same four methods.
 */
public class UtilizationReport implements UtilizationReportBase {

  private SchedulerType schedulerType;
  private Instant startDate;
  private Instant endDate;
  /**
   * Initialized empty so the add methods work on a fresh instance; the setters may swap in any
   * list, including null.
   */
  private List<TimeSeriesStatsWrapper> metrics = Lists.newArrayList();
  private List<AvroHistogram> histograms = Lists.newArrayList();
  private UtilizationReportTenantType tenantType;
  private List<UtilizationReportTenant> tenants = Lists.newArrayList();
  private List<UtilizationReportSchedule> schedules = Lists.newArrayList();
  private UtilizationReportConfig configuration;
  private TimeSeriesQueryResponse rawResponse;
  private String errorMessage;

  public UtilizationReport() {}

  /**
   * Both arguments must be non-null, or Preconditions throws NullPointerException. The dates are
   * read from timeRange once, so the report keeps those instants even if timeRange later changes.
   */
  public UtilizationReport(UtilizationReportConfig configuration, TimeRange timeRange) {
    Preconditions.checkNotNull(configuration);
    Preconditions.checkNotNull(timeRange);

    this.configuration = configuration;
    this.startDate = timeRange.getStartDate();
    this.endDate = timeRange.getEndDate();
    // Copied once here, so a later setConfiguration does not update tenantType; setTenantType must
    // be called separately.
    this.tenantType = configuration.getTenantType();
  }

  public SchedulerType getSchedulerType() {
    return schedulerType;
  }

  public void setSchedulerType(SchedulerType schedulerType) {
    this.schedulerType = schedulerType;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public Instant getStartDate() {
    return startDate;
  }

  public void setStartDate(Instant startDate) {
    this.startDate = startDate;
  }

  public Instant getEndDate() {
    return endDate;
  }

  public void setEndDate(Instant endDate) {
    this.endDate = endDate;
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

  public UtilizationReportTenantType getTenantType() {
    return tenantType;
  }

  public void setTenantType(UtilizationReportTenantType tenantType) {
    this.tenantType = tenantType;
  }

  public List<UtilizationReportTenant> getTenants() {
    return tenants;
  }

  public void setTenants(List<UtilizationReportTenant> tenants) {
    this.tenants = tenants;
  }

  public List<UtilizationReportSchedule> getSchedules() {
    return schedules;
  }

  public void setSchedules(List<UtilizationReportSchedule> schedules) {
    this.schedules = schedules;
  }

  public UtilizationReportConfig getConfiguration() {
    return configuration;
  }

  public void setConfiguration(UtilizationReportConfig configuration) {
    this.configuration = configuration;
  }

  @Override
  public void addMetric(TimeSeriesStatsWrapper metric) {
    // Null is rejected with NullPointerException. The list is not checked, so a duplicate is
    // appended again.
    Preconditions.checkNotNull(metric);
    this.metrics.add(metric);
  }

  @Override
  public void addHistogram(AvroHistogram histogram) {
    Preconditions.checkNotNull(histogram);
    this.histograms.add(histogram);
  }

  /**
   * Stored as given, with no copy or validation.
   */
  public void setRawResponse(TimeSeriesQueryResponse rawResponse) {
    this.rawResponse = rawResponse;
  }

  public TimeSeriesQueryResponse getRawResponse() {
    return this.rawResponse;
  }
}
