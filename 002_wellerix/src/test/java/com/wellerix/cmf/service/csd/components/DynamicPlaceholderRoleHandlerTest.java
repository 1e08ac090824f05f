/*
 * Builds an HDFS service holding one NAMENODE role and checks a DynamicPlaceholderRoleHandler over
 * a PlaceholderServiceHandler. Asking it for a process throws ProcessSupplierException, while it
 * still supplies a STOP command. sdp is inherited from MockBaseTest.
 */
package com.wellerix.cmf.service.csd.components;

import static org.junit.Assert.assertNotNull;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.PlaceholderServiceHandler;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableList;

import org.junit.Before;
import org.junit.Test;

/**
 * Unit test for DynamicPlaceholderRoleHandler.
 */
public class DynamicPlaceholderRoleHandlerTest extends MockBaseTest {

  private DbService service;
  private DbRole role;

  @Before
  public void setupCluster() {
    // Fresh model objects for each test; addRole puts the role into the service that the
    // placeholder service handler wraps.
    service = new DbService("foo1", "HDFS");
    role = new DbRole("bar1", "NAMENODE");
    service.addRole(role);
  }

  @Test(expected = DaemonRoleHandler.ProcessSupplierException.class)
  public void testMakeProcessThrows() throws Exception {
    PlaceholderServiceHandler sh = new PlaceholderServiceHandler(sdp, service);
    DynamicPlaceholderRoleHandler rh = new DynamicPlaceholderRoleHandler(sh, sdp, role.getRoleType());
    // Even with an empty list, makeProcess is expected to throw rather than return a process.
    rh.makeProcess(role, ImmutableList.of());
  }

  @Test
  public void testStopCommand() {
    PlaceholderServiceHandler sh = new PlaceholderServiceHandler(sdp, service);
    DynamicPlaceholderRoleHandler rh = new DynamicPlaceholderRoleHandler(sh, sdp, role.getRoleType());
    assertNotNull(rh.getRoleCommand(CommandPurpose.STOP));
  }
}
