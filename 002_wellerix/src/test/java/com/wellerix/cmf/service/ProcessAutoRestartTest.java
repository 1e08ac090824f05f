/*
 * Requires every daemon role handler of every registered service handler to declare a
 * process_auto_restart parameter. That parameter's feature must equal the role handler's own.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.cmf.MockBaseTest;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessAutoRestartTest extends MockBaseTest {

  private static final Logger LOG = LoggerFactory.getLogger(ProcessAutoRestartTest.class);

  @Test
  public void allRoleHandlersWithStartHaveAutoRestartParam() {
    for (ServiceHandler sh : shr.getAll()) {
      // Logging each handler before its checks shows which one was being checked when an assertion
      // fails.
      LOG.info("Considering {}", sh);
      for (DaemonRoleHandler rh : sh.getDaemonRoleHandlers()) {
        LOG.info("Considering {}", rh);
        ParamSpec<?> ps = rh.getConfigSpec().getParam("process_auto_restart");
        Assert.assertNotNull(ps);
        // The two features are compared with equals, so both being null also passes.
        Assert.assertEquals(rh.getFeature(), ps.getFeature());
      }
    }
  }
}
