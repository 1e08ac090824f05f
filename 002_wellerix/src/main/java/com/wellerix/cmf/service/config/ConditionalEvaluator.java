package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.ClusterType;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceConnector;
import com.wellerix.cmf.service.ServiceConnectorType;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.components.ParamResolver;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.FeatureManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * A {@link GenericConfigEvaluator} that includes a
 * {@link ConfigEvaluationPredicate} precondition for executing a list of nested
 * {@link GenericConfigEvaluator} objects. If the precondition is not met, then
 * an optional list of alternate evaluators can be specified, to be executed
 * instead.
 */
public class ConditionalEvaluator extends AbstractGenericConfigEvaluator {

  private final List<GenericConfigEvaluator> evals; // eval executed if condition is met
  private final List<GenericConfigEvaluator> alternateEvals; // eval executed if condition not met
  private final ConfigEvaluationPredicate condition;

  public static final ConfigEvaluationPredicate SAME_MINOR_CDH4_1_0 =
    new ConfigEvaluationPredicate() {
      @Override
      public boolean checkCondition(ServiceDataProvider sdp,
                                    DbService service,
                                    DbRole role,
                                    RoleHandler rh,
                                    Map<String, Object> configs)
        throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
        return service.getServiceVersion().sameMinor(CdhReleases.CDH4_1_0);
      }
    };

  @VisibleForTesting
  public List<GenericConfigEvaluator> getEvals() {
    return evals;
  }

  /**
   * Returns a predicate based on the given config key (prefixed by the service
   * and role type) being evaluated.
   */
  public static ConfigEvaluationPredicate evaluatingForRoleType(ConfigLocator locator) {
    // Only role-level locators make sense here, because the match compares the role handler's name
    // with the locator's role type.
    Preconditions.checkArgument(!locator.isServiceLevelConfig());
    return new ConfigEvaluationPredicate() {
      @Override
      public boolean checkCondition(ServiceDataProvider sdp, DbService service,
                                    DbRole role, RoleHandler rh,
                                    Map<String, Object> configs)
        throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
        // Null service or null role handler gives false, so service-level evaluation never matches
        // a role-scoped locator.
        return service != null && service.getServiceType().equals(locator.getServiceType())
                && rh != null && rh.getRoleName().equals(locator.getRoleType());
      }
    };
  }

  /**
   * Evaluate true if the mgmt service has a role of the specified type
   */
  public static ConfigEvaluationPredicate mgmtServiceHasRole(final String roleType) {
    return new ConfigEvaluationPredicate() {
      @Override
      public boolean checkCondition(ServiceDataProvider sdp, DbService service, DbRole role,
                                    RoleHandler rh, Map<String, Object> configs)
        throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
        CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
        // Only the first MGMT service is examined; with no MGMT service the answer is false.
        List<DbService> services = cmfEM.findServicesByType("MGMT");
        if (services.isEmpty()) {
          return false;
        }

        DbService mgmtService = services.get(0);
        Set<DbRole> roles = mgmtService.getRolesWithType(roleType);
        return CollectionUtils.isNotEmpty(roles);
      }
    };
  }

  /**
   * Evaluate true if the current service has a role of the specified type.
   */
  public static ConfigEvaluationPredicate serviceHasRole(final String roleType) {
    return new ConfigEvaluationPredicate() {
      @Override
      public boolean checkCondition(ServiceDataProvider sdp, DbService service,
                                    DbRole role, RoleHandler rh,
                                    Map<String, Object> configs)
        throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
        // A null service counts as having no roles.
        if (service == null) {
          return false;
        }
        Set<DbRole> roles = service.getRolesWithType(roleType);
        return CollectionUtils.isNotEmpty(roles);
      }
    };
  }

  /**
   * Evaluates true if the specified type of service is deployed in the same cluster
   * as the current service.
   */
  public static ConfigEvaluationPredicate
  serviceTypeUsedInCluster(final String serviceType) {

    return new ConfigEvaluationPredicate() {
      @Override
      public boolean checkCondition(ServiceDataProvider sdp, DbService service, DbRole role,
                                    RoleHandler rh, Map<String, Object> configs)
              throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {

        final CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
        // Matches any service of the type whose cluster equals this service's cluster; the service
        // itself counts when it has that type.
        return cmfEM.findServicesByType(serviceType).stream()
                .anyMatch(s -> s.getCluster().equals(service.getCluster()));
        }
      };
  }

  /**
   * Evaluate true if the service has a dependent... which in turn has a
   * role of the specified type.
   */
  public static ConfigEvaluationPredicate
  dependentHasRole(final String dependentServiceType, final String dependentRoleType,
                          final boolean directOnly) {
    return new ConfigEvaluationPredicate() {
      @Override
      public boolean checkCondition(ServiceDataProvider sdp, DbService service,
                                    DbRole role, RoleHandler rh,
                                    Map<String, Object> configs)
        throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {

        CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
        // With directOnly false, transitive dependents are also searched.
        List<DbRole> roles = DependencyUtils.getDependentRolesOfType(
                cmfEM, sdp.getServiceHandlerRegistry(), service,
                dependentServiceType, dependentRoleType, directOnly);
        return CollectionUtils.isNotEmpty(roles);
      }
    };
  }

  public static ConfigEvaluationPredicate
  featureEnabled(final ProductState.Feature feature) {
    return new ConfigEvaluationPredicate() {
      @Override
      public boolean checkCondition(ServiceDataProvider sdp, DbService service,
                                    DbRole role, RoleHandler rh,
                                    Map<String, Object> configs)
        throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
        FeatureManager fm = sdp.getFeatureManager();
        return fm.hasFeature(feature);
      }
    };
  }

  public static <T extends ServiceConnector> ConfigEvaluationPredicate
  hasConnector(final ServiceConnectorType<T> type) {
    return new ConfigEvaluationPredicate() {
      @Override
      public boolean checkCondition(ServiceDataProvider sdp, DbService service,
                                    DbRole role, RoleHandler rh,
                                    Map<String, Object> configs)
        throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
        // A connector on the service itself or on one of its dependencies is enough.
        T conn = ConfigEvaluatorHelpers.getCurrentOrDependencyConnector(
                        sdp.getServiceHandlerRegistry(), service, type);
        return conn != null;
      }
    };
  }

  /**
   * Returns a predicate that compares the set value for the specified param
   * against the expected value.
   *
   * @param param The param to check
   * @param expected The expected value of the param
   */
  public static <M> ConfigEvaluationPredicate
  paramEvaluatesToValue(final ParamSpec<M> param, final M expected) {
    // Delegates to the shared helper, so the comparison runs against the given configs map;
    // expected may be null, which isNullOrEmpty relies on.
    return new ConfigEvaluationPredicate() {
      @Override
      public boolean checkCondition(ServiceDataProvider sdp, DbService service,
                                    DbRole role, RoleHandler rh,
                                    Map<String, Object> configs)
              throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
        return ConfigEvaluatorHelpers.checkParamSpecCondition(param, expected, sdp, service,
                                                              role, rh, configs);
      }
    };
  }

  /**
   * Returns a predicate that evaluates true if the list of a param contains an item.
   * @param param -- ParamSpec<List<M>>
   * @param item  -- the item of List<M>
   * @param <M>   -- the Type of the list
   * @return      -- true if the list of a param contains the item, false otherwise.
   */
  public static <M> ConfigEvaluationPredicate
  paramContainsValue(final ParamSpec<List<M>> param, final M item) {
    return new ConfigEvaluationPredicate() {
      @Override
      public boolean checkCondition(ServiceDataProvider sdp, DbService service,
                                    DbRole role, RoleHandler rh,
                                    Map<String, Object> configs)
        throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
        return ConfigEvaluatorHelpers.checkParamSpecContains(param, item, sdp, service,
                                                            role, rh, configs);
      }
    };
  }

  /**
   * Returns a predicate that performs a comparison of the set value for a
   * param spec found at the  paramLocator. Compares to the expected value.
   *
   * @param paramLocator the location of the param to check
   * @param paramSpecId the paramspecId of the params to check
   * @param expected The expected value of the param
   */
  public static <M> ConfigEvaluationPredicate
  paramEvaluatesToValue(final ConfigLocator paramLocator,
                        final ParamSpecId<ParamSpec<M>> paramSpecId,
                        final M expected) {
    return new ConfigEvaluationPredicate() {
      @Override
      public boolean checkCondition(ServiceDataProvider sdp, DbService service,
                                    DbRole role, RoleHandler rh,
                                    Map<String, Object> configs)
              throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {

        // Without a role handler the context is built at service level only, so a role-level param
        // locator can still be searched from a service context.
        final ConfigEvaluationContext ctx = (rh == null) ?
          ConfigEvaluationContext.of(sdp, service, configs) :
          ConfigEvaluationContext.of(sdp, service, role, rh, configs);

        ParamSpec<M> ps = ConfigEvaluatorHelpers.findParamSpec(ctx, paramLocator, paramSpecId);
        // A missing spec is a configuration error in the evaluator itself, so this throws instead
        // of quietly returning false.
        if (null == ps) {
          throw new ConfigGenException("Could not find param spec "
                  + paramSpecId.getTemplateName()
                  + " for any " + paramLocator.getHumanizedTypeName());
        }

        CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
        // The param may live on a different service or role than the one being evaluated, so the
        // owner decides whose configs get read.
        ParamResolver.Owner owner =
                sdp.getConfigHelper().findParamOwner(em, service, rh, ps);

        DbRole ownerRole = null;
        // A non-null owner role handler means the param is role-scoped: pick a concrete role of
        // the locator's role type and load that role's configs.
        if (owner.getRoleHandler() != null) {
          Set<DbRole> candidates =
                  owner.getService().getRolesWithType(paramLocator.getRoleType());
          ownerRole = ConfigEvaluatorHelpers.pickRole(role, candidates);
          configs = HandlerUtil.getConfigs(sdp, owner.getService(),
                                           ownerRole, owner.getRoleHandler());
        } else {
          // Service-scoped param: rebuild the configs map from the owner service's stored configs,
          // replacing the caller's map.
          ServiceHandler ownerSh =
                  sdp.getServiceHandlerRegistry().get(owner.getService());
          configs = ownerSh.getConfigSpec().toMap(owner.getService().getServiceConfigsMap());
        }

        // The check runs in the owner's context, not the caller's, so a param owned by a
        // dependency resolves against that dependency's values.
        return ConfigEvaluatorHelpers.checkParamSpecCondition(ps, expected, sdp, owner.getService(),
                                                              ownerRole, owner.getRoleHandler(), configs);
      }
    };
  }

  /**
   * Returns a predicate that checks if the set value for the specified param
   * matches the regular expression specified.
   *
   * @param param The param to check
   * @param regex The regular expression to apply
   */
  public static ConfigEvaluationPredicate
  paramMatchesExpression(final ParamSpec<String> param, final String regex) {
    return new ConfigEvaluationPredicate() {
      @Override
      public boolean checkCondition(ServiceDataProvider sdp, DbService service,
                                    DbRole role, RoleHandler rh,
                                    Map<String, Object> configs)
              throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
        return ConfigEvaluatorHelpers.checkParamSpecMatchesExpression(param, regex, sdp,
                                                                      service, role,
                                                                      rh, configs);
      }
    };
  }

  /**
   * Returns true if the specified SCM param contains the specified substring.
   *
   * @param param     The param in question. Must be present in SCM_PARAMS.
   * @param substring The substring to find
   */
  public static ConfigEvaluationPredicate
  scmParamContains(final ParamSpec<String> param, final String substring) {
    // Fails at build time, not when the predicate runs, if the param is not tracked in SCM_PARAMS.
    Preconditions.checkArgument(ScmParams.SCM_PARAMS.contains(param));
    return new ConfigEvaluationPredicate() {
      @Override
      public boolean checkCondition(ServiceDataProvider sdp, DbService service,
                                    DbRole role, RoleHandler rh,
                                    Map<String, Object> configs)
              throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
        // StringUtils.contains returns false for a null tracked value, so an unset SCM param never
        // matches.
        return StringUtils.contains(sdp.getScmParamTrackerStore()
                .get(param), substring);
      }
    };
  }

  /**
   * Return true if the specified SCM param value is equal to the specified value.
   *
   * @param param    The param in question. Must be present in SCM_PARAMS.
   * @param expected The expected value
   */
  public static <M> ConfigEvaluationPredicate
  scmParamEvaluatesToValue(final ParamSpec<M> param, final M expected) {
    Preconditions.checkArgument(ScmParams.SCM_PARAMS.contains(param));
    return new ConfigEvaluationPredicate() {
      @Override
      public boolean checkCondition(ServiceDataProvider sdp, DbService service,
                                    DbRole role, RoleHandler rh,
                                    Map<String, Object> configs)
              throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
        // Objects.equal treats two nulls as equal, so passing expected null matches an unset SCM
        // param.
        return Objects.equal(sdp.getScmParamTrackerStore().get(param), expected);
      }
    };
  }


  /**
   * Return true if the specified SCM param values are equal.
   *
   * @param param1 First  param to compare. Must be present in SCM_PARAMS.
   * @param param2 Second param to compare. Must be present in SCM_PARAMS.
   */
  public static <M> ConfigEvaluationPredicate
  scmParamsAreEqual(final ParamSpec<M> param1, final ParamSpec<M> param2) {
    Preconditions.checkArgument(ScmParams.SCM_PARAMS.contains(param1));
    Preconditions.checkArgument(ScmParams.SCM_PARAMS.contains(param2));
    return new ConfigEvaluationPredicate() {
      @Override
      public boolean checkCondition(ServiceDataProvider sdp, DbService service,
                                    DbRole role, RoleHandler rh,
                                    Map<String, Object> configs)
              throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
        // Two unset params compare equal here, since both sides are null.
        return Objects.equal(sdp.getScmParamTrackerStore().get(param1),
                sdp.getScmParamTrackerStore().get(param2));
      }
    };
  }

  /**
   * Returns a predicate that compares the set value for the specified param
   * againt at least the expected value.
   *
   * @param param    The param to check
   * @param expected The expected value of the param
   */
  public static <M extends Comparable<M>> ConfigEvaluationPredicate
  paramAtLeast(final ParamSpec<M> param, final M expected) {
    return new ConfigEvaluationPredicate() {
      @Override
      public boolean checkCondition(ServiceDataProvider sdp, DbService service,
                                    DbRole role, RoleHandler rh,
                                    Map<String, Object> configs)
              throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
        return ConfigEvaluatorHelpers.checkParamSpecAtLeast(param, expected, sdp,
                                                            service, role, rh, configs);

      }
    };
  }


  /**
   * Returns a predicate that compares the set value for the specified param
   * against at most the expected value.
   *
   * @param param    The param to check
   * @param expected The expected value of the param
   */
  public static <M extends Comparable<M>> ConfigEvaluationPredicate
  paramAtMost(final ParamSpec<M> param, final M expected) {
    return new ConfigEvaluationPredicate() {
      @Override
      public boolean checkCondition(ServiceDataProvider sdp, DbService service,
                                    DbRole role, RoleHandler rh,
                                    Map<String, Object> configs)
              throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
        return ConfigEvaluatorHelpers.checkParamSpecAtMost(param, expected, sdp,
                                                           service, role, rh, configs);

      }
    };
  }


  /**
   * Return true if the specified release is supported for the param.
   */
  public static <M> ConfigEvaluationPredicate
  paramSupportsServiceVersion(final ParamSpec<M> param) {
    return new ConfigEvaluationPredicate() {
      @Override
      public boolean checkCondition(ServiceDataProvider sdp, DbService service,
                                    DbRole role, RoleHandler rh,
                                    Map<String, Object> configs)
              throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
        // Uses the version stored on the service, unlike serviceHasDependency, which asks the
        // service handler.
        return param.supportsVersion(service.getServiceVersion());
      }
    };
  }

  /**
   * Return true if the service version is within the specified range.
   */
  public static ConfigEvaluationPredicate
  serviceVersionInRange(final Range<Release> versionRange) {
    Preconditions.checkNotNull(versionRange);
    return new ConfigEvaluationPredicate() {
      @Override
      public boolean checkCondition(ServiceDataProvider sdp, DbService service,
                                    DbRole role, RoleHandler rh,
                                    Map<String, Object> configs)
        throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
        return versionRange.contains(service.getServiceVersion());
      }
    };
  }

  /**
   * Return true if the service version is within the specified set of
   * ranges.
   */
  public static ConfigEvaluationPredicate
  serviceVersionInRanges(final Set<Range<Release>> rangeSet) {
    Preconditions.checkNotNull(rangeSet);
    return new ConfigEvaluationPredicate() {
      @Override
      public boolean checkCondition(ServiceDataProvider sdp, DbService service, DbRole role,
                                    RoleHandler rh, Map<String, Object> configs)
        throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
        Release serviceVersion = service.getServiceVersion();
        // Any single matching range is enough; an empty set always gives false.
        for (Range<Release> range : rangeSet) {
          if (range.contains(serviceVersion)) { return true; }
        }
        return false;
      }
    };
  }

  /**
   * Return true if the service version supports the specified dependency param
   * and that param is set.
   */
  public static <M> ConfigEvaluationPredicate
  serviceHasDependency(final ParamSpec<M> dependentService) {
    return new ConfigEvaluationPredicate() {
      @Override
      public boolean checkCondition(ServiceDataProvider sdp, DbService service,
                                    DbRole role, RoleHandler rh,
                                    Map<String, Object> configs)
        throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
        // The param must exist for the handler's version, and its value must not equal null;
        // checkParamSpecCondition with expected null is true only when unset, hence the negation.
        return dependentService.supportsVersion(sdp.getServiceHandlerRegistry().get
          (service)
          .getVersion())
          && !ConfigEvaluatorHelpers.checkParamSpecCondition(dependentService, null, sdp,
          service, role, rh, configs);
      }
    };
  }

  /**
   * Return true if the service has a direct dependent of the specified type.
   *
   * @param dependentServiceType The type of the dependent service.
   */
  public static ConfigEvaluationPredicate serviceHasDependent(final String dependentServiceType) {
    // Defaults to direct dependents only.
    return serviceHasDependent(dependentServiceType, true);
  }

  /**
   * Return true if the service has a matching dependent of the specified type.
   *
   * @param dependentServiceType The type of the dependent service.
   * @param directOnly           True if only direct depndencies should be considered
   */
  public static ConfigEvaluationPredicate
  serviceHasDependent(final String dependentServiceType, final boolean directOnly) {
    return new ConfigEvaluationPredicate() {
      @Override
      public boolean checkCondition(ServiceDataProvider sdp, DbService service,
                                    DbRole role, RoleHandler rh,
                                    Map<String, Object> configs)
              throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
        CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
        List<DbService> list =
             DependencyUtils.getDependentServicesOfType(em, sdp.getServiceHandlerRegistry(),
                                      service, dependentServiceType, directOnly, true);
        return !list.isEmpty();
      }
    };
  }

  /**
   * Returns a predicate that negates the inner predicate.
   */
  public static ConfigEvaluationPredicate not(final ConfigEvaluationPredicate condition) {
    return new ConfigEvaluationPredicate() {
      @Override
      public boolean checkCondition(ServiceDataProvider sdp, DbService service,
                                    DbRole role, RoleHandler rh,
                                    Map<String, Object> configs)
              throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
        // Exceptions from the inner predicate pass through unchanged; they are never turned into a
        // boolean.
        return !condition.checkCondition(sdp, service, role, rh, configs);
      }
    };
  }

  /**
   * Returns a predicate that or's the input predicates
   */
  public static ConfigEvaluationPredicate or(final ConfigEvaluationPredicate... conditions) {
    return new ConfigEvaluationPredicate() {
      @Override
      public boolean checkCondition(ServiceDataProvider sdp, DbService service, DbRole role,
                                    RoleHandler rh, Map<String, Object> configs)
        throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
        // Short-circuits on the first true, so later predicates are not evaluated; with no
        // predicates the result is false.
        for (ConfigEvaluationPredicate condition : conditions) {
          if (condition.checkCondition(sdp, service, role, rh, configs)) { return true; }
        }
        return false;
      }
    };
  }
  /**
  * Predicate that inverts the normal role context for a given predicate.
   *
  * This predicate is useful for evaluating predicates and generating configs that need to
  * happen on another service (like a dependent), or another role.
  */
  public static ConfigEvaluationPredicate
  invertedContext(final String serviceType,
                                                    final String roleType,
                                                    final boolean directOnly,
                                                    final ConfigEvaluationPredicate predicate) {
    // Rebuilds the evaluation context around the first dependent role found, so the predicate sees
    // that role and its service instead of the caller's.
    return (sdp, service, role, rh, configs) -> {
        CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
        ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();

        List<DbRole> allDependents =
          DependencyUtils.getDependentRolesOfType(em, shr, service, serviceType, roleType,
          directOnly);
        // Only the first matching dependent is checked; the order comes from
        // getDependentRolesOfType.
        DbRole dependentRole = Iterables.getFirst(allDependents, null);
        // An empty dependent list is treated as a wiring error, not as false; guard with
        // dependentHasRole when dependents may be absent.
        if (dependentRole == null) { throw new IllegalStateException("No dependents found"); }

        RoleHandler depRH = shr.getRoleHandler(dependentRole);
        // configs is passed as null because the caller's map belongs to another service or role;
        // the wrapped predicate must not rely on it.
        return predicate.checkCondition(sdp, dependentRole.getService(), dependentRole,
          depRH, null);
    };
  }

  /**
   * Returns a predicate that and's the input predicates
   */
  public static ConfigEvaluationPredicate
    and(final ConfigEvaluationPredicate... conditions) {
    return new ConfigEvaluationPredicate() {
      @Override
      public boolean checkCondition(ServiceDataProvider sdp, DbService service,
                                    DbRole role, RoleHandler rh,
                                    Map<String, Object> configs)
              throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
        // Short-circuits on the first false; with no predicates the result is true.
        for (ConfigEvaluationPredicate condition : conditions) {
          if (!condition.checkCondition(sdp, service, role, rh, configs)) {
            return false;
          }
        }
        return true;
      }
    };
  }

  /**
   * Required param has a null value or empty String
   **/
  public static ConfigEvaluationPredicate
  isNullOrEmpty(final ParamSpec<String> ps) {
    // Matches both an explicit empty string and an unset value.
    return or(paramEvaluatesToValue(ps, ""), paramEvaluatesToValue(ps, null));
  }

  /**
   * Optional param has been specified. Note: it evaluates to false if the param spec
   * is not part of the service version.
   **/
  public static ConfigEvaluationPredicate
  isNotEmpty(final ParamSpec<String> ps) {
    // The version check comes first, so not() is never asked about a param the service version
    // lacks, and such a param counts as empty.
    return and(paramSupportsServiceVersion(ps), not(isNullOrEmpty(ps)));
  }

  /**
   *  Helper method to check whether a service requires credentials.
   */
  private static boolean serviceRequiresCredentials(final ServiceDataProvider sdp,
                                                    final DbService service, final CmfEntityManager cmfEM) {
    // Decided by the service handler found for this service in the registry.
    return sdp.getServiceHandlerRegistry().get(service).requiresCredentials(cmfEM, service);
  }

  /**
   * Returns true if the given role requires Kerberos credentials. Else returns false.
   * If role is provided as null, checks whether the service is kerberized or not.
   */
  public static ConfigEvaluationPredicate
  kerberos() {
    return new ConfigEvaluationPredicate() {
      @Override
      public boolean checkCondition(final ServiceDataProvider sdp,
                                    final DbService service, final DbRole role, final RoleHandler rh,
                                    final Map<String, Object> configs)
              throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
         final CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
        // Without a role, fall back to the service-level configuration.
        if (role != null) {
          // The role handler must be non-null whenever a role is given; the role's own credential
          // needs take precedence over the service's.
          return rh.requiresCredentials(cmfEM, role);
        } else {
          return serviceRequiresCredentials(sdp, service, cmfEM);
        }
      }
    };
  }


  public static ConfigEvaluationPredicate
  remoteCompute() {
    return new ConfigEvaluationPredicate() {
      @Override
      public boolean checkCondition(ServiceDataProvider sdp, DbService service, DbRole role,
                                    RoleHandler rh, Map<String, Object> configs)
              throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
        DbCluster cluster = service.getCluster();
        // Both parts must hold: the cluster is a compute cluster and its data context is remote.
        // The service must have a cluster, since this reads it without a null check.
        return cluster.isCompute() && cluster.getFromDataContext().isRemote();
      }
    };
  }


  /**
   * Returns true if the service is kerberized, else returns returns false.
   */
  public static ConfigEvaluationPredicate
  kerberosServiceLevel() {
    return new ConfigEvaluationPredicate() {
      @Override
      public boolean checkCondition(final ServiceDataProvider sdp,
                                    final DbService service, final DbRole role, final RoleHandler rh,
                                    final Map<String, Object> configs)
              throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
        final CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
        return serviceRequiresCredentials(sdp, service, cmfEM);
      }
    };
  }

  /**
   * Returns true if the service has no cluster or if the cluster type matches the provided type.
   */
  public static ConfigEvaluationPredicate
  isClusterType(ClusterType clusterType) {
    // A service without a cluster matches every cluster type.
    return (sdp, service, role, rh, configs) -> service.getCluster() == null
        || clusterType.equals(service.getCluster().getClusterType());
  }

  /**
   * Returns the standard predicate for whether to include parameters and evaluators related to FIPS compliance.
   */
  public static ConfigEvaluationPredicate isInFipsMode() {
    // Reads a process-wide constant, so the result is the same for every service and role.
    return (sdp, service, role, rh, configs) -> Constants.FIPS_COMPLIANT_MODE;
  }

  private ConditionalEvaluator(Builder builder) {
    super(builder.roleTypesToEmitFor, builder.versionToPropertyName);

    Preconditions.checkNotNull(builder.condition);
    // At least one branch must have evaluators; an evaluator that could emit nothing in both cases
    // is rejected.
    Preconditions.checkArgument(!builder.evals.isEmpty() || !builder.alternateEvals.isEmpty());

    this.evals = builder.evals;
    this.alternateEvals = builder.alternateEvals;
    this.condition = builder.condition;
  }

  /**
   * Collects the condition, both evaluator lists and the emit settings; roleTypesToEmitFor and
   * versionToPropertyName may stay null and are passed to the superclass as they are.
   */
  public static class Builder {
    private List<GenericConfigEvaluator> evals = Lists.newArrayList();
    private List<GenericConfigEvaluator> alternateEvals = Lists.newArrayList();
    private Set<? extends Enum<?>> roleTypesToEmitFor;
    private RangeMap<Release, String> versionToPropertyName;
    private ConfigEvaluationPredicate condition;

    private Builder() {
    }

    public Builder evaluators(GenericConfigEvaluator... evals) {
      // Repeated calls append; they do not replace earlier evaluators.
      this.evals.addAll(Arrays.asList(evals));
      return this;
    }

    public Builder evaluators(List<? extends GenericConfigEvaluator> evals) {
      this.evals.addAll(evals);
      return this;
    }

    public Builder alternateEvaluators(GenericConfigEvaluator... alternateEvals) {
      this.alternateEvals.addAll(Arrays.asList(alternateEvals));
      return this;
    }

    public Builder alternateEvaluators(List<GenericConfigEvaluator> alternateEvals) {
      this.alternateEvals.addAll(alternateEvals);
      return this;
    }

    public Builder roleTypesToEmitFor(Enum<?>... roleTypesToEmitFor) {
      // The varargs form takes an immutable copy, while the Set form keeps the caller's set as
      // given.
      this.roleTypesToEmitFor = ImmutableSet.copyOf(roleTypesToEmitFor);
      return this;
    }

    public Builder roleTypesToEmitFor(Set<? extends Enum<?>> roleTypesToEmitFor) {
      this.roleTypesToEmitFor = roleTypesToEmitFor;
      return this;
    }

    public Builder versionToPropertyName(RangeMap<Release, String> versionToPropertyName) {
      this.versionToPropertyName = versionToPropertyName;
      return this;
    }

    public Builder checkCondition(ConfigEvaluationPredicate condition) {
      this.condition = condition;
      return this;
    }

    /**
     * Replaces any earlier condition. The emit settings come from the param only when they have
     * not been set already, so call order matters.
     */
    public <T> Builder expectedValue(ParamSpec<T> param, T expected) {
      Preconditions.checkNotNull(param);
      this.condition = paramEvaluatesToValue(param, expected);

      if (this.roleTypesToEmitFor == null) {
        this.roleTypesToEmitFor = param.getRoleTypesToEmitFor();
      }

      if (this.versionToPropertyName == null) {
        this.versionToPropertyName = param.getPropertyNameMap();
      }

      return this;
    }

    public ConditionalEvaluator build() {
      return new ConditionalEvaluator(this);
    }
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext ctx, String propertyName)
          throws ConfigGenException {
    List<EvaluatedConfig> ecs = Lists.newArrayList();
    List<GenericConfigEvaluator> evaluators;
    // The condition is checked once per evaluation, and exactly one branch runs; an empty branch
    // yields an empty result.
    boolean matched = condition.checkCondition(ctx.getSdp(), ctx.getService(),
                                               ctx.getRole(), ctx.getRh(), ctx.getConfigs());
    evaluators = matched ? evals : alternateEvals;
    for (GenericConfigEvaluator eval : evaluators) {
      ecs.addAll(eval.evaluateConfig(ctx));
    }
    // The combined results are returned as an immutable list in evaluator order.
    return ImmutableList.copyOf(ecs);
  }

  public static ConfigEvaluationPredicate isGateway() {
    // A null role, meaning service-level evaluation, is treated as a gateway.
    return (sdp, service, role, rh, configs) ->
        role == null || role.getRoleType().equals("GATEWAY");
  }
}
