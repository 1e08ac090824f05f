/*
 * Exercises the v6 clusters REST resource through the root proxy: each test builds clusters, hosts
 * and services through the API, calls create, read, update, autoAssignRoles, autoConfigure or
 * upgradeCdhCommand, and checks what it reads back. The database is wiped after every test, so
 * tests can reuse the names "name", "cluster" and "host0".."host4" without colliding.
 * prepareCluster is the shared setup for the role and configuration tests: five hosts, one cluster
 * holding all of them, and seven services that start with no roles.
 */
package com.wellerix.api.v6.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.api.ClustersResourceBaseTest;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.ClusterVersionMapper;
import com.wellerix.api.model.ApiCdhUpgradeArgs;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterList;
import com.wellerix.api.model.ApiClusterRef;
import com.wellerix.api.model.ApiClusterVersion;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiCommandList;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiHostList;
import com.wellerix.api.model.ApiHostRef;
import com.wellerix.api.model.ApiHostRefList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.model.ApiRoleConfigGroupList;
import com.wellerix.api.model.ApiRoleList;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceList;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.api.v3.RoleConfigGroupsResource;
import com.wellerix.api.v6.ClustersResourceV6;
import com.wellerix.api.v6.RolesResourceV6;
import com.wellerix.api.v6.ServicesResourceV6;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import javax.persistence.EntityManagerFactory;
import javax.ws.rs.BadRequestException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class ClustersResourceV6Test extends ClustersResourceBaseTest {
  /**
   * Each call walks from the root proxy to the v6 clusters resource, so tests call this freely
   * instead of keeping a reference.
   */
  protected ClustersResourceV6 getProxy() {
    return getRootProxy().getRootV6().getClustersResource();
  }

  @After
  public void after() {
    // Without this cleanup a later test would hit duplicate cluster names and host ids left behind
    // by an earlier one.
    cleanDatabase();
  }

  /**
   * Test that cluster display name can be changed properly.
   */
  @Test
  public void testRename() {
    // Creates a single cluster and checks that reading it back yields an equal object before the
    // update is tried.
    ApiCluster cin = new ApiCluster();
    cin.setName("name");
    cin.setDisplayName("displayName");
    cin.setVersion(ApiClusterVersion.CDH5);
    ApiClusterList cl = new ApiClusterList();
    cl.add(cin);
    getProxy().createClusters(cl);

    ApiCluster cout = getProxy().readCluster(cin.getName());
    assertNotNull(cout);
    assertEquals(cin, cout);

    // Both fields change on the input, but the update is addressed by the old name "name"; the
    // assertions require the stored name to stay "name" while only the display name changes.
    cin.setName("newName");
    cin.setDisplayName("newDisplayName");
    ApiCluster renamed = getProxy().updateCluster("name", cin);
    assertEquals("name", renamed.getName());
    assertEquals("newDisplayName", renamed.getDisplayName());
  }

  @Test
  public void testFullVersion() {
    // Only the major version is given here, so the assertions below expect the server to fill in a
    // full version equal to OLDEST_SUPPORTED_CDH_RELEASE.
    ApiCluster cin = new ApiCluster();
    cin.setName("name");
    cin.setDisplayName("displayName");
    cin.setVersion(ApiClusterVersion.CDH5);
    ApiClusterList cl = new ApiClusterList();
    cl.add(cin);
    getProxy().createClusters(cl);

    ApiCluster cout = getProxy().readCluster(cin.getName());
    assertNotNull(cout);
    assertEquals(cin, cout);
    assertNotNull(cout.getFullVersion());
    // The returned full version string is parsed as a "CDH" release so it can be compared with the
    // release constant rather than with a raw string.
    assertEquals(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE, Release.parse("CDH", cout.getFullVersion()));
  }

  @Test
  public void testFullVersionTakesPrecedenceOnCreate() {
    ApiCluster cin = new ApiCluster();
    cin.setName("name");
    cin.setDisplayName("displayName");
    cin.setVersion(ApiClusterVersion.CDH5);
    // Both a major version and an explicit 5.2.0 full version are sent; the check below expects
    // the explicit full version to be the one stored.
    cin.setFullVersion(CdhReleases.CDH5_2_0.getVersion().toString());
    ApiClusterList cl = new ApiClusterList();
    cl.add(cin);
    getProxy().createClusters(cl);

    ApiCluster cout = getProxy().readCluster(cin.getName());
    assertNotNull(cout);
    assertEquals(cin, cout);
    assertEquals(CdhReleases.CDH5_2_0, Release.parse("CDH", cout.getFullVersion()));
  }

  @Test
  public void testUpdateCdhVersion() {
    ApiCluster cin = new ApiCluster();
    cin.setName("name");
    cin.setDisplayName("displayName");
    cin.setVersion(ApiClusterVersion.CDH5);
    ApiClusterList cl = new ApiClusterList();
    cl.add(cin);
    getProxy().createClusters(cl);

    // Only the full version changes, to 6.0.0; the assertions expect the major version to follow
    // it, moving from CDH5 to CDH6.
    cin.setFullVersion(CdhReleases.CDH6_0_0.getVersion().toString());
    ApiCluster newVersion = getProxy().updateCluster(cin.getName(), cin);

    assertEquals(CdhReleases.CDH6_0_0.getVersion().toString(), newVersion.getFullVersion());
    assertEquals(ApiClusterVersion.CDH6, newVersion.getVersion());
  }

  @Test(expected = BadRequestException.class)
  public void testUpdateCdhVersionInvalid() {
    ApiCluster cin = new ApiCluster();
    cin.setName("name");
    cin.setDisplayName("displayName");
    cin.setVersion(ApiClusterVersion.CDH5);
    ApiClusterList cl = new ApiClusterList();
    cl.add(cin);
    getProxy().createClusters(cl);

    // "foo.bar" cannot be read as a release version, so this update must throw BadRequestException
    // for the test to pass.
    cin.setFullVersion("foo.bar");
    getProxy().updateCluster(cin.getName(), cin);
  }

  /**
   * Returns the services resource of the new cluster so callers can reach its roles and role
   * config groups.
   */
  private ServicesResourceV6 prepareCluster() {
    final List<ApiHost> hosts = Lists.newArrayList();
    final List<ApiHostRef> hostRefs = Lists.newArrayList();
    for (int i = 0; i < 5; i++) {
      ApiHost host = new ApiHost();
      host.setHostname("host" + i);
      host.setHostId("host" + i);
      host.setIpAddress("1.1.1." + i);
      hosts.add(host);
      hostRefs.add(new ApiHostRef("host" + i));
    }
    getRootProxy().getRootV6().getHostsResource().createHosts(new ApiHostList(hosts));

    ApiCluster cin = new ApiCluster();
    cin.setName("cluster");
    cin.setDisplayName("displayName");
    // The cluster version is derived from the numeric major version 5 through
    // ClusterVersionMapper.
    cin.setVersion(ClusterVersionMapper.map(5L));
    ApiClusterList cl = new ApiClusterList();
    cl.add(cin);
    ApiClusterList clusters = getProxy().createClusters(cl);
    ApiClusterRef clusterRef = new ApiClusterRef(clusters.getClusters().get(0).getName(), clusters.get(0).getDisplayName());
    // All five hosts join the cluster before any service exists, which gives autoAssignRoles hosts
    // to place roles on.
    getProxy().addHosts(clusterRef.getClusterName(), new ApiHostRefList(hostRefs));

    ServicesResourceV6 servicesResource = getProxy().getServicesResource(clusterRef.getClusterName());

    ApiServiceList svcList = new ApiServiceList();
    // Services are named by type plus "1", for example "HDFS1"; tests look up roles and groups by
    // these names.
    for (String serviceType : new String[] { "HDFS", "HBASE", "HIVE", "HUE", "OOZIE", "YARN", "ZOOKEEPER" }) {
      ApiService svc = new ApiService();
      svc.setName(serviceType + "1");
      svc.setType(serviceType);
      svcList.add(svc);
    }
    servicesResource.createServices(svcList);
    return servicesResource;
  }

  /**
   * Run the autoAssignRoles endpoint on a cluster.
   */
  @Test
  public void testAutoAssignRoles() {
    ServicesResourceV6 servicesResource = prepareCluster();

    // This extra host is never added to the cluster; the final host count of 5 shows that
    // auto-assignment ignores it.
    ApiHost host = new ApiHost();
    host.setHostname("hostNotInCluster");
    host.setHostId("host6");
    host.setIpAddress("1.1.1.6");
    getRootProxy().getRootV6().getHostsResource().createHosts(new ApiHostList(Lists.newArrayList(host)));

    RolesResourceV6 hdfsRR = servicesResource.getRolesResource("HDFS1");
    RolesResourceV6 hbaseRR = servicesResource.getRolesResource("HBASE1");
    RolesResourceV6 hueRR = servicesResource.getRolesResource("HUE1");

    // Every service starts with no roles, so the counts after autoAssignRoles come only from that
    // call.
    assertEquals(0, hdfsRR.readRoles().size());
    assertEquals(0, hbaseRR.readRoles().size());
    assertEquals(0, hueRR.readRoles().size());

    getProxy().autoAssignRoles("cluster");
    // On the five cluster hosts, auto-assignment is expected to create 7 HDFS roles, 5 HBase roles
    // and 2 Hue roles.
    assertEquals(7, hdfsRR.readRoles().size());
    assertEquals(5, hbaseRR.readRoles().size());
    assertEquals(2, hueRR.readRoles().size());

    // Do some spot checking
    List<ApiRole> nns = hdfsRR.readRoles("type==NAMENODE").getRoles();
    // getOnlyElement fails unless exactly one NameNode exists, and that NameNode must sit on
    // host0.
    assertEquals("host0", hdfsRR.readRole(Iterables.getOnlyElement(nns).getName())
      .getHostRef().getHostId());

    List<ApiRole> beeswaxServers = hueRR.readRoles("type==HUE_SERVER").getRoles();
    assertEquals("host0", hueRR.readRole(Iterables.getOnlyElement(beeswaxServers).getName())
        .getHostRef().getHostId());

    assertEquals(5, getProxy().listHosts("cluster").size());

  }

  /**
   * Run the autoAssignRoles endpoint on a cluster with some pre-existing assigned roles.
   */
  @Test
  public void testAutoAssignRolesExistingRoles() {
    ServicesResourceV6 servicesResource = prepareCluster();

    RolesResourceV6 hdfsRR = servicesResource.getRolesResource("HDFS1");
    RolesResourceV6 hbaseRR = servicesResource.getRolesResource("HBASE1");

    // A NameNode named "nn" is placed on host4 by hand before auto-assignment runs.
    ApiRoleList roles = new ApiRoleList();
    ApiRole nn = new ApiRole();
    nn.setName("nn");
    nn.setType("NAMENODE");
    nn.setHostRef(new ApiHostRef("host4"));
    roles.add(nn);

    hdfsRR.createRoles(roles);

    assertEquals(1, hdfsRR.readRoles().size());
    assertEquals(0, hbaseRR.readRoles().size());

    getProxy().autoAssignRoles("cluster");
    assertEquals(7, hdfsRR.readRoles().size());
    assertEquals(5, hbaseRR.readRoles().size());

    // Auto-assignment must keep the existing NameNode on host4 and add no second one, while the
    // HDFS role total still reaches 7.
    assertEquals(1, hdfsRR.readRoles("type==NAMENODE").getRoles().size());
    assertEquals("host4", hdfsRR.readRole("nn").getHostRef().getHostId());
  }

  @Test(expected = BadRequestException.class)
  public void testAutoAssignRolesNoHosts() {
    // Services are created but no hosts are added to this cluster, so autoAssignRoles must reject
    // the request with BadRequestException.
    ApiCluster cin = new ApiCluster();
    cin.setName("cluster");
    cin.setDisplayName("displayName");
    cin.setVersion(ClusterVersionMapper.map(5L));
    ApiClusterList cl = new ApiClusterList();
    cl.add(cin);
    ApiClusterList clusters = getProxy().createClusters(cl);
    ApiClusterRef clusterRef = new ApiClusterRef(clusters.getClusters().get(0).getName(), clusters.getClusters().get(0).getDisplayName());

    ServicesResourceV6 servicesResource = getProxy().getServicesResource(clusterRef.getClusterName());

    ApiServiceList svcList = new ApiServiceList();
    for (String serviceType : new String[] { "HDFS", "HBASE" }) {
      ApiService svc = new ApiService();
      svc.setName(serviceType + "1");
      svc.setType(serviceType);
      svcList.add(svc);
    }
    servicesResource.createServices(svcList);

    getProxy().autoAssignRoles("cluster");
  }

  @Test
  public void testAutoConfigure() {
    final ServicesResourceV6 servicesResource = prepareCluster();

    // Mock out the total physical memory to 2GB on the hosts so that the
    // DN allocation works out nicely.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // host0..host3 get 2 GiB each; the long literal 2l keeps the product at 2147483648, which
        // as an int would overflow to a negative value.
        for (int i = 0; i < 4; i ++) {
          DbHost host = cmfEM.findHostByHostId("host" + i);
          host.setTotalPhysMemBytes(2l * 1024 * 1024 * 1024);
        }

        // host4 gets only 500MB.
        DbHost host = cmfEM.findHostByHostId("host4");
        // 500 × 1024 × 1024 = 524288000 bytes, far less than the other hosts, so host4 should end
        // up in its own DataNode group.
        host.setTotalPhysMemBytes(500L * 1024 * 1024);
      }
    });

    // Set some non-default values to check scaling of config values.
    final RoleConfigGroupsResource hdfsRcgr = servicesResource.getRoleConfigGroupsResource("HDFS1");

    // Every DATANODE group present before auto-configuration gets a handler count of 1000, so the
    // later checks can tell which groups kept this override.
    for (ApiRoleConfigGroup group : hdfsRcgr.readRoleConfigGroups().getGroups()) {
      if (group.getRoleType().equals("DATANODE")) {
        ApiConfig config = new ApiConfig(HdfsParams.DATANODE_HANDLER_COUNT.getTemplateName(), "1000");
        hdfsRcgr.updateConfig(group.getName(), "Updating handler count", new ApiConfigList(Lists.newArrayList(config)));
      }
    }

    getProxy().autoAssignRoles("cluster");
    // Roles are auto-assigned first so that autoConfigure has DataNodes to size and group.
    getProxy().autoConfigure("cluster");

    // Check that dependencies are set
    boolean found = false;
    // The EXPORT view is read so the dependency setting is present; the DFS connector must name
    // "HDFS1".
    for (ApiConfig config : servicesResource.readServiceConfig("HBASE1", DataView.EXPORT).getConfigs()) {
      if (HbaseParams.DFS_CONNECTOR.getTemplateName().equals(config.getName())) {
        assertEquals("HDFS1", config.getValue());
        found = true;
        break;
      }
    }
    if (!found) {
      fail(HbaseParams.DFS_CONNECTOR.getTemplateName() + " config not found");
    }

    // Check that the base group has more DNs / larger heap.
    Long baseDnHeap = null;
    Long customDnHeap = null;
    int numCustomGroups = 0;
    // Expects the base DataNode group to hold 3 DataNodes and exactly one custom group to hold 1,
    // with a larger heap in the base group.
    for (ApiRoleConfigGroup group : hdfsRcgr.readRoleConfigGroups().getGroups()) {
      if (group.getRoleType().equals("DATANODE")) {
        for (ApiConfig config : group.getConfig().getConfigs()) {
          if (HdfsParams.DATANODE_JAVA_HEAPSIZE.getTemplateName().equals(config.getName())) {
            int numDns = 0;
            if (group.isBase()) {
              baseDnHeap = Long.parseLong(config.getValue());
              numDns = 3;
            } else {
              customDnHeap = Long.parseLong(config.getValue());
              numCustomGroups++;
              numDns = 1;
            }
            assertEquals(numDns, hdfsRcgr.readRoles(group.getName()).getRoles().size());
            // Stops scanning this group's configs once the heap entry has been handled.
            break;
          } else if (HdfsParams.DATANODE_HANDLER_COUNT.getTemplateName().equals(config.getName())) {
            // The base group must keep the 1000 set earlier, while the custom group must carry the
            // parameter's default value.
            long handlerCount = group.isBase() ? 1000 : HdfsParams.DATANODE_HANDLER_COUNT.getDefaultValueNoVersion();
            assertEquals(handlerCount, Long.parseLong(config.getValue()));
          }
        }
      }
    }
    assertEquals(1, numCustomGroups);
    assertTrue(baseDnHeap > customDnHeap);
  }

  /**
   * Check that auto-configuration doesn't work when there are manually
   * created role config groups in the cluster.
   */
  @Test(expected = BadRequestException.class)
  public void testAutoConfigureExistingRCG() {
    final ServicesResourceV6 servicesResource = prepareCluster();
    RoleConfigGroupsResource hdfsRcgr = servicesResource.getRoleConfigGroupsResource("HDFS1");

    // A manually created NAMENODE group, "customRCG", makes the cluster ineligible for
    // auto-configuration.
    ApiRoleConfigGroup group = new ApiRoleConfigGroup();
    group.setServiceRef(new ApiServiceRef("cluster", "HDFS1"));
    group.setName("customRCG");
    group.setRoleType("NAMENODE");
    hdfsRcgr.createRoleConfigGroups(new ApiRoleConfigGroupList(Lists.newArrayList(group)));
    assertNotNull(hdfsRcgr.readRoleConfigGroup(group.getName()));

    getProxy().autoAssignRoles("cluster");
    // The custom group must still exist after auto-assignment, so the failure below comes from
    // autoConfigure and not from a missing group.
    assertNotNull(hdfsRcgr.readRoleConfigGroup(group.getName()));
    // Should fail since custom RCGs exist.
    getProxy().autoConfigure("cluster");
  }

  @Test
  public void testUpgradeCdhCommand() {
    // Create cluster and services
    ApiCluster cluster = new ApiCluster();
    cluster.setName("test-upgrade");
    cluster.setVersion(ApiClusterVersion.CDH5);
    // Uses the base-class createClusters helper rather than the proxy.
    createClusters(cluster);
    // Create the service, host and role directly in the database.
    EntityManagerFactory emf = sdp.getEntityManagerFactory();
    // The ZooKeeper service, host "foo" and role "zks1" are written straight to the database
    // through TestUtils rather than through the API.
    TestUtils.createService(emf, sdp, "cluster-upgrade-zk-1", "ZOOKEEPER", cluster.getName());
    TestUtils.createHost(emf, sdp, "foo", "foo", "1.1.1.1");
    TestUtils.createRole(emf, sdp, "zks1", "cluster-upgrade-zk-1", "foo", "SERVER");

    // Trigger a CDH upgrade command
    ApiCdhUpgradeArgs args = new ApiCdhUpgradeArgs();
    // Default upgrade arguments are sent; the command must come back active, and its result
    // message is used as the failure text.
    ApiCommand cmd = getProxy().upgradeCdhCommand(cluster.getName(), args);

    Assert.assertTrue(cmd.getResultMessage(), cmd.isActive());

    // Check that the command is listed as active
    ApiCommandList commands = getProxy().listActiveCommands(cluster.getName(), DataView.FULL);
    // Exactly one command must be active for the cluster right after the upgrade starts.
    Assert.assertEquals(1L, commands.getCommands().size());
  }
}
