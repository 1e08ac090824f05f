/*
 * Evaluates a list of evaluators against a different service, and optionally a role, than the one
 * in the incoming context. The Builder supplies a search that lists candidate services, a selector
 * that picks a role from the chosen service, and the evaluators. evaluateConfig takes the first
 * candidate, picks the role, builds a fresh context for them, wraps it together with the incoming
 * context, and concatenates each evaluator's output. Functions offers ready-made searches and role
 * selectors, and getOriginalContext lets evaluators reach the caller's context through the
 * wrapper.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.SetMultimap;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * A {@link GenericConfigEvaluator} that initially searches for a service
 * based on service and role type and uses the service and role configuration
 * to evaluate given that context. This class effectively uses the {@link ConfigEvaluationContext}
 * that is the parameter for {@link #evaluateConfig(ConfigEvaluationContext)}, then switches
 * the '<code>service</code>' and '<code>role</code>' context element and
 * uses that context to evaluate new values.
 */
public class ContextSwitchEvaluator implements GenericConfigEvaluator {

  /**
   * serviceSearch has no default and must be set; roleSelector defaults to one that returns null,
   * which gives a service-only switched context.
   */
  public static class Builder {

    private Function<ConfigEvaluationContext, List<DbService>> serviceSearch;
    private Function<DbService, DbRole> roleSelector = (s) -> null;
    private GenericConfigEvaluator[] evals;

    public Builder switchService(Function<ConfigEvaluationContext, List<DbService>> serviceSearch) {
      this.serviceSearch = serviceSearch;
      return this;
    }

    /**
     * Shortcut that searches every service of the type, regardless of the calling context.
     */
    public Builder switchService(String serviceType) {
      this.serviceSearch = Functions.searchByServiceType(serviceType);
      return this;
    }

    public Builder switchRole(Function<DbService, DbRole> roleSelector) {
      this.roleSelector = roleSelector;
      return this;
    }

    /**
     * Shortcut through Functions.byRoleType; a null role type yields the service-only case.
     */
    public Builder switchRole(String roleType) {
      this.roleSelector = Functions.byRoleType(roleType);
      return this;
    }

    /**
     * The array is kept as given; its order is the order of the combined output.
     */
    public Builder evaluators(GenericConfigEvaluator ... evals) {
      this.evals = evals;
      return this;
    }

    public ContextSwitchEvaluator build() {
      return new ContextSwitchEvaluator(this);
    }
  }

  private final GenericConfigEvaluator[] evals;
  private final Function<ConfigEvaluationContext, List<DbService>> serviceSearch;
  /**
   * Always set to FIRST_OR_NULL; the Builder offers no way to change it.
   */
  private final Function<List<DbService>, DbService> serviceSelector;
  private final Function<DbService, DbRole> roleSelector;

  private ContextSwitchEvaluator(Builder b) {
    this.serviceSearch = b.serviceSearch;
    this.serviceSelector = FIRST_OR_NULL;
    this.roleSelector = b.roleSelector;
    this.evals = b.evals;
  }

  /**
   * A context that encapsulates both the original (unmodified) context and the
   * modified context.  Provides access to the unmodified context in caae it is needed by
   * custom params.
   */
  private static class SwitchedConfigEvaluationContext extends ConfigEvaluationContext {

    private final ConfigEvaluationContext originalContext;

    public SwitchedConfigEvaluationContext(ConfigEvaluationContext originalContext,
                                           ServiceDataProvider sdp, DbCluster cluster,
                                           DbService service, DbRoleConfigGroup rcg,
                                           DbRole role, RoleHandler rh, Map<String, Object> configs,
                                           SetMultimap<Enum<?>, Enum<?>> roleType2alias,
                                           Map<String, DbService> substitutions, Set<DbService> visited) {
      super(sdp, cluster, service, rcg, role, rh, configs, roleType2alias, substitutions, visited);
      this.originalContext = originalContext;
    }

    /**
     * Copies every element of the new context and keeps a reference to the caller's context.
     */
    public static SwitchedConfigEvaluationContext of(ConfigEvaluationContext originalContext, ConfigEvaluationContext newContext) {
      return new SwitchedConfigEvaluationContext(
          originalContext,
          newContext.getSdp(),
          newContext.getCluster(),
          newContext.getService(),
          newContext.getRoleConfigGroup(),
          newContext.getRole(),
          newContext.getRh(),
          newContext.getConfigs(),
          newContext.getRoleType2alias(),
          newContext.getSubstitions(),
          newContext.getVisited());
    }
  }

