/*
 * Checks when the CONFIGURATION rules set the Impala daemon auditing flag to true on its role
 * config group. One helper is driven by four switches: whether a management-service fact exists,
 * whether it has a navigator role, and whether Impala or the management service is being
 * configured. Apart from the ManagementService fact and the audit DbConfig, every object is a
 * Mockito mock.
 */
package com.wellerix.cmf.rules;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ResourceManagementHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Set;

import org.junit.Test;
import org.mockito.Mockito;

public class ImpalaAuditEnabledTest extends RulesBaseTest {

  @Test
  public void testImpalaAuditDirWithNavigator() {
    testImpalaAuditDirectory(true, true, true, false);
  }

  @Test
  public void testImpalaAuditDirWithoutNavigator() {
    testImpalaAuditDirectory(true, false, false, true);
  }

  @Test
  public void testImpalaAuditDirWithoutMgmtService() {
    // Without a management service the navigator flag is also false, so nothing is expected even
    // though both services are configured.
    testImpalaAuditDirectory(false, false, true, true);
  }

  @Test
  public void testImpalaAndMgmtNotConfigured() {
    // The navigator is present, but neither service gets a ServiceConfiguration, so nothing is
    // expected.
    testImpalaAuditDirectory(true, true, false, false);
  }

  private void testImpalaAuditDirectory(boolean addMgmtService,
      boolean addNavigatorRole, boolean configureImpala, boolean configureMgmt) {
    DbHost host = Mockito.mock(DbHost.class);
    DbService impala = Mockito.mock(DbService.class);
    Mockito.when(impala.getServiceVersion()).thenReturn(Release.NULL);
    DbRole impalad = Mockito.mock(DbRole.class);
    DbRoleConfigGroup impalaRCG = Mockito.mock(DbRoleConfigGroup.class);

    ResourceManagementHandler rmh = Mockito.mock(ResourceManagementHandler.class);
    RoleHandler rh = Mockito.mock(RoleHandler.class);
    ServiceHandlerRegistry shr = Mockito.mock(ServiceHandlerRegistry.class);
    DbService mgmt = Mockito.mock(DbService.class);

    Mockito.when(impala.getServiceType()).thenReturn("IMPALA");
    // Any role type asked of Impala returns the same impalaRCG, the group the expected audit
    // config is built on.
    Mockito.when(impala.getBaseRoleConfigGroup(Mockito.anyString())).thenReturn(impalaRCG);
    Mockito.when(impalad.getService()).thenReturn(impala);
    Mockito.when(impalad.getRoleType())
        .thenReturn(ImpalaServiceHandler.RoleNames.IMPALAD.name());
    Mockito.when(impalad.getHost()).thenReturn(host);
    Mockito.when(impalad.getRoleConfigGroup()).thenReturn(impalaRCG);

    Mockito.when(rh.getResourceManagementHandler()).thenReturn(rmh);
    // Every role maps to a role handler whose resource management handler is a mock, so these
    // registry lookups return objects rather than null.
    Mockito.when(shr.getRoleHandler(Mockito.any(DbRole.class))).thenReturn(rh);

    Mockito.when(mgmt.getServiceType()).thenReturn("MGMT");

    // Stays null when no management service is wanted, and that null is then passed as a fact in
    // its place.
    ManagementService mgmtServiceFact = null;
    if (addMgmtService) {
      mgmtServiceFact = new ManagementService();
      mgmtServiceFact.setHasNavRole(addNavigatorRole);
    }
    
    DbConfig auditConfig = new DbConfig(impala, impalaRCG,
        ImpalaParams.IMPALAD_ENABLE_IMPALA_AUDITING.getTemplateName(), "true");

    // && binds tighter than ?:, so the audit config is expected only when a navigator role exists
    // and at least one service is configured. For (true, false, false, true) the navigator flag is
    // false and the set is empty.
    Set<DbConfig> expectedConfigs = addNavigatorRole
        && (configureImpala || configureMgmt) ? ImmutableSet.of(auditConfig)
        : Collections.<DbConfig> emptySet();

    assertResultsStrict(ImmutableList.of(RulesEngine.AgendaGroup.CONFIGURATION), shr, expectedConfigs,
        host, impala, impalad, mgmtServiceFact,
        configureImpala ? new ServiceConfiguration(impala) : null,
        configureMgmt ? new ServiceConfiguration(mgmt) : null);
  }
}
