/*
 * Tests HdfsServiceHandler and the DfsConnector and HdfsConnector it creates, against cluster data
 * written before each test and wiped after it. setupCluster builds three hosts, an HDFS service
 * and one NameNode, nn1, on host1. The private setup helpers add more NameNodes plus nameservice
 * and mountpoint configs, giving HA-only, federation-only or HA-with-federation layouts. Tests
 * then check default filesystem URIs, how directories map to nameservices, web interfaces and the
 * steps run before start. Most checks run inside runInRollbackTransaction. testOnUninstall instead
 * uses a Mockito spy and mocks to match listener removals against listener registrations.
 */
package com.wellerix.cmf.service.hdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.withSettings;

import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CompositeCmdWork;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ConnectorContext;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ConfigUpdateListener;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.VersionChangeException;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

public class HdfsServiceHandlerTest extends BaseTest {

  /**
   * Rebuilt before every test, so tests that use it only ever see the data from setupCluster plus
   * whatever their own setup helper adds.
   */
  private HdfsServiceHandler handler;

  @Before
  public void setupCluster() {
    // Gives the base layout every test starts from: a single NameNode, nn1 on host1, with no
    // nameservice configs, which is the plain non-HA, non-federated case.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster testcluster 5",
        "createhost host1 host1 127.0.0.1 /default",
        "createhost host2 host2 127.0.0.1 /default",
        "createhost host3 host3 127.0.0.1 /default",
        "createservice hdfs HDFS testcluster",
        "createrole nn1 hdfs host1 NAMENODE"
    ));

    // Built against the lowest supported release; testOnUninstall builds its own handler on a
    // spied data provider instead.
    handler = new HdfsServiceHandler(sdp,
        CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
  }

  @After
  public void tearDown() {
    // Removes the rows made by setupCluster and the CLI setup helpers, so the next test starts
    // again from the base layout.
    cleanDatabase();
  }

  /**
   * Checks the name, display name and URL of one web interface entry against the expected values.
   */
  private void checkWebInterface(DfsWebInterface dwi, String expectedName,
      String expectedDisplayName, String expectedUrl) {
    assertEquals(expectedName, dwi.getName());
    assertEquals(expectedDisplayName, dwi.getDisplayName());
    assertEquals(expectedUrl, dwi.getUrl());
  }


  @Test
  public void testI18nKeys() {
    // Runs I18nKeyTestHelper.t on every constant of the handler's key enum, so a newly added key
    // is covered without changing this test.
    HdfsServiceHandler.I18nKeys[] keys = HdfsServiceHandler.I18nKeys.values();
    for (I18nKey k : keys) {
      I18nKeyTestHelper.t(k);
    }
  }

  @Test
  public void testGetWebInterfaces() {
    // Adds two HttpFS roles on host2 and host3. The first load balancer value is given with the
    // role type HTTPFS as its target, and the second with the role name httpfs2.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createrole httpfs1 hdfs host2 HTTPFS",
        "createconfig httpfs_load_balancer foo:5000 hdfs HTTPFS",
        "createrole httpfs2 hdfs host3 HTTPFS",
        "createconfig httpfs_load_balancer bar:6000 hdfs httpfs2"));

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs");
        DfsConnector conn = shr.createServiceConnector(
            DfsConnector.TYPE, hdfs);

        List<DfsWebInterface> dwi = conn.getAvailableWebInterfaces();

        // Five entries are expected: each HttpFS role followed by its load balancer entry, then
        // the NameNode last.
        assertEquals(5, dwi.size());
        // The test does not rely on the order of the two HttpFS pairs. If entry 0 is httpfs1, its
        // pair sits at 0 and 1 and httpfs2's at 2 and 3; otherwise the two pairs swap places.
        int httpfs1Id = dwi.get(0).getName().equals("httpfs1") ? 0 : 2;
        int httpfs2Id = httpfs1Id == 0 ? 2 : 0;

        // HttpFS entries use the role's host and port 14000. httpfs1 is followed by foo:5000, and
        // httpfs2 by bar:6000, the value set on that role.
        checkWebInterface(dwi.get(httpfs1Id), "httpfs1", "HttpFS (host2)",
            "http://host2:14000/webhdfs/v1");
        checkWebInterface(dwi.get(httpfs1Id + 1), "foo:5000",
            "HttpFS Load Balancer (foo:5000)", "http://foo:5000/webhdfs/v1");
        checkWebInterface(dwi.get(httpfs2Id), "httpfs2", "HttpFS (host3)",
            "http://host3:14000/webhdfs/v1");
        checkWebInterface(dwi.get(httpfs2Id + 1), "bar:6000",
            "HttpFS Load Balancer (bar:6000)", "http://bar:6000/webhdfs/v1");
        // The NameNode entry comes after all the HttpFS entries and uses port 50070.
        checkWebInterface(dwi.get(4), "nn1", "NameNode (host1)",
            "http://host1:50070/webhdfs/v1");
      }
    });
  }

  @Test
  public void testIsFullyHA() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCluster cluster = null;
        try {
          // createCluster throws the checked VersionChangeException, which run cannot declare, so
          // it is rethrown unchecked.
          cluster = om.createCluster(cmfEM, "cluster1", 5);
        } catch (VersionChangeException e) {
          throw new IllegalStateException(e);
        }
        om.beginConfigWork(cmfEM, "clusterRR test");
        DbService hdfs = om.createService(cmfEM, cluster, "hdfs1", "HDFS");
        // The handler is fetched for this new service, so its checks read the data this
        // transaction writes, not the shared test cluster.
        HdfsServiceHandler hdfsSH = (HdfsServiceHandler) shr.get(hdfs);

        // A new HDFS will not be fully HA
        assertFalse(hdfsSH.isFullyHA(hdfs));
        // add two hosts
        om.createHost(cmfEM, "h1", "h1", "1.1.1.1", "/default");
        om.createHost(cmfEM, "h2", "h2", "2.2.2.2", "/default");
        // add two namenodes
        DbRole nn1 = om.createRole(cmfEM, "hdfs1", "h1", "NAMENODE", false);
        DbRole nn2 = om.createRole(cmfEM, "hdfs1", "h2", "NAMENODE", false);

        // first namenode gets nameservice ns1
        om.setConfig(cmfEM, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE,
            "ns1", hdfs, nn1, null, null, null);
        // second namenode gets nameservice ns2
        om.setConfig(cmfEM, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE,
            "ns2", hdfs, nn2, null, null, null);

        // now we have two different nameservices, and thus it is federated
        assertFalse(hdfsSH.isFullyHA(hdfs));

        // change second namenode to serve ns1
        om.setConfig(cmfEM, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE,
            "ns1", hdfs, nn2, null, null, null);
        // now namenodes in the same namespace - we think its HA.
        assertTrue(hdfsSH.isFullyHA(hdfs));
        om.createHost(cmfEM, "h3", "h3", "2.2.2.2", "/default");
        // nn3 alone in ns2 gives one nameservice with a single NameNode. With three NameNodes, ns1
        // being HA is not enough for isFullyHA to return true.
        DbRole nn3 = om.createRole(cmfEM, "hdfs1", "h3", "NAMENODE", false);
        om.setConfig(cmfEM, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE,
            "ns2", hdfs, nn3, null, null, null);
        // as long as there are three NNs, if one is not HA, we treat it as not
        // HA.
        assertFalse(hdfsSH.isFullyHA(hdfs));
      }
    });
  }

  @Test
  public void testGetDirectoryLocationSimple() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs");

        // With a single non-HA NameNode, any path resolves to that NameNode's host on port 8020,
        // even one outside any mountpoint.
        String namenodeAndPort = handler.getDirectoryLocation(hdfs, "/blah/blah");
        assertEquals("hdfs://host1:8020", namenodeAndPort);
      }
    });
  }

  @Test
  public void testGetDirectoryLocationWithFedGoodMountPoint() {
    setupFederatedCluster();

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs");

        // /bar is the mountpoint configured on nn2, so /bar/loo resolves to nn2's host.
        String namenodeAndPort = handler.getDirectoryLocation(hdfs, "/bar/loo");
        assertEquals("hdfs://host2:8020", namenodeAndPort);
      }
    });
  }

  @Test
  public void testGetDirectoryLocationWithHA() {
    setupHANoFedCluster();

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs");

        // Both NameNodes share ns1 and there is no federation, so the result is the logical
        // nameservice URI, not a host.
        String nameservice = handler.getDirectoryLocation(hdfs, "/bar/loo");
        assertEquals("hdfs://ns1", nameservice);
      }
    });
  }

  @Test
  public void testGetDirectoryLocationWithHAAndFed() {
    setupHAFederatedCluster();

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs");

        // /bar belongs to ns2, which has only nn2. In this HA-plus-federation layout the result is
        // still the nameservice URI rather than host2:8020.
        String nameservice = handler.getDirectoryLocation(hdfs, "/bar/loo");
        assertEquals("hdfs://ns2", nameservice);
      }
    });
  }

  @Test(expected = IllegalArgumentException.class)
  public void testGetDirectoryLocationWithHAAndFedBadDir() {
    // if it is a cluster with HA and federation, and the path isn't in any of
    // the nameservices, then there's an error
    setupHAFederatedCluster();

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs");

        // /blah/loo lies under neither /foo nor /bar, and the test expects
        // IllegalArgumentException to come out of the transaction.
        handler.getDirectoryLocation(hdfs, "/blah/loo");
      }
    });
  }

  @Test(expected = IllegalArgumentException.class)
  public void testGetDirectoryLocationWithFedBadMountPoint() {
    // if it is a cluster with federation, and the path isn't in any of
    // the mountpoints, then there's an error
    setupFederatedCluster();

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs");

        // /blah matches neither mountpoint, so the expected IllegalArgumentException must come out
        // of the runInRollbackTransaction call.
        handler.getDirectoryLocation(hdfs, "/blah");
      }
    });
  }

  @Test
  public void testConnectorsExist() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs");
        // Both connector types must be reported as supported for a context built from this service
        // before either is created below.
        assertTrue(handler.supportsConnectorType(DfsConnector.TYPE,
            ConnectorContext.of(hdfs)));
        assertTrue(handler.supportsConnectorType(HdfsConnector.TYPE,
            ConnectorContext.of(hdfs)));

        // Creating a connector should not throw an exception.
        handler.createConnector(DfsConnector.TYPE, hdfs);
        handler.createConnector(HdfsConnector.TYPE, hdfs);
      }
    });
  }

  @Test
  public void testDfsConnectorSimple() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs");
        // The id is read to build the expected federated cluster ID, whose form is "cluster"
        // followed by the service id.
        long hdfsId = hdfs.getId();

        DfsConnector connector = handler.createConnector(
            DfsConnector.TYPE, hdfs);
        assertFalse(connector.isHA());
        assertFalse(connector.isFederation());
        assertFalse(connector.isHAOrFederation());
        assertEquals("hdfs://host1:8020", connector.getDefaultFS());
        // Even without federation, the federated cluster ID is still given, while the set of
        // nameservices is empty.
        assertEquals("cluster" + hdfsId, connector.getFederatedClusterID());
        assertEquals(ImmutableSet.of(), connector.getNameservices());
        assertEquals("hdfs://host1:8020",
            connector.getDirectoryLocation("/foo/loo"));
        assertEquals("hdfs://host1:8020",
            connector.getDirectoryLocation("/bar/loo"));
      }
    });
  }

  @Test
  public void testDfsConnectorHANoFederation() {
    setupHANoFedCluster();

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs");
        long hdfsId = hdfs.getId();

        DfsConnector connector = handler.createConnector(
            DfsConnector.TYPE, hdfs);
        assertTrue(connector.isHA());
        assertFalse(connector.isFederation());
        assertTrue(connector.isHAOrFederation());
        // With HA only, the default FS is the single nameservice URI, and getNameservices returns
        // that one name.
        assertEquals("hdfs://ns1", connector.getDefaultFS());
        assertEquals("cluster" + hdfsId, connector.getFederatedClusterID());
        assertEquals(ImmutableSet.of("ns1"), connector.getNameservices());
        assertEquals("hdfs://ns1", connector.getDirectoryLocation("/bar/loo"));
      }
    });
  }

  @Test
  public void testDfsConnectorFederationNoHA() {
    setupFederatedCluster();

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs");
        long hdfsId = hdfs.getId();

        DfsConnector connector = handler.createConnector(
            DfsConnector.TYPE, hdfs);
        assertFalse(connector.isHA());
        assertTrue(connector.isFederation());
        assertTrue(connector.isHAOrFederation());
        // Federation switches the default FS to viewfs with the cluster ID as authority, while
        // each directory still resolves to its own NameNode host.
        assertEquals("viewfs://cluster" + hdfsId, connector.getDefaultFS());
        assertEquals("cluster" + hdfsId, connector.getFederatedClusterID());
        assertEquals(ImmutableSet.of("ns1", "ns2"), connector.getNameservices());
        assertEquals("hdfs://host1:8020",
            connector.getDirectoryLocation("/foo/loo"));
        assertEquals("hdfs://host2:8020",
            connector.getDirectoryLocation("/bar/loo"));
        // The nameservice name for a directory comes from the same mountpoint match that picks
        // host2 above.
        assertEquals("ns2", connector.getNameserviceNameForDirectory("/bar/loo"));
      }
    });
  }

  @Test
  public void testDfsConnectorFederationAndHA() {
    setupHAFederatedCluster();

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs");
        long hdfsId = hdfs.getId();

        DfsConnector connector = handler.createConnector(
            DfsConnector.TYPE, hdfs);
        assertTrue(connector.isHA());
        assertTrue(connector.isFederation());
        assertTrue(connector.isHAOrFederation());
        assertEquals("viewfs://cluster" + hdfsId, connector.getDefaultFS());
        assertEquals("cluster" + hdfsId, connector.getFederatedClusterID());
        assertEquals(ImmutableSet.of("ns1", "ns2"), connector.getNameservices());
        assertEquals("hdfs://ns1", connector.getDirectoryLocation("/foo/loo"));
        assertEquals("hdfs://ns2", connector.getDirectoryLocation("/bar/loo"));
        assertEquals("ns2", connector.getNameserviceNameForDirectory("/bar/loo"));
        // For a path outside every mountpoint this lookup returns null, while getDirectoryLocation
        // throws IllegalArgumentException for the same kind of path in the tests above.
        assertEquals(null,
            connector.getNameserviceNameForDirectory("/zbar/loo"));
      }
    });
  }

  @Test
  public void testHdfsConnector() {
    setupHAFederatedCluster();

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs");

        HdfsConnector connector = handler.createConnector(
            HdfsConnector.TYPE, hdfs);
        // Called with no argument, getNameNodes returns all three NameNodes; given ns1 it returns
        // only nn1 and nn3.
        Set<DbRole> roles = Sets.newHashSet(cmfEM.findRoleByName("nn1"),
            cmfEM.findRoleByName("nn2"), cmfEM.findRoleByName("nn3"));
        assertEquals(roles, connector.getNameNodes());
        Set<DbRole> ns1Roles = Sets.newHashSet(cmfEM.findRoleByName("nn1"),
            cmfEM.findRoleByName("nn3"));
        assertEquals(ns1Roles, connector.getNameNodes("ns1"));
        assertEquals(handler.getNameNodeRoleHandler(),
            connector.getNameNodeRoleHandler());
        // This layout sets no quorum journal name and no auto-failover flag, so both checks are
        // false.
        assertFalse(connector.isQuorumJournalEnabled());
        assertFalse(connector.isAutoFailoverEnabled("ns1"));
      }
    });
  }

  /**
   * Adds nn2 on host2 and puts both NameNodes in ns1 with no mountpoints, giving HA without
   * federation.
   */
  private void setupHANoFedCluster() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createrole nn2 hdfs host2 NAMENODE",
        "createconfig dfs_federation_namenode_nameservice ns1 hdfs nn1",
        "createconfig dfs_federation_namenode_nameservice ns1 hdfs nn2"));
  }

  /**
   * Puts nn1 and nn2 in different nameservices, each with its own mountpoint, giving federation
   * without HA: /foo goes to ns1 on host1 and /bar to ns2 on host2.
   */
  private void setupFederatedCluster() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createrole nn2 hdfs host2 NAMENODE",
        "createconfig dfs_federation_namenode_nameservice ns1 hdfs nn1",
        "createconfig dfs_federation_namenode_nameservice ns2 hdfs nn2",
        "createconfig nameservice_mountpoints /foo hdfs nn1",
        "createconfig nameservice_mountpoints /bar hdfs nn2"));
  }

  /**
   * ns1 is an HA pair, nn1 and nn3, that both carry mountpoint /foo, while ns2 has only nn2 with
   * /bar, so HA and federation are both present.
   */
  private void setupHAFederatedCluster() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createrole nn2 hdfs host2 NAMENODE",
        "createrole nn3 hdfs host3 NAMENODE",
        "createconfig dfs_federation_namenode_nameservice ns1 hdfs nn1",
        "createconfig dfs_federation_namenode_nameservice ns1 hdfs nn3",
        "createconfig dfs_federation_namenode_nameservice ns2 hdfs nn2",
        "createconfig nameservice_mountpoints /foo hdfs nn1",
        "createconfig nameservice_mountpoints /foo hdfs nn3",
        "createconfig nameservice_mountpoints /bar hdfs nn2"));
  }

  /**
   * Verify the default filesystem URI is set correctly based on various HA and
   * federation configurations.
   */
  @Test
  public void testGetDefaultFS() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCluster cluster = null;
        try {
          cluster = om.createCluster(cmfEM, "cluster1", 5);
        } catch (VersionChangeException e) {
          throw new IllegalStateException(e);
        }
        om.beginConfigWork(cmfEM, "clusterRR test");
        DbService hdfs = om.createService(cmfEM, cluster, "hdfs1", "HDFS");
        HdfsServiceHandler hdfsSH = (HdfsServiceHandler) shr.get(hdfs);
        om.createHost(cmfEM, "h1", "h1", "1.1.1.1", "/default");
        DbRole nn1 = om.createRole(cmfEM, "hdfs1", "h1", "NAMENODE", false);
        // With one NameNode and no nameservice config, the default FS is that NameNode's host on
        // port 8020.
        assertEquals("hdfs://h1:8020", hdfsSH.getDefaultFS(hdfs));
        om.createHost(cmfEM, "h2", "h2", "2.2.2.2", "/default");
        DbRole nn2 = om.createRole(cmfEM, "hdfs1", "h2", "NAMENODE", false);
        om.setConfig(cmfEM, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE,
            "ns1", hdfs, nn1, null, null, null);
        om.setConfig(cmfEM, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE,
            "ns1", hdfs, nn2, null, null, null);
        assertEquals("hdfs://ns1", hdfsSH.getDefaultFS(hdfs));
        om.createHost(cmfEM, "h3", "h3", "3.3.3.3", "/default");
        DbRole nn3 = om.createRole(cmfEM, "hdfs1", "h3", "NAMENODE", false);
        om.setConfig(cmfEM, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE,
            "ns2", hdfs, nn3, null, null, null);
        assertEquals("viewfs://cluster" + hdfs.getId(),
            hdfsSH.getDefaultFS(hdfs));
      }
    });
  }

  @Test
  public void testServiceRpcPort() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCluster cluster = null;
        try {
          cluster = om.createCluster(cmfEM, "cluster1", 5);
        } catch (VersionChangeException e) {
          throw new IllegalStateException(e);
        }
        om.beginConfigWork(cmfEM, "clusterServiceRpc test");
        om.createService(cmfEM, cluster, "hdfs1", "HDFS");
        om.createHost(cmfEM, "h1", "h1", "1.1.1.1", "/default");
        // A new role lands in the base config group, which is asserted next; that is why the
        // group's service configs hold the port value.
        DbRole nn1 = om.createRole(cmfEM, "hdfs1", "h1", "NAMENODE", false);

        // the port which the namenode is running on can be accessed via the
        // ServiceConfig
        assertTrue(nn1.getRoleConfigGroup().isBase());

        // The group lookup returns the typed initial value, while the role's own config map holds
        // a string, hence toString in the second check.
        assertEquals(HdfsParams.NAMENODE_HDFS_SERVICE_RPC_PORT_INITIAL_VALUE,
            getGroupConfig(nn1, HdfsParams.NAMENODE_HDFS_SERVICE_RPC_PORT));

        // and also via the RoleConfig.
        assertEquals(HdfsParams.NAMENODE_HDFS_SERVICE_RPC_PORT_INITIAL_VALUE.toString(),
            nn1.getConfigValue(HdfsParams.NAMENODE_HDFS_SERVICE_RPC_PORT.getTemplateName()));
      }
    });
  }

  /**
   * Check the current value of a ParamSpec in a Role's associated group.
   */
  private <T> T getGroupConfig(DbRole role, ParamSpec<T> ps) {
    // Reads the service configs kept for the role's config group as a string map, then parses the
    // param from it for the service's version.
    Map<String, String> groupConfigs = role.getService()
        .getServiceConfigsMap(role.getRoleConfigGroup());

    try {
      return ps.extractFromStringMap(groupConfigs, role.getService()
          .getServiceVersion());
    } catch (ParamParseException e) {
      // Wrapped unchecked so the helper can be called from run, which declares no checked
      // exceptions.
      throw new RuntimeException(e);
    }
  }

  @Test
  public void testGetStepsBeforeStartNonHA() throws Exception {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs");

        // The values of the returned step map are copied into a list; a single non-HA NameNode
        // should yield exactly one step before start.
        List<CmdStep> steps = ImmutableList.copyOf(handler.getStepsBeforeStart(
            hdfs).values());
        assertEquals(1, steps.size());
      }
    });
  }

  @Test
  public void testGetStepsBeforeStartHA() throws Exception {
    setupHANoFedCluster();

    // JournalNodes and Failover Controllers are required for
    // turning on auto failover
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createrole jn1 hdfs host1 JOURNALNODE",
        "createrole jn2 hdfs host2 JOURNALNODE",
        "createrole jn3 hdfs host3 JOURNALNODE",
        "createrole fc1 hdfs host1 FAILOVERCONTROLLER",
        "createrole fc2 hdfs host2 FAILOVERCONTROLLER",
        "createconfig dfs_namenode_quorum_journal_name ns1 hdfs nn1",
        "createconfig dfs_namenode_quorum_journal_name ns1 hdfs nn2",
        "createconfig autofailover_enabled true hdfs nn1",
        "createconfig autofailover_enabled true hdfs nn2"));

    // By now the layout has both NameNodes in ns1, three JournalNodes, two failover controllers,
    // and a quorum journal name plus auto-failover set on both NameNodes.
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs");

        List<CmdStep> steps = ImmutableList.copyOf(handler.getStepsBeforeStart(
            hdfs).values());

        // Each of the nine HA steps must show up exactly once, either as a top-level step or one
        // level down inside composite work.
        assertStepsContaining(steps,
            HdfsServiceHandler.I18nKeys.VALIDATE_ANN_NAME_DIRS, 1);
        assertStepsContaining(steps,
            EnableNNHACommand.I18nKeys.VALIDATE_SBN_NAME_DIRS, 1);
        assertStepsContaining(steps,
            EnableNNHACommand.I18nKeys.VALIDATE_JN_EDITS_DIR, 1);
        assertStepsContaining(steps,
            EnableNNHACommand.I18nKeys.INITIALIZE_ZNODE, 1);
        assertStepsContaining(steps, EnableNNHACommand.I18nKeys.START_JNS, 1);
        assertStepsContaining(steps,
            EnableNNHACommand.I18nKeys.FORMAT_NAMENODE, 1);
        assertStepsContaining(steps, EnableNNHACommand.I18nKeys.START_ANN, 1);
        assertStepsContaining(steps,
            EnableNNHACommand.I18nKeys.WAIT_ANN_START, 1);
        assertStepsContaining(steps,
            EnableNNHACommand.I18nKeys.BOOTSTRAP_SBN, 1);
      }
    });
  }

  private void assertStepsContaining(List<CmdStep> steps,
      final I18nKey messageIdKey, int times) {
    // The step's message key is used as the assertion message. The count is the number of
    // top-level steps that match, so one composite holding two matching children still counts as
    // 1.
    assertEquals(
        messageIdKey.getKey(),
        times,
        Collections2.filter(steps, new Predicate<CmdStep>() {

          @Override
          public boolean apply(@Nullable CmdStep input) {
            // A step that has a description is matched on its own message id only, and any
            // children it has are not inspected.
            if (input.getDescription() != null) {
              return input.getDescription().messageId.equals(messageIdKey
                  .getKey());
            } else if (input.getWork() instanceof CompositeCmdWork) {
              // Only the direct children of composite work are scanned, not deeper levels; the
              // first child that matches makes the whole step count.
              for (CmdStep s : ((CompositeCmdWork) input.getWork()).getSteps()) {
                if (s.getDescription() != null && s.getDescription().messageId
                    .equals(messageIdKey.getKey())) {
                  return true;
                }
              }
            }
            // Steps with no description and no composite work, or with no matching child, are not
            // counted.
            return false;
          }
        }).size());
  }

  /**
   * Verify that on uninstall, all listeners on the OperationsManager are
   * removed, if they were added
   */
  @Test
  public void testOnUninstall() {
    // mock OperationsManager
    ServiceDataProvider spySdp = spy(sdp);
    // The spied data provider hands out this mock, so every listener call made by the new
    // handler's constructor goes to a recorder instead of the real manager.
    final OperationsManager om =
        mock(OperationsManager.class, withSettings().verboseLogging());
    doReturn(om).when(spySdp).getOperationsManager();

    // record the times listener was added
    final AtomicInteger count = new AtomicInteger(0);
    // Each add call only bumps the counter; nothing is really registered, and the total becomes
    // the number of removals expected later.
    doAnswer(new Answer<Void>() {

      @Override public Void answer(InvocationOnMock invocationOnMock)
          throws Throwable {
        count.incrementAndGet();
        return null;
      }
    }).when(om).addConfigUpdateListener(any(ConfigUpdateListener.class));

    // create the ServiceHandler
    ServiceHandler sh = new HdfsServiceHandler(spySdp, CdhReleases.CDH5_5_0);

    // verify listener was added at least once
    verify(om, atLeastOnce()).addConfigUpdateListener(
        any(ConfigUpdateListener.class));

    // now uninstall and verify onUninstall
    // runs the correct number of times
    CmfEntityManager mockEm = mock(CmfEntityManager.class);
    // A mock entity manager is enough here, since the test checks only the calls onUninstall makes
    // on the operations manager.
    sh.onUninstall(mockEm);
    // The number of removals must equal the number of registrations counted above; the earlier
    // atLeastOnce check keeps that from being a trivial check for zero.
    verify(om, times(count.get())).removeConfigUpdateListener(
        any(ConfigUpdateListener.class));
  }
}
