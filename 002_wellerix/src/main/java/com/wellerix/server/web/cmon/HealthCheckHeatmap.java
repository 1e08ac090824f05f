/*
 * Colours subjects by the outcome of one health test: getValue decodes the subject's status from
 * the queried status metrics, picks the summary for the given test descriptor and returns its
 * numeric value. The legend pairs each summary value with a heatmap state so cells are coloured by
 * state, and getValueAsString maps a value back to a translated summary name.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2ResponseElement;
import com.wellerix.cmon.kaiser.AbstractSubjectStatus;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.SubjectStatus;
import com.wellerix.cmon.kaiser.SubjectStatusLayout;
import com.wellerix.server.web.cmf.KaiserHealthProvider;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class HealthCheckHeatmap extends AbstractStateHeatmapDescriptor {
  /**
   * Shared by every instance: the status metrics for the usable status bits are the same whatever
   * the test.
   */
  private static final ImmutableSet<MetricEnum> metrics;

  static {
    ImmutableSet.Builder<MetricEnum> b = ImmutableSet.builder();
    b.addAll(SubjectStatusLayout.getStatusMetrics(AbstractSubjectStatus.USABLE_BITS));
    metrics = b.build();
  }

  /**
   * Built once per instance in a fixed order: green, yellow, red, not available, disabled.
   */
  private final ImmutableList<LegendItem> legend;
  private final long subjectVersion;
  private final HealthTestDescriptor descriptor;

  public HealthCheckHeatmap(String chartId, String subjectType, long subjectVersion, HealthTestDescriptor descriptor) {
    super(chartId, descriptor.getShortDescriptionKey(), subjectType);
    this.subjectVersion = subjectVersion;
    this.descriptor = descriptor;


    ImmutableList.Builder<LegendItem> b = ImmutableList.builder();
    add(b, HealthTestResult.Summary.GREEN, HeatmapState.Good.getKey());
    add(b, HealthTestResult.Summary.YELLOW, HeatmapState.Concerning.getKey());
    add(b, HealthTestResult.Summary.RED, HeatmapState.Bad.getKey());
    add(b, HealthTestResult.Summary.NOT_AVAIL, HeatmapState.Unknown.getKey());
    add(b, HealthTestResult.Summary.DISABLED, HeatmapState.Disabled.getKey());

    this.legend = b.build();
  }

  private void add(ImmutableList.Builder<LegendItem> b, HealthTestResult.Summary s, String color) {
    // The third argument is the heatmap state key, which the LegendItem takes as the colour for
    // that summary's numeric value.
    b.add(new LegendItem(s.getResourceId(), s.value, color));
  }

  @Override
  public Set<MetricEnum> getMetrics() {
    return metrics;
  }

  @Override
  public double getValue(AvroTimeSeries2ResponseElement element) {
    // The subject version is passed along with the type so the status bits in the element are
    // decoded for that subject.
    SubjectStatus status = KaiserHealthProvider.getStatusFromResponseElement(getSubjectType(), subjectVersion, element);
    return status.getHealthCheckSummary(descriptor).getTestSummary().value;
  }

  @Override
  public ImmutableList<LegendItem> getLegend() {
    return legend;
  }

  @Override
  public String getValueAsString(Double value) {
    // The double is truncated to an int and mapped back through safeFromInt before the resource id
    // is translated.
    return I18n.t(HealthTestResult.Summary.safeFromInt(value.intValue()).getResourceId());
  }
}
