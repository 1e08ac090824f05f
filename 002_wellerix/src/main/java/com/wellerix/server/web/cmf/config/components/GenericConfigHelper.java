/*
 * Builds GenericConfigResponse objects for clusters, services, role config groups, roles, hosts,
 * external accounts and SCM settings. Each public get method creates a builder carrying the
 * caller's filter strategy, feeds it through the matching add methods, and builds it. Most add
 * methods validate an entity through its handler from the ServiceHandlerRegistry, pair the result
 * with the entity's v31 config API URL and add the properties. The cascaded ones walk down from
 * cluster to services, role types, role config groups and roles, with overrides gathered in an
 * empty clone of the builder and merged back.
 */
package com.wellerix.server.web.cmf.config.components;

import com.wellerix.cmf.model.DbBase;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostTemplate;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.RoleConfigGroupUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.web.cmf.ApiPath;
import com.wellerix.server.web.cmf.ConfigWidgetManager;
import com.wellerix.server.web.cmf.ControllerUtils;
import com.wellerix.server.web.cmf.config.ConfigFilterStrategy;
import com.wellerix.server.web.cmf.config.GenericConfigResponse;
import com.wellerix.server.web.cmf.config.ParamSpecProperty;
import com.wellerix.server.web.cmf.config.ParamSpecValue;
import com.wellerix.server.web.common.Humanize;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This is a helper class that deals with generating a GenericConfigResponse
 * for a DbBase.
 */
@Component
public class GenericConfigHelper {

  /**
   * The registry is fetched from this provider on every call rather than held, so each operation
   * uses whatever registry the provider returns at that moment.
   */
  private ServiceDataProvider serviceProvider;

  /**
   * SHOW_ONLY_OVERRIDING_VALUES adds the all-hosts config first and then switches the builder to
   * overriding values before the hosts go in. SHOW_ALL skips the all-hosts config and adds each
   * host's properties as they come.
   */
  public enum OverridingOptions {
    SHOW_ALL,
    SHOW_ONLY_OVERRIDING_VALUES
  }

  @Autowired
  public GenericConfigHelper(ServiceDataProvider serviceProvider) {
    this.serviceProvider = serviceProvider;
  }

  private ServiceHandlerRegistry getServiceHandlerRegistry() {
    return serviceProvider.getServiceHandlerRegistry();
  }

  /**
   * Generate response for all services, hosts, and scm setting entities.
   */
  public GenericConfigResponse getAllConfigsCascaded(CmfEntityManager cmfEm,
      ConfigFilterStrategy filterStrategy) {

    // The whole-deployment view runs in multi-service context with non-param validations
    // suppressed. Content is added in a fixed order: services with their roles, then hosts
    // carrying overrides, then SCM settings.
    GenericConfigResponse.Builder responseBuilder = GenericConfigResponse.builder()
        .filterStrategy(filterStrategy)
        .multiServiceContext()
        .suppressNonParamValidations();

    // Add all the services (including their role types within them).
    for (DbService service : cmfEm.findAllServices()) {
      addConfigForServiceCascaded(cmfEm, service, responseBuilder);
    }

    // Add all the hosts with overridden configs.
    addConfigForAllHostsCascaded(cmfEm,
        cmfEm.getHostsWithOverriddenConfigs(), responseBuilder,
        OverridingOptions.SHOW_ONLY_OVERRIDING_VALUES);

    // Add all the ScmParams.
    addConfigForScmSettings(cmfEm, responseBuilder);

    return responseBuilder.build();
  }

  /**
   * Generate response for all services and hosts of a cluster.
   */
  public GenericConfigResponse getConfigForClusterCascaded(
      CmfEntityManager cmfEm, DbCluster cluster, ConfigFilterStrategy filterStrategy) {

    GenericConfigResponse.Builder responseBuilder = GenericConfigResponse.builder()
        .filterStrategy(filterStrategy)
        .multiServiceContext()
        .suppressNonParamValidations();
    addConfigForClusterCascaded(cmfEm, cluster, responseBuilder);
    return responseBuilder.build();
  }

