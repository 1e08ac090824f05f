/*
 * Checks that a YARN NodeManager role gets its container vcores config set from its host's core
 * count after the AGGREGATION and CONFIGURATION agenda groups run. Mocked service, role config
 * group, role, host and handler registry supply the facts. assertResults from RulesBaseTest runs
 * the groups and compares the configs produced with the expected set.
 */
package com.wellerix.cmf.rules;

import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.rules.RulesEngine.AgendaGroup;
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

public class MaximumTasksTest extends RulesBaseTest {
  /**
   * Core count the mocked host reports; the expected vcores value is its decimal string, so 9
   * becomes "9".
   */
  private static final long NUM_CORES = 9;

  @Test
  public void testYarnVCores() {
    DbService s = mock(DbService.class);
    // Stubbed so that reads of the service version get Release.NULL rather than Mockito's default
    // null for an unstubbed object return.
    when(s.getServiceVersion()).thenReturn(Release.NULL);
    DbRoleConfigGroup g = mock(DbRoleConfigGroup.class);
    DbRole r = mock(DbRole.class);
    DbHost h = mock(DbHost.class);
    ResourceManagementHandler rmh = mock(ResourceManagementHandler.class);
    RoleHandler rh = mock(RoleHandler.class);
    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);

    when(s.getServiceType()).thenReturn("YARN");
    // The base group for any role type is the same mock as the role's own group, so the expected
    // config matches whichever of the two lookups the rules use.
    when(s.getBaseRoleConfigGroup(anyString())).thenReturn(g);
    when(r.getService()).thenReturn(s);
    when(r.getRoleType()).thenReturn(YarnServiceHandler.RoleNames.NODEMANAGER.name());
    when(r.getHost()).thenReturn(h);
    when(r.getRoleConfigGroup()).thenReturn(g);

    when(h.getNumCores()).thenReturn(NUM_CORES);

    when(rh.getResourceManagementHandler()).thenReturn(rmh);
    // Any role resolves to the same handler. Its resource management handler has no stubs, so its
    // methods return Mockito defaults.
    when(shr.getRoleHandler(any(DbRole.class))).thenReturn(rh);

    Set<DbConfig> expectedConfigs = ImmutableSet.of(new DbConfig(s, g,
        YarnParams.NM_CONTAINER_VCORES.getTemplateName(), String.valueOf(NUM_CORES)));

    // The two groups are passed in this order, and the facts include a ServiceConfiguration
    // wrapping the same service mock.
    assertResults(ImmutableList.of(AgendaGroup.AGGREGATION, AgendaGroup.CONFIGURATION), shr,
        expectedConfigs, s, new ServiceConfiguration(s), r, h);
  }
}
