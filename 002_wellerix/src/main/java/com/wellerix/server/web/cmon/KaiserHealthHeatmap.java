/*
 * Describes a heatmap that colours each subject by its health summary. The static block builds a
 * five-entry legend, from GREEN to DISABLED, mapped to heatmap states, and the metric set to
 * query, which is KAISER_HEALTH plus the subject status metrics. The constructor uses an empty
 * status for the subject type and version to list every health test, mapping each short
 * description key to the test's unique name. For each response element, getValue reads the
 * KAISER_HEALTH number, valueAsString turns such a number back into a localized summary label, and
 * getAttributes decodes a SubjectStatus to report each test's localized result under its unique
 * name.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2ResponseElement;
import com.wellerix.cmon.kaiser.AbstractSubjectStatus;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSummary;
import com.wellerix.cmon.kaiser.SubjectStatus;
import com.wellerix.cmon.kaiser.SubjectStatusFactory;
import com.wellerix.cmon.kaiser.SubjectStatusLayout;
import com.wellerix.server.web.cmf.KaiserHealthProvider;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class KaiserHealthHeatmap extends AbstractStateHeatmapDescriptor {

  public static final ImmutableList<LegendItem> LEGEND;

  // KaiserHealth is computed from healthChecks and subjectStatus, so we want both SubjectStatus
  // metrics and the KAISER_HEALTH metric.
  private static final ImmutableSet<MetricEnum> metrics;

  static {
    // Legend order follows these calls: GREEN as Good, YELLOW as Concerning, RED as Bad, NOT_AVAIL
    // as Unknown and DISABLED as Disabled.
    ImmutableList.Builder<LegendItem> builder = ImmutableList.builder();
    add(builder, HealthTestResult.Summary.GREEN, HeatmapState.Good.getKey());
    add(builder, HealthTestResult.Summary.YELLOW, HeatmapState.Concerning.getKey());
    add(builder, HealthTestResult.Summary.RED, HeatmapState.Bad.getKey());
    add(builder, HealthTestResult.Summary.NOT_AVAIL, HeatmapState.Unknown.getKey());
    add(builder, HealthTestResult.Summary.DISABLED, HeatmapState.Disabled.getKey());
    LEGEND = builder.build();

    // A set, so a status metric that repeats KAISER_HEALTH or another status metric is kept only
    // once.
    ImmutableSet.Builder<MetricEnum> metricsBuilder = ImmutableSet.builder();
    metricsBuilder.add(MetricEnum.KAISER_HEALTH);
    metricsBuilder.addAll(SubjectStatusLayout.getStatusMetrics(AbstractSubjectStatus.USABLE_BITS));
    metrics = metricsBuilder.build();
  }

  /**
   * Each legend entry pairs the summary's resource id and its numeric value with the colour key of
   * a heatmap state.
   */
  private static void add(ImmutableList.Builder<LegendItem> builder, HealthTestResult.Summary s, String color) {
    builder.add(new LegendItem(s.getResourceIdForStatus(), s.value, color));
  }

  private final long subjectVersion;
  private final ImmutableMap<String, String> attributeDescriptions;

  public KaiserHealthHeatmap(String chartId, String chartTitleKey, String subjectType, long subjectVersion) {
    super(chartId, chartTitleKey, subjectType);
    this.subjectVersion = subjectVersion;
    // This status object is used only to list the health tests that apply to this subject type and
    // version.
    SubjectStatus noStatus = SubjectStatusFactory.createNoStatus(subjectType,
                                                                 subjectVersion,
                                                                 AbstractSubjectStatus.USABLE_BITS);
    ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
    for (HealthTestSummary s : noStatus.getHealthCheckSummaries()) {
      HealthTestDescriptor d = s.getTestDescriptor();
      // Guava's ImmutableMap.Builder fails in build() on a duplicate key, so two tests with the
      // same short description key would make construction throw.
      builder.put(d.getShortDescriptionKey(), d.getUniqueName());
    }
    this.attributeDescriptions = builder.build();
  }

  @Override
  public ImmutableList<LegendItem> getLegend() {
    return LEGEND;
  }

  @Override
  public String getValueAsString(Double value) {
    return valueAsString(value);
  }

  /**
   * The double is truncated with intValue, so 2.9 is looked up as 2. A null value fails when it is
   * unboxed.
   */
  public static String valueAsString(Double value) {
    return I18n.t(HealthTestResult.Summary.safeFromInt(value.intValue()).getResourceIdForStatus());
  }

  @Override
  public Set<MetricEnum> getMetrics() {
    return metrics;
  }

  @Override
  public double getValue(AvroTimeSeries2ResponseElement element) {
    return getDoubleFromResponseElement(element, MetricEnum.KAISER_HEALTH);
  }

  @Override
  public ImmutableMap<String, String> getAttributeDescriptions() {
    return attributeDescriptions;
  }

  @Override
  public ImmutableMap<String, String> getAttributes(AvroTimeSeries2ResponseElement element) {
    // The status is decoded with the same subject type and version used in the constructor, so its
    // test unique names match the values in attributeDescriptions.
    SubjectStatus status = KaiserHealthProvider.getStatusFromResponseElement(getSubjectType(),
                                                                             subjectVersion,
                                                                             element);
    ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();

    for (HealthTestSummary s : status.getHealthCheckSummaries()) {
      builder.put(s.getTestDescriptor().getUniqueName(), I18n.t(s.getTestSummary().getResourceId()));
    }

    return builder.build();
  }
}
