/*
 * Checks how ThresholdParamSpecHelper.humanizeDualThresholdWithUnit renders a pair of warning and
 * critical thresholds in the unit of a given param spec, with and without rounding. In the
 * expected strings, -1 renders as Any and -2 as Never, a spec with no unit prints bare numbers,
 * and byte sizes print in GiB.
 */
package com.wellerix.cmf.service.config;

import static org.junit.Assert.assertEquals;

import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.DualThreshold;

import org.junit.Test;

public class ThresholdParamSpecHelperTest {

  private static final boolean WITH_ROUNDING = true;
  private static final boolean WITHOUT_ROUNDING = false;

  /**
   * Only the spec's unit is passed on to the helper. Both CRITICAL_MORE and CRITICAL_LESS cases
   * expect Warning to be printed first, then Critical.
   */
  private void testAndAssert(String expected, DualThreshold dualThreshold, ParamSpec<?> paramSpec,
      boolean withRounding) {
    final String actual = ThresholdParamSpecHelper.humanizeDualThresholdWithUnit(dualThreshold,
        paramSpec.getUnit(), withRounding);
    assertEquals(expected, actual);
  }

  @Test
  public void testThresholdNoUnit() {
    testAndAssert("Warning: 5.0, Critical: 10.0",
        new DualThreshold(5.0d, 10.0d, DualThreshold.Relation.CRITICAL_MORE),
        MonitoringParams.DATANODE_VOLUME_FAILURES_THRESHOLDS,
        WITHOUT_ROUNDING);
  }

  @Test
  public void testThresholdAbs() {
    // Without rounding, 10 and 5 times 1024^3 bytes print as the whole numbers "10 GiB" and "5
    // GiB".
    testAndAssert("Warning: 10 GiB, Critical: 5 GiB",
        new DualThreshold(1024d*1024*1024*10, 1024d*1024*1024*5, DualThreshold.Relation.CRITICAL_LESS),
        MonitoringParams.createLogDirectoryFreeSpaceAbsoluteThresholds(MonitoringTypes.DATANODE_SUBJECT_TYPE),
        WITHOUT_ROUNDING);
  }

  @Test
  public void testThresholdPct() {
    testAndAssert("Warning: 20.0 %, Critical: 10.0 %",
        new DualThreshold(20.0d, 10.0d, DualThreshold.Relation.CRITICAL_LESS),
        MonitoringParams.createLogDirectoryFreeSpacePercentageThresholds(
            MonitoringTypes.DATANODE_SUBJECT_TYPE),
        WITHOUT_ROUNDING);
  }

  @Test
  public void testAnyAndNever() {
    testAndAssert("Warning: Any, Critical: Never",
        new DualThreshold(-1.0d, -2.0d, DualThreshold.Relation.CRITICAL_MORE),
        MonitoringParams.DATANODE_VOLUME_FAILURES_THRESHOLDS,
        WITHOUT_ROUNDING);
  }

  @Test
  public void testAnyAndAny() {
    testAndAssert("Warning: Any, Critical: Any",
        new DualThreshold(-1.0d, -1.0d, DualThreshold.Relation.CRITICAL_LESS),
        MonitoringParams.createLogDirectoryFreeSpaceAbsoluteThresholds(
            MonitoringTypes.DATANODE_SUBJECT_TYPE),
        WITHOUT_ROUNDING);
  }

  @Test
  public void testNeverAndNever() {
    testAndAssert("Warning: Never, Critical: Never",
        new DualThreshold(-2.0d, -2.0d, DualThreshold.Relation.CRITICAL_LESS),
        MonitoringParams.createLogDirectoryFreeSpacePercentageThresholds(
            MonitoringTypes.DATANODE_SUBJECT_TYPE),
        WITHOUT_ROUNDING);
  }

  @Test
  public void testThresholdRounding() {
    // 1.0747904E10 bytes is 10.009765625 GiB (10 GiB plus 10 MiB), which rounding shows as 10.0
    // GiB. The exact 5 GiB also gains ".0" under rounding, unlike the unrounded test above.
    testAndAssert("Warning: 10.0 GiB, Critical: 5.0 GiB",
        new DualThreshold(1.0747904E10d, 1024d*1024*1024*5,
                          DualThreshold.Relation.CRITICAL_LESS),
        MonitoringParams.createLogDirectoryFreeSpaceAbsoluteThresholds(
            MonitoringTypes.DATANODE_SUBJECT_TYPE),
        WITH_ROUNDING);
  }

  @Test
  public void testThresholdPctRounding() {
    // Even with rounding on, 20.001 and 10.001 percent keep all three decimals, so rounding here
    // does not cut the value to one decimal place.
    testAndAssert("Warning: 20.001 %, Critical: 10.001 %",
        new DualThreshold(20.001d, 10.001d, DualThreshold.Relation.CRITICAL_LESS),
        MonitoringParams.createLogDirectoryFreeSpacePercentageThresholds(
            MonitoringTypes.DATANODE_SUBJECT_TYPE),
        WITH_ROUNDING);
  }
}
