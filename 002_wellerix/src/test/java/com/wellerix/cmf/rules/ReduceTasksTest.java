/*
 * Checks that the POST_CONFIGURATION rules set the client reduce-task count on a service's base
 * role config group from its worker roles' per-group settings. runTest mocks one service with five
 * roles of a single worker type spread over two role config groups, each group carrying one value
 * for the given dependent parameter. With a ServiceConfiguration fact present it expects exactly
 * one new config, CLIENT_MAPRED_REDUCE_TASKS = "7" on the base group. Without that fact it expects
 * no results. The four tests run this for MAPREDUCE and YARN, each with and without the fact.
 */
package com.wellerix.cmf.rules;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.ResourceManagementHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.mockito.Matchers;

/**
 * Tests the evaluator rules that adjust reduce task count.
 */
public class ReduceTasksTest extends RulesBaseTest {
  private void runTest(String serviceType,
      String slaveRoleType,
      ParamSpec<?> dependentConfig,
      boolean includeSvcConfig) {
    DbService s = mock(DbService.class);
    DbRoleConfigGroup gg = mock(DbRoleConfigGroup.class);
    DbRoleConfigGroup sg1 = mock(DbRoleConfigGroup.class);
    DbRoleConfigGroup sg2 = mock(DbRoleConfigGroup.class);
    DbRole r1 = mock(DbRole.class);
    DbRole r2 = mock(DbRole.class);
    DbRole r3 = mock(DbRole.class);
    DbRole r4 = mock(DbRole.class);
    DbRole r5 = mock(DbRole.class);
    DbConfig c1 = mock(DbConfig.class);
    DbConfig c2 = mock(DbConfig.class);

    ResourceManagementHandler rmh = mock(ResourceManagementHandler.class);
    RoleHandler rh = mock(RoleHandler.class);
    ServiceHandlerRegistry shr =
        mock(ServiceHandlerRegistry.class);
    // Built every time but added to the facts only when includeSvcConfig is true.
    ServiceConfiguration svcConfig = new ServiceConfiguration(s);

    when(s.getServiceType()).thenReturn(serviceType);
    // Any role type maps to gg, so the expected config is placed on gg.
    when(s.getBaseRoleConfigGroup(Matchers.anyString())).thenReturn(gg);
    when(s.getServiceVersion()).thenReturn(CdhReleases.CDH5_0_0);

    when(sg1.getRoleType()).thenReturn(slaveRoleType);
    when(sg2.getRoleType()).thenReturn(slaveRoleType);

    // Roles at index 0 to 2 (r1, r2, r3) use sg1 and those at index 3 and 4 (r4, r5) use sg2,
    // giving groups of three and two.
    int rNum = 0;
    for (DbRole r : ImmutableList.of(r1, r2, r3, r4, r5)) {
      when(r.getService()).thenReturn(s);
      when(r.getRoleType()).thenReturn(slaveRoleType);
      if (rNum > 2) {
        when(r.getRoleConfigGroup()).thenReturn(sg2);
      } else {
        when(r.getRoleConfigGroup()).thenReturn(sg1);
      }
      rNum++;
    }

    // Add a DbConfig for the dependent config template to each role config group
    long nextVal = 2;
    for (DbConfig c : ImmutableList.of(c1, c2)) {
      when(c.getService()).thenReturn(s);
      when(c.getConfigScope()).thenReturn(Enums.ConfigScope.ROLE_CONFIG_GROUP);
      // Mockito mocks keep Object identity for equals, so only c1 takes the sg1 branch.
      if (c.equals(c1)) {
        when(c.getRoleConfigGroup()).thenReturn(sg1);
      } else {
        when(c.getRoleConfigGroup()).thenReturn(sg2);
      }
      when(c.getAttr())
          .thenReturn(dependentConfig.getTemplateName());
      when(c.getValue()).thenReturn(String.valueOf(nextVal));
      nextVal *= 2;
    }

    when(rh.getResourceManagementHandler()).thenReturn(rmh);
    when(shr.getRoleHandler(Matchers.any(DbRole.class))).thenReturn(rh);

    List<RulesEngine.AgendaGroup> agendaGroups = ImmutableList.of(
        RulesEngine.AgendaGroup.POST_CONFIGURATION);
    // The expected value is "7" for both service types, because both pass the same two group
    // values.
    Set<DbConfig> expectedConfigs = ImmutableSet.of(
        new DbConfig(s, gg,
            MapReduceParams.CLIENT_MAPRED_REDUCE_TASKS.getTemplateName(),
            "7"));

    List<Object> facts = Lists.newArrayList(s, r1, r2, r3, r4, r5, c1, c2);

    if (includeSvcConfig) {
      facts.add(svcConfig);
      assertResults(agendaGroups, shr, expectedConfigs, facts.toArray());
    } else {
      // The service isn't even in scope, so none of these facts should trigger
      // a change.
      assertNoResults(agendaGroups, shr, facts.toArray());
    }
  }
  /**
   * MAPREDUCE case: TaskTracker roles with their maximum reduce-task setting as the per-group
   * value.
   */
  @Test public void testReduceTasks() {
    runTest("MAPREDUCE",
        MapReduceServiceHandler.RoleNames.TASKTRACKER.name(),
        MapReduceParams.MAPRED_TASKTRACKER_REDUCE_TASKS_MAXIMUM, true);
  }

  @Test public void testReduceTasksNotInScope() {
    runTest("MAPREDUCE",
        MapReduceServiceHandler.RoleNames.TASKTRACKER.name(),
        MapReduceParams.MAPRED_TASKTRACKER_REDUCE_TASKS_MAXIMUM, false);
  }

  /**
   * YARN case: NodeManager roles with their container vcore setting as the per-group value,
   * checked against the same client reduce-task config.
   */
  @Test public void testMR2ReduceTasks() {
    runTest("YARN",
        YarnServiceHandler.RoleNames.NODEMANAGER.name(),
        YarnParams.NM_CONTAINER_VCORES, true);
  }

  @Test public void testMR2ReduceTasksNotInScope() {
    runTest("YARN",
        YarnServiceHandler.RoleNames.NODEMANAGER.name(),
        YarnParams.NM_CONTAINER_VCORES, false);
  }

}
