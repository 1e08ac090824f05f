/*
 * Unit tests for MapRedHeapSizeValidation. They build an in-memory YARN cluster with one gateway
 * role, store a map-task heap size in bytes and a map memory size in MB, and run the validator in
 * service, group and role contexts. createCluster must run first, because the setters write
 * configs onto the service and role it creates. Every case expects no results at service level and
 * exactly one CHECK or WARNING result at group and role level, depending on the release and the
 * two sizes.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.yarn.MR2Params;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.Iterables;

import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;

public class MapRedHeapSizeValidationTest {

  private static final Enum<?> ROLE_TYPE = YarnServiceHandler.RoleNames.GATEWAY;
  /**
   * These three param specs are passed to every validator. The setters below write the heap spec
   * in bytes and the memory spec in MB.
   */
  private final NumericParamSpec memorySize = MR2Params.MAP_MEMORY_MB;
  private final NumericParamSpec heapSize = MR2Params.CLIENT_MAPRED_MAP_TASK_MAX_HEAP;
  private final DoubleParamSpec ratio = MR2Params.MAPRED_JOB_HEAP_MEMORY_MB_RATIO;
  /**
   * createCluster sets these fields, and they are rebuilt for each test, since JUnit 4 makes a new
   * instance for every test method.
   */
  private DbService service;
  private DbRole role;
  private ValidationContext serviceContext;
  private ValidationContext groupContext;
  private ValidationContext roleContext;


  @Test
  public void testValidationPassesWhenHeapAndMemoryIsNull() {
    createCluster(CdhReleases.CDH5_5_0);
    // With zero for both sizes on CDH 5.5.0, the group and role contexts still yield a CHECK
    // rather than a warning.
    setHeapSize(0L);
    setMemorySize(0L);

    Validator v = new MapRedHeapSizeValidation(memorySize, heapSize, ratio);
    Assert.assertTrue(v.validate(null, serviceContext).isEmpty());
    assertState(Validation.ValidationState.CHECK, v.validate(null, groupContext));
    assertState(Validation.ValidationState.CHECK, v.validate(null, roleContext));
  }

  @Test
  public void testValidationPassesWhenPmemIsAdjustedFromHeap() {
    createCluster(CdhReleases.CDH5_5_0);
    // The long cast makes the product 104,857,600 a long. The inner 1024 * 1024 is int arithmetic
    // and fits.
    setHeapSize(100 * (long) (1024 * 1024)); // 100 MB
    setMemorySize(0L);

    Validator v = new MapRedHeapSizeValidation(memorySize, heapSize, ratio);
    Assert.assertTrue(v.validate(null, serviceContext).isEmpty());
    assertState(Validation.ValidationState.CHECK, v.validate(null, groupContext));
    assertState(Validation.ValidationState.CHECK, v.validate(null, roleContext));
  }

  @Test
  public void testValidationFails() {
    createCluster(CdhReleases.CDH5_5_0);
    setHeapSize(100 * (long) (1024 * 1024)); // 100 MB
    // A map memory of 100 MB against a 100 MB heap turns the group and role results into WARNING.
    setMemorySize(100L);

    Validator v = new MapRedHeapSizeValidation(memorySize, heapSize, ratio);
    Assert.assertTrue(v.validate(null, serviceContext).isEmpty());
    assertState(Validation.ValidationState.WARNING, v.validate(null, groupContext));
    assertState(Validation.ValidationState.WARNING, v.validate(null, roleContext));
  }

  @Test
  public void testValidationPassesBelowCdh550() {
    // On CDH 5.0.0, a 100 MB heap with zero memory still gives CHECK.
    createCluster(CdhReleases.CDH5_0_0);
    setHeapSize(100 * (long) (1024 * 1024)); // 100 MB
    setMemorySize(0L);

    Validator v = new MapRedHeapSizeValidation(memorySize, heapSize, ratio);
    Assert.assertTrue(v.validate(null, serviceContext).isEmpty());
    assertState(Validation.ValidationState.CHECK, v.validate(null, groupContext));
    assertState(Validation.ValidationState.CHECK, v.validate(null, roleContext));
  }

  @Test
  public void testValidationFailsBelowCdh550() {
    createCluster(CdhReleases.CDH5_0_0);
    // Casting before multiplying by 2 avoids int overflow. 1024^3 is 1,073,741,824, and doubling
    // it in int arithmetic would wrap to -2,147,483,648 instead of 2,147,483,648.
    setHeapSize(2 * (long) (1024 * 1024 * 1024)); // 2 GB
    setMemorySize(0L);

    Validator v = new MapRedHeapSizeValidation(memorySize, heapSize, ratio);
    Assert.assertTrue(v.validate(null, serviceContext).isEmpty());
    assertState(Validation.ValidationState.WARNING, v.validate(null, groupContext));
    assertState(Validation.ValidationState.WARNING, v.validate(null, roleContext));
  }

  /**
   * Builds plain model objects: a cluster at the given release, a YARN service, its gateway role
   * config group, and a role attached to both that service and that group. It then makes one
   * validation context per level.
   */
  private void createCluster(Release cdhRelease) {
    DbCluster cluster = new DbCluster("c", cdhRelease);
    service = new DbService(cluster, "foo", "YARN");
    DbRoleConfigGroup g = service.getOrCreateRoleConfigGroup(ROLE_TYPE.name());
    role = new DbRole("foo", ROLE_TYPE.name());
    role.setService(service);
    role.setRoleConfigGroup(g);
    serviceContext = ValidationContext.of(service);
    groupContext = ValidationContext.of(service, g);
    roleContext = ValidationContext.of(role);
  }

  private void setHeapSize(long heapBytes) {
    setNumericParamSpec(heapSize, heapBytes);
  }

  private void setMemorySize(long memoryMB) {
    setNumericParamSpec(memorySize, memoryMB);
  }

  /**
   * Writes the same value twice, once for the gateway group and once for the role, so the group
   * and role contexts read identical settings. Values are stored as decimal strings.
   */
  private void setNumericParamSpec(NumericParamSpec paramSpec, long size) {
    DbConfig gConfig = new DbConfig(service, service.getSingleRoleConfigGroup(ROLE_TYPE.name()),
        paramSpec.getTemplateName(), String.valueOf(size));
    service.addConfig(gConfig);
    DbConfig rConfig = new DbConfig(role, paramSpec.getTemplateName(),
        String.valueOf(size));
    service.addConfig(rConfig);
  }

  /**
   * getOnlyElement fails if the validator returned zero results or several, so this also asserts
   * that exactly one result came back.
   */
  private void assertState(Validation.ValidationState expected,
      Collection<Validation> actual) {
    Assert.assertEquals(expected,
        Iterables.getOnlyElement(actual).getState());

  }
}
