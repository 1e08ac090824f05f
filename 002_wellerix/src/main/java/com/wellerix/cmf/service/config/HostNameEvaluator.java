package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.RangeMap;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

/**
 * An evaluator that emits the host name (or IP address) of a role of a given type, searched
 * for in the service of a given type. If the role being evaluated is itself of that type,
 * its own host is used, or the wildcard address when that is preferred.
 */
public class HostNameEvaluator extends AbstractGenericConfigEvaluator {
  /**
   * Emitted instead of the host name when wildcard is preferred and the target is the evaluated
   * role itself.
   */
  static final String WILDCARD_ADDRESS = "0.0.0.0";

  private final String serviceType; // To select a host role from a service in a cluster
  private final Enum<?> roleType;        // To select a host role in that service
  private final ParamSpec<Boolean> preferWildCard; // whether to use wild card configuration for this role
  private final boolean emitIpAddress;             // whether to emit the IP address instead of host name
  private final Filter roleFilter;                 // force the extra condition for dependency role

  /*
   * When set, the host service is taken from this dependency param.
   */
  private ServiceParamSpec dependencyPs;

  /**
   * Extra condition a candidate role must satisfy to be chosen as the target.
   */
  public interface Filter {
    boolean allow(DbRole role);
  }

  public static class AlwaysTrueFilter implements Filter {
    public static final AlwaysTrueFilter INSTANCE = new AlwaysTrueFilter();

    private AlwaysTrueFilter() {}

    @Override
    public boolean allow(DbRole role) {
      return true;
    }
  }

  public HostNameEvaluator(String serviceType, Enum<?> roleType) {
    this(serviceType, roleType, null, null, null, false);
  }

  public HostNameEvaluator(String serviceType, Enum<?> roleType, ServiceParamSpec dependencyPS) {
    // The dependency param replaces role search entirely in evaluateConfig; roleFilter stays null
    // here and is not consulted on that path.
    this(serviceType, roleType, null, null, null, false);
    this.dependencyPs = dependencyPS;
  }

  public HostNameEvaluator(String serviceType, Enum<?> roleType,
      ParamSpec<Boolean> preferWildcard) {
    this(serviceType, roleType, preferWildcard, null, null, false);
  }

  /**
   * @param serviceType The service type to query when determining the host/port of the dependency service.
   * @param roleType The role type to query when determining the host/port of the dependency service.
   * @param preferWildcard A boolean switch that tells the evaluator to prefer wildcard address.
   * @param roleToEmitFor The role type to emit the hostname config for.
   */

  public HostNameEvaluator(String serviceType, Enum<?> roleType,
      ParamSpec<Boolean> preferWildcard, Enum<? extends Enum<?>> roleToEmitFor) {
    // The emitted property names come from the wildcard param spec, so preferWildcard must be
    // non-null here.
    this(serviceType, roleType, preferWildcard,
        ImmutableSet.of(roleToEmitFor), preferWildcard.getPropertyNameMap(), false);
  }

