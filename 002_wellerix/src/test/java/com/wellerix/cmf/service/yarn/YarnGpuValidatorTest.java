/*
 * Exercises the YARN GPU validator on a NodeManager in a one-host CDH 6.2.0 cluster. One test
 * walks a single sequence of config changes on the YARN service, the ResourceManager and the
 * NodeManager, checking after each change whether the validator returns nothing or a
 * dominant-calculator error. The other tests keep GPU on and turn off cgroups, the Linux container
 * executor or both, expecting a prerequisite error for each disabled setting. Every validation
 * targets the NodeManager, so the validator reaches service and ResourceManager configs through
 * that role.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.test.matchers.ValidationMatchers;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

import org.hamcrest.core.Is;
import org.hamcrest.core.IsEqual;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class YarnGpuValidatorTest extends MockBaseTest {

  /**
   * Holds the service-level RESOURCE_TYPES config in the calculator test.
   */
  private DbService yarn;
  private DbRole nm;
  /**
   * Holds the scheduler class and resource calculator configs.
   */
  private DbRole rm;
  private Long clusterId;

  @Before
  public void setupClusterWithRoles() {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH6_2_0)
        .services("HDFS", "YARN")
        .hostCount(1)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .roles("yarn1", "host1", MockTestCluster.RM_RT, MockTestCluster.NM_RT, MockTestCluster.JHS_RT)
        .build();
    clusterId = cluster.getCluster().getId();

    yarn = cluster.getService("yarn1");
    nm = cluster.getRole("yarn1", "host1", MockTestCluster.NM_RT);
    rm = cluster.getRole("yarn1", "host1", MockTestCluster.RM_RT);
  }

  private String getFailedFullHostname(String hostName) {
    // Same naming as in the FPGA test: cluster id 7 and host1 give mocktestcluster7-host1.
    return "mocktestcluster" + clusterId + "-" + hostName;
  }

  @Test
  public void testDominantCalculatorValidation() {
    YarnGpuValidator validator = new YarnGpuValidator();
    createConfig(nm, YarnParams.NM_GPU_ENABLED, false);

    // no result if GPU type is not used
    Collection<Validation> results = validator.validate(shr,
        ValidationContext.of(nm));
    // With GPU disabled, nothing is reported even though cgroups and the container executor are
    // not yet configured.
    Assert.assertEquals(ImmutableList.<Validation>of(), results);

    // From here on each step builds on the configs left by the previous one, so reordering them
    // changes which result each assertion sees.
    ResourceType gpuRes = ResourceType.forGPU();
    createConfig(yarn, YarnParams.RESOURCE_TYPES, ImmutableList.of(gpuRes));
    createConfig(nm, YarnParams.NM_GPU_ENABLED, true);
    createConfig(nm, YarnParams.YARN_ENABLE_CGROUPS, true);
    createConfig(nm, YarnParams.YARN_ENABLE_LINUX_CONTAINER_EXECUTOR_ALWAYS, true);

    // result is empty if cgroups and LCE are enabled.
    results = validator.validate(shr, ValidationContext.of(nm));
    Assert.assertEquals(ImmutableList.<Validation>of(), results);

    // Selecting the CapacityScheduler without naming a calculator is what first produces the
    // error; before this line the same configs gave an empty result.
    createConfig(rm, YarnParams.RM_SCHEDULER_CLASS,
        "org.apache.hadoop.yarn.server.resourcemanager.scheduler.capacity.CapacityScheduler");

    // Verify that the calculator validation fires when resource type is GPU
    // but the calculator is not the dominant calculator
    results = validator.validate(shr, ValidationContext.of(nm));
    Assert.assertThat(results,
        ValidationMatchers.hasError("message.yarn_gpu_validator.dominantCalculatorRequired")
    );

    // resolve the error, and verify no error.
    createConfig(rm, YarnParams.RM_RESOURCE_CALCULATOR,
        "org.apache.hadoop.yarn.util.resource.DominantResourceCalculator");

    results = validator.validate(shr, ValidationContext.of(nm));
    // Setting DominantResourceCalculator on the ResourceManager clears the error and leaves an
    // empty list again.
    Assert.assertEquals(ImmutableList.<Validation>of(), results);
  }

  @Test
  public void testCgroupsValidationWithDisabledCgroups() {
    YarnGpuValidator validator = new YarnGpuValidator();
    createConfig(nm, YarnParams.NM_GPU_ENABLED, true);
    // Cgroups are off while GPU and the container executor are on, so the expected error names the
    // cgroups setting.
    createConfig(nm, YarnParams.YARN_ENABLE_CGROUPS, false);
    createConfig(nm, YarnParams.YARN_ENABLE_LINUX_CONTAINER_EXECUTOR_ALWAYS, true);

    Collection<Validation> results = validator.validate(shr,
        ValidationContext.of(nm));
    // The count is formatted into the message as a string, so it is passed through String.valueOf.
    int numberOfHostsFailed = 1;
    String hostNameFailed = getFailedFullHostname("host1");
    Assert.assertThat(results, ValidationMatchers.hasError(
        "message.yarn_gpu_validator.prerequisiteRequired",
        hostNameFailed,
        String.valueOf(numberOfHostsFailed),
        YarnParams.YARN_ENABLE_CGROUPS.getDisplayName()));
  }

  @Test
  public void testCgroupsValidationWithDisabledLCE() {
    YarnGpuValidator validator = new YarnGpuValidator();
    createConfig(nm, YarnParams.NM_GPU_ENABLED, true);
    createConfig(nm, YarnParams.YARN_ENABLE_CGROUPS, true);
    // Only the container executor setting is off here, so the expected error names that setting
    // instead.
    createConfig(nm, YarnParams.YARN_ENABLE_LINUX_CONTAINER_EXECUTOR_ALWAYS, false);

    Collection<Validation> results = validator.validate(shr,
        ValidationContext.of(nm));
    int numberOfHostsFailed = 1;
    String hostNameFailed = getFailedFullHostname("host1");
    Assert.assertThat(results, ValidationMatchers.hasError(
        "message.yarn_gpu_validator.prerequisiteRequired",
        hostNameFailed,
        String.valueOf(numberOfHostsFailed),
        YarnParams.YARN_ENABLE_LINUX_CONTAINER_EXECUTOR_ALWAYS.getDisplayName()));
  }

  @Test
  public void testCgroupsValidationWithDisabledCgroupsAndLCE() {
    YarnGpuValidator validator = new YarnGpuValidator();
    createConfig(nm, YarnParams.NM_GPU_ENABLED, true);
    createConfig(nm, YarnParams.YARN_ENABLE_CGROUPS, false);
    createConfig(nm, YarnParams.YARN_ENABLE_LINUX_CONTAINER_EXECUTOR_ALWAYS, false);

    Collection<Validation> results = validator.validate(shr,
        ValidationContext.of(nm));
    int numberOfHostsFailed = 1;
    String hostNameFailed = getFailedFullHostname("host1");
    // Each disabled prerequisite yields its own error, so with two settings off there must be
    // exactly two results before each one is matched.
    Assert.assertThat(results.size(), Is.is(IsEqual.equalTo(2)));

    Assert.assertThat(results, ValidationMatchers.hasError(
        "message.yarn_gpu_validator.prerequisiteRequired",
        hostNameFailed,
        String.valueOf(numberOfHostsFailed),
        YarnParams.YARN_ENABLE_CGROUPS.getDisplayName()));

    Assert.assertThat(results, ValidationMatchers.hasError(
        "message.yarn_gpu_validator.prerequisiteRequired",
        hostNameFailed,
        String.valueOf(numberOfHostsFailed),
        YarnParams.YARN_ENABLE_LINUX_CONTAINER_EXECUTOR_ALWAYS.getDisplayName()));
  }
}
