/*
 * Tests conversion of rolling-restart cluster command arguments to and from JSON through
 * ClusterRRArgsJsonHelper, using one text fixture for both directions. Mockito mocks stand in for
 * the entity manager and the service handler registry. Service id 1 maps to a handler that offers
 * a rolling-restart command, and id 2 maps to one that returns null for it.
 */
package com.wellerix.server.web.cmf.rr;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.cluster.RollingRestartClusterCmdArgs;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ClusterHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.RollingRestartProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.TestUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Set;

import org.junit.Test;

/**
 * Tests for the ClusterRRArgsJsonHelper class.
 */
public class ClusterRRArgsJsonHelperTest {
  /**
   * The same fixture is the expected serializer output and the parser input, so it must satisfy
   * both directions.
   */
  private static final String JSON_FILE = "/com/wellerix/server/web/cmf/rr" +
    "/ClusterRRArgsJsonHelperTest.txt";

  /**
   * Returns a new instance on every call. The stubs keyed on it match only if DbService.equals
   * treats separately built services with equal fields as equal, because Mockito compares stubbed
   * arguments with equals.
   */
  private DbService getRRService() {
    DbService rrService = new DbService("rrService", "rrType");
    rrService.setId(1L);
    rrService.setDisplayName("rrServiceDisplay");
    return rrService;
  }

  private DbService getNonRRService() {
    DbService nonRRService =  new DbService("nonRRService", "nonRRType");
    nonRRService.setId(2L);
    nonRRService.setDisplayName("nonRRServiceDisplay");
    return nonRRService;
  }

  /**
   * Builds the reference arguments: batch size 5, a 20-second sleep, a fail threshold of 3, and
   * targets 1 and 2.
   */
  private RollingRestartClusterCmdArgs getTestArgs() {
    RollingRestartClusterCmdArgs args = new RollingRestartClusterCmdArgs();
    args.setSlaveBatchSize(5);
    args.setSleepSeconds(20);
    args.setSlaveFailCountThreshold(3);
    // A LinkedHashSet keeps the insertion order 1 then 2, so the serialized JSON comes out in a
    // predictable order that can match the fixture.
    Set<Long> serviceIds = Sets.newLinkedHashSet();
    serviceIds.add(1L);
    serviceIds.add(2L);
    args.setTargetServices(serviceIds);
    return args;
  }

  @Test
  public void testJsonForClusterRRArgs() throws IOException {
    // Mock out the services handler registry
    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);

    // Mock out a service that has RR support
    ServiceHandler sh = mock(ServiceHandler.class);
    RollingRestartProvider shRR = mock(RollingRestartProvider.class);
    when(shRR.getRoleTypeForBatchRestart()).thenReturn("rrRoleType");
    when(sh.getServiceCommand(CommandPurpose.ROLLING_RESTART)).
        thenReturn(mock(ServiceCommandHandler.class));
    when(sh.getServiceType()).thenReturn("rrType");
    when(sh.getRollingRestartProvider()).thenReturn(shRR);
    // The caveat is stubbed only for the role-type set that the rolling-restart provider reports.
    when(shRR.getCaveatMessage(getRRService(),
            ImmutableSet.of("rrRoleType"))).thenReturn("fooCaveat");
    RoleHandler rhRR = mock(RoleHandler.class);
    when(rhRR.getRoleName()).thenReturn("rrRoleType");
    when(sh.getRoleHandlers()).thenReturn(ImmutableList.of(rhRR));

    // Mock out a service that does not have RR support
    ServiceHandler shNonRR = mock(ServiceHandler.class);
    // A null rolling-restart command is what sets this service apart from the supported one.
    when(shNonRR.getServiceCommand(CommandPurpose.ROLLING_RESTART)).
        thenReturn(null);
    when(shNonRR.getServiceType()).thenReturn("nonRRType");

    // Have the RR service and nonRR service mapped accordingly
    when(shr.get(getRRService())).thenReturn(sh);
    when(shr.get(getNonRRService())).thenReturn(shNonRR);

    // Mock out the CmfEntityManager
    CmfEntityManager cmfEM = mock(CmfEntityManager.class);
    when(cmfEM.findService(1L)).thenReturn(getRRService());
    when(cmfEM.findService(2L)).thenReturn(getNonRRService());

    // Mock cluster
    DbCluster cluster = mock(DbCluster.class);
    // Lookups for the cluster return a mocked handler rather than null.
    when(shr.get(cluster)).thenReturn(mock(ClusterHandler.class));

    // Verify the json object
    assertEquals(TestUtils.getStringFromResource(JSON_FILE).trim(),
        ClusterRRArgsJsonHelper.getJsonForClusterRRArgs(cmfEM, shr, cluster,
            getTestArgs()));
  }

  @Test
  public void testClusterRRArgsFromJson() throws IOException {
    // Mock out the CmfEntityManager
    CmfEntityManager cmfEM = mock(CmfEntityManager.class);
    when(cmfEM.findService(1L)).thenReturn(getRRService());
    when(cmfEM.findService(2L)).thenReturn(getNonRRService());

    // Setup the test args
    RollingRestartClusterCmdArgs clusterRRArgs = getTestArgs();

    // Test with all services being specified
    assertEquals(clusterRRArgs,
        ClusterRRArgsJsonHelper.getClusterRRArgsFromJson(cmfEM,
            TestUtils.getStringFromResource(JSON_FILE).trim(),
            ImmutableList.of(1L, 2L)));

    // Now remove the non rr service
    clusterRRArgs.getTargetServices().remove(2L);

    // Test again
    assertEquals(clusterRRArgs,
        ClusterRRArgsJsonHelper.getClusterRRArgsFromJson(cmfEM,
            TestUtils.getStringFromResource(JSON_FILE).trim(),
            ImmutableList.of(1L)));
  }
}
