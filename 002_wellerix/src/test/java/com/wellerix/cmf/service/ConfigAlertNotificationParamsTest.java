/*
 * Checks that handlers in the registry expose shared parameter sets. Every role handler of every
 * service handler must hold the common role monitoring params, and every service handler the
 * common service params. The host handler's config spec must contain every common host param.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecId;
import com.wellerix.cmf.service.mgmt.HostParams;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.Sets;

import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class ConfigAlertNotificationParamsTest extends MockBaseTest {

  /**
   * Callback that runTest invokes once for each pair of service handler and role handler.
   */
  private interface TestRunner {
    void run(ServiceHandler sh, RoleHandler rh);
  }

  /**
   * Visits every role handler of every registered service handler. This fails on the first absent
   * param.
   */
  private void runTest(TestRunner tr) {
    for (ServiceHandler sh : shr.getAll()) {
      for (RoleHandler rh : sh.getRoleHandlers()) {
        tr.run(sh, rh);
      }
    }
  }

  @Test
  public void testRoleParamPresence() {
    runTest(new TestRunner() {
      @Override
      public void run(ServiceHandler sh, RoleHandler rh) {
        for (ParamSpecId<?> id :
            MonitoringParams.COMMON_ROLE_PARAMS) {
          Assert.assertNotNull(rh.getConfigSpec().getParam(id));
        }
      }
    });
  }
  
  @Test
  public void testServiceParamPresence() {
    for (ServiceHandler sh : shr.getAll()) {
      for (ParamSpecId<?> id :
          MonitoringParams.COMMON_SERVICE_PARAMS) {
        Assert.assertNotNull(sh.getConfigSpec().getParam(id));
      }
    }
  }

  @Test
  public void testHostParamPresence() {
    HostHandler handler = shr.getHostHandler();
    // The intersection equals COMMON_HOST_PARAMS only if the host config spec holds every one of
    // those params. Extra host params do not affect the check.
    Set<ParamSpec<?>> intersect =
        Sets.intersection(handler.getConfigSpec().getParams(), HostParams.COMMON_HOST_PARAMS);
    Assert.assertEquals(HostParams.COMMON_HOST_PARAMS, intersect);
  }
}
