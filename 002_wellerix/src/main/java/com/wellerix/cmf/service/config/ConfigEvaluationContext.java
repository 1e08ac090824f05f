/*
 * Bundles the inputs for evaluating one configuration parameter at a single scope: a cluster, a
 * service, a role config group, a role or the config container. The static factories fill in
 * whichever of cluster, service, role config group, role and role handler apply. The constructor
 * derives the scope from which of these are non-null, then loads the config map for that scope
 * when the caller supplies none. Scope-dependent accessors such as getRelease, getConfigSpec and
 * getTypeEnum switch on that derived scope. For dependency evaluation, child contexts inherit the
 * parent's service substitutions and visited set, and forRecursion adds the current service to the
 * visited set.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.ConfigValueProvider;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;

import java.util.Map;
import java.util.Set;

/**
 * A set of parameters (input and cache) used to evaluate a single configuration parameter. This
 * class hides the complexity of dealing with different scopes implicitly.
 *
 */
public class ConfigEvaluationContext {
  /**
   * Used to reach the handler registry, which resolves service and role handlers and loads stored
   * configs.
   */
  private final ServiceDataProvider sdp;

  /**
   * Set only by the cluster factory; when non-null it fixes the scope to CLUSTER whatever the
   * other fields hold.
   */
  private final DbCluster cluster;
  private final DbService service;
  private final DbRole role;
  
  /**
   * Filled from the role's own group, or from the service's base group for the handler's role name
   * when there is no role, so role-level contexts usually carry it too.
   */
  private final DbRoleConfigGroup roleConfigGroup;
  /**
   * Supplies the config spec, release and role type for ROLE and ROLE_CONFIG_GROUP scopes; the
   * cluster, service, container and recursion factories leave it null.
   */
  private final RoleHandler rh;
  /**
   * Either the caller's map or one loaded for the scope; it stays null for CLUSTER and
   * CONFIG_CONTAINER when none is given.
   */
  private final Map<String, Object> configs;

  /**
   * Derived once from which entity fields are non-null; every scope-dependent accessor switches on
   * it.
   */
  private final Enums.ConfigScope scope;

  // This is a mapping of role type to corresponding aliases.
  private final SetMultimap<Enum<?>, Enum<?>> roleType2alias;

  /**
   * A map from the dependency service type onto the service instance.
   */
  private final Map<String, DbService> substitute;

  /**
   * A set of dependent services that all the services in this evaluation context lineage visited.
   */
  private final Set<DbService> visited;

  /**
   * Only substitute is required; the entity fields may be null, and which of them are set decides
   * the scope.
   */
  protected ConfigEvaluationContext(
      ServiceDataProvider sdp,
      DbCluster cluster,
      DbService service,
      DbRoleConfigGroup roleConfigGroup,
      DbRole role,
      RoleHandler rh,
      Map<String, Object> configs,
      SetMultimap<Enum<?>, Enum<?>> roleType2alias,
      Map<String, DbService> substitute,
      Set<DbService> visited) {
    Preconditions.checkNotNull(substitute);

    this.sdp = sdp;
    this.cluster = cluster;
    this.service = service;
    this.roleConfigGroup = roleConfigGroup;
    this.role = role;
    this.rh = rh;
    this.roleType2alias = roleType2alias;
    // Must run before calculateConfigs, which switches on scope when no configs are passed; with
    // the order swapped that switch would see a null scope and throw NullPointerException.
    this.scope = calculateConfigScope();
    this.configs = calculateConfigs(configs);
    this.substitute = substitute;
    // Stored as passed, so contexts built by the dependency factory share their parent's set
    // instance.
    this.visited = visited;
  }

