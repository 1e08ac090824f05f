/*
 * Exercises the version-6 roles resource against a cluster that init creates with a single HDFS
 * service, using hosts added through the hosts resource and roles added through that service's
 * roles resource. The tests cover bulk deletion of all roles, some roles and a list holding a
 * missing role, filtered role reads, and raw role config writes and reads. createHosts and
 * createRoles share the ID counter, so host ids, hostnames and role names never collide within a
 * test, and cleanup wipes the database after every test so init can build the same cluster again.
 */
package com.wellerix.api.v6.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.ApiTestUtils;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.ClusterVersionMapper;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.fiql.SearchComparator;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterList;
import com.wellerix.api.model.ApiClusterRef;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiHostList;
import com.wellerix.api.model.ApiHostRef;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.model.ApiRoleConfigGroupRef;
import com.wellerix.api.model.ApiRoleList;
import com.wellerix.api.model.ApiRoleNameList;
import com.wellerix.api.model.ApiRoleRef;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceList;
import com.wellerix.api.v2.HostsResourceV2;
import com.wellerix.api.v6.ClustersResourceV6;
import com.wellerix.api.v6.RolesResourceV6;
import com.wellerix.api.v6.ServicesResourceV6;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.NotFoundException;

import org.junit.After;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RolesResourceV6Test extends ApiBaseTest {
  private ApiClusterRef cluster1;
  private ApiService hdfs;
  private ClustersResourceV6 clustersResource;
  private HostsResourceV2 hostsResource;
  private ServicesResourceV6 servicesResource;

  /**
   * Shared suffix counter for hosts and roles; JUnit 4 builds a fresh instance for each test
   * method, so it restarts at 0 in every test.
   */
  private int ID;
  private static Logger LOG = LoggerFactory.getLogger(RolesResourceV6Test.class);

  /*
   * Checks whether the expected role matches an actual role in the system
   */
  private void checkRoleAndState(ApiRole expected, ApiRole actual) {
    // Used on creation results, where the server is expected to report a role state; the delete
    // checks call checkRole alone.
    checkRole(expected, actual);
    assertNotNull(actual.getRoleState());
  }

  /**
   * Compares only name, type and host id; other fields of the returned role are not checked.
   */
  private void checkRole(ApiRole expected, ApiRole actual) {
    assertEquals(expected.getName(), actual.getName());
    assertEquals(expected.getType(), actual.getType());
    assertNotNull(actual.getHostRef());
    assertEquals(expected.getHostRef().getHostId(), actual.getHostRef().getHostId());
  }


  /**
   * "Creates" a list of roles via the Roles resource and checks the roles
   * returned by the server against the requested ones
   * 
   * @param service
   *          a service in which we are creating roles
   * @param type
   *          the type of role, such as NAMENODE or DATANODE
   * @param hosts
   *          a list of hosts on which we want to create roles
   * @param grp
   *          the role group of the roles we will create
   * @return A list of roles we have just created, as returned by the server
   */
  private ApiRoleList createRoles(ApiService service, String type, ApiHostList hosts,
      ApiRoleConfigGroup grp) {
    ApiRoleList list = new ApiRoleList();
    for (ApiHost host : hosts) {
      // Role types share the host counter, so after createHosts(1) and createHosts(4) have used
      // ids 0 to 4, the first NAMENODE role is named NAMENODE5.
      int id = ID++;
      ApiRole role = new ApiRole();
      role.setName(String.format("%s%d", type, id));
      role.setType(type);
      role.setHostRef(new ApiHostRef(host.getHostId()));
      if (null != grp) {
        role.setRoleConfigGroupRef(new ApiRoleConfigGroupRef(grp.getName()));
      }
      // Set on every role whatever its type.
      role.setZooKeeperServerMode(ApiRole.ZooKeeperServerMode.REPLICATED_FOLLOWER);
      list.getRoles().add(role);
    }
    ApiRoleList results = servicesResource.getRolesResource(service.getName()).createRoles(list);
    assertEquals(hosts.size(), list.getRoles().size());
    // Request and result are compared by index, so this relies on the server returning roles in
    // request order.
    for (int i = 0; i < list.size(); ++i) {
      checkRoleAndState(list.get(i), results.get(i));
    }
    return results;
  }

  private ApiHostList createHosts(int count) {
    ApiHostList ret = new ApiHostList();
    for (int i = 0; i < count; ++i) {
      ApiHost next = new ApiHost();
      int id = ID++;
      // The id is spread over the last three octets of a loopback address
      assertTrue(id < 2097152);
      next.setHostId("hostId" + id);
      next.setHostname("hostname" + id);
      // Each octet is one base-128 digit of the id, which is why the id must stay below 128^3 =
      // 2097152; id 20000 gives 20000/128/128 = 1, 156 % 128 = 28 and 20000 % 128 = 32, so
      // 127.1.28.32.
      next.setIpAddress("127." + id / 128 / 128 + "." + id / 128
          % 128 + "." + id % 128);
      ret.add(next);
    }
    // The request list is returned, not a server response, so these host objects carry no role
    // refs; testFiltering re-reads a host for that reason.
    hostsResource.createHosts(ret);
    return ret;
  }

  /**
   * Setup for all the tests. Sets up a cluster and one or more service(s).
   */
  @Before
  public void init() {
    // Sets up one live cluster with a set of services.

    clustersResource = getRootProxy().getRootV6().getClustersResource();
    hostsResource = getRootProxy().getRootV6().getHostsResource();

    ApiClusterList clusters = new ApiClusterList();
    ApiCluster cluster = new ApiCluster();
    cluster.setName("role-test-cluster-1");
    cluster.setVersion(ClusterVersionMapper.map(5L));
    clusters.getClusters().add(cluster);

    clusters = clustersResource.createClusters(clusters);
    // Keeps both the name and the display name as the server returned them.
    cluster1 =
        new ApiClusterRef(clusters.getClusters().get(0).getName(), clusters.getClusters().get(0)
            .getDisplayName());
    servicesResource = clustersResource.getServicesResource(cluster1.getClusterName());
    ApiServiceList svcList = new ApiServiceList();
    // Only one service type is created; adding types here would break the size check below and the
    // choice of hdfs as element 0.
    for (String serviceType : new String[] {"HDFS"}) {
      ApiService svc = new ApiService();
      svc.setName("role-test-" + serviceType + "-1");
      svc.setType(serviceType);
      svcList.add(svc);
    }
    ApiServiceList services = servicesResource.createServices(svcList);
    assertEquals(1, services.getServices().size()); // "role-test" service
    hdfs = services.getServices().get(0);
  }

  @After
  public void cleanup() {
    // Removes the cluster, hosts and roles each test made, so the next init can recreate
    // "role-test-cluster-1".
    cleanDatabase();
  }

  @Test
  public void testBulkDeleteAllRoles() {
    RolesResourceV6 rolesResource = servicesResource.getRolesResource(hdfs.getName());
    ApiHostList masterHostList = createHosts(1);
    ApiHostList slaveHostList = createHosts(4);
    timeBulkDelete(rolesResource, masterHostList, slaveHostList);
  }

  /**
   * Puts a NAMENODE and a BALANCER on each master host, a DATANODE on each slave and a GATEWAY on
   * every host, so 1 master and 4 slaves give 1+1+4+5 = 11 roles, then bulk deletes all of them
   * and returns the milliseconds taken by that one call. The service must start with no roles,
   * because the count check compares readRoles against the roles created here; since every run
   * deletes everything and names come from ID, the method can be called repeatedly on the same
   * hosts.
   */
  private long timeBulkDelete(RolesResourceV6 rolesResource, ApiHostList masterHostList,
      ApiHostList slaveHostList) {
    ApiHostList allHosts = new ApiHostList();
    allHosts.getHosts().addAll(masterHostList.getHosts());
    allHosts.getHosts().addAll(slaveHostList.getHosts());

    ApiRoleList nnRoles = createRoles(hdfs, "NAMENODE", masterHostList, null);
    ApiRoleList bRoles = createRoles(hdfs, "BALANCER", masterHostList, null);
    ApiRoleList dnRoles = createRoles(hdfs, "DATANODE", slaveHostList, null);
    ApiRoleList gwRoles = createRoles(hdfs, "GATEWAY", allHosts, null);

    ApiRoleList allRoles = rolesResource.readRoles();
    assertEquals((nnRoles.size() + bRoles.size() + dnRoles.size() + gwRoles.size()),
        allRoles.size());

    ApiRoleNameList allRoleNames = new ApiRoleNameList();
    for (ApiRole r : allRoles) {
      allRoleNames.add(r.getName());
    }

    // The clock brackets only the bulk delete call, not role creation or the checks.
    long startTime = System.currentTimeMillis();

    ApiRoleList bulkDeleteRoles = rolesResource.bulkDeleteRoles(allRoleNames);

    long duration = System.currentTimeMillis() - startTime;

    // The deleted roles are matched by index, so this relies on bulk delete answering in the order
    // the names were sent.
    assertEquals(allRoles.size(), bulkDeleteRoles.size());
    for (int i = 0; i < allRoles.size(); ++i) {
      checkRole(allRoles.get(i), bulkDeleteRoles.get(i));
    }

    // Every role of the service is gone after the call.
    assertEquals(0, rolesResource.readRoles().size());

    return duration;
  }


  @Test
  public void testBulkDeleteSomeRoles() {
    RolesResourceV6 rolesResource = servicesResource.getRolesResource(hdfs.getName());
    ApiHostList masterHostList = createHosts(1);
    ApiHostList slaveHostList = createHosts(4);
    ApiHostList allHosts = new ApiHostList();
    allHosts.getHosts().addAll(masterHostList.getHosts());
    allHosts.getHosts().addAll(slaveHostList.getHosts());

    ApiRoleList nnRoles = createRoles(hdfs, "NAMENODE", masterHostList, null);
    ApiRoleList bRoles = createRoles(hdfs, "BALANCER", masterHostList, null);
    ApiRoleList dnRoles = createRoles(hdfs, "DATANODE", slaveHostList, null);
    ApiRoleList gwRoles = createRoles(hdfs, "GATEWAY", allHosts, null);

    ApiRoleList allRoles = rolesResource.readRoles();
    assertEquals((nnRoles.size() + bRoles.size() + dnRoles.size() + gwRoles.size()),
        allRoles.size());

    ApiRoleNameList roleNamesToDelete = new ApiRoleNameList();
    ApiRoleList expectedDeletedRoles = new ApiRoleList();

    // We'll selectively delete some role.
    for (int i = 0; i < allRoles.size(); ++i) {
      // Indices divisible by 3 are kept; with the 11 roles made above, indices 0, 3, 6 and 9 stay
      // and 7 roles are deleted.
      if (i % 3 != 0) {
        ApiRole r = allRoles.get(i);
        roleNamesToDelete.add(r.getName());
        expectedDeletedRoles.add(r);
      }
    }

    ApiRoleList bulkDeleteRoles = rolesResource.bulkDeleteRoles(roleNamesToDelete);

    assertEquals(expectedDeletedRoles.size(), bulkDeleteRoles.size());
    for (int i = 0; i < expectedDeletedRoles.size(); ++i) {
      checkRole(expectedDeletedRoles.get(i), bulkDeleteRoles.get(i));
    }
    // With the numbers above, 11 - 7 = 4 roles must remain.
    assertEquals(allRoles.size() - expectedDeletedRoles.size(), rolesResource.readRoles().size());
  }

  /**
   * Passes only if bulk delete throws NotFoundException for a name that no longer exists; whether
   * the other roles were removed is not checked.
   */
  @Test(expected = NotFoundException.class)
  public void testBulkDeleteOneMissingRole() {
    RolesResourceV6 rolesResource = servicesResource.getRolesResource(hdfs.getName());
    ApiHostList masterHostList = createHosts(1);
    ApiHostList slaveHostList = createHosts(4);
    ApiHostList allHosts = new ApiHostList();
    allHosts.getHosts().addAll(masterHostList.getHosts());
    allHosts.getHosts().addAll(slaveHostList.getHosts());

    ApiRoleList nnRoles = createRoles(hdfs, "NAMENODE", masterHostList, null);
    ApiRoleList bRoles = createRoles(hdfs, "BALANCER", masterHostList, null);
    ApiRoleList dnRoles = createRoles(hdfs, "DATANODE", slaveHostList, null);
    ApiRoleList gwRoles = createRoles(hdfs, "GATEWAY", allHosts, null);

    ApiRoleList allRoles = rolesResource.readRoles();
    assertEquals((nnRoles.size() + bRoles.size() + dnRoles.size() + gwRoles.size()),
        allRoles.size());

    // First let's delete one role
    rolesResource.deleteRole(allRoles.get(0).getName());

    ApiRoleNameList allRoleNames = new ApiRoleNameList();
    for (ApiRole r : allRoles) {
      allRoleNames.add(r.getName());
    }

    // Now, though we ask the resource to bulk delete all roles,
    // the first one in the list will offend us with its absence
    rolesResource.bulkDeleteRoles(allRoleNames);
  }

  @Test
  @Ignore
  public void testBulkDeletePerformance() {
    RolesResourceV6 rolesResource = servicesResource.getRolesResource(hdfs.getName());
    int numHosts = 100;
    // One master and 99 slaves give 1 NAMENODE + 1 BALANCER + 99 DATANODE + 100 GATEWAY = 201
    // roles; the value is used only in the log text.
    int numRoles = numHosts * 2 + 1;
    ApiHostList masterHostList = createHosts(1);
    ApiHostList slaveHostList = createHosts(numHosts - 1);

    LOG.info("Running Bulk Delete tests...");
    int runs = 10;
    List<Long> times = Lists.newArrayList();
    long total = 0;
    // Each run recreates roles on the same hosts, which works because the previous run deleted
    // them all.
    for (int i = 0; i < runs; i++) {
      Long time = timeBulkDelete(rolesResource, masterHostList, slaveHostList);
      times.add(time);
      System.out.println(String.format("Deleted %s roles in %s ms", numRoles, time));
      total += time;
    }

    // dump the running times
    LOG.info("Running times:");
    LOG.info(Joiner.on('\n').join(times));
    LOG.info(String.format("Average bulk delete time for %s roles: %s", numRoles, total / runs));
    // The first run is left out of the second average, (total - first) / 9, and both averages use
    // integer division, so fractions of a millisecond are dropped.
    LOG.info(String.format("Average bulk delete time for %s roles, excluding first run: %s",
        numRoles, (total - times.get(0)) / (runs - 1)));
  }

  /**
   * Tests that when role config is updated using the raw config, it does not get validated or
   * transformed. It is actually stored to the database and can be read back later.
   */
  @Test
  public void testRawReadAndWrite() {
    String nnName = "nn1";
    String hostId = "hostId";
    // The host and a NAMENODE role named nn1 are set up through TestUtils.interpretCli rather than
    // through the REST resources.
    TestUtils.interpretCli(sdp, Arrays.asList(TestUtils.createHostString(hostId, "hostName", "1.1.1.1"),
        TestUtils.createRoleString(nnName, hdfs.getName(), hostId,
            HdfsServiceHandler.RoleNames.NAMENODE.name())));

    // Built directly from ScmDAOFactory rather than through getRootProxy(), and typed as
    // RolesResourceV6Impl, the type the raw config calls below are made on.
    RolesResourceV6Impl rolesResource =
        new ApiRootResourceImpl(ScmDAOFactory.getSingleton()).getRootV6().getClustersResource()
            .getServicesResource(cluster1.getClusterName()).getRolesResource(hdfs.getName());

    // The config name has no matching parameter, so it should not appear when reading the
    // validated config back.
    ApiConfigList nnConfig = new ApiConfigList();
    String missingTemplate = "missing_template";
    String initialValue = "initialNnValue";
    nnConfig.setConfigs(ImmutableList.of(new ApiConfig(missingTemplate, initialValue)));
    rolesResource.updateRoleConfigRaw(nnName, "raw update", nnConfig);

    // The validated SUMMARY read must not report the unmatched name, while the raw read just below
    // must return the stored value.
    assertFalse(ApiTestUtils.hasConfig(missingTemplate, "Xx no value should match xX", rolesResource
        .readRoleConfig(nnName, DataView.SUMMARY).getConfigs()));
    assertTrue(ApiTestUtils.hasConfig(missingTemplate, initialValue, rolesResource
        .readRoleConfigRaw(nnName).getConfigs()));

    // Update with a new value. Raw read should give the new value back.
    String changedValue = "changedSvcValue";
    nnConfig.setConfigs(ImmutableList.of(new ApiConfig(missingTemplate, changedValue)));
    rolesResource.updateRoleConfigRaw(nnName, "raw update 2", nnConfig);

    assertTrue(ApiTestUtils.hasConfig(missingTemplate, changedValue, rolesResource
        .readRoleConfigRaw(nnName).getConfigs()));

    // Delete the value, and make sure the read back does not have it.
    nnConfig.setConfigs(ImmutableList.of(new ApiConfig(missingTemplate, null)));
    rolesResource.updateRoleConfigRaw(nnName, "raw delete", nnConfig);

    assertFalse(ApiTestUtils.hasConfig(missingTemplate, "Xx no value should match xX", rolesResource
        .readRoleConfigRaw(nnName).getConfigs()));
  }

  @Test
  public void testFiltering() {
    RolesResourceV6 rolesResource = servicesResource.getRolesResource(hdfs.getName());
    ApiHostList masterHostList = createHosts(1);
    ApiHostList slaveHostList = createHosts(4);
    ApiHostList allHosts = new ApiHostList();
    allHosts.getHosts().addAll(masterHostList.getHosts());
    allHosts.getHosts().addAll(slaveHostList.getHosts());

    createRoles(hdfs, "NAMENODE", masterHostList, null);
    createRoles(hdfs, "BALANCER", masterHostList, null);
    createRoles(hdfs, "DATANODE", slaveHostList, null);
    createRoles(hdfs, "GATEWAY", allHosts, null);

    // Verify an EMPTY filter doesn't filter
    ApiRoleList allRoles = rolesResource.readRoles();
    assertEquals(allRoles, rolesResource.readRoles("")); // readRoles passes EMPTY

    // Verify filter for host
    ApiHost master = hostsResource.readHost(masterHostList.get(0).getHostId());
    // With no type given this is every role on the master: its NAMENODE, BALANCER and GATEWAY.
    Set<String> expectedRoles = getRoleNamesFromApiHost(master, null);
    assertEquals(expectedRoles,
        getRoleNamesFromRoleList(rolesResource.readRoles("hostname==" + master.getHostname())));
    assertEquals(expectedRoles,
        getRoleNamesFromRoleList(rolesResource.readRoles("hostId==" + master.getHostId())));
    // No such host, should return empty list
    assertTrue(rolesResource.readRoles("hostId==blah").getRoles().isEmpty());

    // Filter on host and gateway, should be one role
    expectedRoles = getRoleNamesFromApiHost(master, "GATEWAY");
    assertEquals(
        expectedRoles,
        getRoleNamesFromRoleList(rolesResource.readRoles(String.format("%s==%s;%s==%s", "hostname",
            master.getHostname(), "type", "GATEWAY"))));
  }

  @Test
  public void testOnlyEqualsFilterSupported() {
    RolesResourceV6 rolesResource = servicesResource.getRolesResource(hdfs.getName());
    // Every comparator other than EQUALS must make readRoles throw; fail() raises an
    // AssertionError, which is not an Exception, so the empty catch below does not swallow it.
    for (SearchComparator searchComparator : EnumSet.complementOf(EnumSet
        .of(SearchComparator.EQUALS))) {
      try {
        rolesResource.readRoles(String.format("hostname%sblah", searchComparator.toString()));
        fail();
      } catch (Exception e) {
      }
    }
  }

  // Filter for roles for a given host based on (optional) role type
  private Set<String> getRoleNamesFromApiHost(ApiHost host, String roleType) {
    Set<String> roles = Sets.newHashSet();
    for (ApiRoleRef roleRef : host.getRoleRefs()) {
      // A null roleType keeps every role; otherwise the type is matched as a prefix of the role
      // name, which relies on the naming used by createRoles.
      if (roleType != null && !roleRef.getRoleName().startsWith(roleType)) {
        continue;
      }
      roles.add(roleRef.getRoleName());
    }
    return roles;
  }

  /**
   * A set is returned so that comparisons ignore order, and duplicate names collapse to one.
   */
  private Set<String> getRoleNamesFromRoleList(ApiRoleList roles) {
    Set<String> roleNames = Sets.newHashSet();
    for (ApiRole role : roles) {
      roleNames.add(role.getName());
    }
    return roleNames;
  }
}
