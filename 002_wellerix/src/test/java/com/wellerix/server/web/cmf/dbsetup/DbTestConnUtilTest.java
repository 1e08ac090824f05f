/*
 * Checks that each ConfigLocator in DbTestConnUtil.REGISTRY points at params that really exist.
 * For each locator it picks a ServiceHandler, takes that handler's role-level or service-level
 * config spec, and asserts that the spec holds every param listed in the registry entry.
 */
package com.wellerix.server.web.cmf.dbsetup;

import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.BaseTest;

import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class DbTestConnUtilTest extends BaseTest {

  /**
   * Tests each Param listed in the DbTestConnUtil registry exists in either a
   * service or role.
   */
  @Test
  public void testDbTestConnUtilRegistry() {
    Set<ConfigLocator> configLocators = DbTestConnUtil.REGISTRY.getAllConfLocators();

    for (ConfigLocator cl : configLocators) {
      ConfigRegistryEntry cre = DbTestConnUtil.REGISTRY.getEntry(cl);
      ServiceHandler sh = null;
      // Find a handler for any of the supported CDH releases
      for (Release release : CdhReleases.SUPPORTED) {
        if (null != shr.get(cl.getServiceType(), release)) {
          sh = shr.get(cl.getServiceType(), release);
          break;
        }
      }
      // By operator precedence, AUTH always switches to the CmReleases.MGMT handler, while MGMT
      // does so only when no supported release yielded one.
      if ((sh == null && cl.getServiceType().equals("MGMT")) || cl.getServiceType().equals("AUTH")) {
        sh = shr.get(cl.getServiceType(), CmReleases.MGMT);
      }
      // HIVE is always resolved against CDH6_2_0, which replaces any handler found above.
      if (sh.getServiceType().equals("HIVE")) {
        sh = shr.get(cl.getServiceType(), CdhReleases.CDH6_2_0);
      }
      Assert.assertNotNull("Unable to find service handler for " + cl.getServiceType(), sh);

      Set<ParamSpec<?>> params = null;
      // Role-level locators are checked against the role's spec, and service-level ones against
      // the service's spec.
      if (!cl.isServiceLevelConfig()) {

        RoleHandler rh = sh.getRoleHandler(cl.getRoleType());
        params = rh.getConfigSpec().getParams();
      } else {
        params = sh.getConfigSpec().getParams();
      }

      Assert.assertTrue("Not all registered ParamSpecs for " + cl +
              " are present in Service or Role.",
              params.containsAll(cre.getParams().values()));
    }
  }
}
