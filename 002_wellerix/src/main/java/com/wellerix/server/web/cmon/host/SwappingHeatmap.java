/*
 * Describes a host heatmap of memory swapping, where each host's value is the change in the
 * SWAP_OUT counter, shown as a page count. The constructor reads the swapping window in minutes
 * from the hosts configuration, falling back to the parameter's default. It stores the window for
 * getDataLookupStartInstant and puts the same minutes into the localized title. All other methods
 * return fixed settings: a host subject type, zero decimals, no percentage and no attributes.
 */
package com.wellerix.server.web.cmon.host;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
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
 * Swapping heatmap renderer.
 */
public class SwappingHeatmap implements HeatmapDescriptor {
  /**
   * getValue reads exactly this metric, so changing one needs the other changed too.
   */
  private final ImmutableSet<MetricEnum> metrics =
      ImmutableSet.of(MetricEnum.SWAP_OUT);

  // the time window to check for swapping
  private final Duration window;
  private final String chartTitle;

  public SwappingHeatmap(CmfEntityManager cmfEM) {
    // The configuration lookup below runs through the entity manager, so checkState rejects a
    // closed one with IllegalStateException.
    Preconditions.checkState(cmfEM.isOpen());

    // the window comes from the hosts configuration, falling back to the default
    DbConfigContainerConfigProvider configProvider = cmfEM.getHostsConfigProvider();
    DbConfig config =
        configProvider.getConfigContainerConfig(MonitoringParams.HOST_MEMORY_SWAPPING_WINDOW.getTemplateName());
    // This default stands only when no configuration entry is found for the template name.
    long minutes = MonitoringParams.HOST_MEMORY_SWAPPING_WINDOW.getDefaultValueNoVersion().longValue();

    if (config != null) {
      minutes = Long.valueOf(config.getValueCoercingNull());
    }

    // For example, 10 minutes gives a 10-minute window, fixed for this object's lifetime.
    this.window = Duration.standardMinutes(minutes);

    // The title repeats the minute count, so it states the same span that the lookup uses.
    this.chartTitle = I18n.t("message.heatmap.host.swapping.with.duration", minutes);
  }

  @Override
  public String getChartTitle() {
    return this.chartTitle;
  }

  @Override
  public String getScale() {
    return "(1)|( pages)";
  }

  @Override
  public String getValueAsString(Double value) {
    // NaN is returned as "NaN" before intValue can turn it into 0.
    if (value.isNaN()) {
      return value.toString();
    }
    // Exactly 1.0 is singular; 3.9 prints "3 pages" since intValue truncates.
    if (value == 1.0) {
      return String.format("1 page");
    }
    return String.format("%d pages", value.intValue());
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
    // The value is the change in the SWAP_OUT counter, taken by getChangeInMetricCounter.
    return AbstractHeatmapDescriptor.getChangeInMetricCounter(metricData, MetricEnum.SWAP_OUT);
  }

  @Override
  public String getChartId() {
    return "host_swapping_heatmap_id";
  }

  @Override
  public int getNumDecimals() {
    // Zero decimals fits the whole-number page text from getValueAsString.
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
    // For example, a start of 09:00 with a 10-minute window looks up data from 08:50.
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
