/*
 * Test base class that builds a tree of Mockito mocks mirroring the API resource hierarchy, from
 * the root through clusters and services to roles, role config groups and their raw configs, so
 * upgrade-handler tests can run without a server. setup() wires the root, one cluster and its
 * services resource, then the management service. Subclasses call the mockX helpers to register
 * services, roles, groups and config values. Most helpers keep mutable result objects behind the
 * stubs, so later helper calls change what earlier stubs return. The same model object is returned
 * on each read.
 */
package com.wellerix.cmf.service.upgrade;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterList;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.model.ApiRoleConfigGroupList;
import com.wellerix.api.model.ApiRoleConfigGroupRef;
import com.wellerix.api.model.ApiRoleList;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.api.model.ApiServiceList;
import com.wellerix.api.v3.impl.MgmtServiceResourceV3Impl;
import com.wellerix.api.v6.impl.ClouderaManagerResourceV6Impl;
import com.wellerix.api.v6.impl.ClustersResourceV6Impl;
import com.wellerix.api.v6.impl.MgmtServiceResourceV6Impl;
import com.wellerix.api.v6.impl.RoleConfigGroupsResourceV6Impl;
import com.wellerix.api.v6.impl.RolesResourceV6Impl;
import com.wellerix.api.v6.impl.RootResourceV6Impl;
import com.wellerix.api.v6.impl.ServicesResourceV6Impl;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.junit.Before;

public abstract class BaseAutoUpgradeHandlerTest {
  protected ApiRootResourceImpl api;
  protected ClustersResourceV6Impl clustersResource;
  protected ServicesResourceV6Impl servicesResource;

  protected static final String CLUSTER = "cluster1";
  protected ApiCluster cluster;
  protected ClouderaManagerResourceV6Impl cmResource;
  protected MgmtServiceResourceV6Impl mgmt;
  protected MgmtServiceResourceV6Impl.RolesResourceWrapperV6 mgmtRolesResource;
  protected MgmtServiceResourceV3Impl.RoleConfigGroupsResourceWrapper mgmtRcgResource;

  /**
   * Holds every service registered through mockService for the current test instance. Each
   * registration rebuilds it and re-stubs readServices to return it.
   */
  private ApiServiceList services = new ApiServiceList();
  /**
   * Raw service configs keyed by service name, read back by mockConfig(ApiService, ...). Because
   * the map is static, entries outlive a single test instance until the same name is put again.
   */
  private static final Map<String, ApiServiceConfig> serviceConfigs = Maps.newHashMap();

  @Before
  public void setup() {
    api = mock(ApiRootResourceImpl.class);
    RootResourceV6Impl apiRoot = mock(RootResourceV6Impl.class);
    // The nested stubs below depend on api.getRootV6() returning this same apiRoot mock, including
    // the chained stub in mockMgmt.
    when(api.getRootV6()).thenReturn(apiRoot);

    clustersResource = mock(ClustersResourceV6Impl.class);
    when(apiRoot.getClustersResource()).thenReturn(clustersResource);

    ApiClusterList clusters = new ApiClusterList();
    cluster = mock(ApiCluster.class);
    clusters.add(cluster);
    // The cluster is a mock that answers only getName. Services are then looked up under this name
    // on clustersResource.
    when(cluster.getName()).thenReturn(CLUSTER);

    when(clustersResource.readClusters(DataView.SUMMARY))
        .thenReturn(clusters);

    servicesResource =
        mock(ServicesResourceV6Impl.class);
    when(clustersResource.getServicesResource(CLUSTER))
        .thenReturn(servicesResource);

    // Must run after servicesResource is assigned, because mockMgmt stubs readServiceConfigRaw on
    // it.
    mgmt = mockMgmt();
  }