  /**
   * For an empty list this yields null, so a search that finds nothing makes evaluateConfig return
   * an empty list.
   */
  private static Function<List<DbService>, DbService> FIRST_OR_NULL = (list) -> Iterables.getFirst(list, null);

  @Override
  public List<EvaluatedConfig> evaluateConfig(final ConfigEvaluationContext context) throws ConfigGenException {
    final ServiceDataProvider sdp = context.getSdp();
    final ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    // The search runs on the incoming context, so when several services match, the search's list
    // order decides which one wins.
    final DbService switchedService = serviceSearch.andThen(serviceSelector).apply(context);
    if (switchedService == null) {
      return ImmutableList.of();
    }
    final DbRole switchedRole = roleSelector.apply(switchedService);
    final ConfigEvaluationContext newContext;
    if (switchedRole == null) {
      newContext = ConfigEvaluationContext.of(sdp, switchedService, null);
    } else {
      // The role handler is looked up in the registry for the chosen role, so evaluators see the
      // handler matching the switched role.
      final RoleHandler roleHandler = shr.getRoleHandler(switchedRole);
      newContext = ConfigEvaluationContext.of(sdp, switchedService, switchedRole, roleHandler, null);
    }
    final SwitchedConfigEvaluationContext switchedContext = SwitchedConfigEvaluationContext.of(context, newContext);
    final ImmutableList.Builder<EvaluatedConfig> result = ImmutableList.builder();
    // Every evaluator gets the same switched context, and results are appended in array order; an
    // exception from any evaluator aborts the whole evaluation.
    for (GenericConfigEvaluator eval : evals) {
      result.addAll(eval.evaluateConfig(switchedContext));
    }
    return result.build();
  }

  /**
   * Get the original context that doesn't have a switched out "service" and
   * "role" context elements. If the context is already the original context,
   * the object itself is returned.
   *
   * @param context The (possibly) switched config evaluation context.
   * @return The original (unchanged context).
   */
  public static ConfigEvaluationContext getOriginalContext(ConfigEvaluationContext context) {
    // Only one level is unwrapped: if this evaluator runs inside another switched context, the
    // stored original is itself a switched context.
    if (context instanceof SwitchedConfigEvaluationContext) {
      return ((SwitchedConfigEvaluationContext)context).originalContext;
    } else {
      return context;
    }
  }

  public static final class Functions {

    /**
     * Ignores the context and returns every service of the type found through the current entity
     * manager.
     */
    public static Function<ConfigEvaluationContext, List<DbService>> searchByServiceType(final String serviceType) {
      return (context) -> {
        final CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
        return em.findServicesByType(serviceType);
      };
    }

    /**
     * Searches the context's cluster first; only if that finds nothing and the cluster is a
     * compute cluster does it search the cluster's data context instead.
     */
    public static Function<ConfigEvaluationContext, List<DbService>> searchLocalOrDataContext(final String serviceType) {
      return (context) -> {
        final CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
        final DbCluster cluster = context.getClusterFromScope();
        List<DbService> ret = em.findServicesInClusterByType(cluster, serviceType);
        if (ret.isEmpty() && cluster.isCompute()) {
          ret = em.findServicesInDataContextByType(cluster.getFromDataContext(), serviceType);
        }
        return ret;
      };
    }

    /**
     * Yields at most one service, the dependency of the given type reached from the context's
     * service.
     */
    public static Function<ConfigEvaluationContext, List<DbService>> searchDependencyChain(final String serviceType) {
      return (context) -> {
        final ServiceHandlerRegistry shr = context.getSdp().getServiceHandlerRegistry();
        final CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
        final DbService dep = DependencyUtils.getDependencyTypeFromChain(context.getService(), shr, em, serviceType);
        return dep != null ? ImmutableList.of(dep) : ImmutableList.of();
      };
    }

    /**
     * Yields the services of the given type that depend on the context's service.
     */
    public static Function<ConfigEvaluationContext, List<DbService>> searchInverseDependencyChain(final String serviceType) {
      return (context) -> {
        final ServiceHandlerRegistry shr = context.getSdp().getServiceHandlerRegistry();
        final CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
        return DependencyUtils.getDependentServicesOfType(em, shr, context.getService(), serviceType);
      };
    }

    /**
     * A null role type gives a selector that always returns null; otherwise pickRole chooses among
     * the service's roles of that type, with null as its first argument.
     */
    public static Function<DbService, DbRole> byRoleType(final String switchedRoleType) {
      if (switchedRoleType == null) {
        return (s) -> null;
      } else {
        return (switchedService) -> ConfigEvaluatorHelpers.pickRole(null, switchedService.getRolesWithType(switchedRoleType));
      }
    }
  }
}
