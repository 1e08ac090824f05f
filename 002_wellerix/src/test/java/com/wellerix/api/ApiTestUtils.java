/*
 * Test helpers that drive the versioned API root resources to create, read and delete clusters,
 * services, roles, hosts, role config groups and data contexts, and that compare two exported
 * deployments. Most create helpers wrap one object in a list request and return an element of the
 * server's response rather than the request object. Delete helpers find their target through the
 * cluster and service refs stored on the object, so those refs must be non-null. The comparison
 * helpers index each collection by name, diff the maps with Guava's Maps.difference, log every
 * mismatch and AND the results together, so one final JUnit assertion fails only after all
 * differences have been logged.
 */
package com.wellerix.api;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterFilterType;
import com.wellerix.api.model.ApiClusterList;
import com.wellerix.api.model.ApiClusterRef;
import com.wellerix.api.model.ApiClusterVersion;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiDataContext;
import com.wellerix.api.model.ApiDataContextList;
import com.wellerix.api.model.ApiDataContextRef;
import com.wellerix.api.model.ApiDeployment;
import com.wellerix.api.model.ApiDeployment2;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiHostList;
import com.wellerix.api.model.ApiHostRef;
import com.wellerix.api.model.ApiHostRefList;
import com.wellerix.api.model.ApiHostTemplate;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.model.ApiRoleConfigGroupList;
import com.wellerix.api.model.ApiRoleConfigGroupRef;
import com.wellerix.api.model.ApiRoleList;
import com.wellerix.api.model.ApiRoleTypeConfig;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceList;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.api.model.ApiUser;
import com.wellerix.api.model.ApiUser2;
import com.wellerix.api.v1.MgmtRolesResource;
import com.wellerix.api.v1.RootResourceV1;
import com.wellerix.api.v3.RootResourceV3;
import com.wellerix.api.v31.AuthServiceRolesResource;
import com.wellerix.api.v31.RootResourceV31;
import com.wellerix.api.v32.RootResourceV32;
import com.wellerix.cmf.model.ClusterType;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.JsonUtil2;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.ws.rs.ClientErrorException;

import org.junit.Assert;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Miscellaneous utilities to help with testing.
 */
public class ApiTestUtils {

  /**
   * Receives every difference that assertMapsEqual finds, so a failed deployment comparison can be
   * diagnosed from the test log.
   */
  private static final Logger LOG = LoggerFactory.getLogger(ApiTestUtils.class);

  /**
   * Sends a one-element cluster list and returns the first cluster in the response, which is the
   * server's copy rather than the local request object.
   */
  public static ApiCluster createCluster(RootResourceV1 root, String name,
      ApiClusterVersion version) {
    ApiCluster cluster = new ApiCluster();
    cluster.setName(name);
    cluster.setVersion(version);
    ApiClusterList list = new ApiClusterList();
    list.add(cluster);
    List<ApiCluster> res =
      root.getClustersResource().createClusters(list).getClusters();
    return res.get(0);
  }

  /**
   * Builds the same request as the ApiClusterVersion overload, but fills the full version string
   * and leaves the version field unset.
   */
  public static ApiCluster createCluster(RootResourceV1 root, String name,
      String version) {
    ApiCluster cluster = new ApiCluster();
    cluster.setName(name);
    cluster.setFullVersion(version);
    ApiClusterList list = new ApiClusterList();
    list.add(cluster);
    List<ApiCluster> res =
            root.getClustersResource().createClusters(list).getClusters();
    return res.get(0);
  }

  /**
   * Same request as the String overload, with the full version taken from the Release's version
   * rendered by toString.
   */
  public static ApiCluster createCluster(RootResourceV1 root, String name,
      Release version) {
    ApiCluster cluster = new ApiCluster();
    cluster.setName(name);
    cluster.setFullVersion(version.getVersion().toString());
    ApiClusterList list = new ApiClusterList();
    list.add(cluster);
    List<ApiCluster> res =
            root.getClustersResource().createClusters(list).getClusters();
    return res.get(0);
  }

  /**
   * Reads clusters in the EXPORT data view, limited to those matching filterType.
   */
  public static ApiClusterList readClusters(RootResourceV32 root,
                                            ApiClusterFilterType filterType) {
    ApiClusterList res = root.getClustersResource().readClusters(DataView.EXPORT, filterType);
    return res;
  }

