/*
 * Checks which configurations the resource-management rule group derives from mocked services,
 * role config groups and group resource shares. Each test builds mocks, stubs only the links that
 * matter (group to service, registry to role handler, role handler to resource-management
 * handler), then hands the facts to the shared rules session through the strict check in
 * RulesBaseTest. The cases add one link at a time until configs appear, then cover several groups
 * at once and the YARN vcore scaling case.
 */
package com.wellerix.cmf.rules;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.rman.GroupResourceShare;
import com.wellerix.cmf.service.ResourceManagementHandler;
import com.wellerix.cmf.service.ResourceManagementParams;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.junit.Test;
import org.mockito.Mockito;

public class ResourceManagementTest extends RulesBaseTest {

  /**
   * Runs only the RESOURCE_MANAGEMENT agenda group in strict mode. The result count must equal
   * expected.size(), no config may appear twice, and every expected config must match by equality
   * and value and carry the AUTO_CONFIG update context.
   */
  private void assertResults(ServiceHandlerRegistry shr,
      Set<DbConfig> expected,
      Object... facts) {
    assertResultsStrict(ImmutableList.of(RulesEngine.AgendaGroup.RESOURCE_MANAGEMENT),
        shr,
        expected,
        facts);
  }

  /**
   * Shortcut that expects an empty result. Because the check is strict, any config the rules
   * produce makes the test fail.
   */
  private void assertResults(ServiceHandlerRegistry shr, Object... facts) {
    assertResults(shr, ImmutableSet.<DbConfig>of(), facts);
  }

  @Test
  public void testNoInput() {
    // No input, no output
    assertResults(Mockito.mock(ServiceHandlerRegistry.class));
  }

  @Test
  public void testNoGroup() {
    // Service, but no group, no output
    assertResults(Mockito.mock(ServiceHandlerRegistry.class),
        Mockito.mock(DbService.class));
  }

  @Test
  public void testNoShare() {
    // Service and group, but no group resource share, no output
    DbService s = Mockito.mock(DbService.class);
    DbRoleConfigGroup g = Mockito.mock(DbRoleConfigGroup.class);
    // The stub links the group to its service. The share is left out on purpose, so the group
    // alone must not yield configs.
    Mockito.when(g.getService()).thenReturn(s);
    assertResults(Mockito.mock(ServiceHandlerRegistry.class),
        s,
        new ServiceConfiguration(s),
        g);
  }

  @Test
  public void testNoHandler() {
    // Service, group, and share, but no ResourceManagementHandler, no output
    DbService s = Mockito.mock(DbService.class);
    DbRoleConfigGroup g = Mockito.mock(DbRoleConfigGroup.class);
    Mockito.when(g.getService()).thenReturn(s);
    // A 100 percent share. The registry's getRoleHandler is stubbed, but the handler's
    // getResourceManagementHandler is not, so Mockito returns null for it.
    GroupResourceShare grs = new GroupResourceShare(g, 100);
    RoleHandler rh = Mockito.mock(RoleHandler.class);
    ServiceHandlerRegistry shr = Mockito.mock(ServiceHandlerRegistry.class);
    Mockito.when(shr.getRoleHandler(g)).thenReturn(rh);
    assertResults(shr,
        s,
        new ServiceConfiguration(s),
        g,
        grs);
  }

  @Test
  public void testNoHandlerAutoconf() {
    // Service, group, share, and RoleHandler, but no auto configuration, no output
    DbService s = Mockito.mock(DbService.class);
    DbRoleConfigGroup g = Mockito.mock(DbRoleConfigGroup.class);
    Mockito.when(g.getService()).thenReturn(s);
    GroupResourceShare grs = new GroupResourceShare(g, 100);
    RoleHandler rh = Mockito.mock(RoleHandler.class);
    // The handler mock leaves cpuShares and blkioWeight unstubbed, so both return Mockito's
    // default false. The expected result is still empty.
    ResourceManagementHandler rmh = Mockito.mock(ResourceManagementHandler.class);
    Mockito.when(rh.getResourceManagementHandler()).thenReturn(rmh);
    ServiceHandlerRegistry shr = Mockito.mock(ServiceHandlerRegistry.class);
    Mockito.when(shr.getRoleHandler(g)).thenReturn(rh);
    assertResults(shr,
        s,
        new ServiceConfiguration(s),
        g,
        grs);
  }