  /**
   * Starts top-level contexts with an empty visited set.
   */
  private ConfigEvaluationContext(
      ServiceDataProvider sdp,
      DbCluster cluster,
      DbService service,
      DbRoleConfigGroup roleConfigGroup,
      DbRole role,
      RoleHandler rh,
      Map<String, Object> configs,
      SetMultimap<Enum<?>, Enum<?>> roleType2alias,
      Map<String, DbService> substitute) {
    this(sdp, cluster, service, roleConfigGroup, role, rh, configs, roleType2alias, substitute,
        ImmutableSet.of());
  }

  /**
   * Returns a fresh immutable copy on each call, so callers cannot change this context's
   * substitutions.
   */
  public Map<String, DbService> getSubstitions() {
    return ImmutableMap.copyOf(substitute);
  }

  /**
   * Order matters because role contexts also carry a service and usually a role config group.
   * Role, group and service yield ROLE; only group and service yield ROLE_CONFIG_GROUP; nothing
   * set yields CONFIG_CONTAINER.
   */
  private Enums.ConfigScope calculateConfigScope() {
    if (null != cluster) {
      return Enums.ConfigScope.CLUSTER;
    }
    if (null != role) {
      return Enums.ConfigScope.ROLE;
    }
    if (null != roleConfigGroup) {
      return Enums.ConfigScope.ROLE_CONFIG_GROUP;
    }
    if (null != service) {
      return Enums.ConfigScope.SERVICE;
    }
    return Enums.ConfigScope.CONFIG_CONTAINER;
  }

  /**
   * A caller-supplied map wins, even if it is empty. Otherwise service configs are read through
   * the service handler's config spec, and role and role-group configs through HandlerUtil.
   */
  private Map<String, Object> calculateConfigs(Map<String, Object> input) {
    if (null != input) {
      return input;
    }
    switch (scope) {
      case CLUSTER:
        return null;
      case CONFIG_CONTAINER:
        return null;
      case SERVICE:
        return sdp.getServiceHandlerRegistry().get(service).getConfigSpec()
            .toMap(service.getServiceConfigsMap());
      case ROLE:
        return HandlerUtil.getConfigs(sdp, service, role, rh);
      case ROLE_CONFIG_GROUP:
        return HandlerUtil.getConfigs(sdp, service, roleConfigGroup, rh);
      default:
        throw new IllegalArgumentException("Unsupported scope: " + scope);
    }
  }

  /**
   * With every entity field null the scope is CONFIG_CONTAINER, so configs stay null.
   */
  public static ConfigEvaluationContext of(ServiceDataProvider sdp) {
    Preconditions.checkNotNull(sdp);
    return new ConfigEvaluationContext(sdp, null, null, null, null, null, null, null,
        ImmutableMap.<String, DbService>of());
  }

  /**
   * clusterConfigs is kept as given; if it is null the configs stay null, since nothing is loaded
   * for CLUSTER.
   */
  public static ConfigEvaluationContext of(
      ServiceDataProvider sdp,
      DbCluster cluster,
      Map<String, Object> clusterConfigs) {
    Preconditions.checkNotNull(sdp);
    Preconditions.checkNotNull(cluster);
    return new ConfigEvaluationContext(sdp, cluster, null, null, null, null, clusterConfigs, null,
        ImmutableMap.<String, DbService>of());
  }

  /**
   * A null service falls back to the config-container context only when serviceConfigs is also
   * null; passing configs without a service throws IllegalArgumentException.
   */
  public static ConfigEvaluationContext of(
      ServiceDataProvider sdp, DbService service, Map<String, Object> serviceConfigs) {
    Preconditions.checkNotNull(sdp);
    if (service != null) {
      return new ConfigEvaluationContext(sdp, null, service, null, null, null, serviceConfigs,
          null, ImmutableMap.<String, DbService>of());
    }
    Preconditions.checkArgument(serviceConfigs == null);
    return of(sdp);
  }

  public static ConfigEvaluationContext of(
      ServiceDataProvider sdp,
      DbService service,
      DbRole role,
      RoleHandler rh,
      Map<String, Object> roleConfigs) {
    return of(sdp, service, role, rh, roleConfigs, null);
  }