  /**
   * Lists every data context the clusters resource's sibling data contexts resource returns for
   * this root.
   */
  public static ApiDataContextList readDataContexts(RootResourceV32 root) {
    return root.getDataContextsResource().readDataContexts();
  }


  /**
   * The compute cluster carries exactly one data context ref, built from dtxName, and exactly one
   * HDFS service named after the cluster. For example, name "c1" yields a service named "hdfs-c1".
   */
  public static ApiCluster createComputeCluster(RootResourceV1 root, String name,
                                                final String version, String dtxName) {
    ApiCluster cluster = new ApiCluster();
    cluster.setName(name);
    cluster.setFullVersion(version);
    List<ApiDataContextRef> refs = Lists.newArrayList();
    refs.add(new ApiDataContextRef(dtxName));
    cluster.setDataContextRefs(refs);
    // The cluster type is passed as the enum constant's name string.
    cluster.setClusterType(ClusterType.COMPUTE_CLUSTER.name());
    ApiService hdfs = new ApiService();
    hdfs.setName("hdfs-"+name);
    hdfs.setType("HDFS");
    cluster.setServices(ImmutableList.of(hdfs));
    ApiClusterList list = new ApiClusterList();
    list.add(cluster);
    List<ApiCluster> res =
            root.getClustersResource().createClusters(list).getClusters();
    return res.get(0);
  }

  /**
   * Creates the service first and then a context that references it by cluster name and the
   * service name from the server's response. If createService throws, no context is created. A V32
   * root is passed where createService takes a V1 root, so RootResourceV32 is a subtype of
   * RootResourceV1.
   */
  public static ApiDataContext createDataContext(RootResourceV32 root,
      String contextName, ApiCluster cluster, String serviceName,
      String serviceType, String nameservice) {
    ApiDataContext ctx = new ApiDataContext();
    ApiService hue = createService(root, cluster, serviceName, serviceType);
    List<ApiServiceRef> services = Lists.newArrayList();
    services.add(new ApiServiceRef(cluster.getName(), hue.getName()));
    ctx.setServices(services);
    ctx.setName(contextName);
    ctx.setNameservice(nameservice);
    return root.getDataContextsResource().createDataContext(ctx);
  }

  public static ApiDataContext deleteDataContext(RootResourceV32 root,
                                                 String contextName) {
    // Returns whatever the resource reports for the deleted context.
    return root.getDataContextsResource().deleteDataContext(contextName);
  }

  public static ApiDataContext createDataContextFromServices(RootResourceV32 root,
                                                             String contextName, List<ApiServiceRef> services) {
    // Delegates with a null nameservice, so the context is created without one.
    return createDataContextFromServices(root, contextName, services, null);
  }

  /**
   * Unlike createDataContext, this creates no services; the refs are sent exactly as given.
   */
  public static ApiDataContext createDataContextFromServices(RootResourceV32 root,
                                                             String contextName, List<ApiServiceRef> services,
                                                             String nameservice) {
    ApiDataContext ctx = new ApiDataContext();
    ctx.setServices(services);
    ctx.setName(contextName);
    ctx.setNameservice(nameservice);
    return root.getDataContextsResource().createDataContext(ctx);
  }

  /**
   * The cluster ref carries both the name and the display name, while only the name is used to
   * address the services resource. The first service in the response is returned.
   */
  public static ApiService createService(RootResourceV1 root,
      ApiCluster cluster, String name, String type) {
    ApiService svc = new ApiService();
    svc.setName(name);
    svc.setType(type);
    svc.setClusterRef(new ApiClusterRef(cluster.getName(),
        cluster.getDisplayName()));
    ApiServiceList list = new ApiServiceList();
    list.getServices().add(svc);
    ApiServiceList res =
        root.getClustersResource().getServicesResource(cluster.getName())
            .createServices(list);
    return res.getServices().get(0);
  }

  /**
   * Sets up the management service with the fixed name "mgmt" and type "MGMT", then reads it back.
   * The caller therefore gets the server's record, and any return value from setupCMS is not used.
   */
  public static ApiService createMgmtService(RootResourceV1 root) {
    ApiService svc = new ApiService();
    svc.setName("mgmt");
    svc.setType("MGMT");
    root.getClouderaManagerResource().getMgmtServiceResource().setupCMS(svc);
    return root.getClouderaManagerResource().getMgmtServiceResource().readService();
  }