  /**
   * @param serviceType The service type to query when determining the host/port of the dependency service.
   * @param roleType The role type to query when determining the host/port of the dependency service.
   * @param roleToEmitFor The role type to emit the hostname config for.
   * @param propertyName The property name.
   */
  public HostNameEvaluator(String serviceType, Enum<?> roleType,
      Enum<? extends Enum<?>> roleToEmitFor, String propertyName) {
    this(serviceType, roleType, null, ImmutableSet.of(roleToEmitFor),
        ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, propertyName), false);
  }

  public HostNameEvaluator(String serviceType, Enum<?> roleType, String propertyName) {
    this(serviceType, roleType, null, null,
        ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, propertyName), false);
  }

  /**
   * @param serviceType The service type to query when determining the host/port of the dependency service.
   * @param roleType The role type to query when determining the host/port of the dependency service.
   * @param preferWildcard A boolean switch that tells the evaluator to prefer wildcard address.
   * @param propertyName The property name to emit the hostname for.
   */
  public HostNameEvaluator(String serviceType, Enum<?> roleType, ParamSpec<Boolean> preferWildcard, String propertyName) {
    this(serviceType, roleType, preferWildcard, null, ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, propertyName), false);
  }

  /**
   * Create a host name evaluator that will emit a value based on a param spec (preferWildcard)
   * in the configuration groups (rolesToEmitFor). The param will be searched for
   * in the service that has the serviceType.
   *
   * @see AbstractGenericConfigEvaluator#AbstractGenericConfigEvaluator(Set, RangeMap)
   *      for more details.
   */
  public HostNameEvaluator(String serviceType, Enum<?> roleType,
      ParamSpec<Boolean> preferWildcard, Set<? extends Enum<?>> rolesToEmitFor,
      RangeMap<Release, String> propertyNames) {
    this(serviceType, roleType, preferWildcard, rolesToEmitFor, propertyNames, false);
  }

  /**
   * Create a host name evaluator that will emit a value based on a param spec (preferWildcard)
   * in the configuration groups (rolesToEmitFor). The param will be searched for
   * in the service that has the serviceType.
   *
   * @see AbstractGenericConfigEvaluator#AbstractGenericConfigEvaluator(Set, RangeMap)
   *      for more details.
   */
  public HostNameEvaluator(String serviceType, Enum<?> roleType,
      ParamSpec<Boolean> preferWildcard, Set<? extends Enum<?>> rolesToEmitFor,
      RangeMap<Release, String> propertyNames, boolean emitIpAddress) {
    this(serviceType, roleType, preferWildcard, rolesToEmitFor, propertyNames, emitIpAddress, AlwaysTrueFilter.INSTANCE);
  }

  /**
   * Create a host name evaluator with a filter.
   */
  public HostNameEvaluator(String serviceType, Enum<?> roleType, ParamSpec<Boolean> preferWildcard, Filter roleFilter) {
    this(serviceType, roleType, preferWildcard, null, null, false, roleFilter);
  }

  public HostNameEvaluator(String serviceType, Enum<?> roleType,
      ParamSpec<Boolean> preferWildcard, Set<? extends Enum<?>> rolesToEmitFor,
      RangeMap<Release, String> propertyNames, boolean emitIpAddress, Filter roleFilter) {
    super(rolesToEmitFor, propertyNames);
    this.serviceType = serviceType;
    this.roleType = roleType;
    this.preferWildCard = preferWildcard;
    this.emitIpAddress = emitIpAddress;
    this.roleFilter = roleFilter;
  }

  /**
   * Returns the target role of the dependent service role based on {@link #roleType}
   * @param ctx The config evaluation context
   * @return The target role of the dependent service role.
   * @throws ConfigGenException If the target role cannot be found
   */
  protected DbRole getTargetRole(ConfigEvaluationContext ctx) throws ConfigGenException {
    ServiceDataProvider sdp = ctx.getSdp();
    DbRole evalRole = ctx.getRole();
    RoleHandler evalRH = ctx.getRh();
    // A null role is allowed; for a non-null one the handler must match its type.
    if (evalRole != null) {
      Preconditions.checkArgument(evalRH.getRoleName().equals(evalRole.getRoleType()));
    }

    // If the role being evaluated is itself of the wanted type and passes the filter,
    // use it as the target.
    if (evalRH.getRoleTypeEnum() == roleType && roleFilter.allow(evalRole)) {
      return evalRole;
    }

    // Find the dependent role
    DbService evalService = ctx.getService();
    ServiceHandler sh = sdp.getServiceHandlerRegistry().get(evalService);
    DbService hostService;
    if (sh.getServiceType().equals(serviceType)) {
      // the service hosting the role is the same as the current service that is being evaluated
      hostService = evalService;
    } else {
      hostService = ConfigEvaluatorHelpers.getDependencyService(
          sdp.getConfigHelper(), evalService, serviceType);
    }
    Set<DbRole> matches = Sets.newHashSet();
    for (DbRole role : hostService.getRolesWithType(roleType.name())) {
      if (roleFilter.allow(role)) {
        matches.add(role);
      }
    }
    // Add aliases to the search set.
    if (ctx.getRoleType2alias() != null) {
      // Roles of every alias type are also candidates, filtered the same way.
      for (Enum<?> alias : ctx.getRoleType2alias().get(roleType)) {
        for (DbRole role : hostService.getRolesWithType(alias.name())) {
          if (roleFilter.allow(role)){
            matches.add(role);
          }
        }
      }
    }
    // The message names the evaluated role and a non-default filter to help locate the failed
    // lookup.
    if (matches.isEmpty()) {
      String msg = "Could not find " + roleType + " dependent role";
      if (evalRole != null) {
        msg += " when evaluating role " + evalRole.getDisplayName();
        if (!(roleFilter instanceof AlwaysTrueFilter)) {
          msg += " using filter " + roleFilter;
        }
      }
      throw new ConfigGenException(msg);
    }
    // With several matches, pickRole chooses among them using the evaluated role.
    return ConfigEvaluatorHelpers.pickRole(evalRole, matches);
  }

  /**
   * Returns the hostname (or IP address) to be used for {@link DbRole targetRole} as dependency.
   * It returns a wildcard address if the wildcard address is preferred and the targetRole is
   * the role being evaluated.
   *
   * @param targetRole The conf role to query.
   * @param evalRole The role being evaluated
   * @param configs A map of configurations used to read whether the wildcard address is preferred.
   * @return The host name or IP address for the role.
   */
  protected String getHostnameFromTargetRole(DbRole targetRole, DbRole evalRole, Map<String, Object> configs) {
    Preconditions.checkNotNull(targetRole);
    String hostNameOrAddress;
    // Only a self-target may emit the wildcard; a dependency on another role always gets a real
    // host.
    if (targetRole.equals(evalRole)) {
      DbHost host = targetRole.getHost();
      // Get the host address, based on the emitIp bool
      hostNameOrAddress = emitIpAddress ? host.getIpAddress() : host.getName();
      // Check if we should use the local wildcard address
      if (preferWildCard != null) {
        Boolean b = preferWildCard.extract(configs);
        // A null wildcard setting is treated as false.
        if (b != null && b) {
          hostNameOrAddress = WILDCARD_ADDRESS;
        }
      }
    } else {
      // Reaching here with an evaluated role of the wanted type means getTargetRole did not return
      // it, e.g. the filter rejected it.
      Preconditions.checkState(evalRole == null || !evalRole.getRoleType().equals(roleType.name()),
                               "If the role to eval has the role type we want, we should've just used that as the target role.");
      DbHost host = targetRole.getHost();
      hostNameOrAddress = emitIpAddress ? host.getIpAddress() : host.getName();
    }
    return hostNameOrAddress;
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext ctx, String propertyName)
      throws ConfigGenException {
    String hostNameOrAddress;

    if (dependencyPs == null) {
      DbRole targetRole = getTargetRole(ctx);
      hostNameOrAddress = getHostnameFromTargetRole(targetRole, ctx.getRole(), ctx.getConfigs());
    } else {
      hostNameOrAddress = getHostNameFromDependencyPs(ctx);
    }

    return ImmutableList.of(new EvaluatedConfig(propertyName, hostNameOrAddress));
  }

  /**
   * Prefers a role on the same host as the evaluated role, else an arbitrary role from the set. A
   * parse failure yields an empty host name; a null service or no roles throws.
   */
  private String getHostNameFromDependencyPs(ConfigEvaluationContext ctx) {
    DbService evalService = ctx.getService();
    String hostNameOrAddress;

    try {
      DbService hostService = dependencyPs.extract(evalService);
      Preconditions.checkNotNull(hostService);
      Set<DbRole> roles = hostService.getRolesWithType(roleType.name());
      Preconditions.checkState(!CollectionUtils.isEmpty(roles));

      // Requires a non-null evaluated role with a host.
      DbRole role = roles.stream()
          .filter(r -> r.getHost().getName().equals(ctx.getRole().getHost().getName()))
          .findFirst()
          .orElse(null);

      if (role == null) {
        role = Iterables.get(roles, 0);
      }
      hostNameOrAddress = role.getHost().getName();
    } catch (ParamParseException e) {
      hostNameOrAddress = "";
    }
    return hostNameOrAddress;
  }
}