  /**
   * Adds every service of the cluster, then the hosts that both have overridden configs and belong
   * to this cluster, in only-overriding mode.
   */
  private void addConfigForClusterCascaded(
      CmfEntityManager cmfEm, DbCluster cluster,
      GenericConfigResponse.Builder responseBuilder) {

    // Add all the services (including their role types within them).
    List<DbService> services = cmfEm.findServicesInCluster(cluster);
    for (DbService service : services) {
      addConfigForServiceCascaded(cmfEm, service, responseBuilder);
    }

    // Add all hosts with overridden configs within this cluster.
    Set<DbHost> hosts = Sets.newHashSet();
    for (DbHost host : cmfEm.getHostsWithOverriddenConfigs()) {
      // Comparing from the cluster side means a host whose cluster is null simply fails the test.
      // The HashSet drops any host returned twice.
      if (cluster.equals(host.getCluster())) {
        hosts.add(host);
      }
    }
    addConfigForAllHostsCascaded(cmfEm,
        hosts, responseBuilder, OverridingOptions.SHOW_ONLY_OVERRIDING_VALUES);
  }

  // Add the params of the role config group together with the overriding
  // params of its roles.
  private void addConfigForRoleGroupAndRoleOverrides(CmfEntityManager cmfEm,
      DbRoleConfigGroup roleConfigGroup, GenericConfigResponse.Builder responseBuilder) {

    // Working in an empty clone keeps the overriding-only switch below off the caller's builder,
    // which only receives the result through the merge.
    GenericConfigResponse.Builder roleGroupBuilder = responseBuilder.emptyClone();
    addConfigForRoleGroup(cmfEm, roleConfigGroup, roleGroupBuilder);

    // Order matters here: the group's own params went in before this switch, and the role params
    // added after it are the ones it governs.
    roleGroupBuilder.onlyAddOverridingValues();

    ServiceHandlerRegistry shr = getServiceHandlerRegistry();
    ConfigWidgetManager configManager = new ConfigWidgetManager(cmfEm, shr);
    DbService service = roleConfigGroup.getService();
    RoleHandler rh = shr.getRoleHandler(service, roleConfigGroup.getRoleType());
    Release release = service.getServiceVersion();

    // Only roles the group reports as having overrides are visited, and the one-element set is
    // passed through as it stands. The registry, widget manager, role handler and release are
    // resolved once and reused for every role.
    for (DbRole role : roleConfigGroup.getRolesWithOverrides(
        ImmutableSet.of("role_jceks_password"))) {
      addConfigForRole(shr, rh, configManager, release, role, roleGroupBuilder);
    }

    responseBuilder.mergePropertiesFrom(roleGroupBuilder);
  }

  public GenericConfigResponse getConfigForRoleConfigGroupsInTemplate(CmfEntityManager cmfEm,
      DbHostTemplate template, ConfigFilterStrategy filterStrategy) {

    GenericConfigResponse.Builder responseBuilder = GenericConfigResponse.builder()
        .filterStrategy(filterStrategy);

    // Each role config group of the template takes the same group-plus-role-overrides path into
    // one shared builder.
    for (DbRoleConfigGroup group : template.getRoleConfigGroups()) {
      addConfigForRoleGroupAndRoleOverrides(cmfEm, group, responseBuilder);
    }
    return responseBuilder.build();
  }

  public GenericConfigResponse getConfigForRoleConfigGroup(CmfEntityManager cmfEm,
      DbRoleConfigGroup group, ConfigFilterStrategy filterStrategy) {

    GenericConfigResponse.Builder responseBuilder = GenericConfigResponse.builder()
        .filterStrategy(filterStrategy);

    addConfigForRoleGroupAndRoleOverrides(cmfEm, group, responseBuilder);
    return responseBuilder.build();
  }