  /**
   * Same setup-then-read pattern for the auth service, with the fixed name "auth" and type "AUTH".
   */
  public static ApiService createAuthService(RootResourceV31 root) {
    ApiService svc = new ApiService();
    svc.setName("auth");
    svc.setType("AUTH");
    root.getClouderaManagerResource().getAuthServiceResource().setup(svc);
    return root.getClouderaManagerResource().getAuthServiceResource().readService();
  }

  /**
   * Deletes the auth service through the same management resource that createAuthService used.
   */
  public static void deleteAuthService(RootResourceV31 root) {
    root.getClouderaManagerResource().getAuthServiceResource().delete();
  }

  /**
   * svc must carry a non-null cluster ref, because both the role's service ref and the resource
   * path come from svc.getClusterRef().getClusterName(); otherwise a NullPointerException is
   * thrown. The host is referenced only by its host ID.
   */
  public static ApiRole createRole(RootResourceV1 root,
      ApiService svc, ApiHost host, String name, String type) {
    ApiRole role = new ApiRole();
    role.setName(name);
    role.setType(type);
    role.setHostRef(new ApiHostRef(host.getHostId()));
    role.setServiceRef(new ApiServiceRef(svc.getClusterRef().getClusterName(),
        svc.getName()));
    ApiRoleList list = new ApiRoleList();
    list.getRoles().add(role);
    return root.getClustersResource()
        .getServicesResource(svc.getClusterRef().getClusterName())
        .getRolesResource(svc.getName()).createRoles(list).getRoles().get(0);
  }

  /**
   * No service ref is set, because the management service's roles resource already scopes the
   * request. The role is read back by name instead of taken from the create response.
   */
  public static ApiRole createMgmtRole(RootResourceV1 root,
      ApiHost host, String name, String type) {
    ApiRole role = new ApiRole();
    role.setName(name);
    role.setType(type);
    role.setHostRef(new ApiHostRef(host.getHostId()));
    ApiRoleList list = new ApiRoleList();
    list.add(role);
    MgmtRolesResource resource =
        root.getClouderaManagerResource().getMgmtServiceResource()
            .getRolesResource();
    resource.createRoles(list);
    return resource.readRole(name);
  }

  /**
   * Mirrors createMgmtRole for the auth service: it creates through the auth roles resource and
   * then reads the role back by name.
   */
  public static ApiRole createAuthRole(RootResourceV31 root,
                                       ApiHost host, String name, String type) {
    ApiRole role = new ApiRole();
    role.setName(name);
    role.setType(type);
    role.setHostRef(new ApiHostRef(host.getHostId()));
    ApiRoleList list = new ApiRoleList();
    list.add(role);
    AuthServiceRolesResource resource =
            root.getClouderaManagerResource().getAuthServiceResource()
                    .getRolesResource();
    resource.createRoles(list);
    return resource.readRole(name);
  }


  /**
   * Only the role's name is used to find it; the other fields of role are ignored.
   */
  public static void deleteAuthRole(RootResourceV31 root,
                                       ApiRole role) {
    root.getClouderaManagerResource().getAuthServiceResource()
            .getRolesResource().deleteRole(role.getName());
  }

  /**
   * The hostname is also used as the host ID, so hosts made here have hostId equal to hostname.
   * Host refs and deleteHost rely on that ID.
   */
  public static ApiHost createHost(RootResourceV1 root, String hostname,
                                   String ipAddress) {
    ApiHost host = new ApiHost();
    host.setHostId(hostname);
    host.setHostname(hostname);
    host.setIpAddress(ipAddress);
    ApiHostList in = new ApiHostList();
    in.getHosts().add(host);
    return root.getHostsResource().createHosts(in).getHosts().get(0);
  }

  /**
   * 1.1.1.0 - 1.1.1.255
   */
  public static List<ApiHost> createNumHosts(RootResourceV1 root, int numHosts) {
    Assert.assertTrue(numHosts <= 256);
    List<ApiHost> hostList = Lists.newArrayListWithExpectedSize(numHosts);
    for (int i = 0; i < numHosts; i++) {
      String hostname = String.format("host%d", i);
      String ipAddress = String.format("1.1.1.%d", i);
      // Each host is created by its own request, so an exception part-way through leaves the
      // earlier hosts on the server.
      hostList.add(createHost(root, hostname, ipAddress));
    }
    return hostList;
  }