  /**
   * Without a role, the service's base group for the handler's role name is used, so the scope is
   * ROLE_CONFIG_GROUP if that group is non-null and SERVICE otherwise; with a role the scope is
   * ROLE.
   */
  public static ConfigEvaluationContext of(
      ServiceDataProvider sdp,
      DbService service,
      DbRole role,
      RoleHandler rh,
      Map<String, Object> roleConfigs,
      SetMultimap<Enum<?>, Enum<?>> roleType2alias) {
    Preconditions.checkNotNull(sdp);
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(rh);
    DbRoleConfigGroup roleConfigGroup;
    if (role == null) {
      roleConfigGroup = service.getBaseRoleConfigGroup(rh.getRoleName());
    } else {
      roleConfigGroup = role.getRoleConfigGroup();
    }
    return new ConfigEvaluationContext(sdp, null, service, roleConfigGroup, role, rh, roleConfigs,
        roleType2alias, ImmutableMap.<String, DbService>of());
  }

  public static ConfigEvaluationContext of(
      ServiceDataProvider sdp,
      DbService service,
      DbRoleConfigGroup roleConfigGroup,
      Map<String, Object> roleGroupConfigs) {
    Preconditions.checkNotNull(sdp);
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(roleConfigGroup);
    // The handler is looked up from the group and role stays null, so the scope is
    // ROLE_CONFIG_GROUP.
    RoleHandler rh = sdp.getServiceHandlerRegistry().getRoleHandler(roleConfigGroup);
    return new ConfigEvaluationContext(sdp, null, service, roleConfigGroup, null, rh,
        roleGroupConfigs, null, ImmutableMap.<String, DbService>of());
  }

  public static ConfigEvaluationContext of(
      ServiceDataProvider sdp,
      DbRole role) {
    Preconditions.checkNotNull(sdp);
    Preconditions.checkNotNull(role);
    // Service and group are taken from the role itself and no configs are passed, so a ROLE-scoped
    // context loads them in the constructor.
    DbRoleConfigGroup roleConfigGroup = role.getRoleConfigGroup();
    RoleHandler rh = sdp.getServiceHandlerRegistry().getRoleHandler(roleConfigGroup);
    return new ConfigEvaluationContext(sdp, null, role.getService(), roleConfigGroup, role,
        rh, null, null, ImmutableMap.<String, DbService>of());
  }

  /**
   * Utility method to create a ConfigEvaluationContext without having to
   * load its config values.
   */
  public static ConfigEvaluationContext of(
      ServiceDataProvider sdp,
      DbService service,
      DbRole role,
      RoleHandler rh) {
    // The configs are loaded here and passed as the explicit map, so the constructor does not load
    // them again.
    return of(sdp, service, role, rh, HandlerUtil.getConfigs(sdp, service, role, rh));
  }

  /**
   * Utility method to create a ConfigEvaluationContext without having to
   * load its config values.
   */
  public static ConfigEvaluationContext of(ServiceDataProvider sdp, ValidationContext context) {
    // Each validation level maps onto the matching factory with null configs; SERVICE, ROLE and
    // ROLE_CONFIG_GROUP then load theirs, while CLUSTER and CONFIG_CONTAINER get none.
    switch (context.getLevel()) {
      case CLUSTER:
        return of(sdp, context.getCluster(), null);
      case CONFIG_CONTAINER:
        // Only the SCM container type is handled; any other type falls out of the inner switch and
        // throws.
        switch (context.getConfigContainer().getConfigTypeEnum()) {
          case SCM:
            return of(sdp);
        }
        throw new IllegalArgumentException("Unsupported config container type "
            + context.getConfigContainer().getConfigTypeEnum());
      case SERVICE:
        return of(sdp, context.getService(), null);
      case ROLE: {
          DbRole role = context.getRole();
          RoleHandler rh = sdp.getServiceHandlerRegistry().getRoleHandler(role);
          return of(sdp, context.getService(), role, rh, null);
        }
      case ROLE_CONFIG_GROUP: {
          DbRoleConfigGroup rcg = context.getRoleConfigGroup();
          return of(sdp, rcg.getService(), rcg, null);
        }
      default:
        throw new IllegalArgumentException("Unsupported scope: " + context.getLevel());
    }
  }