  public GenericConfigResponse getConfigForAllHostsCascaded(CmfEntityManager cmfEm,
      Collection<DbHost> hosts, ConfigFilterStrategy filterStrategy,
      OverridingOptions onlyAddOverridingValues) {

    GenericConfigResponse.Builder responseBuilder = GenericConfigResponse.builder()
        .filterStrategy(filterStrategy);

    addConfigForAllHostsCascaded(cmfEm, hosts, responseBuilder, onlyAddOverridingValues);
    return responseBuilder.build();
  }

  public void addConfigForAllHostsCascaded(CmfEntityManager cmfEm,
      Collection<DbHost> hosts, GenericConfigResponse.Builder responseBuilder,
      OverridingOptions overridingOption) {

    GenericConfigResponse.Builder hostBuilder = responseBuilder.emptyClone();
    // The all-hosts config must be added before the switch so that the hosts added below are taken
    // against it. Under SHOW_ALL neither step runs.
    if (overridingOption == OverridingOptions.SHOW_ONLY_OVERRIDING_VALUES) {
      addConfigForHosts(cmfEm, hostBuilder);
      hostBuilder.onlyAddOverridingValues();
    }
    for (DbHost host : hosts) {
      addConfigForHost(cmfEm, host, hostBuilder);
    }

    responseBuilder.mergePropertiesFrom(hostBuilder);
  }

  public GenericConfigResponse getConfigForDbBase(CmfEntityManager cmfEM,
      DbBase dbBase, ConfigFilterStrategy filterStrategy) {

    GenericConfigResponse.Builder responseBuilder = GenericConfigResponse.builder()
        .filterStrategy(filterStrategy);

    addConfigForDbBase(cmfEM, dbBase, responseBuilder);
    return responseBuilder.build();
  }

  private void addConfigForDbBase(CmfEntityManager cmfEM,
      DbBase dbBase, GenericConfigResponse.Builder responseBuilder) {

    // Dispatch is by runtime type through exclusive else-ifs, so any DbBase type not listed throws
    // UnsupportedOperationException. A cluster or service cascades downward, and a role config
    // group also pulls in its roles' overrides.
    if (dbBase instanceof DbCluster) {
      addConfigForClusterCascaded(cmfEM, (DbCluster) dbBase, responseBuilder);
    } else if (dbBase instanceof DbService) {
      addConfigForServiceCascaded(cmfEM, (DbService) dbBase, responseBuilder);
    } else if (dbBase instanceof DbRole) {
      addConfigForRole(cmfEM, (DbRole) dbBase, responseBuilder);
    } else if (dbBase instanceof DbHost) {
      addConfigForHost(cmfEM, (DbHost) dbBase, responseBuilder);
    } else if (dbBase instanceof DbRoleConfigGroup) {
      addConfigForRoleGroupAndRoleOverrides(cmfEM, (DbRoleConfigGroup) dbBase, responseBuilder);
    } else if (dbBase instanceof DbExternalAccount) {
      addConfigForExternalAccount(cmfEM, (DbExternalAccount) dbBase, responseBuilder);
    } else {
      throw new UnsupportedOperationException();
    }
  }

  public void addConfigForRoleGroup(CmfEntityManager cmfEm,
      DbRoleConfigGroup roleConfigGroup, GenericConfigResponse.Builder responseBuilder) {

    ServiceHandlerRegistry shr = getServiceHandlerRegistry();
    DbService service = roleConfigGroup.getService();
    ConfigWidgetManager cwm = new ConfigWidgetManager(cmfEm, shr);
    RoleHandler rh = shr.getRoleHandler(service, roleConfigGroup.getRoleType());
    // The group is validated against its service, and the service's version travels with the
    // properties as the release.
    ValidationCollection vcs = rh.validateModel(shr, roleConfigGroup.getService(), roleConfigGroup);
    String apiUrl = getApiUrlForRoleConfigGroup(roleConfigGroup);
    Release release = service.getServiceVersion();
    responseBuilder.addProperties(shr, vcs, cwm, apiUrl, release);
  }