  /**
   * Wraps each ID as a host ref and adds them all in one call. An empty list sends an empty ref
   * list.
   */
  public static void addHostsToCluster(RootResourceV3 root, String clusterName,
                                List<String> hostIdList) {
    ApiHostRefList hostRefList = new ApiHostRefList();
    for (String hostId : hostIdList) {
      ApiHostRef hostRef = new ApiHostRef(hostId);
      hostRefList.add(hostRef);
    }
    root.getClustersResource().addHosts(clusterName, hostRefList);
  }

  /**
   * The group's service ref is built from the service's cluster ref and name, and that same ref
   * then addresses the role config groups resource. Iterables.getOnlyElement throws unless the
   * response holds exactly one group, which is stricter than the get(0) in the name-based
   * overload.
   */
  public static ApiRoleConfigGroup createRoleConfigGroup(RootResourceV3 root,
      ApiService service, String name, String roleType) {
    ApiRoleConfigGroup group = new ApiRoleConfigGroup();
    ApiServiceRef serviceRef = new ApiServiceRef(
        service.getClusterRef().getClusterName(), service.getName());
    group.setServiceRef(serviceRef);
    group.setName(name);
    group.setRoleType(roleType);
    ApiRoleConfigGroupList list = new ApiRoleConfigGroupList();
    list.add(group);

    return Iterables.getOnlyElement(root.getClustersResource()
        .getServicesResource(group.getServiceRef().getClusterName())
        .getRoleConfigGroupsResource(group.getServiceRef().getServiceName())
        .createRoleConfigGroups(list));
  }

  public static void deleteCluster(RootResourceV1 root, ApiCluster cluster) {
    // Deletes by cluster name only.
    root.getClustersResource().deleteCluster(cluster.getName());
  }

  public static void deleteService(RootResourceV1 root, ApiService service) {
    // Needs service.getClusterRef() to be non-null, since it supplies the cluster part of the
    // path.
    root.getClustersResource()
        .getServicesResource(service.getClusterRef().getClusterName())
        .deleteService(service.getName());
  }

  public static void deleteRole(RootResourceV1 root, ApiRole role) {
    // Needs role.getServiceRef() to be non-null, since it supplies both the cluster name and the
    // service name of the path.
    root.getClustersResource()
        .getServicesResource(role.getServiceRef().getClusterName())
        .getRolesResource(role.getServiceRef().getServiceName())
        .deleteRole(role.getName());
  }

  public static void deleteHost(RootResourceV1 root, ApiHost host) {
    // Deletes by host ID, which for hosts from createHost equals the hostname.
    root.getHostsResource().deleteHost(host.getHostId());
  }

  /**
   * This overload addresses the resource by plain names and sets no service ref on the group. It
   * sets the display name equal to the name and returns the first response element without
   * checking the count.
   */
  public static ApiRoleConfigGroup createRoleConfigGroup(RootResourceV3 root,
      String clusterName, String serviceName, String name, String roleType) {
    ApiRoleConfigGroup group = new ApiRoleConfigGroup();
    group.setName(name);
    group.setDisplayName(name);
    group.setRoleType(roleType);
    ApiRoleConfigGroupList list = new ApiRoleConfigGroupList();
    list.add(group);

    return root.getClustersResource().getServicesResource(clusterName)
        .getRoleConfigGroupsResource(serviceName).createRoleConfigGroups(list)
        .get(0);
  }

  /**
   * Builds the template locally and sends nothing to the server. Each group is referenced only by
   * its name.
   */
  public static ApiHostTemplate createHostTemplate(ApiCluster cluster,
      String name, List<ApiRoleConfigGroup> groups) {
    ApiHostTemplate hostTemplate = new ApiHostTemplate();
    hostTemplate.setClusterRef(new ApiClusterRef(cluster.getName(), cluster
        .getDisplayName()));
    hostTemplate.setName(name);
    List<ApiRoleConfigGroupRef> rcgRefs = Lists.newArrayList();
    for (ApiRoleConfigGroup rcg : groups) {
      rcgRefs.add(new ApiRoleConfigGroupRef(rcg.getName()));
    }
    hostTemplate.setRoleConfigGroups(rcgRefs);
    return hostTemplate;
  }

