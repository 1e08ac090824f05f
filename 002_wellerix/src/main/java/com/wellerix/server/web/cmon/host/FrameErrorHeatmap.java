/*
 * Describes a host heatmap of received frame errors, where each host's cell holds the change in
 * the FRAME_RECEIVE_NETWORK_INTERFACE_SUM counter, shown as a whole count. The constructor reads a
 * window length in minutes from the hosts configuration once. That window is used twice: it is put
 * into the chart title, and it moves the data lookup start back by that much. The other methods
 * return fixed settings: a host subject type, zero decimals, no percentage and no attributes.
 */
package com.wellerix.server.web.cmon.host;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2ResponseElement;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.server.web.cmon.AbstractHeatmapDescriptor;
import com.wellerix.server.web.cmon.HeatmapDescriptor;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * Heatmap renderer for host receive frame errors.
 */
public class FrameErrorHeatmap implements HeatmapDescriptor{
  /**
   * getMetrics returns this set, and getValue reads the same single metric, so both must name it.
   */
  private final ImmutableSet<MetricEnum> metrics =
    ImmutableSet.of(MetricEnum.FRAME_RECEIVE_NETWORK_INTERFACE_SUM);

  // the time window to check for frame errors
  private final Duration window;
  private final String chartTitle;

  public FrameErrorHeatmap(CmfEntityManager cmfEM) {
    // The configuration is read through the entity manager, so it must already be open; otherwise
    // checkState throws IllegalStateException.
    Preconditions.checkState(cmfEM.isOpen());

    // the window comes from the hosts configuration, falling back to the default
    DbConfig config = cmfEM.getHostsConfigProvider()
        .getConfigContainerConfig(
            MonitoringParams.HOST_NETWORK_FRAME_ERRORS_WINDOW.getTemplateName());
    // The parameter's default is used only when the hosts configuration has no entry for this
    // template name.
    long minutes = MonitoringParams.HOST_NETWORK_FRAME_ERRORS_WINDOW.getDefaultValueNoVersion().longValue();

    if (config != null) {
      minutes = Long.valueOf(config.getValueCoercingNull());
    }

    // The window is fixed when the object is built; for example, a configured 30 gives a 30-minute
    // Duration, and later configuration changes do not reach this instance.
    window = Duration.standardMinutes(minutes);
    // The same minute count goes into the localized title, so the title always matches the lookup
    // window.
    this.chartTitle = I18n.t("message.heatmap.host.frame.errors.with.duration", minutes);
  }

  @Override
  public String getChartTitle() {
    return this.chartTitle;
  }

  @Override
  public String getScale() {
    return "(1)|( frame errors)";
  }

  @Override
  public String getValueAsString(Double value) {
    // NaN is returned as the text "NaN", because intValue would turn it into 0.
    if (value.isNaN()) {
      return value.toString();
    }
    // Only exactly 1.0 takes the singular; 2.7 prints "2 frame errors" because intValue truncates.
    if (value == 1.0) {
      return String.format("1 frame error");
    }
    return String.format("%d frame errors", value.intValue());
  }

  /**
   * Get the metrics this heatmap uses.
   */
  @Override
  public Set<MetricEnum> getMetrics() {
    return this.metrics;
  }

  @Override
  public double getValue(AvroTimeSeries2ResponseElement metricData) {
    // The value is the change in the counter, taken by getChangeInMetricCounter, and not its raw
    // total.
    return AbstractHeatmapDescriptor.getChangeInMetricCounter(metricData, MetricEnum.FRAME_RECEIVE_NETWORK_INTERFACE_SUM);
  }

  @Override
  public String getChartId() {
    return "host_frame_errors_heatmap_id";
  }

  @Override
  public int getNumDecimals() {
    return 0;
  }

  @Override
  public String getSubjectType() {
    return HealthTestSubject.SubjectType.HOST.toString();
  }

  @Override
  public boolean isPercentage() {
    return false;
  }

  @Override
  public Instant getDataLookupStartInstant(Instant startTime) {
    // For example, a start of 12:00 with a 15-minute window looks up data from 11:45.
    return startTime.minus(this.window);
  }

  @Override
  public ImmutableMap<String, String> getAttributeDescriptions() {
    return NO_ATTRIBUTES;
  }

  @Override
  public ImmutableMap<String, String> getAttributes(
      AvroTimeSeries2ResponseElement metricData) {
    return NO_ATTRIBUTES;
  }

}
