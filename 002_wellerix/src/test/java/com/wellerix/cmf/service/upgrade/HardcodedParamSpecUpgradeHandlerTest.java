/*
 * Shared base for tests of hardcoded param-spec upgrade handlers. Each helper first checks that
 * the handler's config locator targets the expected level. It then runs convertPostVersionChange
 * on the service and verifies that operationsManager.setConfig got the handler's param spec and
 * value. For a service-level handler, exactly one call with a null role config group is expected.
 * For a role-level handler, one call is expected for each group of the locator's role type.
 */
package com.wellerix.cmf.service.upgrade;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.verify;

import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.components.OperationsManagerImpl;

import java.util.Set;

/**
 * Test that our hardcoded param spec upgrade handler follows the required protocol
 */
public abstract class HardcodedParamSpecUpgradeHandlerTest<T> extends MockBaseTest {

  protected void runServiceParamTestCase(HardcodedParamSpecUpgradeHandler<T> upgradeHandler,
      DbService service) {
    // This precondition stops a role-level handler from passing through the service-level path,
    // whose verification would look for the wrong call.
    assertTrue(upgradeHandler.getConfigLocator().isServiceLevelConfig());

    upgradeHandler.convertPostVersionChange(em, service);

    verifyServiceConfig(service, upgradeHandler);
  }

  protected void runRCGParamTestCase(HardcodedParamSpecUpgradeHandler<T> upgradeHandler,
      DbService service) {
    assertFalse(upgradeHandler.getConfigLocator().isServiceLevelConfig());

    upgradeHandler.convertPostVersionChange(em, service);

    verifyRoleConfig(service, upgradeHandler);
  }

  private void verifyServiceConfig(DbService service,
      HardcodedParamSpecUpgradeHandler<T> upgradeHandler) {
    verifySetConfig(service, upgradeHandler, null);
  }

  private void verifySetConfig(DbService service,
      HardcodedParamSpecUpgradeHandler<T> upgradeHandler,
      DbRoleConfigGroup roleConfigGroup) {
    // Only the role config group varies between the two paths; the other trailing arguments are
    // always null.
    verify(operationsManager).setConfig(em, upgradeHandler.getParamSpec(), upgradeHandler.getValue(),
        service, null, roleConfigGroup, null, null);
  }

  private void verifyRoleConfig(DbService service,
      HardcodedParamSpecUpgradeHandler<T> upgradeHandler) {
    // If the service has no groups of this role type, the loop verifies nothing and the test
    // passes without any setConfig call.
    Set<DbRoleConfigGroup> groups = service.getRoleConfigGroups(upgradeHandler.getConfigLocator().getRoleType());
    for (DbRoleConfigGroup rcg : groups) {
      verifySetConfig(service, upgradeHandler, rcg);
    }
  }
}