  public static void
      deleteRoleConfigGroup(RootResourceV3 root, ApiRoleConfigGroup group) {
    // Needs the group's service ref to be non-null, as in deleteRole.
    root.getClustersResource()
        .getServicesResource(group.getServiceRef().getClusterName())
        .getRoleConfigGroupsResource(group.getServiceRef().getServiceName())
        .deleteRoleConfigGroup(group.getName());
  }

  /**
   * Indexes the clusters by name. With duplicate names the later entry replaces the earlier one,
   * so [c1(a), c1(b)] yields {c1 -> b}. By contrast, Maps.uniqueIndex, used for hosts and users,
   * throws IllegalArgumentException on duplicates.
   */
  public static Map<String, ApiCluster> makeClusterMap(List<ApiCluster> list) {
    Map<String, ApiCluster> clusterMap = Maps.newHashMap();
    for (ApiCluster cluster : list) {
      clusterMap.put(cluster.getName(), cluster);
    }
    return clusterMap;
  }

  /**
   * Keys services by name; a later duplicate overwrites an earlier one.
   */
  public static Map<String, ApiService> makeServiceMap(List<ApiService> list) {
    Map<String, ApiService> serviceMap = Maps.newHashMap();
    for (ApiService service : list) {
      serviceMap.put(service.getName(), service);
    }
    return serviceMap;
  }

  /**
   * Keys roles by name; a later duplicate overwrites an earlier one.
   */
  public static Map<String, ApiRole> makeRoleMap(List<ApiRole> list) {
    Map<String, ApiRole> roleMap = Maps.newHashMap();
    for (ApiRole role : list) {
      roleMap.put(role.getName(), role);
    }
    return roleMap;
  }

  /**
   * Keys role config groups by name; a later duplicate overwrites an earlier one.
   */
  public static Map<String, ApiRoleConfigGroup> makeRCGMap(
      List<ApiRoleConfigGroup> list) {
    Map<String, ApiRoleConfigGroup> rcgMap = Maps.newHashMap();
    for (ApiRoleConfigGroup rcg : list) {
      rcgMap.put(rcg.getName(), rcg);
    }
    return rcgMap;
  }

  /**
   * Keys are the group name, "/", then the config name; for example, group "g1" with config "x"
   * gives "g1/x". A group with null config yields an empty map rather than failing.
   */
  public static Map<String, ApiConfig> makeRCGConfigMap(ApiRoleConfigGroup rcg) {
    Map<String, ApiConfig> rcgConfigMap = Maps.newHashMap();
    if (rcg.getConfig() != null) {
      for (ApiConfig config : rcg.getConfig().getConfigs()) {
        rcgConfigMap.put(rcg.getName() + "/" + config.getName(), config);
      }
    }
    return rcgConfigMap;
  }

  /**
   * Keys are the role type, "/", then the config name, so the same config name under two role
   * types stays distinct: "A/x" and "B/x". A service with null config yields an empty map.
   */
  public static Map<String, ApiConfig> makeRoleTypeConfigMap(ApiService service) {
    Map<String, ApiConfig> roleTypeConfigMap = Maps.newHashMap();
    if (service.getConfig() != null) {
      for (ApiRoleTypeConfig roleTypeConfig : service.getConfig()
          .getRoleTypeConfigs()) {
        String roleType = roleTypeConfig.getRoleType();
        for (ApiConfig config : roleTypeConfig.getConfigs()) {
          roleTypeConfigMap.put(roleType + "/" + config.getName(), config);
        }
      }
    }
    return roleTypeConfigMap;
  }

  /**
   * Keys are the role name, "/", then the config name. The ALERTPUBLISHER exclusion in
   * servicesEquals builds keys in this same format.
   */
  public static Map<String, ApiConfig> makeRoleConfigMap(ApiRole role) {
    Map<String, ApiConfig> roleConfigMap = Maps.newHashMap();
    if (role.getConfig() != null) {
      for (ApiConfig config : role.getConfig().getConfigs()) {
        roleConfigMap.put(role.getName() + "/" + config.getName(), config);
      }
    }
    return roleConfigMap;
  }

  /**
   * Service-level configs are keyed by bare config name with no prefix. A null config yields an
   * empty map.
   */
  public static Map<String, ApiConfig> makeServiceConfigMap(ApiService service) {
    Map<String, ApiConfig> serviceConfigMap = Maps.newHashMap();
    if (service.getConfig() != null) {
      for (ApiConfig config : service.getConfig()) {
        serviceConfigMap.put(config.getName(), config);
      }
    }
    return serviceConfigMap;
  }

