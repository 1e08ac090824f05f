/*
 * Checks that the CONFIGURATION rules set the NodeManager heartbeat interval on a role group from
 * the number of NodeManager roles in it. Four mocked NodeManager roles share one group and one
 * YARN service, and the expected value is taken from
 * ComputationFunctions.calculateYarnHeartbeatInterval rather than written out.
 */
package com.wellerix.cmf.rules;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ResourceManagementHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;

public class YarnHeartbeatIntervalTest extends RulesBaseTest {
  private static final String SERVICE_TYPE = "YARN";
  private static final String NODEMANAGER_TYPE = YarnServiceHandler.RoleNames.NODEMANAGER.name();

  @Test
  public void testYarnHeartbeatIntervalRule() {
    DbService s = Mockito.mock(DbService.class);
    Mockito.when(s.getServiceVersion()).thenReturn(Release.NULL);
    DbRoleConfigGroup g = Mockito.mock(DbRoleConfigGroup.class);
    DbRole r1 = Mockito.mock(DbRole.class);
    DbRole r2 = Mockito.mock(DbRole.class);
    DbRole r3 = Mockito.mock(DbRole.class);
    DbRole r4 = Mockito.mock(DbRole.class);
    // Four distinct mocks, so roles.size() is 4 and that count feeds the expected interval.
    Set<DbRole> roles = ImmutableSet.of(r1, r2, r3, r4);
    ResourceManagementHandler rmh = Mockito.mock(ResourceManagementHandler.class);
    RoleHandler rh = Mockito.mock(RoleHandler.class);
    ServiceHandlerRegistry shr = Mockito.mock(ServiceHandlerRegistry.class);

    Mockito.when(s.getServiceType()).thenReturn(SERVICE_TYPE);
    Mockito.when(g.getService()).thenReturn(s);
    Mockito.when(g.getRoleType()).thenReturn(NODEMANAGER_TYPE);
    // Every role reports the same type, service and group, so all four belong to g as far as the
    // rules can see.
    for (DbRole role : roles) {
      Mockito.when(role.getRoleType()).thenReturn(NODEMANAGER_TYPE);
      Mockito.when(role.getService()).thenReturn(s);
      Mockito.when(role.getRoleConfigGroup()).thenReturn(g);
    }
    Mockito.when(rh.getResourceManagementHandler()).thenReturn(rmh);
    // Any role lookup returns the same RoleHandler, whose ResourceManagementHandler is a bare
    // mock.
    Mockito.when(shr.getRoleHandler(Matchers.any(DbRole.class))).thenReturn(rh);

    Set<DbConfig> expectedConfigs = ImmutableSet.of(
        new DbConfig(s, g, YarnParams.NM_HEARTBEAT_INTERVAL.getTemplateName(),
            Long.toString(
                ComputationFunctions.calculateYarnHeartbeatInterval(roles.size()))));

    // The service is inserted both bare and wrapped in ServiceConfiguration, together with g and
    // all four roles.
    assertResults(
        ImmutableList.of(RulesEngine.AgendaGroup.CONFIGURATION),
        shr,
        expectedConfigs,
        s, new ServiceConfiguration(s),
        g,
        r1, r2, r3, r4);
  }
}