  @Test
  public void testSingleService() {
    // Service, group, share, and ResourceManagementHandler
    DbService s = Mockito.mock(DbService.class);
    DbRoleConfigGroup g = Mockito.mock(DbRoleConfigGroup.class);
    GroupResourceShare grs = new GroupResourceShare(g, 100);
    ResourceManagementHandler rmh = Mockito.mock(ResourceManagementHandler.class);
    RoleHandler rh = Mockito.mock(RoleHandler.class);
    ServiceHandlerRegistry shr = Mockito.mock(ServiceHandlerRegistry.class);

    Mockito.when(g.getName()).thenReturn("g");
    Mockito.when(g.getService()).thenReturn(s);
    // Both flags are true, so one CPU-shares config and one IO-weight config are expected for the
    // single group.
    Mockito.when(rmh.cpuShares()).thenReturn(true);
    Mockito.when(rmh.blkioWeight()).thenReturn(true);
    Mockito.when(rh.getResourceManagementHandler()).thenReturn(rmh);
    Mockito.when(shr.getRoleHandler(g)).thenReturn(rh);

    // Expected values come from the same ComputationFunctions helpers applied to the share's
    // percentage. The test therefore checks which configs appear and where they attach, not
    // particular numbers.
    Set<DbConfig> expectedConfigs = ImmutableSet.of(
        new DbConfig(
            s,
            g,
            ResourceManagementParams.CPU_SHARES.getTemplateName(),
            String.valueOf(ComputationFunctions.calculateCpuShares(grs.getPercentage()))),
        new DbConfig(
            s,
            g,
            ResourceManagementParams.IO_WEIGHT.getTemplateName(),
            String.valueOf(ComputationFunctions.calculateIoWeight(grs.getPercentage())))
    );

    assertResults(shr,
        expectedConfigs,
        s,
        new ServiceConfiguration(s),
        g,
        grs);
  }

