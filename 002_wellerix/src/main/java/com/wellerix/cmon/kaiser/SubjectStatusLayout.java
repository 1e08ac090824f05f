package com.wellerix.cmon.kaiser;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MonitoringTypes;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

/**
 * Where the parts of a subject status lie in the status metrics (SUBJECT_STATUS_1, _2, ...).
 * The status is one row of bits; each status metric carries the next usableBits of them as a
 * non-negative whole number. The row starts with a header (config stale, actual and effective
 * maintenance mode, commission state) followed by one field per health test of the subject type
 * and version, tests ordered by unique name: the test's summary value and whether it is
 * suppressed. All bits zero is a status of which nothing is known: every test not available and
 * the commission state unknown.
 */
public class SubjectStatusLayout {

  /** The status metrics, in the order in which they carry the bits. */
  private static final ImmutableList<MetricEnum> STATUS_METRICS = ImmutableList.of(
      MetricEnum.SUBJECT_STATUS_1,
      MetricEnum.SUBJECT_STATUS_2,
      MetricEnum.SUBJECT_STATUS_3,
      MetricEnum.SUBJECT_STATUS_4);

  static final int CONFIG_STALE_BIT = 0;
  static final int ACTUAL_MAINTENANCE_BIT = 1;
  static final int EFFECTIVE_MAINTENANCE_BIT = 2;
  /** The commission state's ordinal plus one; zero when it is not known. */
  static final int COMMISSION_STATE_OFFSET = 3;
  static final int COMMISSION_STATE_BITS = 3;
  public static final int HEADER_BITS = COMMISSION_STATE_OFFSET + COMMISSION_STATE_BITS;

  /** The summary value (see {@link HealthTestResult.Summary#value}). */
  static final int SUMMARY_BITS = 3;
  /** Summary bits and the suppressed bit. */
  public static final int BITS_PER_TEST = SUMMARY_BITS + 1;

  private static final ConcurrentMap<String, SubjectStatusLayout> LAYOUTS =
      Maps.newConcurrentMap();

  private final ImmutableList<HealthTestDescriptor> tests;
  private final Map<HealthTestDescriptor, Integer> offsets;

  private SubjectStatusLayout(List<HealthTestDescriptor> tests) {
    this.tests = ImmutableList.copyOf(tests);
    Map<HealthTestDescriptor, Integer> m = Maps.newHashMap();
    int offset = HEADER_BITS;
    for (HealthTestDescriptor d : tests) {
      m.put(d, offset);
      offset += BITS_PER_TEST;
    }
    this.offsets = Collections.unmodifiableMap(m);
  }

  /**
   * The layout of subjects of the type ("HDFS", "DATANODE", "HDFS-DATANODE", "HOST") at the major
   * version; a negative version takes the tests of every version. A type that has no health tests
   * (a cluster) has the header alone.
   */
  public static SubjectStatusLayout forSubject(String subjectType, long subjectVersion) {
    String key = subjectType + "/" + subjectVersion;
    SubjectStatusLayout layout = LAYOUTS.get(key);
    if (layout == null) {
      layout = new SubjectStatusLayout(findTests(subjectType, subjectVersion));
      SubjectStatusLayout old = LAYOUTS.putIfAbsent(key, layout);
      if (old != null) {
        layout = old;
      }
    }
    return layout;
  }

  private static List<HealthTestDescriptor> findTests(String subjectTypeName,
      long subjectVersion) {
    MonitoringTypes.touch();
    SubjectType subjectType = SubjectType.fromString(subjectTypeName);
    if (subjectType == null) {
      subjectType = SubjectType.fromTypeString(subjectTypeName);
    }
    List<HealthTestDescriptor> ret = Lists.newArrayList();
    if (subjectType == null) {
      return ret;
    }
    for (HealthTestDescriptor d : AllTestDescriptorsUnsafe.getDescriptors(
        ImmutableList.of(subjectType))) {
      if (!d.getSubjectScope().equals(subjectType) || d.isAlarm()) {
        continue;
      }
      if (subjectVersion < 0
          || d.isApplicableForSubjectTypeAndVersion(subjectType, subjectVersion)) {
        ret.add(d);
      }
    }
    Collections.sort(ret, new Comparator<HealthTestDescriptor>() {
      @Override
      public int compare(HealthTestDescriptor a, HealthTestDescriptor b) {
        return a.getUniqueName().compareTo(b.getUniqueName());
      }
    });
    return ret;
  }

  public List<HealthTestDescriptor> getTests() {
    return tests;
  }

  public int getRequiredBits() {
    return HEADER_BITS + tests.size() * BITS_PER_TEST;
  }

  /** The first bit of the test's field, or -1 if the test is not in this layout. */
  int getOffset(HealthTestDescriptor descriptor) {
    Integer offset = offsets.get(descriptor);
    return offset == null ? -1 : offset;
  }

  /**
   * Every status metric that a status with usableBits bits per metric may use, first to last:
   * enough for the largest layout.
   */
  public static List<MetricEnum> getStatusMetrics(int usableBits) {
    return buildStatusMetricsList(STATUS_METRICS.get(0), usableBits,
        usableBits * STATUS_METRICS.size());
  }

  /**
   * The status metrics from the first one on that carry requiredBits bits, usableBits a metric.
   *
   * @throws IllegalArgumentException if there are not that many status metrics
   */
  public static List<MetricEnum> buildStatusMetricsList(MetricEnum first, int usableBits,
      int requiredBits) {
    Preconditions.checkArgument(usableBits > 0 && usableBits <= AbstractSubjectStatus.USABLE_BITS,
        "Bad usable bits %s", usableBits);
    int start = STATUS_METRICS.indexOf(first);
    Preconditions.checkArgument(start >= 0, "%s is no status metric", first);
    int count = (requiredBits + usableBits - 1) / usableBits;
    Preconditions.checkArgument(start + count <= STATUS_METRICS.size(),
        "%s bits don't fit in the status metrics", requiredBits);
    return STATUS_METRICS.subList(start, start + count);
  }

  /**
   * Reads the bits of a status from the values of its status metrics. A metric that is missing
   * reads as all zero; a value that is no whole number in range is refused.
   */
  public static BitSet toBits(int usableBits, Map<MetricEnum, Double> metrics) {
    Preconditions.checkNotNull(metrics);
    BitSet bits = new BitSet();
    List<MetricEnum> all = getStatusMetrics(usableBits);
    for (int i = 0; i < all.size(); i++) {
      Double value = metrics.get(all.get(i));
      if (value == null) {
        continue;
      }
      long v = value.longValue();
      Preconditions.checkArgument(v == value && v >= 0 && (v >>> usableBits) == 0,
          "Bad status metric value %s", value);
      for (int b = 0; b < usableBits; b++) {
        if ((v & (1L << b)) != 0) {
          bits.set(i * usableBits + b);
        }
      }
    }
    return bits;
  }
}
