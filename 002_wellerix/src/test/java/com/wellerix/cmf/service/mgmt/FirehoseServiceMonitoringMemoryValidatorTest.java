/*
 * Runs the service-monitor heap and non-Java memory validators against a one-host cluster with one
 * extra service. That service is HDFS for the low group, or the first type listed in the high
 * group. Each test reads the entry for key 0 from the matching group's table and builds the
 * cluster. It then expects CHECK at that amount and WARNING one unit below.
 */
package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.Validation;
import com.google.common.collect.Lists;

import org.junit.Test;

public class FirehoseServiceMonitoringMemoryValidatorTest extends FirehoseMemoryValidatorTest {

  private static final String SMON = MgmtServiceHandler.RoleNames.SERVICEMONITOR.name();

  /**
   * The cluster is built inside each test rather than before it, because the type of the extra
   * service differs between the low-group and high-group cases.
   */
  private void setupCluster(String extraService) {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        TestUtils.createServiceString(MGMT_SERVICE_NAME, "MGMT"),
        TestUtils.createServiceString("serviceGroup1", extraService),
        TestUtils.createHostString("host1", "host1", "127.0.0.1"),
        TestUtils.createRoleString("smon", MGMT_SERVICE_NAME, "host1", SMON)));
  }

  private void createConfigHeapMemory(long value) {
    createConfigMemory(value,
        MgmtParams.FIREHOSE_SERVICE_MONITOR_HEAPSIZE.getTemplateName(),
        SMON);
  }

  private void createConfigNonJavaMemory(long value) {
    createConfigMemory(value,
        MgmtParams.FIREHOSE_SERVICE_MONITOR_NON_JAVA_MEMORY.getTemplateName(),
        SMON);
  }

  private void setupClusterForLowGroup() {
    setupCluster("HDFS");
  }

  private void setupClusterForHighGroup() {
    setupCluster(FirehoseServiceMonitoringRoleHandler.SERVICE_MONITOR_HIGH_GROUP.get(0));
  }

  private void setupHeapTest() {
    val = new FirehoseServiceMonitoringHeapRoleValidator(
        MgmtParams.FIREHOSE_SERVICE_MONITOR_HEAPSIZE);
  }

  private void setupNonJavaMemoryTest() {
    val = new FirehoseServiceMonitoringNonJavaMemoryRoleValidator(
        MgmtParams.FIREHOSE_SERVICE_MONITOR_NON_JAVA_MEMORY);
  }

  @Test
  public void testHeapLowGroup() {
    // memoryAmount must be set before executeHeapTest runs, since that method writes it, and then
    // memoryAmount - 1, as the heap config.
    memoryAmount =
        FirehoseServiceMonitoringHeapRoleValidator.NUM_HOSTS_TO_HEAP_LOW_GROUP.get(0L);
    setupClusterForLowGroup();
    executeHeapTest();
  }

  @Test
  public void testHeapHighGroup() {
    memoryAmount =
        FirehoseServiceMonitoringHeapRoleValidator.NUM_HOSTS_TO_HEAP_HIGH_GROUP.get(0L);
    setupClusterForHighGroup();
    executeHeapTest();
  }

  @Test
  public void testNonJavaMemoryLowGroup() {
    memoryAmount =
        FirehoseServiceMonitoringNonJavaMemoryRoleValidator.NUM_HOSTS_TO_NON_JAVA_MEMORY_LOW_GROUP
            .get(0L);
    setupClusterForLowGroup();
    executeNonJavaMemoryTest();
  }

  @Test
  public void testNonJavaMemoryHighGroupConfig() {
    memoryAmount =
        FirehoseServiceMonitoringNonJavaMemoryRoleValidator.NUM_HOSTS_TO_NON_JAVA_MEMORY_HIGH_GROUP
            .get(0L);
    setupClusterForHighGroup();
    executeNonJavaMemoryTest();
  }

  /**
   * Shared by both heap tests. It creates the validator, stores the threshold and expects CHECK,
   * then stores one less and expects WARNING from the same validator.
   */
  private void executeHeapTest() {
    setupHeapTest();
    createConfigHeapMemory(memoryAmount);
    validateState(val, Validation.ValidationState.CHECK, SMON);
    createConfigHeapMemory(memoryAmount - 1);
    validateState(val, Validation.ValidationState.WARNING, SMON);
  }

  private void executeNonJavaMemoryTest() {
    setupNonJavaMemoryTest();
    createConfigNonJavaMemory(memoryAmount);
    validateState(val, Validation.ValidationState.CHECK, SMON);
    createConfigNonJavaMemory(memoryAmount - 1);
    validateState(val, Validation.ValidationState.WARNING, SMON);
  }
}
