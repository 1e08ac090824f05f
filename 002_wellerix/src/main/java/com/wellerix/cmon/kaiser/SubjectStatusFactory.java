package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.host.HostStatus;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/** Makes the subject status of a subject of a type and version from its status metrics. */
public class SubjectStatusFactory {

  private SubjectStatusFactory() {
  }

  /** The status of a subject of which nothing is known: each of its tests not available. */
  public static SubjectStatus createNoStatus(String subjectType, long subjectVersion,
      int usableBits) {
    return createFromMetricMap(subjectType, subjectVersion, usableBits,
        ImmutableMap.<MetricEnum, Double>of());
  }

  /** As {@link #createNoStatus(String, long, int)}, for the major version of the release. */
  public static SubjectStatus createNoStatus(String subjectType, Release subjectVersion,
      int usableBits) {
    return createNoStatus(subjectType, majorVersion(subjectVersion), usableBits);
  }

  public static SubjectStatus createFromMetricMap(String subjectType, Release subjectVersion,
      int usableBits, Map<MetricEnum, Double> metrics) {
    return createFromMetricMap(subjectType, majorVersion(subjectVersion), usableBits, metrics);
  }

  /** The major version of the release; -1, every version, for none. */
  private static long majorVersion(Release release) {
    return release == null ? -1 : release.major();
  }

  public static SubjectStatus createFromMetricMap(String subjectType, long subjectVersion,
      int usableBits, Map<MetricEnum, Double> metrics) {
    if (HealthTestSubject.SubjectType.HOST.toString().equals(subjectType)) {
      return new HostStatus(subjectVersion, usableBits, metrics);
    }
    return new LayoutSubjectStatus(
        SubjectStatusLayout.forSubject(subjectType, subjectVersion), usableBits, metrics);
  }

  /** The status of a service, role or nameservice. */
  private static class LayoutSubjectStatus extends AbstractSubjectStatus {
    LayoutSubjectStatus(SubjectStatusLayout layout, int usableBits,
        Map<MetricEnum, Double> metrics) {
      super(layout, usableBits, metrics);
    }
  }
}
