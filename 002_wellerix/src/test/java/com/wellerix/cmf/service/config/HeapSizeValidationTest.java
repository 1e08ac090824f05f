/*
 * Unit-tests HeapSizeValidation using in-memory model objects only, with no transaction, and
 * passes null in place of a handler registry. It builds a YARN service on the oldest supported
 * release with one GATEWAY role config group and one role in it. It then checks the single
 * validation returned at group and role scope as heap settings are added first to the group and
 * then to the role.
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
import com.google.common.collect.Iterables;

import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;

public class HeapSizeValidationTest {
  @Test
  public void testHeapSizeValidation() {
    Enum<?> roleType = YarnServiceHandler.RoleNames.GATEWAY;
    NumericParamSpec memorySize = MR2Params.MAP_MEMORY_MB;
    NumericParamSpec heapSize = MR2Params.CLIENT_MAPRED_MAP_TASK_MAX_HEAP;

    DbCluster c = new DbCluster("c", CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
    DbService s = new DbService(c, "foo", "YARN");

    DbRoleConfigGroup g = s.getOrCreateRoleConfigGroup(roleType.name());
    DbRole r = new DbRole("foo", roleType.name());
    r.setService(s);
    r.setRoleConfigGroup(g);
    ValidationContext serviceContext = ValidationContext.of(s);
    ValidationContext groupContext = ValidationContext.of(s, g);
    ValidationContext roleContext = ValidationContext.of(r);

    // Pairs the map task memory setting, in MB, with the client map task maximum heap setting.
    Validator v = new HeapSizeValidation(memorySize, heapSize);

    // Empty warnings
    Assert.assertTrue(v.validate(null, serviceContext).isEmpty());

    // No memory or heap set, should get checks
    assertState(Validation.ValidationState.CHECK, v.validate(null, groupContext));
    assertState(Validation.ValidationState.CHECK, v.validate(null, roleContext));

    // Setup things so that group is overcommitted
    long warningHeapSize = (long) (memorySize.getDefaultValue(s.getServiceVersion()) * 0.85
        * 1024.0 * 1024.0 + 1);
    // Set on the role config group, so both the group and the role that belongs to it report
    // WARNING.
    DbConfig gConfig = new DbConfig(s, s.getSingleRoleConfigGroup(roleType.name()), heapSize.getTemplateName(),
        String.valueOf(warningHeapSize));
    s.addConfig(gConfig);
    assertState(Validation.ValidationState.WARNING, v.validate(null, groupContext));
    assertState(Validation.ValidationState.WARNING, v.validate(null, roleContext));

    // Now set it in the role config
    DbConfig rConfig = new DbConfig(r, heapSize.getTemplateName(), String.valueOf(memorySize.getDefaultValue(s.getServiceVersion())));
    s.addConfig(rConfig);
    assertState(Validation.ValidationState.WARNING, v.validate(null, groupContext));
    assertState(Validation.ValidationState.CHECK, v.validate(null, roleContext));
  }

  private void assertState(Validation.ValidationState expected, Collection<Validation> actual) {
    // getOnlyElement fails if the validator returns zero validations or more than one.
    Assert.assertEquals(expected, Iterables.getOnlyElement(actual).getState());
  }

  @Test(expected=IllegalArgumentException.class)
  public void testBadArgs() {
    // Passing a second memory param in the heap position must fail in the constructor.
    new HeapSizeValidation(MR2Params.MAP_MEMORY_MB, MR2Params.REDUCE_MEMORY_MB);
  }
}
