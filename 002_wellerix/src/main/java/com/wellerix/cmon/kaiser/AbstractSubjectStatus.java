/*
 * Decodes a subject's status from a BitSet that SubjectStatusLayout.toBits builds once from the
 * status metrics. Each flag reads a single bit at a fixed position. The commission state and each
 * health-test summary are small integers read from bit ranges, with the health-test offsets taken
 * from the layout. Each health-test summary is followed by a one-bit suppressed flag.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmon.MetricEnum;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.BitSet;
import java.util.List;
import java.util.Map;

/**
 * A subject status read from its status metrics through the layout of its subject type and
 * version (see {@link SubjectStatusLayout}).
 */
public abstract class AbstractSubjectStatus implements SubjectStatus {

  /**
   * The bits that one status metric carries: a double holds every whole number below 2^53
   * exactly.
   */
  public static final int USABLE_BITS = 53;

  private final SubjectStatusLayout layout;
  private final BitSet bits;

  protected AbstractSubjectStatus(SubjectStatusLayout layout, int usableBits,
      Map<MetricEnum, Double> metrics) {
    this.layout = Preconditions.checkNotNull(layout);
    // The bits are decoded once here, and every later read uses this BitSet.
    this.bits = SubjectStatusLayout.toBits(usableBits, metrics);
  }

  public SubjectStatusLayout getLayout() {
    return layout;
  }

  @Override
  public boolean isConfigStale() {
    return bits.get(SubjectStatusLayout.CONFIG_STALE_BIT);
  }

  @Override
  public boolean inActualMaintenanceMode() {
    return bits.get(SubjectStatusLayout.ACTUAL_MAINTENANCE_BIT);
  }

  @Override
  public boolean inEffectiveMaintenanceMode() {
    return bits.get(SubjectStatusLayout.EFFECTIVE_MAINTENANCE_BIT);
  }

  @Override
  public CommissionState getCommissionState() {
    int v = readInt(SubjectStatusLayout.COMMISSION_STATE_OFFSET,
        SubjectStatusLayout.COMMISSION_STATE_BITS);
    CommissionState[] states = CommissionState.values();
    // A stored value v maps to states[v - 1]; for example, 2 gives the second constant. A value of
    // 0, or one above the number of constants, gives UNKNOWN.
    return v >= 1 && v <= states.length ? states[v - 1] : CommissionState.UNKNOWN;
  }

  @Override
  public List<HealthTestSummary> getHealthCheckSummaries() {
    ImmutableList.Builder<HealthTestSummary> b = ImmutableList.builder();
    for (HealthTestDescriptor d : layout.getTests()) {
      b.add(getHealthCheckSummary(d));
    }
    return b.build();
  }

  @Override
  public HealthTestSummary getHealthCheckSummary(HealthTestDescriptor descriptor) {
    Preconditions.checkNotNull(descriptor);
    int offset = layout.getOffset(descriptor);
    // A test that is absent from the layout reports NOT_AVAIL and is never marked suppressed.
    if (offset < 0) {
      return new HealthTestSummary(descriptor, HealthTestResult.Summary.NOT_AVAIL, false);
    }
    HealthTestResult.Summary summary = HealthTestResult.Summary.safeFromInt(
        readInt(offset, SubjectStatusLayout.SUMMARY_BITS));
    // The suppressed flag is the bit just past the summary bits.
    boolean suppressed = bits.get(offset + SubjectStatusLayout.SUMMARY_BITS);
    return new HealthTestSummary(descriptor,
        summary == null ? HealthTestResult.Summary.NOT_AVAIL : summary, suppressed);
  }

  private int readInt(int offset, int width) {
    int v = 0;
    for (int i = 0; i < width; i++) {
      if (bits.get(offset + i)) {
        // Bit i adds 2^i, least significant bit first. For example, set bits at offset and
        // offset+2 give 1 + 4 = 5.
        v |= 1 << i;
      }
    }
    return v;
  }
}
