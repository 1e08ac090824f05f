/*
 * Checks that RMHACondition.checkCondition returns whatever the YARN handler's isResourceManagerHA
 * reports for the service. The role handler mock returns a YarnServiceHandler mock, which is
 * stubbed first false, then true. Each answer is asserted to come back unchanged, while the
 * provider, role and empty map are bare mocks.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.google.common.collect.ImmutableMap;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class RMHAConditionTest {
  @Test
  public void testCheckCondition() throws
      ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    RoleHandler rh = Mockito.mock(RoleHandler.class);
    YarnServiceHandler sh = Mockito.mock(YarnServiceHandler.class);
    Mockito.when(rh.getServiceHandler()).thenReturn(sh);
    DbService svc = Mockito.mock(DbService.class);
    RMHACondition cond = new RMHACondition();
    Mockito.when(sh.isResourceManagerHA(svc)).thenReturn(false);
    Assert.assertFalse(cond.checkCondition(Mockito.mock(ServiceDataProvider.class), svc,
        Mockito.mock(DbRole.class), rh, ImmutableMap.of()));
    // Restubbing the same mock flips the answer without building a new condition, so one
    // RMHACondition instance serves both checks.
    Mockito.when(sh.isResourceManagerHA(svc)).thenReturn(true);
    Assert.assertTrue(cond.checkCondition(Mockito.mock(ServiceDataProvider.class), svc,
        Mockito.mock(DbRole.class), rh, ImmutableMap.of()));
  }
}
