/*
 * Unit tests for RollingRestartClusterCmdArgs. testValidate steps one args object through bad and
 * good field values and expects validate to return the matching localized message or null.
 * testGenerateRoleTypes stubs a service handler and its rolling-restart provider with Mockito,
 * then checks which role type names each RolesToInclude policy yields for several sets of role
 * handlers.
 */
package com.wellerix.cmf.cluster;

import static com.wellerix.cmf.cluster.RollingRestartClusterCmdArgs.RolesToInclude.ALL_ROLES;
import static com.wellerix.cmf.cluster.RollingRestartClusterCmdArgs.RolesToInclude.NON_SLAVES_ONLY;
import static com.wellerix.cmf.cluster.RollingRestartClusterCmdArgs.RolesToInclude.SLAVES_ONLY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.cluster.RollingRestartClusterCmdArgs.RolesToInclude;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.RollingRestartProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

import org.junit.Test;

public class RollingRestartClusterCmdArgsTest {

  /**
   * Expected result for policies that yield nothing; assertEquals uses Set equality, so any empty
   * set returned by toRoleTypes matches.
   */
  private static Set<String> EMPTY_SET = ImmutableSet.of();

  
  @Test
  public void testValidate() {
    RollingRestartClusterCmdArgs clusterArgs = new RollingRestartClusterCmdArgs();
    
    // A new args object has no target services, so this message comes first; adding one service id
    // below makes validate return null, so the default batch size, sleep and threshold all pass.
    assertEquals(I18n.t("message.rollingRestartClusterCmdArgs.validate.noServicesSpecified"), clusterArgs.validate());
    
    clusterArgs.getTargetServices().add(1L);
    assertNull(clusterArgs.validate());
    
    // Slave batch size is invalid if it is <= 0. 
    clusterArgs.setSlaveBatchSize(0);
    // Both zero and -1 fail. Each bad value is set back to a valid one before the next field is
    // tried, so each assertion checks one field only.
    assertEquals(I18n.t("message.rollingRestartCmdArgs.validate.invalidSlaveBatchSize"), clusterArgs.validate());
    clusterArgs.setSlaveBatchSize(-1);
    assertEquals(I18n.t("message.rollingRestartCmdArgs.validate.invalidSlaveBatchSize"), clusterArgs.validate());
    clusterArgs.setSlaveBatchSize(2);
    assertNull(clusterArgs.validate());
    
    clusterArgs.setSleepSeconds(-1);
    assertEquals(I18n.t("message.rollingRestartCmdArgs.validate.invalidSleepSeconds"), clusterArgs.validate());
    clusterArgs.setSleepSeconds(30);
    assertNull(clusterArgs.validate());
    
    clusterArgs.setSlaveFailCountThreshold(-5);
    assertEquals(I18n.t("message.rollingRestartCmdArgs.validate.invalidSlaveFailCountThreshold"), clusterArgs.validate());
    clusterArgs.setSlaveFailCountThreshold(2);
    assertNull(clusterArgs.validate());
    
  }

  
  @Test
  public void testGenerateRoleTypes() {
    ServiceHandler sh = mock(ServiceHandler.class);
    RollingRestartProvider rrProvider = mock(RollingRestartProvider.class);
    // SLAVE_A is named as the batch-restart role type, so the handler with that name counts as a
    // slave and MASTER_A and MASTER_B count as non-slaves.
    when (rrProvider.getRoleTypeForBatchRestart()).thenReturn("SLAVE_A");
    when(sh.getRollingRestartProvider()).thenReturn(rrProvider);
    
    RoleHandler masterA = mockRoleHandler("MASTER_A");
    RoleHandler masterB = mockRoleHandler("MASTER_B");    
    RoleHandler slaveA = mockRoleHandler("SLAVE_A");

    // without role handlers every policy yields no role types
    when(sh.getRoleHandlers()).thenReturn(ImmutableSet.<RoleHandler>of());
    for (RolesToInclude policy : RolesToInclude.values()) {
      assertEquals(EMPTY_SET, policy.toRoleTypes(sh));
    }
    
    // Expected sets come from the stubbed names, here {MASTER_A, MASTER_B} and {SLAVE_A}.
    Set<String> masters = ImmutableSet.of(masterA.getRoleName(), masterB.getRoleName());
    Set<String> slaves = ImmutableSet.of(slaveA.getRoleName());
    
    when(sh.getRoleHandlers()).thenReturn(ImmutableSet.of(masterA, masterB));
    assertEquals(EMPTY_SET, SLAVES_ONLY.toRoleTypes(sh));
    assertEquals(masters, NON_SLAVES_ONLY.toRoleTypes(sh));
    assertEquals(masters, ALL_ROLES.toRoleTypes(sh));
    
    when(sh.getRoleHandlers()).thenReturn(ImmutableSet.of(slaveA));
    assertEquals(slaves, SLAVES_ONLY.toRoleTypes(sh));
    assertEquals(EMPTY_SET, NON_SLAVES_ONLY.toRoleTypes(sh));
    assertEquals(slaves, ALL_ROLES.toRoleTypes(sh));
    
    // With all three handlers, SLAVES_ONLY and NON_SLAVES_ONLY split the names and ALL_ROLES
    // returns their union.
    when(sh.getRoleHandlers()).thenReturn(ImmutableSet.of(masterA, masterB, slaveA));
    assertEquals(slaves, SLAVES_ONLY.toRoleTypes(sh));
    assertEquals(masters, NON_SLAVES_ONLY.toRoleTypes(sh));
    assertEquals(Sets.union(masters, slaves), ALL_ROLES.toRoleTypes(sh));
  }
  
  /**
   * Only getRoleName is stubbed; any other call returns the Mockito default.
   */
  private static RoleHandler mockRoleHandler(String roleType) {
    RoleHandler ret = mock(RoleHandler.class);
    when(ret.getRoleName()).thenReturn(roleType);
    return ret;
  }
  
}