  public GenericConfigResponse getConfigForHost(CmfEntityManager cmfEM, DbHost host,
      ConfigFilterStrategy filterStrategy) {

    GenericConfigResponse.Builder responseBuilder = GenericConfigResponse.builder()
        .filterStrategy(filterStrategy);

    addConfigForHost(cmfEM, host, responseBuilder);
    return responseBuilder.build();
  }

  public void addConfigForHost(CmfEntityManager cmfEM, DbHost host,
      GenericConfigResponse.Builder responseBuilder) {

    ServiceHandlerRegistry shr = getServiceHandlerRegistry();
    HostHandler hh = shr.getHostHandler();
    ConfigWidgetManager configManager = new ConfigWidgetManager(cmfEM, shr);

    ValidationCollection hostValidations = hh.validateModel(shr, host);

    String apiUrl = getApiUrlForHost(host);
    // Host, external account and SCM properties are added without a release argument, unlike the
    // service, group and role paths.
    responseBuilder.addProperties(shr, hostValidations, configManager, apiUrl);
  }

  public void addConfigForExternalAccount(CmfEntityManager cmfEM,
      DbExternalAccount account, GenericConfigResponse.Builder responseBuilder) {

    ServiceHandlerRegistry shr = getServiceHandlerRegistry();
    // The external-account handler is chosen by the account's type.
    ValidationCollection validations = shr.getExternalAccountTypeHandler(
        account.getType()).validateModel(shr, account);
    ConfigWidgetManager configManager = new ConfigWidgetManager(cmfEM, shr);
    String apiUrl = getApiUrlForExternalAccount(account);
    responseBuilder.addProperties(shr, validations, configManager, apiUrl);
  }

  public GenericConfigResponse getConfigForService(CmfEntityManager cmfEM, DbService service,
      ConfigFilterStrategy filterStrategy) {

    GenericConfigResponse.Builder responseBuilder = GenericConfigResponse.builder()
        .filterStrategy(filterStrategy);

    addConfigForServiceCascaded(cmfEM, service, responseBuilder);
    return responseBuilder.build();
  }

  public GenericConfigResponse getConfigForServices(CmfEntityManager cmfEM, List<DbService> services,
      ConfigFilterStrategy filterStrategy) {

    // Several services share one builder in multi-service context. Unlike the whole-deployment and
    // cluster views, non-param validations are not suppressed here.
    GenericConfigResponse.Builder responseBuilder = GenericConfigResponse.builder()
        .filterStrategy(filterStrategy)
        .multiServiceContext();

    for (DbService service : services) {
      addConfigForServiceCascaded(cmfEM, service, responseBuilder);
    }
    return responseBuilder.build();
  }

  public void addConfigForServiceCascaded(CmfEntityManager cmfEM, DbService service,
      GenericConfigResponse.Builder responseBuilder) {

    ServiceHandlerRegistry shr = getServiceHandlerRegistry();
    ServiceHandler sh = shr.get(service);
    ConfigWidgetManager configManager = new ConfigWidgetManager(cmfEM, shr);
    Release release = service.getServiceVersion();
    List<String> roleTypes = getSortedRoleTypes(sh);

    // Service-level properties go in before any role config group of the service.
    responseBuilder.addProperties(
        shr,
        sh.validateModel(shr, service),
        configManager,
        getApiUrlForService(service),
        release);

    // Groups are visited one role type at a time, in humanized-name order. Within a type, they
    // follow the order RoleConfigGroupUtils returns.
    for (String roleType : roleTypes) {
      List<DbRoleConfigGroup> orderedRoleConfigGroups = RoleConfigGroupUtils
          .getOrderedRoleConfigGroups(service, roleType);
      for (DbRoleConfigGroup roleConfigGroup : orderedRoleConfigGroups) {
        addConfigForRoleGroupAndRoleOverrides(cmfEM, roleConfigGroup, responseBuilder);
      }
    }
  }