  @Test
  public void testMultipleInputs() {
    // multiple shares, groups, services
    DbService s1 = Mockito.mock(DbService.class);
    DbService s2 = Mockito.mock(DbService.class);
    DbService s3 = Mockito.mock(DbService.class);
    DbRoleConfigGroup g1 = Mockito.mock(DbRoleConfigGroup.class);
    DbRoleConfigGroup g2 = Mockito.mock(DbRoleConfigGroup.class);
    DbRoleConfigGroup g3 = Mockito.mock(DbRoleConfigGroup.class);
    DbRoleConfigGroup g4 = Mockito.mock(DbRoleConfigGroup.class);
    // The percentages 40, 50, 10 and 50 are per-group inputs. Each group's expected values come
    // from its own percentage.
    GroupResourceShare grs1 = new GroupResourceShare(g1, 40);
    GroupResourceShare grs2 = new GroupResourceShare(g2, 50);
    GroupResourceShare grs3 = new GroupResourceShare(g3, 10);
    GroupResourceShare grs4 = new GroupResourceShare(g4, 50);
    ResourceManagementHandler rmh = Mockito.mock(ResourceManagementHandler.class);
    RoleHandler rh1 = Mockito.mock(RoleHandler.class);
    RoleHandler rh2 = Mockito.mock(RoleHandler.class);
    RoleHandler rh3 = Mockito.mock(RoleHandler.class);
    ServiceHandlerRegistry shr = Mockito.mock(ServiceHandlerRegistry.class);

    Mockito.when(g1.getName()).thenReturn("g1");
    Mockito.when(g2.getName()).thenReturn("g2");
    Mockito.when(g3.getName()).thenReturn("g3");
    Mockito.when(g4.getName()).thenReturn("g4");
    Mockito.when(g1.getService()).thenReturn(s1);
    Mockito.when(g2.getService()).thenReturn(s2);
    // g2 and g3 both belong to s2 and both resolve to rh2. Each still needs its own pair of
    // configs, so s2 ends with four.
    Mockito.when(g3.getService()).thenReturn(s2);
    Mockito.when(g4.getService()).thenReturn(s3);
    Mockito.when(rmh.cpuShares()).thenReturn(true);
    Mockito.when(rmh.blkioWeight()).thenReturn(true);
    Mockito.when(rh1.getResourceManagementHandler()).thenReturn(rmh);
    Mockito.when(rh2.getResourceManagementHandler()).thenReturn(rmh);
    Mockito.when(shr.getRoleHandler(g1)).thenReturn(rh1);
    Mockito.when(shr.getRoleHandler(g2)).thenReturn(rh2);
    Mockito.when(shr.getRoleHandler(g3)).thenReturn(rh2);
    // rh3 has no resource-management handler stubbed, so it returns null. No configs are expected
    // for g4 or s3, and the strict count of six confirms this.
    Mockito.when(shr.getRoleHandler(g4)).thenReturn(rh3);

    Set<DbConfig> expectedConfigs = ImmutableSet.of(
            new DbConfig(
                s1,
                g1,
                ResourceManagementParams.CPU_SHARES.getTemplateName(),
                String.valueOf(ComputationFunctions.calculateCpuShares(grs1.getPercentage()))),
            new DbConfig(
                s1,
                g1,
                ResourceManagementParams.IO_WEIGHT.getTemplateName(),
                String.valueOf(ComputationFunctions.calculateIoWeight(grs1.getPercentage()))),
            new DbConfig(
                s2,
                g2,
                ResourceManagementParams.CPU_SHARES.getTemplateName(),
                String.valueOf(ComputationFunctions.calculateCpuShares(grs2.getPercentage()))),
            new DbConfig(
                s2,
                g2,
                ResourceManagementParams.IO_WEIGHT.getTemplateName(),
                String.valueOf(ComputationFunctions.calculateIoWeight(grs2.getPercentage()))),
            new DbConfig(
                s2,
                g3,
                ResourceManagementParams.CPU_SHARES.getTemplateName(),
                String.valueOf(ComputationFunctions.calculateCpuShares(grs3.getPercentage()))),
            new DbConfig(
                s2,
                g3,
                ResourceManagementParams.IO_WEIGHT.getTemplateName(),
                String.valueOf(ComputationFunctions.calculateIoWeight(grs3.getPercentage())))
    );

    assertResults(shr,
        expectedConfigs,
        s1,
        s2,
        s3,
        new ServiceConfiguration(s1),
        new ServiceConfiguration(s2),
        new ServiceConfiguration(s3),
        g1,
        g2,
        g3,
        g4,
        grs1,
        grs2,
        grs3,
        grs4);
  }

  @Test
  public void testScaleYarnVCores() {
    DbService s = Mockito.mock(DbService.class);
    DbRoleConfigGroup g = Mockito.mock(DbRoleConfigGroup.class);
    DbHost h = Mockito.mock(DbHost.class);
    // This share uses the constructor that also takes a host. The host's core count feeds the YARN
    // vcore value.
    GroupResourceShare grs = new GroupResourceShare(g, 40, h);
    ServiceHandlerRegistry shr = Mockito.mock(ServiceHandlerRegistry.class);

    // The service type is YARN and the role type is the NodeManager name. These two stubs select
    // the vcore scaling path instead of the CPU and IO configs.
    Mockito.when(s.getServiceType()).thenReturn("YARN");
    Mockito.when(g.getService()).thenReturn(s);
    Mockito.when(g.getRoleType()).thenReturn(YarnServiceHandler.RoleNames.NODEMANAGER.name());
    // 16 cores at a 40 percent share gives 16 × 0.4 = 6.4. The expected value "6" is the whole
    // part.
    Mockito.when(h.getNumCores()).thenReturn(16L);
    // The role handler is a bare mock whose getResourceManagementHandler returns null. So the only
    // expected output is the vcore config, and the strict check allows nothing else.
    Mockito.when(shr.getRoleHandler(g)).thenReturn(Mockito.mock(RoleHandler.class));

    Set<DbConfig> expectedConfigs = ImmutableSet.of(
      new DbConfig(
        s,
        g,
        YarnParams.NM_CONTAINER_VCORES.getTemplateName(),
        "6")
    );

    assertResults(shr, expectedConfigs,
        s,
        new ServiceConfiguration(s),
        g,
        grs);

  }
}