  /**
   * Same as <code>of</code> but used to compute configuration.
   */
  public static ConfigEvaluationContext ofCompute(
      ServiceDataProvider sdp,
      DbService service,
      DbRole role,
      RoleHandler rh,
      Map<String, DbService> substitute,
      Set<DbService> visited,
      Map<String, Object> configs) {

    // No role config group is set, so the scope is ROLE when role is given and SERVICE otherwise;
    // substitute must be non-null and visited is kept as given.
    return new ConfigEvaluationContext(sdp, null, service, null, role, rh, configs,
        null, substitute, visited);
  }

  /**
   * When evaluating configuration and having dependencies, then it is natural
   * to crate new contexts for dependent service. This is useful to do it in one
   * call.
   */
  public static ConfigEvaluationContext of(
      ConfigEvaluationContext parentCtx,
      DbService service,
      RoleHandler rh,
      Map<String, DbService> substitute) {
    DbRole role = parentCtx.getRole();
    DbRoleConfigGroup roleConfigGroup;
    if (role == null) {
      roleConfigGroup = service.getBaseRoleConfigGroup(rh.getRoleName());
    } else {
      roleConfigGroup = role.getRoleConfigGroup();
    }

    // Combine the substitution from parent as well
    // cuz we need that to de-reference the dependency chain.
    // It could in turn be overwritten from within substition provided by parent.
    Map<String, DbService> combinedSubstituteMap = Maps.newHashMap();
    // Example: substitute {X→a} and a parent with {X→b} combine to {X→b}.
    combinedSubstituteMap.putAll(substitute);
    combinedSubstituteMap.putAll(parentCtx.getSubstitions());

    // The child keeps the parent's role and visited set but gets no configs map, so its
    // configs are loaded from the store for its own scope.
    return new ConfigEvaluationContext(parentCtx.getSdp(), null, service,
        roleConfigGroup, role,
        rh, null, null, ImmutableMap.copyOf(combinedSubstituteMap), parentCtx.getVisited());

  }

  /**
   * Used for recursion. From the parent context, a new context with updated
   * visited set is returned.
   */
  public static ConfigEvaluationContext forRecursion(
      ConfigEvaluationContext parentCtx, DbService service) {
    // Copies the parent's visited set and adds service, so each recursion level sees every service
    // above it; a service already present leaves the set unchanged. The result is SERVICE-scoped,
    // loads its configs from the store and keeps the parent's substitutions.
    ImmutableSet.Builder builder = ImmutableSet.builder();
    builder.addAll(parentCtx.visited);
    builder.add(service);
    return new ConfigEvaluationContext(parentCtx.getSdp(), null, service, null,
        null, null, null, null, parentCtx.getSubstitions(), builder.build());
  }

  public ServiceDataProvider getSdp() {
    return sdp;
  }

  public DbCluster getCluster() {
    return cluster;
  }

  public DbService getService() {
    return service;
  }

  public DbRoleConfigGroup getRoleConfigGroup() {
    return roleConfigGroup;
  }

  public DbRole getRole() {
    return role;
  }

  public RoleHandler getRh() {
    return rh;
  }

  public Map<String, Object> getConfigs() {
    return configs;
  }

  /** @return the role type to alias mapping */
  public SetMultimap<Enum<?>, Enum<?>> getRoleType2alias() {
    return roleType2alias;
  }

  public Set<DbService> getVisited() {
    return visited;
  }

  public Enums.ConfigScope getScope() {
    return scope;
  }