  protected MgmtServiceResourceV6Impl mockMgmt() {
    final String TYPE = "MGMT";
    final String NAME = "MGMT";

    ApiService mgmtService = new ApiService();
    mgmtService.setType(TYPE);
    mgmtService.setName(NAME);

    MgmtServiceResourceV6Impl mgmtSvcResource = mock(MgmtServiceResourceV6Impl.class);
    when(mgmtSvcResource.readService()).thenReturn(mgmtService);

    cmResource = mock(ClouderaManagerResourceV6Impl.class);
    when(cmResource.getMgmtServiceResource()).thenReturn(mgmtSvcResource);
    // One ApiConfigList instance is stubbed here. mockScmConfig later edits this same object
    // through getConfigRaw.
    when(cmResource.getConfigRaw()).thenReturn(new ApiConfigList());
    // api.getRootV6() returns the apiRoot mock from setup, so this stubs the chained call on that
    // mock.
    when(api.getRootV6().getClouderaManagerResource()).thenReturn(cmResource);

    mgmtRolesResource = mock(MgmtServiceResourceV6Impl.RolesResourceWrapperV6.class);
    when(mgmtSvcResource.getRolesResource()).thenReturn(mgmtRolesResource);

    ApiRoleList roles = new ApiRoleList();
    // Roles and groups start out empty. mockMgmtRole and mockMgmtRcg copy the current result,
    // append to it and re-stub.
    when(mgmtRolesResource.readRoles()).thenReturn(roles);

    mgmtRcgResource = mock(MgmtServiceResourceV3Impl.RoleConfigGroupsResourceWrapper.class);
    when(mgmtSvcResource.getRoleConfigGroupsResource()).thenReturn(mgmtRcgResource);

    ApiRoleConfigGroupList rcgs = new ApiRoleConfigGroupList();
    when(mgmtRcgResource.readRoleConfigGroups()).thenReturn(rcgs);

    when(mgmtSvcResource.readService()).thenReturn(mgmtService);
    when(mgmtSvcResource.readService(any(DataView.class))).thenReturn(mgmtService);

    ApiServiceConfig config = new ApiServiceConfig();
    config.setConfigs(ImmutableList.<ApiConfig>of());
    when(servicesResource.readServiceConfigRaw(NAME)).thenReturn(config);
    // Registers the management config under "MGMT" so mockConfig can edit it like any other
    // service's config.
    serviceConfigs.put(NAME, config);

    return mgmtSvcResource;
  }

  protected ApiService mockService(String type, String name) {
    ApiService ret = new ApiService();
    ret.setType(type);
    ret.setName(name);

    // Copies the existing services plus the new one into a fresh immutable list. For example,
    // after mocking HDFS then YARN, readServices returns [HDFS, YARN] in that order.
    services.setServices(ImmutableList.<ApiService>builder().addAll(services).add(ret).build());

    when(servicesResource.readService(name)).thenReturn(ret);
    when(servicesResource.readServices(any(DataView.class))).thenReturn(services);

    ApiServiceConfig config = new ApiServiceConfig();
    config.setConfigs(ImmutableList.<ApiConfig>of());
    when(servicesResource.readServiceConfigRaw(name)).thenReturn(config);
    serviceConfigs.put(name, config);

    return ret;
  }

  protected ApiServiceConfig mockConfig(ApiService svc, String name, String value) {
    // Needs a prior mockService or mockMgmt for svc's name. Otherwise get returns null and the
    // next line throws a NullPointerException. Editing the stored object also changes what
    // readServiceConfigRaw returns.
    ApiServiceConfig ret = serviceConfigs.get(svc.getName());
    ret.setConfigs(addOrReplaceConfig(ret.getConfigs(), name, value));
    return ret;
  }

  protected RolesResourceV6Impl mockRolesResource(ApiService svc) {
    RolesResourceV6Impl ret = mock(RolesResourceV6Impl.class);
    String svcName = svc.getName();
    when(servicesResource.getRolesResource(svcName)).thenReturn(ret);
    when(ret.readRoles()).thenReturn(new ApiRoleList());
    // Any filter string without a more specific stub yields an empty list. mockRole overrides this
    // for "type==<type>" filters.
    when(ret.readRoles(anyString())).thenReturn(new ApiRoleList());
    return ret;
  }

  protected RoleConfigGroupsResourceV6Impl mockRcgResource(ApiService svc) {
    RoleConfigGroupsResourceV6Impl ret = mock(RoleConfigGroupsResourceV6Impl.class);
    String svcName = svc.getName();
    when(servicesResource.getRoleConfigGroupsResource(svcName)).thenReturn(ret);

    ApiRoleConfigGroupList rcgs = new ApiRoleConfigGroupList();
    when(ret.readRoleConfigGroups()).thenReturn(rcgs);

    return ret;
  }

  protected ApiRole mockRole(String type, String name, ApiRoleConfigGroupRef rcg,
                             RolesResourceV6Impl rolesResource) {
    // Leaves the role out of any role config group's role list.
    return mockRole(type, name, rcg, rolesResource, null);
  }

