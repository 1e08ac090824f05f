/*
 * Tests ZKQuorumPeersEvaluator against a real small cluster and against mocks. The real cluster is
 * built once: three ZooKeeper servers, an HBase service pointed at them, and an indexer service
 * pointed at HBase. Each cluster test runs in a rollback transaction, so nothing it writes
 * survives. The three constructor forms are covered: no argument gives one server.N entry per
 * peer, one name gives a single comma-joined host:port property, and two names split hosts and
 * client port into separate properties. The mock test feeds five peers in a fixed shuffled order
 * and expects output in ascending id order.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.zookeeper.ZkQuorumPeer;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Tests {@link ZKQuorumPeersEvaluator}
 */
public class ZKQuorumPeersEvaluatorTest extends BaseTest {

  /* The ZK quorum peers evaluator must sort the list of quorum peers before
   * generating the configuration entries, so that the generated config is
   * idempotent. The input data to setupMockedTest is unsorted and tests
   * whether the evaluator properly sorts it before generating config.
   * setupTest builds a small cluster against which the other tests run
   * some of the configuration combinations.
   */

  private ServiceDataProvider mockSDP;
  /**
   * Wired in setupMockedTest so the evaluator reaches the shuffled peers through data provider,
   * then registry, then ZooKeeper handler.
   */
  private ServiceHandlerRegistry mockSHR;
  private ZooKeeperServiceHandler mockSH;
  private DbService mockService;
  /**
   * Used both as the subject of the sort test and to format the expected entries.
   */
  private ZKQuorumPeersEvaluator evaluator = new ZKQuorumPeersEvaluator();

  /**
   * A linked set, so iteration keeps the shuffled order instead of any sorted order.
   */
  private Set<ZkQuorumPeer> shuffledPeers;

  /**
   * Expected output, filled in peer id order 0 to 4.
   */
  private List<EvaluatedConfig> sortedConfigs;