  /**
   * CLUSTER asks the cluster for its release and the container uses a fixed management release;
   * role scopes ask the role handler's service handler.
   */
  public Release getRelease() {
    switch (scope) {
      case CLUSTER:
        return cluster.getCdhVersion();
      case CONFIG_CONTAINER:
        return CmReleases.MGMT;
      case SERVICE:
        return sdp.getServiceHandlerRegistry().get(service).getVersion();
      case ROLE:
        // fall through
      case ROLE_CONFIG_GROUP:
        return rh.getServiceHandler().getVersion();
      default:
        throw new IllegalArgumentException("Unsupported scope: " + scope);
    }
  }

  /**
   * For CLUSTER and SERVICE the scope constant itself serves as the type; role scopes use the
   * handler's role type.
   */
  public Enum<?> getTypeEnum() {
    switch (scope) {
      case CLUSTER:
        return scope;
      case CONFIG_CONTAINER:
        return Enums.ConfigContainerType.SCM;
      case SERVICE:
        return scope;
      case ROLE:
        // fall through
      case ROLE_CONFIG_GROUP:
        return rh.getRoleTypeEnum();
      default:
        throw new IllegalArgumentException("Unsupported scope: " + scope);
    }
  }

  /**
   * Resolves the spec from the handler matching the scope: the cluster's handler, the SCM handler
   * for the container, the service's handler, or the role handler.
   */
  public ConfigSpec getConfigSpec() {
    switch (scope) {
      case CLUSTER:
        return sdp.getServiceHandlerRegistry().get(cluster).getConfigSpec();
      case CONFIG_CONTAINER:
        return sdp.getServiceHandlerRegistry().getScmHandler().getConfigSpec();
      case SERVICE:
        return sdp.getServiceHandlerRegistry().get(service).getConfigSpec();
      case ROLE:
        // fall through
      case ROLE_CONFIG_GROUP:
        return rh.getConfigSpec();
      default:
        throw new IllegalArgumentException("Unsupported scope: " + scope);
    }
  }

  /**
   * Only service, role and role-config-group contexts have a provider; CLUSTER and
   * CONFIG_CONTAINER throw IllegalStateException.
   */
  public ConfigValueProvider getConfigValueProvider() {
    switch (getScope()) {
      case SERVICE:
        return getService();
      case ROLE:
        return getRole();
      case ROLE_CONFIG_GROUP:
        return getRoleConfigGroup();
      default:
        throw new IllegalStateException(
            "No ConfigValueProvider for scope: " + scope.toString());
    }
  }

  @Override
  public String toString() {
    // Null fields are omitted, so the output shows only the parts this context holds; the role
    // handler appears only as its role name.
    return MoreObjects.toStringHelper(this)
        .omitNullValues()
        .add("scope", scope)
        .add("cluster", cluster)
        .add("service", service)
        .add("roleConfigGroup", roleConfigGroup)
        .add("role", role)
        .add("rh_type", null != rh ? rh.getRoleName() : null)
        .add("visited", visited)
        .add("substitute", substitute)
        .toString();
  }

  /**
   * Walks up from the scoped entity to its cluster; the config container has none and yields null.
   */
  public DbCluster getClusterFromScope() {
    switch (scope) {
      case CLUSTER:
        return getCluster();
      case SERVICE:
        return getService().getCluster();
      case ROLE:
        return getRole().getService().getCluster();
      case ROLE_CONFIG_GROUP:
        return getRoleConfigGroup().getService().getCluster();
      default:
      return null;
    }
  }

  /**
   * Replace <code>s</code> if it is in the map. Otherwise,
   * leave it as is.
   */
  public DbService doSubstitute(DbService s) {
    // Looks up by service type, so any service of a mapped type is replaced by the mapped
    // instance; an unmapped type returns s itself, and s must be non-null.
    return substitute.getOrDefault(s.getServiceType(), s);
  }

}
