/*
 * Runs the host-monitor heap and non-Java memory validators against a one-host cluster that holds
 * a single host-monitor role. Each test stores a memory config and validates the role. A value
 * equal to the table entry for key 0 gives CHECK, one unit below it gives WARNING, and one unit
 * below the default non-Java minimum for an argument of 1 gives ERROR.
 */
package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.Validation;
import com.google.common.collect.Lists;

import org.junit.Before;
import org.junit.Test;

public class FirehoseHostMonitoringMemoryValidatorTest extends FirehoseMemoryValidatorTest {
  private static final String HMON = MgmtServiceHandler.RoleNames.HOSTMONITOR.name();

  /**
   * Runs before each test and builds the cluster through the CLI. The config writes and the role
   * lookup in the parent class both depend on it.
   */
  @Before
  public void setupCluster() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        TestUtils.createServiceString(MGMT_SERVICE_NAME, "MGMT"),
        TestUtils.createHostString("host1", "host1", "127.0.0.1"),
        TestUtils.createRoleString("hmon", MGMT_SERVICE_NAME, "host1", HMON)));
  }

  private void createConfigNonJavaMemory(long value) {
    createConfigMemory(value, MgmtParams.FIREHOSE_HOST_MONITOR_NON_JAVA_MEMORY.getTemplateName(),
        HMON);
  }

  private void createConfigHeapMemory(long value) {
    createConfigMemory(value, MgmtParams.FIREHOSE_HOST_MONITOR_HEAPSIZE.getTemplateName(),
        HMON);
  }

  @Test
  public void testNonJavaMemory() {
    memoryAmount =
        FirehoseHostMonitoringNonJavaMemoryRoleValidator.NUM_HOSTS_TO_NON_JAVA_MEMORY.get(0L);
    createConfigNonJavaMemory(memoryAmount);
    val =
        new FirehoseHostMonitoringNonJavaMemoryRoleValidator(
            MgmtParams.FIREHOSE_HOST_MONITOR_NON_JAVA_MEMORY);
    validateState(val, Validation.ValidationState.CHECK, HMON);
    // The validator is reused after the second config write, and the test expects it to see the
    // lowered value, which sits just under the threshold.
    createConfigNonJavaMemory(memoryAmount - 1);
    validateState(val, Validation.ValidationState.WARNING, HMON);
  }

  @Test
  public void testHeapMemory() {
    memoryAmount = FirehoseHostMonitoringHeapRoleValidator.NUM_HOSTS_TO_HEAP.get(0L);
    createConfigHeapMemory(memoryAmount);
    val = new FirehoseHostMonitoringHeapRoleValidator(MgmtParams.FIREHOSE_HOST_MONITOR_HEAPSIZE);
    validateState(val, Validation.ValidationState.CHECK, HMON);
    createConfigHeapMemory(memoryAmount - 1);
    validateState(val, Validation.ValidationState.WARNING, HMON);
  }

  @Test
  public void testNonJavaMinimumMemory() {
    memoryAmount = FirehoseServerRoleHandler.getDefaultNonJavaMemoryMinimum(1);
    createConfigNonJavaMemory(memoryAmount - 1);
    val =
        new FirehoseHostMonitoringNonJavaMemoryRoleValidator(
            MgmtParams.FIREHOSE_HOST_MONITOR_NON_JAVA_MEMORY);
    validateState(val, Validation.ValidationState.ERROR, HMON);
  }
}
