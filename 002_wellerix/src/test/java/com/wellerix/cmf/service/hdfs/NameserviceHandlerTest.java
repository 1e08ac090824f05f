/*
 * Tests how NameserviceHandler picks the active and standby NameNodes, their failover controllers,
 * the SecondaryNameNode and the mount points for a nameservice. Each test first runs
 * setupHaCluster or setupNonHaCluster, which fill the shared cluster, nns, hdfs and hdfsSh fields.
 * Only after that can makeHandler be called, because it reads those fields. makeHandler gives each
 * NameNode in nns a mocked status, in the same order as the status list. It passes them in through
 * a factory that always returns one mocked StatusProvider. getNameNodes on the spied service
 * handler is stubbed so the handler only sees nns.
 */
package com.wellerix.cmf.service.hdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.firehose.status.NameNodeStatus;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.protocol.firehose.status.SingleMasterHighlyAvailableRole;
import com.wellerix.cmf.protocol.firehose.status.SingleMasterHighlyAvailableRole.ActiveStatus;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.cmf.components.FirehoseRequestService;
import com.wellerix.server.web.cmf.StatusProvider;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.joda.time.Instant;
import org.junit.Test;

public class NameserviceHandlerTest extends MockBaseTest {
  private static final String NS_NAME = "NameServiceHandlerTestNs";
  private MockTestCluster cluster;
  private HdfsServiceHandler hdfsSh;
  private DbService hdfs;
  private Set<DbRole> nns;

  @Test
  public void testPopulateNnsAndZkfcs() {
    setupHaCluster();
    // nns is an ImmutableSet, which keeps insertion order, so index 0 is the host1 NameNode and
    // index 1 is the host2 NameNode; makeHandler pairs statuses with NameNodes by the same index.
    DbRole nn1 = Iterables.get(nns, 0);
    DbRole nn2 = Iterables.get(nns, 1);

    // Each key gives the statuses in nns order, and each value gives the expected active NameNode
    // first and the expected standby second. For example, STANDBY then ACTIVE expects nn2 as
    // active and nn1 as standby. STANDBY then UNKNOWN expects the UNKNOWN NameNode, nn2, as
    // active. STOPPED then STANDBY expects the stopped nn1 as active.
    Map<List<SingleMasterHighlyAvailableRole.ActiveStatus>, List<DbRole>> expectedAnnAndSbns =
        ImmutableMap.<List<SingleMasterHighlyAvailableRole.ActiveStatus>, List<DbRole>>builder()
            // Expected, normal case.
            .put(ImmutableList.of(ActiveStatus.ACTIVE, ActiveStatus.STANDBY),
                ImmutableList.of(nn1, nn2))
            // Reversed statuses.
            .put(ImmutableList.of(ActiveStatus.STANDBY, ActiveStatus.ACTIVE),
                ImmutableList.of(nn2, nn1))
                // Unknown statuses. Are these possible?
            .put(ImmutableList.of(ActiveStatus.ACTIVE, ActiveStatus.UNKNOWN),
                ImmutableList.of(nn1, nn2))
            // Stopped services. One active, one stopped.
            .put(ImmutableList.of(ActiveStatus.STOPPED, ActiveStatus.ACTIVE),
                ImmutableList.of(nn2, nn1))
            .put(ImmutableList.of(ActiveStatus.STANDBY, ActiveStatus.UNKNOWN),
                ImmutableList.of(nn2, nn1))
            .put(ImmutableList.of(ActiveStatus.STOPPED, ActiveStatus.STANDBY),
                ImmutableList.of(nn1, nn2))
            .build();

    // A new handler is built for each combination, so the status map of one case never reaches
    // another.
    for (Entry<List<ActiveStatus>, List<DbRole>> entry : expectedAnnAndSbns.entrySet()) {
      NameserviceHandler nsh = makeHandler(entry.getKey());
      NameserviceInfo nsInfo = nsh.getNameserviceInfo(hdfs, NS_NAME);
      DbRole expectedAnn = entry.getValue().get(0);
      DbRole expectedSbn = entry.getValue().get(1);
      assertEquals(expectedAnn, nsInfo.getAnn());
      assertEquals(expectedSbn, nsInfo.getSbn());
      // The failover controllers are checked only by host: each one is expected on the same host
      // as the NameNode it pairs with.
      assertEquals(expectedAnn.getHost(), nsInfo.getAnnfc().getHost());
      assertEquals(expectedSbn.getHost(), nsInfo.getSbnfc().getHost());
      // All six status combinations are expected to report HA, including those where one NameNode
      // is stopped or unknown.
      assertTrue(nsInfo.isHAEnabled());
    }
  }

