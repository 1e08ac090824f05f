/*
 * Tests DeleteRolesOnHostsCmdWork against mocked hosts, roles, services and an operations manager.
 * setup wires the context so the entity manager resolves "h1" and "h2" to two hosts with two
 * stopped roles each, and one of the four roles belongs to a service of type "MGMT". The success
 * tests check which roles are deleted under each value of the skip flag, and that only the
 * uncommissioned host is removed from its cluster and recommissioned. The failure tests either
 * mark a role running or make another service's config point at a role, and expect a failure
 * output carrying a specific message key.
 */
package com.wellerix.cmf.command.flow.work;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.AbstractRoleParamSpec;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class DeleteRolesOnHostsCmdWorkTest {
  @Mock
  private DbCluster cluster1;
  @Mock
  private DbCluster cluster2;
  @Mock
  private DbService service1;
  @Mock
  private DbService mgmtService;
  @Mock
  private DbHost host1;
  @Mock
  private DbHost host2;
  @Mock
  private DbHost host3;
  @Mock
  private DbRole role1;
  @Mock
  private DbRole role2;
  @Mock
  private DbRole role3;
  @Mock
  private DbRole role4;
  @Mock
  private ServiceDataProvider sdp;
  @Mock
  private OperationsManager om;
  @Mock
  private CmfEntityManager cmfEM;
  @Mock
  private static CmdWorkCtx ctx;

  /**
   * findHostsByHostNames is stubbed with eq on this list, so the work only finds hosts when it
   * queries with an equal list.
   */
  private static final List<String> HOST_NAMES = ImmutableList.of("h1", "h2");

  @Before
  public void setup() {
    List<DbHost> hosts = ImmutableList.of(host1, host2);
    Set<DbRole> host1Roles = ImmutableSet.of(role1, role2);
    Set<DbRole> host2Roles = ImmutableSet.of(role3, role4);

    when(role1.getId()).thenReturn(1L);
    when(role1.getName()).thenReturn("role1");
    when(role2.getId()).thenReturn(2L);
    when(role2.getName()).thenReturn("role2");
    when(role3.getId()).thenReturn(3L);
    when(role3.getName()).thenReturn("role3");
    when(role4.getId()).thenReturn(4L);
    when(role4.getName()).thenReturn("role4");

    when(role1.getService()).thenReturn(service1);
    when(role2.getService()).thenReturn(service1);
    when(role3.getService()).thenReturn(service1);
    // role4 is the only role on the MGMT service, and it sits on host2 next to a non-MGMT role.
    when(role4.getService()).thenReturn(mgmtService);

    when(service1.getServiceType()).thenReturn("NON_MANAGEMENT_SERVICE");
    when(mgmtService.getServiceType()).thenReturn("MGMT");

    // All roles start stopped so the success path is not blocked; testFailsIfRolesAreNotStopped
    // overrides role3 alone.
    setMockRolesConfiguredState(host1Roles, RoleState.STOPPED);
    setMockRolesConfiguredState(host2Roles, RoleState.STOPPED);

    when(host1.getRoles()).thenReturn(host1Roles);
    when(host2.getRoles()).thenReturn(host2Roles);

    // Only host1 has a cluster stubbed, so host2.getCluster() returns the mock default.
    when(host1.getCluster()).thenReturn(cluster1);

    // host1 is uncommissioned and host2 commissioned; runTest expects cluster removal and
    // recommission for host1 only.
    when(host1.isCommissioned()).thenReturn(false);
    when(host2.isCommissioned()).thenReturn(true);

    when(cmfEM.findHostsByHostNames(eq(HOST_NAMES)))
        .thenReturn(hosts);
    when(sdp.getOperationsManager()).thenReturn(om);
    when(ctx.getCmfEM()).thenReturn(cmfEM);
    when(ctx.getServiceDataProvider()).thenReturn(sdp);
  }

  /**
   * Stubs every role in the set with the same configured state; a later when() on one role
   * overrides it for that test.
   */
  private static void setMockRolesConfiguredState(Set<DbRole> roles, RoleState state) {
    for (DbRole role : roles) {
      when(role.getConfiguredStatusEnum()).thenReturn(state);
    }
  }

  @Test
  public void testDeleteRolesOnHost() {
    runTest(false);
  }

  @Test
  public void testDeleteRolesOnHostSkipMgmt() {
    runTest(true);
  }

  /**
   * Shared body of both success tests; skipMgmt only changes the expectation for role4, the MGMT
   * role.
   */
  private void runTest(boolean skipMgmt) {
    DeleteRolesOnHostsCmdWork work = DeleteRolesOnHostsCmdWork.of(HOST_NAMES,
        skipMgmt);
    WorkOutput output = work.doWork(ctx);
    assertEquals(WorkOutputType.SUCCESS, output.getType());

    // Roles 1 to 3 belong to the non-MGMT service, so they are deleted whatever the flag is.
    verify(om).deleteRole(cmfEM, 1L);
    verify(om).deleteRole(cmfEM, 2L);
    verify(om).deleteRole(cmfEM, 3L);
    if (skipMgmt) {
      verify(om, never()).deleteRole(cmfEM, 4L);
    } else {
      verify(om).deleteRole(cmfEM, 4L);
    }
    // Removal uses host1's own cluster, cluster1, and nothing is expected for host2, which is
    // commissioned.
    verify(om).removeHostFromCluster(cmfEM, host1, cluster1);
    verify(om, never()).removeHostFromCluster(cmfEM, host2, cluster1);
    verify(host1).recommission();
    verify(host2, never()).recommission();
  }

  @Test
  public void testFailsIfRolesAreNotStopped() {
    // A single running role, on host2, is enough for the whole work to fail.
    when(role3.getConfiguredStatusEnum()).thenReturn(RoleState.RUNNING);
    DeleteRolesOnHostsCmdWork work = DeleteRolesOnHostsCmdWork.of(HOST_NAMES,
        false);
    // The expected output is built with the mocked context's getCommandId(), and assertEquals
    // compares it to the work's output by equals.
    assertEquals(WorkOutputs.failure(ctx.getCommandId(),
        "message.command.deleteRolesOnHosts.failure.runningRoles"),
        work.doWork(ctx));
  }

  @Test
  public void testFailsIfRolesHaveDependents() throws ParamParseException {
    // dep is a second service in role3's cluster whose config, read through its role param spec,
    // yields role3; the work is expected to refuse to delete a role that another service refers
    // to.
    DbService dep = mock(DbService.class);
    when(role3.getName()).thenReturn("fooName");
    when(role3.getDisplayName()).thenReturn("fooDisplayName");
    // The map is a mock, so its contents do not matter; it is only passed on to
    // extractFromStringMap.
    Map<String, String> cfgsMap = (Map<String, String>) mock(Map.class);
    when(dep.getServiceConfigsMap()).thenReturn(cfgsMap);
    when(dep.getServiceVersion()).thenReturn(CdhReleases.CDH4_0_0);
    // This links role3's service to cluster1, which is how the work finds dep through
    // findServicesInCluster.
    when(service1.getCluster()).thenReturn(cluster1);
    when(cmfEM.findServicesInCluster(cluster1)).thenReturn(
        ImmutableList.of(dep));
    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);
    when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
    ServiceHandler sh = mock(ServiceHandler.class);
    ConfigSpec cs = mock(ConfigSpec.class);
    when(shr.get(dep)).thenReturn(sh);
    when(sh.getConfigSpec()).thenReturn(cs);
    AbstractRoleParamSpec ps = mock(AbstractRoleParamSpec.class);
    when(cs.getRoleParams(CdhReleases.CDH4_0_0)).thenReturn(ImmutableSet.of(ps));
    // The param spec parses role3 out of dep's config at CDH4_0_0, the version dep reports, so dep
    // counts as depending on role3.
    when(ps.extractFromStringMap(cfgsMap, CdhReleases.CDH4_0_0)).thenReturn(role3);

    DeleteRolesOnHostsCmdWork work = DeleteRolesOnHostsCmdWork.of(HOST_NAMES,
        false);
    // The failure message is expected to name the role by its display name, "fooDisplayName", not
    // by its name.
    assertEquals(WorkOutputs.failure(ctx.getCommandId(),
        "message.command.deleteRolesOnHosts.failure.rolesHaveDependencies",
        "fooDisplayName"),
        work.doWork(ctx));
  }
}