  /**
   * Never throws: it returns false after logging entries only in expected, entries only in actual,
   * differing values, and finally msg. Values are compared with their equals methods. For example,
   * expected {a=1,b=2} and actual {b=3,c=4} logs a as only in expected, c as only in actual, and b
   * as differing (2 vs 3).
   */
  private static boolean assertMapsEqual(String msg, Map<String, ?> expected, Map<String, ?> actual) {
    MapDifference<String, Object> diff = Maps.difference(expected, actual);
    if (diff.areEqual()) {
      return true;
    }
    for (Map.Entry<String, Object> e : diff.entriesOnlyOnLeft().entrySet()) {
      LOG.error(String.format("Only in expected: (%s, %s)", e.getKey(), e.getValue()));
    }
    for (Map.Entry<String, Object> e : diff.entriesOnlyOnRight().entrySet()) {
      LOG.error(String.format("Only in actual: (%s, %s)", e.getKey(), e.getValue()));
    }
    for (Map.Entry<String, MapDifference.ValueDifference<Object>> e : diff.entriesDiffering().entrySet()) {
      LOG.error(String.format("Differing values: %s (expected %s, actual %s)", e.getKey(),
          e.getValue().leftValue(), e.getValue().rightValue()));
    }
    LOG.error(msg);
    return false;
  }

  /**
   * Walks from a's side. For each service in a it looks up the same-named service in b and
   * compares roles, service configs, group or role-type configs, and per-role configs. The &=
   * accumulation keeps going after a mismatch, so every difference is logged in one run.
   */
  private static boolean servicesEquals(List<ApiService> a, List<ApiService> b) {
    boolean equals = true;
    Map<String, ApiService> aServices = makeServiceMap(a);
    Map<String, ApiService> bServices = makeServiceMap(b);
    equals &= assertMapsEqual("Services are not equal", aServices, bServices);

    for (ApiService aService : aServices.values()) {
      ApiService bService = bServices.get(aService.getName());

      Map<String, ApiRole> aRoles = makeRoleMap(aService.getRoles());
      Map<String, ApiRole> bRoles = makeRoleMap(bService.getRoles());
      equals &= assertMapsEqual("Roles are not equal", aRoles, bRoles);

      Map<String, ApiConfig> aServiceConfig = makeServiceConfigMap(aService);
      Map<String, ApiConfig> bServiceConfig = makeServiceConfigMap(bService);
      equals &= assertMapsEqual("Service configs are not equal", aServiceConfig, bServiceConfig);

      // Only one config layout is compared: group configs when the feature is available, otherwise
      // role-type configs.
      if (ApiFeature.ROLE_CONFIG_GROUPS.isAvailable()) {
        Map<String, ApiRoleConfigGroup> aRCGs =
          makeRCGMap(aService.getRoleConfigGroups());
        Map<String, ApiRoleConfigGroup> bRCGs =
          makeRCGMap(bService.getRoleConfigGroups());
        equals &= assertMapsEqual("Role config groups are not equal", aRCGs, bRCGs);

        // Each group's configs are compared against the same-named group in b.
        for (ApiRoleConfigGroup aRCG : aRCGs.values()) {
          Map<String, ApiConfig> aRCGConfig = makeRCGConfigMap(aRCG);
          Map<String, ApiConfig> bRCGConfig =
            makeRCGConfigMap(bRCGs.get(aRCG.getName()));
          equals &= assertMapsEqual("RCG configs are not equal", aRCGConfig, bRCGConfig);
        }
      } else {
        Map<String, ApiConfig> aServiceRoleTypeConfig =
          makeRoleTypeConfigMap(aService);
        Map<String, ApiConfig> bServiceRoleTypeConfig =
          makeRoleTypeConfigMap(bService);
        equals &= assertMapsEqual("Role type configs are not equal", aServiceRoleTypeConfig, bServiceRoleTypeConfig);
      }
      // Per-role configs are compared against the same-named role in b.
      for (ApiRole aRole : aRoles.values()) {
        Map<String, ApiConfig> aRoleConfig = makeRoleConfigMap(aRole);
        Map<String, ApiConfig> bRoleConfig =
          makeRoleConfigMap(bRoles.get(aRole.getName()));

        // The alert publisher's JCEKS password is left out of the comparison.
        if ("ALERTPUBLISHER".equals(aRole.getType())) {
          // Builds the key in makeRoleConfigMap's format; for example, role "ap1" gives
          // "ap1/role_jceks_password". It is removed from both maps so it cannot show up as a
          // difference on either side.
          String credPassword = new StringBuilder()
              .append(aRole.getName())
              .append("/")
              .append("role_jceks_password")
              .toString();
          aRoleConfig.remove(credPassword);
          bRoleConfig.remove(credPassword);
        }
        equals &= assertMapsEqual("Role configs are not equal", aRoleConfig, bRoleConfig);
      }
    }
    return equals;
  }

