/*
 * Represents a single named metric, the leaf of a metric tree. It is built either from a raw name,
 * to be resolved later through updateFromMetricInfoSource, or directly from a known MetricInfo.
 * Until metricInfo is set, the atom reports its name as unknown, contributes empty schema metrics
 * and has empty units. Once resolved, it asks for contextual points of that one MetricInfo and
 * takes its units from that MetricInfo.
 */
package com.wellerix.cmf.tsquery;

import com.wellerix.cmon.MetricInfo;
import com.wellerix.enterprise.HumanizeBase;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

/**
 * Metric Atom.
 */
public class MetricAtom extends Metric {

  /**
   * Null when the atom was built from a MetricInfo; toString then uses the MetricInfo's read-path
   * name instead.
   */
  private final String metricName;

  /**
   * Parses a metric atom and creates one.
   * 
   * @param name The name of the {@link MetricAtom}
   */
  public MetricAtom(String name) {
    Preconditions.checkNotNull(name);
    expression = name;
    children = EMPTY_CHILDREN;
    operations = EMPTY_OPERATIONS;
    metricName = name;
  }

  /**
   * Creates a MetricAtom from an already known MetricInfo.
   * 
   * @param metricInfo The MetricInfo for this MetricAtom
   */
  public MetricAtom(MetricInfo metricInfo) {
    Preconditions.checkNotNull(metricInfo);
    this.metricInfo = metricInfo;
    expression = metricInfo.getNameForUserFacingReadPath();
    children = EMPTY_CHILDREN;
    operations = EMPTY_OPERATIONS;
    metricName = null;
  }

  @Override
  public MetricType getType() {
    return MetricType.ATOM;
  }

  @Override
  public ImmutableList<String> calculateUnknownMetrics(int recursionLimit) {
    if (metricInfo == null) {
      // An atom without MetricInfo can only come from the name constructor, so the name reported
      // here is non-null.
      Preconditions.checkNotNull(metricName);
      return ImmutableList.of(metricName);
    }
    return EMPTY_UNKNOWN_METRICS;
  }

  @Override
  public TsquerySchemaMetrics calculateSchemaMetrics(int recursionLimit) {
    if (metricInfo == null) {
      return EMPTY_SCHEMA_METRICS;
    }
    return new TsquerySchemaMetrics(ImmutableSet.of(metricInfo),
        DataPointsNeeded.CONTEXTUAL);
  }

  @Override
  public Units calculateUnits(int recursionLimit) {
    if (metricInfo == null) {
      // A fresh Units is not the UNKNOWN_UNITS instance, so fromChildUnits treats it as having no
      // units rather than making the whole expression unknown.
      return new Units();
    } else if (metricInfo.isCounter()) {
      // Counters are expressed per second, so a counter with its own denominator would end up with
      // two. For example, a counter in bytes gets bytes over seconds.
      Preconditions.checkState(metricInfo.getDenominator() == null);
      return Units.fromNumeratorAndDenominator(metricInfo.getNumerator(),
          "seconds");
    } else {
      return Units.fromNumeratorAndDenominator(metricInfo.getNumerator(),
          metricInfo.getDenominator());
    }
  }

  @Override
  public boolean calculateRequiresPadding(int recursionLimit) {
    return false;
  }

  @Override
  public DataType getReturnType() {
    return DataType.STREAM;
  }

  @Override
  public String toString() {
    if (metricInfo != null) {
      return metricInfo.getNameForUserFacingReadPath();
    } else {
      return metricName;
    }
  }

  @Override
  public StringBuilder getStringBuilder() {
    return new StringBuilder(toString());
  }

  @Override
  public String getDisplayName() {
    if (metricInfo == null) {
      return toString();
    }
    HumanizeBase.PreTranslatedResultAndArgs name = metricInfo
        .getNameI18NDetails();
    // If the name key or any argument key lacks a translation, the plain expression is shown
    // instead.
    if (!Translator.present(name.key)) {
      return toString();
    }
    if (name.argKeys != null) {
      for (int i = 0; i < name.argKeys.length; i++) {
        if (!Translator.present(name.argKeys[i])) {
          return toString();
        }
      }
    }
    return Translator.t(name);
  }

  @Override
  public void updateFromMetricInfoSource(MetricInfo.MetricInfoSource source,
      int recursionLimit) {
    // Overwrites metricInfo with the lookup result, which every later calculate call reads.
    metricInfo = source.getMetricInfoByNameForUserFacingReadPath(metricName);
  }
}