  protected ApiRole mockRole(String type, String name, ApiRoleConfigGroupRef rcg,
                             RolesResourceV6Impl rolesResource, RoleConfigGroupsResourceV6Impl rcgResource) {
    ApiRole ret = new ApiRole();
    ret.setType(type);
    ret.setName(name);
    ret.setRoleConfigGroupRef(rcg);

    ApiConfigList roleConfigs = new ApiConfigList();
    // Each role gets its own config list. mockConfig(ApiRole, ...) later reads and mutates it
    // through this stub.
    when(rolesResource.readRoleConfigRaw(name)).thenReturn(roleConfigs);

    ApiRoleList roles = new ApiRoleList();
    ApiRoleList rolesOfType = new ApiRoleList();
    // Assumes rolesResource.readRoles() is already stubbed, normally by mockRolesResource.
    // Existing roles are copied so earlier roles stay visible after re-stubbing.
    for (ApiRole r : rolesResource.readRoles()) {
      roles.add(r);

      if (r.getType().equals(type)) {
        rolesOfType.add(r);
      }
    }
    roles.add(ret);
    rolesOfType.add(ret);
    when(rolesResource.readRoles()).thenReturn(roles);
    // Only this type's filter is re-stubbed. For example, adding two "DATANODE" roles and one
    // "NAMENODE" role gives readRoles("type==DATANODE") two roles and readRoles("type==NAMENODE")
    // one.
    when(rolesResource.readRoles("type==" + type)).thenReturn(rolesOfType);

    if (null != rcgResource) {
      // Appends directly to the ApiRoleList stubbed by mockRcg for this group name. This needs
      // that mockRcg call on the same rcgResource, and a non-null rcg.
      rcgResource.readRoles(rcg.getRoleConfigGroupName()).add(ret);
    }

    return ret;
  }

  protected ApiConfigList mockConfig(ApiRole role, String name, String value,
                                     RolesResourceV6Impl rolesResource) {
    // Relies on the per-role stub from mockRole. The returned list is edited in place, so later
    // readRoleConfigRaw calls see the new value.
    ApiConfigList ret = rolesResource.readRoleConfigRaw(role.getName());
    ret.setConfigs(addOrReplaceConfig(ret.getConfigs(), name, value));
    return ret;
  }

  protected ApiRoleConfigGroupRef mockRcg(String name,
                                          RoleConfigGroupsResourceV6Impl rcgResource) {
    // The group is registered with a null role type.
    return mockRcg(name, rcgResource, null);
  }

  protected ApiRoleConfigGroupRef mockRcg(String name,
                                          RoleConfigGroupsResourceV6Impl rcgResource, String roleType) {
    ApiRoleConfigGroupRef ret = new ApiRoleConfigGroupRef();
    ret.setRoleConfigGroupName(name);

    ApiConfigList rcgConfigs = new ApiConfigList();
    when(rcgResource.readConfigRaw(name)).thenReturn(rcgConfigs);

    ApiRoleConfigGroupList rcgList = new ApiRoleConfigGroupList();
    // Copies previously registered groups, starting from the empty list of mockRcgResource, so
    // each call adds one group rather than replacing the set.
    for (ApiRoleConfigGroup rcg : rcgResource.readRoleConfigGroups()) {
      rcgList.add(rcg);
    }
    ApiRoleConfigGroup actualRCG = new ApiRoleConfigGroup();
    actualRCG.setName(name);
    actualRCG.setRoleType(roleType);
    rcgList.add(actualRCG);
    when(rcgResource.readRoleConfigGroups()).thenReturn(rcgList);

    ApiRoleList roles = new ApiRoleList();
    // Starts the group with no roles. mockRole adds to this same list object when given this
    // rcgResource.
    when(rcgResource.readRoles(name)).thenReturn(roles);

    return ret;
  }

  protected ApiConfigList mockConfig(ApiRoleConfigGroupRef rcg, String name, String value,
                                     RoleConfigGroupsResourceV6Impl rcgResource) {
    // Requires mockRcg to have stubbed readConfigRaw for this group name, and mutates that list in
    // place.
    ApiConfigList ret = rcgResource.readConfigRaw(rcg.getRoleConfigGroupName());
    ret.setConfigs(addOrReplaceConfig(ret.getConfigs(), name, value));
    return ret;
  }

