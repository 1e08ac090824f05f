/*
 * Abstract JUnit base for role tests against a RootResourceV1 proxy that subclasses supply. Before
 * each test it creates one cluster, three services in that cluster (HBASE, HDFS, ZOOKEEPER) and
 * one host, and keeps references to them in protected fields. createRole adds a single role on
 * that host through the service's roles resource and verifies the result with checkRole. After
 * each test, cleanDatabase wipes the data.
 */
package com.wellerix.api;

import com.wellerix.api.dao.ClusterVersionMapper;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterList;
import com.wellerix.api.model.ApiClusterRef;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiHostList;
import com.wellerix.api.model.ApiHostRef;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleList;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceList;
import com.wellerix.api.v1.ClustersResource;
import com.wellerix.api.v1.HostsResource;
import com.wellerix.api.v1.RootResourceV1;
import com.wellerix.api.v1.ServicesResource;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;

public abstract class RolesResourceBaseTest extends ApiBaseTest {
  protected ClustersResource clustersResource;

  protected HostsResource hostsResource;

  protected ServicesResource servicesResource;

  protected ApiClusterRef cluster1;

  protected ApiHostRef host1;

  protected ApiService service_hbase;
  protected ApiService service_hdfs;
  protected ApiService service_zookeeper;

  protected abstract RootResourceV1 getProxyRootResource();

  @Before
  public void setupProxyResource() {
    // init relies on the clustersResource and hostsResource set here.
    clustersResource = getProxyRootResource().getClustersResource();
    hostsResource = getProxyRootResource().getHostsResource();
  }

  /**
   * Implementations can override this to set their desired CDH version.
   * @param cluster Cluster to set the version.
   */
  protected void setClusterVersion(ApiCluster cluster) {
    // The default passes 5L to ClusterVersionMapper.map, and subclasses override this to pick
    // another version.
    cluster.setVersion(ClusterVersionMapper.map(5L));
  }

  @Before
  public void init() {
    ApiClusterList clusters = new ApiClusterList();
    ApiCluster cluster = new ApiCluster();
    cluster.setName("role-test-cluster-1");
    setClusterVersion(cluster);
    clusters.getClusters().add(cluster);
    clusters = clustersResource.createClusters(clusters);
    // Uses the name and display name as returned by createClusters, not the values that were sent.
    cluster1 = new ApiClusterRef(clusters.getClusters().get(0).getName(),
                                 clusters.getClusters().get(0).getDisplayName());
    servicesResource = clustersResource.getServicesResource(cluster1.getClusterName());

    ApiServiceList svcList = new ApiServiceList();
    for (String serviceType : new String[] { "HBASE", "HDFS", "ZOOKEEPER" }) {
      ApiService svc = new ApiService();
      svc.setName("role-test-" + serviceType + "-1");
      svc.setType(serviceType);
      svcList.add(svc);
    }
    ApiServiceList services = servicesResource.createServices(svcList);
    // Services are taken by position, matching the HBASE, HDFS, ZOOKEEPER order they were
    // submitted in, so this depends on createServices keeping that order.
    Assert.assertEquals(3, services.getServices().size());
    service_hbase = services.getServices().get(0);
    service_hdfs = services.getServices().get(1);
    service_zookeeper = services.getServices().get(2);

    ApiHost host = new ApiHost();
    host.setHostId("host1");
    host.setHostname(host.getHostId());
    host.setIpAddress("127.0.0.2");
    ApiHostList hostList = new ApiHostList();
    hostList.getHosts().add(host);
    // host1 refers to the created host by id only, and every role from createRole is placed on it.
    host = hostsResource.createHosts(hostList).getHosts().get(0);
    host1 = new ApiHostRef(host.getHostId());
  }

  @After
  public void cleanup() {
    cleanDatabase();
  }

  protected ApiRole createRole(ApiService service, String type, int id, ApiConfigList config) {
    ApiRole role = new ApiRole();
    // Even ids get explicit names: type "SERVER" with id 4 gives "SERVER4". Odd ids leave the name
    // null, so a name must be generated.
    if (id % 2 == 0) {   // Only set half the names to ensure auto-gen still works
      role.setName(String.format("%s%d", type, id));
    }
    role.setType(type);
    role.setHostRef(host1);
    role.setConfig(config);

    ApiRoleList list = new ApiRoleList();
    list.getRoles().add(role);
    // Goes through the cluster named in the service's cluster ref, then the roles resource for
    // that service's name.
    list = getProxyRootResource()
        .getClustersResource()
        .getServicesResource(service.getClusterRef().getClusterName())
        .getRolesResource(service.getName()).createRoles(list);
    Assert.assertEquals(1, list.getRoles().size());
    checkRole(role, list.getRoles().get(0));
    return list.getRoles().get(0);
  }

  protected void checkRole(ApiRole expected, ApiRole actual) {
    // A null expected name means the name was left to auto-generation, so only its presence is
    // checked.
    if (null != expected.getName()) {
      Assert.assertEquals(expected.getName(), actual.getName());
    } else {
      Assert.assertNotNull(actual.getName());
    }
    Assert.assertEquals(expected.getType(), actual.getType());
    Assert.assertNotNull(actual.getHostRef());
    // Role state is not compared, only required to be present. Host refs are compared by id.
    Assert.assertNotNull(actual.getRoleState());
    Assert.assertEquals(expected.getHostRef().getHostId(), actual.getHostRef().getHostId());
  }
}
