/*
 * Checks that the POST_CONFIGURATION rules set the ResourceManager's scheduler maximums to the
 * largest NodeManager container memory and vcores found among role-group configs. Six mocked
 * configs on a NodeManager group carry three memory and three vcore values, and the expected
 * configs land on the ResourceManager role's group.
 */
package com.wellerix.cmf.rules;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.ResourceManagementHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.junit.Test;
import org.mockito.Mockito;

public class YarnSchedulerMaximumsTest extends RulesBaseTest {
  @Test
  public void testYarnSchedulerMaximums() {
    DbService s = Mockito.mock(DbService.class);
    DbRole r = Mockito.mock(DbRole.class);
    DbRoleConfigGroup base = Mockito.mock(DbRoleConfigGroup.class);
    DbRoleConfigGroup gRM = Mockito.mock(DbRoleConfigGroup.class);
    DbRoleConfigGroup gNM = Mockito.mock(DbRoleConfigGroup.class);
    DbConfig c1 = Mockito.mock(DbConfig.class);
    DbConfig c2 = Mockito.mock(DbConfig.class);
    DbConfig c3 = Mockito.mock(DbConfig.class);
    DbConfig c4 = Mockito.mock(DbConfig.class);
    DbConfig c5 = Mockito.mock(DbConfig.class);
    DbConfig c6 = Mockito.mock(DbConfig.class);
    ResourceManagementHandler rmh = Mockito.mock(ResourceManagementHandler.class);
    RoleHandler rh = Mockito.mock(RoleHandler.class);
    ServiceHandlerRegistry shr = Mockito.mock(ServiceHandlerRegistry.class);

    Mockito.when(s.getServiceType()).thenReturn("YARN");
    // Any role type gets the same base group.
    Mockito.when(s.getBaseRoleConfigGroup(Mockito.anyString())).thenReturn(base);
    Mockito.when(r.getService()).thenReturn(s);
    Mockito.when(r.getRoleType()).thenReturn(YarnServiceHandler.RoleNames.RESOURCEMANAGER.name());
    // gRM reaches the rules only through this role, since it is not inserted as a fact; gNM
    // likewise appears only through the configs.
    Mockito.when(r.getRoleConfigGroup()).thenReturn(gRM);
    Mockito.when(gRM.getRoleType()).thenReturn(YarnServiceHandler.RoleNames.RESOURCEMANAGER.name());
    Mockito.when(gNM.getRoleType()).thenReturn(YarnServiceHandler.RoleNames.NODEMANAGER.name());

    int i = 0;
    String nextAttr = YarnParams.NM_CONTAINER_MEMORY.getTemplateName();
    long nextVal = 4 * 1024;
    // Each value doubles after use; when i reaches 3 the attribute switches to vcores and the
    // value restarts at 2. Trace: c1..c3 get memory 4096, 8192, 16384 (the 32768 produced after c3
    // is discarded), and c4..c6 get vcores 2, 4, 8.
    for (DbConfig c : ImmutableList.of(c1, c2, c3, c4, c5, c6)) {
      Mockito.when(c.getService()).thenReturn(s);
      // Every config is scoped to gNM's role config group so it reads as a NodeManager group
      // setting.
      Mockito.when(c.getConfigScope()).thenReturn(Enums.ConfigScope.ROLE_CONFIG_GROUP);
      Mockito.when(c.getRoleConfigGroup()).thenReturn(gNM);
      Mockito.when(c.getAttr()).thenReturn(nextAttr);
      Mockito.when(c.getValue()).thenReturn(String.valueOf(nextVal));
      nextVal *= 2;
      if (++i == 3) {
        nextAttr = YarnParams.NM_CONTAINER_VCORES.getTemplateName();
        nextVal = 2;
      }
    }

    Mockito.when(rh.getResourceManagementHandler()).thenReturn(rmh);
    // Any role lookup returns rh, whose ResourceManagementHandler is a bare mock.
    Mockito.when(shr.getRoleHandler(Mockito.any(DbRole.class))).thenReturn(rh);

    // Largest NodeManager memory (4096, 8192, 16384) and vcores (2, 4, 8) values
    Set<DbConfig> expectedConfigs = ImmutableSet.of(
        new DbConfig(s, gRM, YarnParams.RM_SCHEDULER_MEMORY_MAX.getTemplateName(), "16384"),
        new DbConfig(s, gRM, YarnParams.RM_SCHEDULER_VCORES_MAX.getTemplateName(), "8"));

    assertResults(
        ImmutableList.of(RulesEngine.AgendaGroup.POST_CONFIGURATION),
        shr,
        expectedConfigs,
        s, new ServiceConfiguration(s),
        r,
        c1, c2, c3, c4, c5, c6);
  }
}