  /**
   * First compares the cluster maps as a whole, then the services of each cluster in a against the
   * same-named cluster in b.
   */
  private static boolean clustersEqual(List<ApiCluster> a, List<ApiCluster> b) {
    boolean equals = true;
    Map<String, ApiCluster> aClusters = makeClusterMap(a);
    Map<String, ApiCluster> bClusters = makeClusterMap(b);

    equals &= assertMapsEqual("Top-level clusters are not identical", aClusters, bClusters);

    for (ApiCluster aCluster : aClusters.values()) {
      ApiCluster bCluster = bClusters.get(aCluster.getName());
      equals &= servicesEquals(aCluster.getServices(), bCluster.getServices());
    }
    return equals;
  }

  /**
   * Key function for Maps.uniqueIndex. Two hosts with the same hostname make uniqueIndex throw
   * IllegalArgumentException before any comparison is made.
   */
  private static class ApiHostKeyFunction implements Function<ApiHost, String> {
    @Override
    public String apply(ApiHost apiHost) {
      return apiHost.getHostname();
    }
  }

  /**
   * Keys a host's configs by name for Maps.uniqueIndex; a duplicate name throws.
   */
  private static class HostConfigKeyFunction implements Function<ApiConfig, String> {
    @Override
    public String apply(ApiConfig config) {
      return config.getName();
    }
  }

  /**
   * Uses two failure styles. Rack ID, IP address and host ID mismatches throw AssertionError at
   * once and stop any later checks. Differences in the host set and in host configs are only
   * logged and returned as false.
   */
  private static boolean hostsEqual(List<ApiHost> a, List<ApiHost> b) {
    boolean equals = true;
    Map<String, ApiHost> aHostMap = Maps.uniqueIndex(a, new ApiHostKeyFunction());
    Map<String, ApiHost> bHostMap = Maps.uniqueIndex(b, new ApiHostKeyFunction());
    equals &= assertMapsEqual("Hosts are not equals", aHostMap, bHostMap);

    for (Map.Entry<String, ApiHost> entry : aHostMap.entrySet()) {
      String name = entry.getKey();
      ApiHost aHost = entry.getValue();
      ApiHost bHost = bHostMap.get(name);
      Assert.assertEquals(String.format("Host '%s' has different rackIds", name),
          aHost.getRackId(), bHost.getRackId());
      Assert.assertEquals(String.format("Host '%s' has different ipAddresses", name),
          aHost.getIpAddress(), bHost.getIpAddress());
      Assert.assertEquals(String.format("Host '%s' has different hostId", name),
          aHost.getHostId(), bHost.getHostId());
      Map<String, ApiConfig> aConfig = Maps.uniqueIndex(aHost.getConfig(), new HostConfigKeyFunction());
      Map<String, ApiConfig> bConfig = Maps.uniqueIndex(bHost.getConfig(), new HostConfigKeyFunction());
      equals &= assertMapsEqual(String.format("Host '%s' has different config", name), aConfig, bConfig);
    }

    return equals;

  }

  /**
   * Keys ApiUser entries by name; a duplicate name makes uniqueIndex throw.
   */
  private static class ApiUserKeyFunction implements Function<ApiUser, String> {
    @Override
    public String apply(ApiUser apiUser) {
      return apiUser.getName();
    }
  }

  /**
   * Same keying for ApiUser2 entries.
   */
  private static class ApiUser2KeyFunction implements Function<ApiUser2, String> {
    @Override
    public String apply(ApiUser2 apiUser) {
      return apiUser.getName();
    }
  }

