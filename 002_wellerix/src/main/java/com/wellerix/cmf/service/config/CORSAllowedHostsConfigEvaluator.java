package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.RangeMap;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * An evaluator of CORS allowed hosts config
 */
public class CORSAllowedHostsConfigEvaluator extends AbstractGenericConfigEvaluator {
  private final String serviceType;
  private final Enum<?> roleType;
  private final Predicate<DbRole> roleFilter;

  public CORSAllowedHostsConfigEvaluator(String serviceType,
      Enum<?> roleType,
      Set<? extends Enum<?>> rolesToEmitFor,
      RangeMap<Release, String> propertyNames,
      Predicate<DbRole> roleFilter) {
    super(rolesToEmitFor, propertyNames);
    this.serviceType = serviceType;
    this.roleType = roleType;
    this.roleFilter = roleFilter;
  }

  /**
   * CORS allowed hosts regex property setter.
   *
   * @param serviceType is a non-null type of the service hosting the role.
   * @param roleType is a non-null type of the role to retrieve the hostname from.
   * @param rolesToEmitFor is a set of service roles.
   * @param propertyNames is range map from a release to a property name :: String.
   */
  public CORSAllowedHostsConfigEvaluator(String serviceType,
      Enum<?> roleType,
      Set<? extends Enum<?>> rolesToEmitFor,
      RangeMap<Release, String> propertyNames) {
    // Without a filter, every role of the given type qualifies.
    this(serviceType, roleType, rolesToEmitFor, propertyNames, Predicates.alwaysTrue());
  }

  /**
   * Retrieve role of a type role type that the function has been instantiated
   * with
   */
  protected DbRole getTargetRole(ConfigEvaluationContext ctx) throws ConfigGenException {
    Preconditions.checkNotNull(roleFilter);
    ServiceDataProvider sdp = ctx.getSdp();
    DbRole evalRole = ctx.getRole();
    RoleHandler evalRH = ctx.getRh();

    if (evalRole != null) {
      // The handler must match the role being evaluated, so the type comparison below also holds
      // for the role.
      Preconditions.checkArgument(evalRH.getRoleName().equals(evalRole.getRoleType()));
    }

    // To retrieve the hostname for the correct generic role config,
    // we need to match the dependent role's type against the role type
    // we are emitting from.
    if (evalRH.getRoleTypeEnum() == roleType && roleFilter.apply(evalRole)) {
      return evalRole;
    }

    // The configEvaluator is being evaluated on a role with a different role
    // type than the roleType filter, we need to find the correct role first
    DbService evalService = ctx.getService();
    ServiceHandler sh = sdp.getServiceHandlerRegistry().get(evalService);
    DbService hostService;
    // Roles are searched in the evaluated service when it has the wanted type, and otherwise in
    // its dependency of that type.
    if (sh.getServiceType().equals(serviceType)) {
      hostService = evalService;
    } else {
      hostService = ConfigEvaluatorHelpers.getDependencyService(
          sdp.getConfigHelper(), evalService, serviceType);
    }

    Set<DbRole> matches = Sets.newHashSet();
    for (DbRole role : hostService.getRolesWithType(roleType.name())) {
      if (roleFilter.apply(role)) {
        matches.add(role);
      }
    }

    // Roles whose types are aliases of roleType also count as matches.
    if (ctx.getRoleType2alias() != null) {
      for (Enum<?> alias : ctx.getRoleType2alias().get(roleType)) {
        for (DbRole role : hostService.getRolesWithType(alias.name())) {
          if (roleFilter.apply(role)) {
            matches.add(role);
          }
        }
      }
    }

    // Having no matching role at all is an error, not an empty config.
    if (matches.isEmpty()) {
      String msg = "Could not find " + roleType + " dependent role";
      if (evalRole != null) {
        msg += " when evaluating role " + evalRole.getDisplayName();
      }
      throw new ConfigGenException(msg);
    }

    // A single role is chosen from the matches, with the evaluated role passed as a hint.
    return ConfigEvaluatorHelpers.pickRole(evalRole, matches);
  }

  private String getHostnameFromRole(DbRole role) {
    Preconditions.checkNotNull(role);
    return role.getHost().getName();
  }

  /**
   * Function to convert a hostname to a regex in which the first label of
   * the hostname is replaced by a wildcard and an optional port may follow.
   *
   * Ex. host.example.com => regex:.*[.]example[.]com(:\d+)?.*
   */
  private String hostnameToRegex(String hostname) {
    String[] hostnameShards = hostname.split("\\.");
    // Arrays.asList writes through to the array, so this replaces the first label in place. A
    // hostname without dots becomes just the wildcard, "regex:.*(:\d+)?.*".
    Arrays.asList(hostnameShards).set(0, "regex:.*");
    String result = String.join("[.]", hostnameShards);
    return result.concat("(:\\d+)?.*");
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext ctx,
      String propertyName) throws ConfigGenException {
    DbRole targetRole = getTargetRole(ctx);
    String hostname = getHostnameFromRole(targetRole);
    String regex = hostnameToRegex(hostname);
    return ImmutableList.of(new EvaluatedConfig(propertyName, regex));
  }
}
