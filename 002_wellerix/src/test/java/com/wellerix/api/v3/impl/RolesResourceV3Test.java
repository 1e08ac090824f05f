/*
 * Tests role creation through the V3 roles resource. Before each test, init creates a cluster, one
 * ZOOKEEPER service and one host, and the database is cleaned afterwards. The createRole helper
 * posts a single role on that host and checks it against the server's reply. The test first
 * creates a custom SERVER group, then a role that references it, and checks that the reference
 * comes back.
 */
package com.wellerix.api.v3.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.dao.ClusterVersionMapper;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterList;
import com.wellerix.api.model.ApiClusterRef;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiHostList;
import com.wellerix.api.model.ApiHostRef;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.model.ApiRoleConfigGroupList;
import com.wellerix.api.model.ApiRoleConfigGroupRef;
import com.wellerix.api.model.ApiRoleList;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceList;
import com.wellerix.api.v2.HostsResourceV2;
import com.wellerix.api.v3.ClustersResourceV3;
import com.wellerix.api.v3.RootResourceV3;
import com.wellerix.api.v3.ServicesResourceV3;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class RolesResourceV3Test extends ApiBaseTest {
  private ApiClusterRef cluster1;
  private ApiHostRef host1;
  private ApiService service_zookeeper;

  private ClustersResourceV3 clustersResource;
  private HostsResourceV2 hostsResource;
  private ServicesResourceV3 servicesResource;

  /**
   * Gives role names a numeric suffix; the callers' post-increment makes the first role "SERVER0".
   */
  private int ID = 0;

  /**
   * Name, type and host id must match what was sent; role state is only required to be non-null
   * because the server sets it.
   */
  private void checkRole(ApiRole expected, ApiRole actual) {
    Assert.assertEquals(expected.getName(), actual.getName());
    Assert.assertEquals(expected.getType(), actual.getType());
    Assert.assertNotNull(actual.getHostRef());
    Assert.assertNotNull(actual.getRoleState());
    Assert.assertEquals(expected.getHostRef().getHostId(), actual.getHostRef().getHostId());
  }

  private ApiRole createRole(ApiService service,
                             String type,
                             int id,
                             ApiRoleConfigGroup grp,
                             ApiConfigList config) {
    RootResourceV3 rootResource = getRootProxy().getRootV3();
    ApiRole role = new ApiRole();
    // For example, type "SERVER" with id 0 gives "SERVER0".
    role.setName(String.format("%s%d", type, id));
    role.setType(type);
    role.setHostRef(host1);

    role.setConfig(config);
    // A null group leaves the role without a group reference.
    if (null != grp) {
      role.setRoleConfigGroupRef(new ApiRoleConfigGroupRef(grp.getName()));
    }
    role.setZooKeeperServerMode(null);

    ApiRoleList list = new ApiRoleList();
    list.getRoles().add(role);

    // The cluster name for the resource chain comes from the service's cluster ref, so the service
    // must carry one.
    list = rootResource.getClustersResource()
            .getServicesResource(service.getClusterRef().getClusterName())
            .getRolesResource(service.getName())
            .createRoles(list);

    // Check creation was successful
    Assert.assertEquals(1L, list.getRoles().size());
    checkRole(role, list.getRoles().get(0));

    // The server's copy is returned, not the local object, so callers see fields the server filled
    // in.
    return list.getRoles().get(0);
  }

  @Before
  public void init() {
    clustersResource = getRootProxy().getRootV3().getClustersResource();
    hostsResource = getRootProxy().getRootV3().getHostsResource();

    ApiClusterList clusters = new ApiClusterList();
    ApiCluster cluster = new ApiCluster();
    cluster.setName("role-test-cluster-1");
    cluster.setVersion(ClusterVersionMapper.map(5L));
    clusters.getClusters().add(cluster);

    clusters = clustersResource.createClusters(clusters);

    // The ref uses the name the server returned, not the locally set one.
    cluster1 = new ApiClusterRef(clusters.getClusters().get(0).getName(),
                                 clusters.getClusters().get(0).getDisplayName());

    servicesResource =
            clustersResource.getServicesResource(cluster1.getClusterName());

    ApiServiceList svcList = new ApiServiceList();

    // The loop runs over one service type, which is why exactly one service is asserted below.
    for (String serviceType : new String[]{"ZOOKEEPER"}) {
      ApiService svc = new ApiService();
      svc.setName("role-test-" + serviceType + "-1");
      svc.setType(serviceType);
      svcList.add(svc);
    }

    ApiServiceList services = servicesResource.createServices(svcList);
    Assert.assertEquals(1L, services.getServices().size());
    service_zookeeper = services.getServices().get(0);

    ApiHost host = new ApiHost();
    host.setHostId("host1");
    // The hostname is set to the host id.
    host.setHostname(host.getHostId());
    host.setIpAddress("127.0.0.2");
    ApiHostList hostList = new ApiHostList();
    hostList.getHosts().add(host);
    ApiHost firstHost = hostsResource.createHosts(hostList).getHosts().get(0);
    // host1 uses the id from the server's reply, and createRole places every role on it.
    host1 = new ApiHostRef(firstHost.getHostId());
  }

  @After
  public void cleanup() {
    cleanDatabase();
  }

  @Test
  public void testCreateRoleWithCustomGroup() {
    // create a Role Config Group
    ApiRoleConfigGroup grp = new ApiRoleConfigGroup();
    grp.setName("customZkServerGroup");
    grp.setRoleType("SERVER");
    ApiRoleConfigGroupList grpList = new ApiRoleConfigGroupList();
    grpList.add(grp);
    // The group must exist before any role that references it is created.
    getRootProxy().getRootV3().getClustersResource()
            .getServicesResource(cluster1.getClusterName())
            .getRoleConfigGroupsResource(service_zookeeper.getName())
            .createRoleConfigGroups(grpList);

    // create the role
    ApiRole role = createRole(service_zookeeper, "SERVER", ID++, grp, null);

    // check the role's group
    Assert.assertNotNull(role.getRoleConfigGroupRef());
    // The group name sent in the role's reference must come back unchanged.
    Assert.assertEquals(grp.getName(), role.getRoleConfigGroupRef().getRoleConfigGroupName());
  }
}
