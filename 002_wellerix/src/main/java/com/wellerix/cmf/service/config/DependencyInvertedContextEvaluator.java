package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.List;

/**
 * Uses the list of GenericConfigEvaluators given in a different service, role,
 * etc.
 * <p>
 * This is useful when a service needs to get other generic configs from a
 * downstream (dependent) service instance.
 * <p>
 * If a dependent role type is given, the evaluators run in the context of a
 * role of that type picked from the dependent roles; otherwise they run in the
 * context of the first dependent service of the given type.
 */
public class DependencyInvertedContextEvaluator extends AbstractGenericConfigEvaluator {
  private final String dependentServiceType;
  private final String dependentRoleType;
  private final List<GenericConfigEvaluator> evals;

  /**
   * Evaluates the {@code evals} within the context of an instance of
   * {@code dependentRoleType} depended on by the evaluated service.
   *
   * @param dependentServiceType service type to resolve the context from
   * @param dependentRoleType role type of the dependent service to resolve
   *        the context from, or null to use the dependent service itself
   * @param evals evaluators to use in the dependent context
   */
  public DependencyInvertedContextEvaluator(String dependentServiceType,
      String dependentRoleType, GenericConfigEvaluator... evals) {
    super(null, null);
    this.dependentServiceType = dependentServiceType;
    this.dependentRoleType = dependentRoleType;
    // Keeps the varargs array as a fixed-size list, so the evaluators run in the order they were
    // passed.
    this.evals = Arrays.asList(evals);
  }

  public DependencyInvertedContextEvaluator(String dependentServiceType,
      GenericConfigEvaluator... evals) {
    this(dependentServiceType, null, evals);
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context,
      String propertyName) throws ConfigGenException {
    DbService evaluatedService = context.getService();
    ServiceDataProvider sdp = context.getSdp();
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();

    // Build the context of the dependent role or service
    ConfigEvaluationContext inverseContext;
    // With a role type the evaluators see a single role picked from all matching dependents;
    // without one they see only a service context with no role.
    if (dependentRoleType != null) {
      List<DbRole> dependentRoles = DependencyUtils.getDependentRolesOfType(
          cmfEM, shr, evaluatedService, dependentServiceType, dependentRoleType,
          true);
      // An empty dependent set is an error, not an empty result, so a missing dependent fails
      // config generation.
      if (dependentRoles.isEmpty()) {
        throw new ConfigGenException("No dependent roles found");
      }
      // The picked role's own service becomes the context service, which may differ from the
      // evaluated service.
      DbRole idealRole = ConfigEvaluatorHelpers.pickRole(context.getRole(),
          ImmutableSet.copyOf(dependentRoles));
      inverseContext = ConfigEvaluationContext.of(sdp, idealRole.getService(),
          idealRole, shr.getRoleHandler(idealRole), null);
    } else {
      List<DbService> ss = DependencyUtils.getDependentServicesOfType(cmfEM,
          shr, evaluatedService, dependentServiceType, true, true);
      if (ss.isEmpty()) {
        throw new ConfigGenException("No dependent services found");
      }
      // With several dependent services only the first in the returned list is used.
      inverseContext = ConfigEvaluationContext.of(sdp, ss.get(0), null);
    }

    ImmutableList.Builder<EvaluatedConfig> result = ImmutableList.builder();
    // Results are concatenated in evaluator order; an evaluator throwing aborts the whole
    // evaluation.
    for (GenericConfigEvaluator eval : evals) {
      result.addAll(eval.evaluateConfig(inverseContext));
    }
    return result.build();
  }
}