  /**
   * Same pattern as mockRcg, applied to the management group wrapper whose empty group list is
   * stubbed in mockMgmt.
   */
  protected ApiRoleConfigGroupRef mockMgmtRcg(String name,
                                              MgmtServiceResourceV3Impl.RoleConfigGroupsResourceWrapper rcgResource, String roleType) {
    ApiRoleConfigGroupRef ret = new ApiRoleConfigGroupRef();
    ret.setRoleConfigGroupName(name);

    ApiConfigList rcgConfigs = new ApiConfigList();
    when(rcgResource.readConfigRaw(name)).thenReturn(rcgConfigs);

    ApiRoleConfigGroupList rcgList = new ApiRoleConfigGroupList();
    for (ApiRoleConfigGroup rcg : rcgResource.readRoleConfigGroups()) {
      rcgList.add(rcg);
    }
    ApiRoleConfigGroup actualRCG = new ApiRoleConfigGroup();
    actualRCG.setName(name);
    actualRCG.setRoleType(roleType);
    rcgList.add(actualRCG);
    when(rcgResource.readRoleConfigGroups()).thenReturn(rcgList);

    ApiRoleList roles = new ApiRoleList();
    when(rcgResource.readRoles(name)).thenReturn(roles);

    return ret;
  }

  protected ApiRole mockMgmtRole(String type, String name, ApiRoleConfigGroupRef rcg,
                                 MgmtServiceResourceV6Impl.RolesResourceWrapperV6 rolesResource) {
    // Adds the role to the management roles without linking it into any group's role list.
    return mockMgmtRole(type, name, rcg, rolesResource, null);
  }

  protected ApiRole mockMgmtRole(String type, String name, ApiRoleConfigGroupRef rcg,
                                 MgmtServiceResourceV6Impl.RolesResourceWrapperV6 rolesResource,
                                 MgmtServiceResourceV3Impl.RoleConfigGroupsResourceWrapper rcgResource) {
    ApiRole ret = new ApiRole();
    ret.setType(type);
    ret.setName(name);
    ret.setRoleConfigGroupRef(rcg);

    ApiConfigList roleConfigs = new ApiConfigList();
    when(rolesResource.readRoleConfigRaw(name)).thenReturn(roleConfigs);

    ApiRoleList roles = new ApiRoleList();
    // Unlike mockRole, there is no "type==" filter stub here. Only the unfiltered readRoles result
    // grows.
    for (ApiRole r : rolesResource.readRoles()) {
      roles.add(r);
    }
    roles.add(ret);
    when(rolesResource.readRoles()).thenReturn(roles);

    if (rcgResource != null) {
      ApiRoleList rcgRoles = new ApiRoleList();
      // Copies the group's current roles into a new list and re-stubs, rather than mutating the
      // stubbed list. This requires mockMgmtRcg to have stubbed readRoles for this group name.
      for (ApiRole r : rcgResource.readRoles(rcg.getRoleConfigGroupName())) {
        rcgRoles.add(r);
      }
      rcgRoles.add(ret);
      when(rcgResource.readRoles(rcg.getRoleConfigGroupName()))
          .thenReturn(rcgRoles);
    }

    return ret;
  }

  protected ApiConfigList mockMgmtConfig(ApiRole role, String name, String value,
                                         MgmtServiceResourceV6Impl.RolesResourceWrapperV6 rolesResource) {
    // Edits the role's config list stubbed in mockMgmtRole. Later reads return the updated list.
    ApiConfigList ret = rolesResource.readRoleConfigRaw(role.getName());
    ret.setConfigs(addOrReplaceConfig(ret.getConfigs(), name, value));
    return ret;
  }

  protected ApiConfigList mockMgmtConfig(ApiRoleConfigGroupRef rcg, String name, String value,
                                         MgmtServiceResourceV3Impl.RoleConfigGroupsResourceWrapper rcgResource) {
    // Edits the list stubbed by mockMgmtRcg for this group name.
    ApiConfigList ret = rcgResource.readConfigRaw(rcg.getRoleConfigGroupName());
    ret.setConfigs(addOrReplaceConfig(ret.getConfigs(), name, value));
    return ret;
  }

  protected void mockScmConfig(String name, String value) {
    // Mutates the single list stubbed in mockMgmt, so every later getConfigRaw call sees the
    // value.
    ApiConfigList scmConfigs = cmResource.getConfigRaw();
    scmConfigs.setConfigs(addOrReplaceConfig(scmConfigs.getConfigs(), name, value));
  }

  /**
   * Returns a new immutable list without any entry named name, with name=value appended last. For
   * example, [a=1, b=2] with a=3 gives [b=2, a=3], and a new name c=4 gives [a=1, b=2, c=4].
   */
  private List<ApiConfig> addOrReplaceConfig(List<ApiConfig> configs, final String name, String value) {
    return ImmutableList.<ApiConfig>builder()
        .addAll(Collections2.filter(configs, new Predicate<ApiConfig>() {
          @Override
          public boolean apply(ApiConfig apiConfig) {
            return !apiConfig.getName().equals(name);
          }
        }))
        .add(new ApiConfig(name, value))
        .build();
  }
}
