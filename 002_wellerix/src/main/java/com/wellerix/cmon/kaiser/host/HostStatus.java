package com.wellerix.cmon.kaiser.host;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractSubjectStatus;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.SubjectStatusLayout;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/** The status of a host, with the results of the host health tests. */
public class HostStatus extends AbstractSubjectStatus {

  /** A host of which nothing is known. */
  public static final HostStatus NO_STATUS =
      new HostStatus(-1, USABLE_BITS, ImmutableMap.<MetricEnum, Double>of());

  public HostStatus(long subjectVersion, int usableBits, Map<MetricEnum, Double> metrics) {
    super(SubjectStatusLayout.forSubject(HealthTestSubject.SubjectType.HOST.toString(),
        subjectVersion), usableBits, metrics);
  }
}