  /**
   * Users are matched by name and compared whole, through their equals methods.
   */
  private static boolean usersEqual(List<ApiUser> a, List<ApiUser> b) {
    Map<String, ApiUser> aMap = Maps.uniqueIndex(a, new ApiUserKeyFunction());
    Map<String, ApiUser> bMap = Maps.uniqueIndex(b, new ApiUserKeyFunction());
    return assertMapsEqual("Exported user lists are not the same", aMap, bMap);
  }

  /**
   * Same comparison for the ApiUser2 lists.
   */
  private static boolean usersEqual2(List<ApiUser2> a, List<ApiUser2> b) {
    Map<String, ApiUser2> aMap = Maps.uniqueIndex(a, new ApiUser2KeyFunction());
    Map<String, ApiUser2> bMap = Maps.uniqueIndex(b, new ApiUser2KeyFunction());
    return assertMapsEqual("Exported user lists are not the same", aMap, bMap);
  }

  /**
   * Keys manager settings by config name; a duplicate name makes uniqueIndex throw.
   */
  private static class ApiConfigKeyFunction implements
      Function<ApiConfig, String> {
    @Override
    public String apply(ApiConfig config) {
      return config.getName();
    }
  }

  /**
   * ApiConfigList is passed directly to uniqueIndex, which iterates it as ApiConfig elements.
   */
  private static boolean apiConfigEqual(ApiConfigList a, ApiConfigList b) {
    Map<String, ApiConfig> aMap =
      Maps.uniqueIndex(a, new ApiConfigKeyFunction());
    Map<String, ApiConfig> bMap =
      Maps.uniqueIndex(b, new ApiConfigKeyFunction());
    return assertMapsEqual("CM config lists are not equal", aMap, bMap);
  }

  /**
   * Runs all five comparisons before asserting, so every difference is logged, although a host
   * field mismatch in hostsEqual still throws early. The single management service is wrapped in a
   * one-element list so that servicesEquals can be reused.
   */
  public static void deploymentsEquals(ApiDeployment a, ApiDeployment b) {
    boolean equals = true;
    equals &= clustersEqual(a.getClusters(), b.getClusters());
    equals &= hostsEqual(a.getHosts(), b.getHosts());
    equals &= usersEqual(a.getUsers(), b.getUsers());
    equals &= servicesEquals(Arrays.asList(a.getManagementService()), Arrays.asList(b.getManagementService()));
    equals &= apiConfigEqual(a.getManagerSettings(), b.getManagerSettings());
    Assert.assertTrue("Deployments are not equal, check log for details", equals);
  }

  /**
   * Identical to deploymentsEquals except that it compares users through getUsers2 and the
   * ApiUser2 key.
   */
  public static void deploymentsEquals2(ApiDeployment2 a, ApiDeployment2 b) {
    boolean equals = true;
    equals &= clustersEqual(a.getClusters(), b.getClusters());
    equals &= hostsEqual(a.getHosts(), b.getHosts());
    equals &= usersEqual2(a.getUsers2(), b.getUsers2());
    equals &= servicesEquals(Arrays.asList(a.getManagementService()), Arrays.asList(b.getManagementService()));
    equals &= apiConfigEqual(a.getManagerSettings(), b.getManagerSettings());
    Assert.assertTrue("Deployments are not equal, check log for details", equals);
  }

  /**
   * For example, with configs [(t,"1"),(u,"2")], templateName "t" and expected "1", it returns
   * true. A second config named t trips assertFalse, a match with another value fails
   * assertEquals, and no match returns false without asserting anything.
   */
  public static boolean hasConfig(String templateName, String expectedValue, Iterable<ApiConfig> configsToCheck) {
    boolean foundConfig = false;
    for (ApiConfig config : configsToCheck) {
      if (config.getName().equals(templateName)) {
        Assert.assertFalse(foundConfig);
        Assert.assertEquals(expectedValue, config.getValue());
        foundConfig = true;
      }
    }
    return foundConfig;
  }

  // Parses the JSON content of the ClientErrorException's Response body to
  // extract the exception message.
  public static String getClientErrorExceptionMessage(ClientErrorException ce) {
    // readEntity consumes the response body. Under JAX-RS, a second read of an unbuffered entity
    // stream fails, so this should be called at most once per exception.
    String jsonStr = ce.getResponse().readEntity(String.class);
    Map<String, String> jsonMap = JsonUtil2.jsonStringToMap(jsonStr);
    // Returns the value stored under the "message" key.
    return jsonMap.get("message");
  }
}