  @Test
  public void testPopulateSnns() {
    setupNonHaCluster();
    DbRole snn = cluster.getRole("hdfs1", "host2", MockTestCluster.SNN_RT);

    // The list holds one status because the non-HA cluster has one NameNode, and makeHandler
    // asserts that the sizes match.
    NameserviceHandler nsh = makeHandler(ImmutableList.of(SingleMasterHighlyAvailableRole.ActiveStatus.ACTIVE));
    // With a null nameservice name, the SecondaryNameNode is still expected to be found through
    // the one-argument getNameNodes stub.
    NameserviceInfo nsInfo = nsh.getNameserviceInfo(hdfs, null);
    assertEquals(snn, nsInfo.getSnn());

    // Now test explicitly passing NS name.
    DbRole nn1 = Iterables.get(nns, 0);
    // Only nn1's group gets the nameservice ID; nns holds just this NameNode in the non-HA setup.
    createConfig(nn1.getRoleConfigGroup(), HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE,
        NS_NAME);

    // Need to set the nameservice ID of the snn to be set as well.
    createConfig(snn.getRoleConfigGroup(), HdfsParams.DFS_SECONDARYNAMENODE_NAMESERVICE,
        NS_NAME);

    // Spy on hdfsSh and return nns.
    doReturn(nns).when(hdfsSh).getNameNodes(hdfs, NS_NAME);

    nsInfo = nsh.getNameserviceInfo(hdfs, NS_NAME);
    assertEquals(snn, nsInfo.getSnn());
  }

  @Test
  public void testPopulateMountPoints() {
    setupHaCluster();
    DbRole nn1 = Iterables.get(nns, 0);
    List<String> mountPoints = ImmutableList.of("/x", "/y");
    // The mount points are set on nn1 alone and are expected back unchanged, in the same order.
    createConfig(nn1.getRoleConfigGroup(),
        HdfsParams.NAMESERVICE_MOUNTPOINTS, mountPoints);

    NameserviceHandler nsh =
        makeHandler(ImmutableList.of(ActiveStatus.ACTIVE, ActiveStatus.STANDBY));
    NameserviceInfo nsInfo = nsh.getNameserviceInfo(hdfs, NS_NAME);
    assertEquals(mountPoints, nsInfo.getMountPoints());
  }

  /**
   * Sets up a two node HA cluster.
   */
  private void setupHaCluster() {
    // Two hosts each carry a NameNode and a failover controller, which gives the handler a pair to
    // split into active and standby.
    cluster = MockTestCluster.builder(this)
        .hostCount(2)
        .services("HDFS")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.ZKFC_RT)
        .roles("hdfs1", "host2", MockTestCluster.NN_RT, MockTestCluster.ZKFC_RT)
        .build();
    DbRole nn1 = cluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT);
    DbRole nn2 = cluster.getRole("hdfs1", "host2", MockTestCluster.NN_RT);

    // Need to put HA parameters.
    createConfig(nn1.getRoleConfigGroup(), HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE,
        NS_NAME);

    // nns must be assigned before setupCommon, because setupCommon stubs getNameNodes with it.
    nns = ImmutableSet.of(nn1, nn2);
    setupCommon();
  }

  /**
   * Sets up a two node non-HA cluster.
   */
  private void setupNonHaCluster() {
    cluster = MockTestCluster.builder(this)
        .hostCount(2)
        .services("HDFS")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .roles("hdfs1", "host2", MockTestCluster.SNN_RT)
        .build();

    nns = ImmutableSet.of(cluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT));
    setupCommon();
  }

  /**
   * Should be called by setupXXX() methods. Assumes that nns has been set.
   */
  private void setupCommon() {
    hdfs = cluster.getService("hdfs1");
    // A spy keeps the real handler behaviour while getNameNodes is replaced. doReturn is used
    // because when() on a spy would call the real method while the stub is being set up.
    hdfsSh = spy((HdfsServiceHandler) shr.get(hdfs));
    doReturn(nns).when(hdfsSh).getNameNodes(hdfs);
    // A mock firehose request service is enough here.
    when(sdp.getFirehoseRequestService()).thenReturn(mock(FirehoseRequestService.class));
  }

  private NameserviceHandler makeHandler(List<ActiveStatus> nnStatuses) {
    // This guards against a list that leaves a NameNode without a status, or gives one status too
    // many.
    assertEquals(nnStatuses.size(), nns.size());
    ImmutableMap.Builder<DbRole, RoleStatus> builder = ImmutableMap.builder();
    for (int i = 0; i < nnStatuses.size(); i++) {
      builder.put(Iterables.get(nns, i), makeNnStatus(nnStatuses.get(i)));
    }
    final Map<DbRole, RoleStatus> roleStatusMap = builder.build();

    StatusProvider sp = mock(StatusProvider.class);
    // The stub answers only for exactly shr, exactly nns, any Instant, and true for the last
    // argument. Any other arguments fall back to Mockito's default answer.
    when(sp.getRolesStatus(eq(shr), eq(nns), any(Instant.class), eq(true)))
        .thenReturn(roleStatusMap);

    // The factory ignores the ServiceDataProvider it is given and always returns the prepared
    // mock.
    NameserviceHandler.StatusProviderFactory spf = new NameserviceHandler.StatusProviderFactory() {
      @Override
      public StatusProvider newStatusProvider(ServiceDataProvider sdp) {
        return sp;
      }
    };

    return new NameserviceHandler(hdfsSh, spf);
  }

  /**
   * Only getActiveStatus is stubbed; every other call on the mocked NameNodeStatus returns Mockito
   * defaults.
   */
  private RoleStatus makeNnStatus(ActiveStatus status) {
    NameNodeStatus nnStatus = mock(NameNodeStatus.class);
    when(nnStatus.getActiveStatus()).thenReturn(status);
    return nnStatus;
  }
}