  @BeforeClass
  public static void setupTest() {
    // ind1 references hbase1 rather than zk1, and hbase1 references zk1, so the indexer role
    // reaches the quorum only through HBase.
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList(
            "createcluster cluster1 5",
            "createservice zk1 ZOOKEEPER cluster1",
            "createhost h1 h1 1.1.1.1 /default",
            "createrole zks1 zk1 h1 SERVER",
            "createhost h2 h2 2.2.2.2 /default",
            "createrole zks2 zk1 h2 SERVER",
            "createhost h3 h3 3.3.3.3 /default",
            "createrole zks3 zk1 h3 SERVER",
            "createservice hbase1 HBASE cluster1",
            "createrole master1 hbase1 h1 MASTER",
            "createconfig zookeeper_service zk1 hbase1",
            "createservice ind1 KS_INDEXER cluster1",
            "createrole lily1 ind1 h1 HBASE_INDEXER",
            "createconfig hbase_service hbase1 ind1"
        ));
  }

  /**
   * Tests a full quorum that uses the defaults
   */
  @Test
  public void testFull() {
    final ZKQuorumPeersEvaluator eval = new ZKQuorumPeersEvaluator();
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole r = cmfEM.findRoleByName("zks1");
        RoleHandler rh = shr.getRoleHandler(r);
        try {
          List<EvaluatedConfig> actual = eval.evaluateConfig(sdp, r.getService(), r, rh, rh.prepareConfiguration(r));
          // Compared as sets, so this test checks the entries and not their order.
          Assert.assertEquals(
              ImmutableSet.of(new EvaluatedConfig("server.1", "h1:3181:4181"),
                  new EvaluatedConfig("server.2", "h2:3181:4181"),
                  new EvaluatedConfig("server.3", "h3:3181:4181")),
              Sets.newHashSet(actual));
        } catch (Exception e) {
          // run cannot throw checked exceptions, so any failure is rethrown unchecked to fail the
          // test.
          throw new RuntimeException(e);
        }
      }
    });
  }

  /**
   * Test a hostPort quorum where the host port goes into a single config
   */
  @Test
  public void testHostPortSame() {
    // A single property name gets every peer as host:clientPort in one comma-joined value.
    final ZKQuorumPeersEvaluator eval = new ZKQuorumPeersEvaluator("hbaseindexer.zookeeper.connectstring");
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // lily1 belongs to the indexer service, not to ZooKeeper, so the peers must be found
        // through that service's dependencies.
        DbRole r = cmfEM.findRoleByName("lily1");
        RoleHandler rh = shr.getRoleHandler(r);
        try {
          List<EvaluatedConfig> actual = eval.evaluateConfig(sdp, r.getService(), r, rh, rh.prepareConfiguration(r));
          Assert.assertEquals(1, actual.size());
          EvaluatedConfig ec1 = actual.get(0);
          Assert.assertEquals("hbaseindexer.zookeeper.connectstring", ec1.getName());
          Assert.assertEquals(
              ImmutableSet.of("h1:2181", "h2:2181", "h3:2181"),
              Sets.newHashSet(ec1.getValue().split(",")));

        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
    }

  /**
   * Test a hostPort quorum where the host goes into one config and the port
   * into another
   */
  @Test
  public void testHostPortSeparate() {
    // With two names the first receives the comma-joined hosts and the second the single client
    // port.
    final ZKQuorumPeersEvaluator eval = new ZKQuorumPeersEvaluator(
        "hbase.zookeeper.quorum", "hbase.zookeeper.property.clientPort");
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole r = cmfEM.findRoleByName("master1");
        RoleHandler rh = shr.getRoleHandler(r);
        try {
          List<EvaluatedConfig> actual = eval.evaluateConfig(sdp, r.getService(), r, rh, rh.prepareConfiguration(r));
          Assert.assertEquals(2, actual.size());
          // The list index matters: the host entry must come first and the port entry second.
          EvaluatedConfig ec1 = actual.get(0);
          Assert.assertEquals("hbase.zookeeper.quorum", ec1.getName());
          Assert.assertEquals(
              ImmutableSet.of("h1", "h2", "h3"),
              Sets.newHashSet(ec1.getValue().split(",")));
          Assert.assertEquals(
              new EvaluatedConfig("hbase.zookeeper.property.clientPort", "2181"),
              actual.get(1));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  /**
   * Runs before every test, including the cluster tests that never touch these mocks.
   */
  @Before
  public void setupMockedTest() {
    // create 5 host roles, store them in a shuffled list
    List<ZkQuorumPeer> peers = Lists.newArrayList();
    sortedConfigs = Lists.newArrayList();
    for (int i = 0; i < 5; i++) {
      DbHost host = Mockito.mock(DbHost.class);
      Mockito.when(host.getName()).thenReturn("host" + i);
      DbRole role = Mockito.mock(DbRole.class);
      Mockito.when(role.getHost()).thenReturn(host);
      // Peer ids follow the loop counter, so creation order is already the sorted order the
      // evaluator should produce.
      ZkQuorumPeer peer = new ZkQuorumPeer(role, i, 1234, 1235, 4321, 2413, false);
      peers.add(peer);
      // Names and values come from the evaluator's own helpers, so a formatting change cannot fail
      // the test and only ordering is checked.
      sortedConfigs.add(
          new EvaluatedConfig(evaluator.getQuorumPeerPropertyName(peer),
              evaluator.getQuorumPeerPropertyValue(peer)));
    }

    // A fixed seed keeps the shuffled order the same on every run.
    Collections.shuffle(peers, new Random(1234));
    shuffledPeers = Sets.newLinkedHashSet(peers);

    mockService = Mockito.mock(DbService.class);
    Mockito.when(mockService.getServiceType()).thenReturn("ZOOKEEPER");

    mockSH = Mockito.mock(ZooKeeperServiceHandler.class);
    Mockito.when(mockSH.getQuorumPeers(mockService)).thenReturn(shuffledPeers);

    mockSHR = Mockito.mock(ServiceHandlerRegistry.class);
    mockSDP = Mockito.mock(ServiceDataProvider.class);
    Mockito.when(mockSDP.getServiceHandlerRegistry()).thenReturn(mockSHR);

    // Completes the chain: the registry returns the mocked handler for the mocked service, and
    // that handler returns the shuffled peers.
    Mockito.when(mockSHR.get(mockService)).thenReturn(mockSH);
  }

  @Test
  public void testQuorumPeersAreSorted() throws DaemonRoleHandler.ProcessSupplierException, ConfigGenException {
    // List equality compares order, so this passes only if the evaluator sorts the peers; the null
    // arguments mean role, handler and configuration are not used on this path.
    Assert.assertEquals(sortedConfigs, evaluator.evaluateConfig(mockSDP, mockService, null, null, null, null));
  }
}
