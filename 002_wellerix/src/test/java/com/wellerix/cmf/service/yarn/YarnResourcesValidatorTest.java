/*
 * Exercises YarnResourcesValidator on a one-host mock cluster with HDFS and YARN roles, checking
 * resource type definitions at service scope and NodeManager resource allocations at role scope.
 * Each test writes configs with createConfig, then runs the validator with a ValidationContext for
 * either the yarn service or the NodeManager role and inspects the returned Validation collection.
 * An empty list means the configuration passed, and errors are matched by message key and
 * display-name arguments. setupTest reassigns the shared fields before every test, so each test
 * starts from a fresh cluster.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.test.matchers.ValidationMatchers;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class YarnResourcesValidatorTest extends MockBaseTest {
  private DbService yarn;
  private DbRole nm;
  private YarnResourcesValidator validator;

  @Before
  public void setupTest() {
    // The version is the lower endpoint of RESOURCE_TYPES_SUPPORTED, so the resource parameters
    // exist at the earliest release that supports them; all YARN roles sit on host1 so the
    // NodeManager can be looked up by that host.
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(
            YarnParams.RESOURCE_TYPES_SUPPORTED.lowerEndpoint())
        .services("HDFS", "YARN")
        .hostCount(1)
            .roles("hdfs1", "host1",
                MockTestCluster.NN_RT)
            .roles("yarn1", "host1",
                MockTestCluster.RM_RT,
                MockTestCluster.NM_RT,
                MockTestCluster.JHS_RT)
            .build();
    yarn = cluster.getService("yarn1");
    nm = cluster.getRole("yarn1", "host1", MockTestCluster.NM_RT);

    // The validator is given the two parameters it cross-checks: the service-level type list and
    // the per-NodeManager allocation list.
    validator = new YarnResourcesValidator(sdp, YarnParams.RESOURCE_TYPES,
        YarnParams.NM_RESOURCE_ALLOCATIONS);
  }

  @Test
  public void testConfigLevel() {
    // Pins down where each parameter lives: the type list only on the service spec and the
    // allocations only on the NodeManager role spec, which is why later tests use service and role
    // contexts respectively.
    ConfigSpec serviceConfigSpec = shr.get(yarn).getConfigSpec();
    Assert.assertTrue(
        serviceConfigSpec.containsParam(YarnParams.RESOURCE_TYPES));
    Assert.assertFalse(
        serviceConfigSpec.containsParam(YarnParams.NM_RESOURCE_ALLOCATIONS));

    ConfigSpec nmConfigSpec = shr.getRoleHandler(nm).getConfigSpec();
    Assert.assertFalse(
        nmConfigSpec.containsParam(YarnParams.RESOURCE_TYPES));
    Assert.assertTrue(
        nmConfigSpec.containsParam(YarnParams.NM_RESOURCE_ALLOCATIONS));
  }

  @Test
  public void testValidResourceTypesAndAllocations() {
    ResourceType gpuRes = new ResourceType("gpu");
    gpuRes.min = 0L;
    gpuRes.max = 64L;
    ResourceType fpgaRes = new ResourceType("fpga");
    fpgaRes.min = 4L;
    fpgaRes.max = 128L;
    // gpu spans 0..64 and fpga spans 4..128; the allocations of 8 gpu and 4 fpga fall inside those
    // ranges, with fpga sitting exactly on its minimum.
    createConfig(yarn, YarnParams.RESOURCE_TYPES, ImmutableList.of(gpuRes, fpgaRes));
    createConfig(nm, YarnParams.NM_RESOURCE_ALLOCATIONS,
        ImmutableList.of(new NMResourceAllocation(gpuRes.name, 8L)));
    createConfig(nm, YarnParams.NM_RESOURCE_ALLOCATIONS,
        ImmutableList.of(new NMResourceAllocation(gpuRes.name, 8L),
            new NMResourceAllocation(fpgaRes.name, 4L)));

    Collection<Validation> results = validator
        .validate(shr, ValidationContext.of(yarn));
    Assert.assertEquals(ImmutableList.of(), results);

    // Both scopes must return an empty list, because assertEquals compares against an empty
    // ImmutableList rather than only checking for errors.
    results = validator.validate(shr, ValidationContext.of(nm));
    Assert.assertEquals(ImmutableList.of(), results);
  }

  @Test
  public void testDuplicateTypes() {
    createConfig(yarn, YarnParams.RESOURCE_TYPES,
        ImmutableList.of(new ResourceType("gpu"), new ResourceType("gpu")));
    Collection<Validation> results = validator
        .validate(shr, ValidationContext.of(yarn));
    Assert.assertThat(results,
        ValidationMatchers.hasError(YarnResourcesValidator.I18nKeys.MULTIPLE_ENTRIES,
            YarnParams.RESOURCE_TYPES.getDisplayName()));
    // Two entries named gpu produce exactly one MULTIPLE_ENTRIES error, which names the parameter
    // rather than reporting each repeat.
    Assert.assertEquals(1, results.size());
  }

  @Test
  public void testDuplicateAllocations() {
    ResourceType gpuRes = new ResourceType("gpu");
    createConfig(yarn, YarnParams.RESOURCE_TYPES, ImmutableList.of(gpuRes));
    // Repeating gpu with amounts 8 and 2 still counts as a duplicate, so the type name alone
    // identifies an allocation entry.
    createConfig(nm, YarnParams.NM_RESOURCE_ALLOCATIONS,
        ImmutableList.of(new NMResourceAllocation("gpu", 8L),
            new NMResourceAllocation("gpu", 2L)));
    Collection<Validation> results = validator
        .validate(shr, ValidationContext.of(nm));
    Assert.assertThat(results,
        ValidationMatchers.hasError(YarnResourcesValidator.I18nKeys.MULTIPLE_ENTRIES,
            YarnParams.NM_RESOURCE_ALLOCATIONS.getDisplayName()));
  }

  @Test
  public void testAllocationsWithDuplicateTypes() {
    // The duplicate types are reported at service scope; at role scope the allocations are still
    // checked against them, without failing on the repeated name.
    createConfig(yarn, YarnParams.RESOURCE_TYPES,
        ImmutableList.of(new ResourceType("gpu"), new ResourceType("gpu")));
    createConfig(nm, YarnParams.NM_RESOURCE_ALLOCATIONS,
        ImmutableList.of(new NMResourceAllocation("gpu", 8L)));
    Assert.assertEquals(ImmutableList.of(), validator.validate(shr, ValidationContext.of(nm)));
  }

  @Test
  public void testAllocationInvalidReference() {
    // No RESOURCE_TYPES config is written here, so gpu refers to an undefined type; BAD_REFERENCE
    // carries the missing name, then the allocation parameter's and the type parameter's display
    // names.
    createConfig(nm, YarnParams.NM_RESOURCE_ALLOCATIONS,
        ImmutableList.of(new NMResourceAllocation("gpu", 8L)));
    Collection<Validation> results = validator
        .validate(shr, ValidationContext.of(nm));
    Assert.assertThat(results,
        ValidationMatchers.hasError(YarnResourcesValidator.I18nKeys.BAD_REFERENCE,
            "gpu", YarnParams.NM_RESOURCE_ALLOCATIONS.getDisplayName(),
            YarnParams.RESOURCE_TYPES.getDisplayName()));
  }
}
