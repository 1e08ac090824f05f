/*
 * Checks the RESOURCE_MANAGEMENT rules that tie Impala to YARN. runTest mocks one YARN service
 * with two ResourceManager role groups and one Impala service; the positive run adds an
 * ImpalaUsesYarnFact and expects the listed configs, while the negative run leaves that fact out
 * and expects no configs at all.
 */
package com.wellerix.cmf.rules;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.junit.Test;
import org.mockito.Mockito;

public class YarnDependencyTest extends RulesBaseTest {
  @Test
  public void testYarnDependency() {
    runTest(true);
  }

  @Test
  public void testYarnDependencyNegative() {
    runTest(false);
  }

  private void runTest(boolean positive) {
    // All collaborators are Mockito mocks; only the stubbed getters return data, so the rules see
    // just service type, name, owning service and role type.
    DbService yarn = Mockito.mock(DbService.class);
    DbRoleConfigGroup rmG1 = Mockito.mock(DbRoleConfigGroup.class);
    DbRoleConfigGroup rmG2 = Mockito.mock(DbRoleConfigGroup.class);
    DbService impala = Mockito.mock(DbService.class);
    ServiceHandlerRegistry shr = Mockito.mock(ServiceHandlerRegistry.class);

    // This name is the value expected for Impala's YARN_FOR_RM config.
    Mockito.when(yarn.getServiceType()).thenReturn("YARN");
    Mockito.when(yarn.getName()).thenReturn("yarn1");
    Mockito.when(rmG1.getService()).thenReturn(yarn);
    Mockito.when(rmG1.getName()).thenReturn("rmg1");
    Mockito.when(rmG1.getRoleType()).thenReturn(YarnServiceHandler.RoleNames.RESOURCEMANAGER.name());
    Mockito.when(rmG2.getService()).thenReturn(yarn);
    Mockito.when(rmG2.getName()).thenReturn("rmg2");
    Mockito.when(rmG2.getRoleType()).thenReturn(YarnServiceHandler.RoleNames.RESOURCEMANAGER.name());
    Mockito.when(impala.getServiceType()).thenReturn("IMPALA");
    Mockito.when(impala.getName()).thenReturn("impala1");

    // rmG1 and rmG2 must each get both minimum settings of 0, giving four group-level configs
    // beside the two service-level YARN flags and the single Impala config.
    Set<DbConfig> expectedConfigs = ImmutableSet.of(
        new DbConfig(yarn, YarnParams.YARN_ENABLE_LINUX_CONTAINER_EXECUTOR_ALWAYS.getTemplateName(), "true"),
        new DbConfig(yarn, YarnParams.YARN_ENABLE_CGROUPS.getTemplateName(), "true"),
        new DbConfig(yarn, rmG1, YarnParams.RM_SCHEDULER_MEMORY_MIN.getTemplateName(), "0"),
        new DbConfig(yarn, rmG1, YarnParams.RM_SCHEDULER_VCORES_MIN.getTemplateName(), "0"),
        new DbConfig(yarn, rmG2, YarnParams.RM_SCHEDULER_MEMORY_MIN.getTemplateName(), "0"),
        new DbConfig(yarn, rmG2, YarnParams.RM_SCHEDULER_VCORES_MIN.getTemplateName(), "0"),
        new DbConfig(impala, ImpalaParams.YARN_FOR_RM.getTemplateName(), "yarn1"));

    // The two branches differ only in the ImpalaUsesYarnFact, so that fact alone decides whether
    // any of these configs are expected.
    if (positive) {
      assertResults(
          ImmutableList.of(RulesEngine.AgendaGroup.RESOURCE_MANAGEMENT),
          shr,
          expectedConfigs,
          yarn,
          impala,
          rmG1,
          rmG2,
          new ServiceConfiguration(yarn),
          new ServiceConfiguration(impala),
          new ImpalaUsesYarnFact(impala));
    } else {
      // expectedConfigs is not consulted on this path.
      assertNoResults(
          ImmutableList.of(RulesEngine.AgendaGroup.RESOURCE_MANAGEMENT),
          shr,
          yarn,
          impala,
          rmG1,
          rmG2,
          new ServiceConfiguration(yarn),
          new ServiceConfiguration(impala));
    }
  }
}
