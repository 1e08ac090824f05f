/*
 * Smoke-tests the ECHO dynamic service handler end to end. It creates a cluster, a service and a
 * web server role through CLI strings, then within one transaction initializes the host, starts
 * the role and stops the service.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.Lists;

import org.junit.Assert;
import org.junit.Test;

/**
 * Simple test to ensure that the dynamic service handler can be used.
 */
public class DynamicServiceTest extends AbstractServiceTest {

  @Test
  public void testStartingRole() throws Exception {
    long cdhVersion = 5;

    ServiceHandler sh =
        CsdTestUtils.createEchoServiceHandler(shr, sdp, cdhVersion);
    String clusterName = "echoTestCluster";
    String serviceName = "echoService1";
    String roleName = "webserver1";
    String hostName = "host1";
    // The handler must report init support before any cluster objects are created.
    Assert.assertTrue(sh.supportsInit());

    TestUtils.interpretCli(sdp, Lists.newArrayList(
        TestUtils.createClusterString(clusterName, cdhVersion),
        TestUtils.createServiceString(serviceName, "ECHO", clusterName),
        TestUtils.createRoleString(roleName, serviceName, hostName, "ECHO_WEBSERVER")
      )
    );

    // Host init, role start and service stop run in that order in one transaction; no assertion
    // follows, so the test passes as long as none of them throws.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        TestUtils.initHost(cmfEM, hostName, Enums.HostCDHVersion.fromMajorVersion(cdhVersion));
        TestUtils.startRole(cmfEM, roleName);
        TestUtils.stopService(cmfEM, serviceName, shr);
      }
    });
  }
}