  public GenericConfigResponse getConfigForRole(CmfEntityManager cmfEM, DbRole role,
      ConfigFilterStrategy filterStrategy) {

    GenericConfigResponse.Builder responseBuilder = GenericConfigResponse.builder()
        .filterStrategy(filterStrategy);

    addConfigForRole(cmfEM, role, responseBuilder);
    return responseBuilder.build();
  }

  /**
   * Build the response for just a single role.
   */
  public void addConfigForRole(CmfEntityManager cmfEM, DbRole role,
      GenericConfigResponse.Builder responseBuilder) {

    ServiceHandlerRegistry shr = getServiceHandlerRegistry();
    ConfigWidgetManager configManager = new ConfigWidgetManager(cmfEM, shr);
    DbService service = role.getService();
    // The role handler is reached through the service's handler, while the group paths ask the
    // registry with service and role type.
    RoleHandler rh = shr.get(service).getRoleHandler(role.getRoleType());
    Release release = service.getServiceVersion();
    addConfigForRole(shr, rh, configManager, release, role, responseBuilder);
  }

  /**
   * Shared by the public single-role path and the role-override loop, which passes in an
   * already-resolved registry, handler, widget manager and release.
   */
  private void addConfigForRole(ServiceHandlerRegistry shr, RoleHandler rh,
      ConfigWidgetManager configManager, Release release, DbRole role,
      GenericConfigResponse.Builder responseBuilder) {

    ValidationCollection vc = rh.validateModel(shr, role);
    String apiUrl = getApiUrlForRole(role);
    responseBuilder.addProperties(shr, vc, configManager, apiUrl, release);
  }

  public GenericConfigResponse getConfigForSettings(CmfEntityManager cmfEM,
      ConfigFilterStrategy filterStrategy) {

    GenericConfigResponse.Builder responseBuilder = GenericConfigResponse.builder()
        .filterStrategy(filterStrategy);
    addConfigForScmSettings(cmfEM, responseBuilder);
    return responseBuilder.build();
  }

  public void addConfigForScmSettings(CmfEntityManager cmfEM,
      GenericConfigResponse.Builder responseBuilder) {

    ServiceHandlerRegistry shr = getServiceHandlerRegistry();
    ConfigWidgetManager configManager = new ConfigWidgetManager(cmfEM, shr);
    // SCM-wide validations come from ControllerUtils instead of an entity handler. The URL is the
    // deployment-level config resource with no entity segment.
    ValidationCollection allScmValidations =
        ControllerUtils.getAllScmValidations(shr, cmfEM);
    String apiUrl = ApiPath.forV31().forCm()
        .withResource("config").toUrl();
    responseBuilder.addProperties(shr, allScmValidations, configManager, apiUrl);
  }

  /**
   * Add the response for the config shared by all hosts.
   */
  public void addConfigForHosts(CmfEntityManager cmfEM,
      GenericConfigResponse.Builder responseBuilder) {

    ServiceHandlerRegistry shr = getServiceHandlerRegistry();
    ConfigWidgetManager configManager = new ConfigWidgetManager(cmfEM, shr);
    HostHandler hh = shr.getHostHandler();
    // Validates the shared hosts config provider from the entity manager, not any single host.
    ValidationCollection allHostsValidations =
        hh.validateModel(shr, cmfEM.getHostsConfigProvider());
    String apiUrl = ApiPath.forV31()
        .forCm().forAllHosts().withResource("config").toUrl();
    responseBuilder.addProperties(shr, allHostsValidations, configManager, apiUrl);
  }

