/*
 * Checks how subject status is packed into status metrics and read back from them.
 * SubjectStatusLayout fixes a header and a field of fixed width for each health test, spread over
 * as many metrics as the bits need. SubjectStatusFactory and ClusterStatus decode metric values
 * through this layout.
 */
package com.wellerix.cmon.kaiser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmon.MetricEnum;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;

import org.junit.Test;

public class SubjectStatusTest {

  @Test
  public void testReadStatusFromMetrics() {
    int usable = AbstractSubjectStatus.USABLE_BITS;
    SubjectStatusLayout layout = SubjectStatusLayout.forSubject("HDFS-DATANODE", -1);
    List<HealthTestDescriptor> tests = layout.getTests();
    // The layout needs more than one metric, so the last test lies in the second one.
    assertTrue(layout.getRequiredBits() > usable);
    // This is the last test's offset within the second metric: its overall bit position (the
    // header plus one field for each earlier test) less the bits the first metric holds.
    int last = SubjectStatusLayout.HEADER_BITS
        + (tests.size() - 1) * SubjectStatusLayout.BITS_PER_TEST - usable;
    // Config stale, effective maintenance mode, commission state DECOMMISSIONED (ordinal 2 + 1);
    // the first test YELLOW (3); the last test RED (4) and suppressed.
    long first = 1L | 4L | (3L << 3) | (3L << SubjectStatusLayout.HEADER_BITS);
    // Both values pass through double, so the set bits must lie where a double still holds the
    // long exactly.
    long second = (4L | 8L) << last;
    SubjectStatus status = SubjectStatusFactory.createFromMetricMap("HDFS-DATANODE", -1, usable,
        ImmutableMap.of(MetricEnum.SUBJECT_STATUS_1, (double) first,
            MetricEnum.SUBJECT_STATUS_2, (double) second));

    assertTrue(status.isConfigStale());
    // Effective maintenance mode is set without actual maintenance mode, and the two flags read
    // back separately.
    assertFalse(status.inActualMaintenanceMode());
    assertTrue(status.inEffectiveMaintenanceMode());
    assertEquals(CommissionState.DECOMMISSIONED, status.getCommissionState());
    List<HealthTestSummary> summaries = status.getHealthCheckSummaries();
    assertEquals(tests.size(), summaries.size());
    assertEquals(HealthTestResult.Summary.YELLOW, summaries.get(0).getTestSummary());
    assertFalse(summaries.get(0).isSuppressed());
    HealthTestSummary lastSummary = status.getHealthCheckSummary(tests.get(tests.size() - 1));
    assertEquals(HealthTestResult.Summary.RED, lastSummary.getTestSummary());
    assertTrue(lastSummary.isSuppressed());
    // The second test's field has no bits set, and it reads as not available.
    assertEquals(HealthTestResult.Summary.NOT_AVAIL, summaries.get(1).getTestSummary());

    // Nothing known: every test not available, commission state unknown.
    SubjectStatus none = SubjectStatusFactory.createNoStatus("HDFS-DATANODE", -1, usable);
    assertEquals(CommissionState.UNKNOWN, none.getCommissionState());
    assertEquals(HealthTestResult.Summary.NOT_AVAIL,
        none.getHealthCheckSummaries().get(0).getTestSummary());
  }

  @Test
  public void testStatusMetricsLists() {
    // The cluster's required bits fit in one metric, so the list holds only the first metric.
    assertEquals(ImmutableList.of(MetricEnum.SUBJECT_STATUS_1),
        SubjectStatusLayout.buildStatusMetricsList(MetricEnum.SUBJECT_STATUS_1,
            AbstractSubjectStatus.USABLE_BITS, ClusterStatus.getRequiredBits()));
    // A layout needing one bit more than the 53 usable bits spills into a second metric.
    assertEquals(ImmutableList.of(MetricEnum.SUBJECT_STATUS_1, MetricEnum.SUBJECT_STATUS_2),
        SubjectStatusLayout.buildStatusMetricsList(MetricEnum.SUBJECT_STATUS_1, 53, 54));
    // A cluster in maintenance mode.
    assertTrue(ClusterStatus.create(53, ImmutableMap.of(MetricEnum.SUBJECT_STATUS_1, 2.0))
        .inActualMaintenanceMode());
    assertFalse(ClusterStatus.NO_STATUS.inActualMaintenanceMode());
  }
}
