package com.wellerix.cmon.kaiser;

import com.wellerix.cmon.MetricEnum;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * The status of a cluster: the header of a subject status (its maintenance mode) without health
 * tests.
 */
public class ClusterStatus extends AbstractSubjectStatus {

  private static final String SUBJECT_TYPE = "cluster";

  /** A cluster of which nothing is known. */
  public static final ClusterStatus NO_STATUS =
      create(USABLE_BITS, ImmutableMap.<MetricEnum, Double>of());

  private ClusterStatus(int usableBits, Map<MetricEnum, Double> metrics) {
    super(SubjectStatusLayout.forSubject(SUBJECT_TYPE, -1), usableBits, metrics);
  }

  public static ClusterStatus create(int usableBits, Map<MetricEnum, Double> metrics) {
    return new ClusterStatus(usableBits, metrics);
  }

  /** The bits that the status of a cluster takes. */
  public static int getRequiredBits() {
    return SubjectStatusLayout.HEADER_BITS;
  }
}