  /**
   * Add the response for effective view of config for all hosts.
   *
   * The effective view will contain all the parameters (including defaults) for
   * every host, while showing overrides for individual hosts.
   */
  public void addEffectiveConfigForAllHosts(CmfEntityManager cmfEM,
      GenericConfigResponse.Builder responseBuilder) {

    // Add all the defaults.
    GenericConfigResponse.Builder hostsBuilder = responseBuilder.emptyClone();
    // The all-hosts properties are built in a separate empty clone so they can be read back as a
    // list without touching the response builder.
    addConfigForHosts(cmfEM, hostsBuilder);
    List<ParamSpecProperty> allHostsProperties = hostsBuilder.build().getParamSpecProperties();

    // Keyed by param spec Id so each spec gets one property collecting the copies for every host.
    // For example, 3 hosts and 2 all-hosts properties holding one value each end as 2 properties
    // with 3 values apiece.
    Map<ParamSpecProperty.Id, ParamSpecProperty> inheritedProps = Maps.newHashMap();
    for (DbHost host : cmfEM.findAllHosts()) {
      // Copy every all-hosts value onto this host.
      for (ParamSpecProperty prop : allHostsProperties) {
        ParamSpecProperty.Id propertyId = new ParamSpecProperty.Id(prop.getParamSpec());
        ParamSpecProperty copy = inheritedProps.get(propertyId);
        if (copy == null) {
          // The first host to reach a spec creates an empty clone of the all-hosts property, and
          // later hosts add to that same copy.
          copy = prop.emptyClone();
          inheritedProps.put(propertyId, copy);
        }
        for (ParamSpecValue value : prop.getParamSpecValues()) {
          // Every host receives its own copy of each all-hosts value, not a shared reference to
          // the all-hosts entry.
          copy.addParamSpecValue(value.copyToHostParam(host));
        }
      }
    }
    // These inherited properties go in through the no-filter add path. Hosts with their own
    // overrides are gathered separately afterwards and merged on top.
    responseBuilder.addPropertiesNoFilter(inheritedProps.values());

    // Add the hosts with overridden configs.
    GenericConfigResponse.Builder hostBuilder = responseBuilder.emptyClone();
    // Only hosts with overridden configs are added here, each through the full per-host path, and
    // they are merged in after the inherited values.
    for (DbHost host : cmfEM.getHostsWithOverriddenConfigs()) {
      addConfigForHost(cmfEM, host, hostBuilder);
    }
    responseBuilder.mergePropertiesFrom(hostBuilder);
  }

  /**
   * A TreeMap keyed by humanized name sorts the raw role names by how they read. If two raw names
   * humanize to the same string, the later put replaces the earlier, and only one of them is
   * returned.
   */
  private static List<String> getSortedRoleTypes(ServiceHandler sh) {
    // Get a tree of roles by their humanized value.
    TreeMap<String, String> humanizedToRaw = Maps.newTreeMap();
    for (RoleHandler rh : sh.getRoleHandlers()) {
      String raw = rh.getRoleName();
      String humanized = Humanize.humanizeRoleType(raw);
      humanizedToRaw.put(humanized, raw);
    }
    return Lists.newArrayList(humanizedToRaw.values());
  }

  /**
   * Each URL helper builds a v31 API path to its entity and appends the config resource. Only the
   * host variant is public.
   */
  private static String getApiUrlForRoleConfigGroup(DbRoleConfigGroup group) {
    return ApiPath.forV31()
        .forRoleConfigGroup(group)
        .withResource("config")
        .toUrl();
  }

  private static String getApiUrlForRole(DbRole role) {
    return ApiPath.forV31()
        .forRole(role)
        .withResource("config")
        .toUrl();
  }

  private static String getApiUrlForService(DbService service) {
    return ApiPath.forV31()
        .forService(service)
        .withResource("config")
        .toUrl();
  }

  public static String getApiUrlForHost(DbHost host) {
    return ApiPath.forV31()
        .forHost(host)
        .withResource("config")
        .toUrl();
  }

  private static String getApiUrlForExternalAccount(DbExternalAccount account) {
    return ApiPath.forV31()
        .forExternalAccount(account)
        .withResource("config")
        .toUrl();
  }
}
