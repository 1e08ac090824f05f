package com.wellerix.cmf.service.config;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.ClusterType;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * Generic config evaluator that runs its evaluators only when all of these hold:
 * <ol>
 *   <li>The given collection enabled param is true.</li>
 *   <li>The Navigator feature is enabled and the mgmt service has a Navigator role.</li>
 *   <li>The cluster is a base cluster.</li>
 *   <li>A role is being evaluated.</li>
 * </ol>
 *
 * It does not support negation, that is, it does not emit the config at all when the
 * condition does not hold.
 */
public class NavigatorConditionedEvaluator
    extends AbstractGenericConfigEvaluator
    implements ConfigEvaluationPredicate {

  private ConfigEvaluationPredicate condition;

  private final GenericConfigEvaluator[] evaluators;

  /**
   * Constructs a NavigatorConditionedEvaluator
   * @param collectionEnabled The Param Spec for Navigator Collection enabled. Must be a boolean param.
   * @param evaluators list of evaluators to run
   */
  public NavigatorConditionedEvaluator(BooleanParamSpec collectionEnabled,
                                       GenericConfigEvaluator... evaluators) {
    // No role types or second argument are passed to the base evaluator.
    super(null, null);
    ConfigEvaluationPredicate auditCollectionEnabled =
        ConditionalEvaluator.paramEvaluatesToValue(collectionEnabled, true);

    ConfigEvaluationPredicate hasNavRole = ConditionalEvaluator.mgmtServiceHasRole(
        MgmtServiceHandler.RoleNames.NAVIGATOR.name());

    ConditionalEvaluator.mgmtServiceHasRole(
        MgmtServiceHandler.RoleNames.TELEMETRYPUBLISHER.name());

    ConfigEvaluationPredicate navFeatureEnabled = ConditionalEvaluator.featureEnabled(
        ProductState.Feature.NAVIGATOR);

    ConfigEvaluationPredicate generateForNav = ConditionalEvaluator.and(navFeatureEnabled, hasNavRole);

    ConfigEvaluationPredicate isBaseCluster = ConditionalEvaluator.isClusterType(
        ClusterType.BASE_CLUSTER);

    // All three must hold; the role check is added separately in checkCondition.
    condition = ConditionalEvaluator.and(auditCollectionEnabled, generateForNav, isBaseCluster);

    this.evaluators = evaluators;
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context,
                                              String propertyName)
      throws ConfigGenException {
    // Access individual objects from the context
    ServiceDataProvider sdp = context.getSdp();
    DbService service = context.getService();
    DbRole role = context.getRole();
    RoleHandler rh = context.getRh();
    Map<String, Object> configs = context.getConfigs();

    // When the condition fails, an empty immutable list is returned and no evaluator runs.
    if (!checkCondition(sdp, service, role, rh, configs)) {
      return ImmutableList.of();
    }

    List<EvaluatedConfig> evaluatedConfigs = Lists.newArrayList();
    // Results are concatenated in the order the evaluators were given.
    for (GenericConfigEvaluator ce : evaluators) {
      evaluatedConfigs.addAll(ce.evaluateConfig(context));
    }

    return evaluatedConfigs;
  }

  @Override
  public boolean checkCondition(ServiceDataProvider sdp,
                                DbService service,
                                DbRole role,
                                RoleHandler rh,
                                Map<String, Object> configs)
      throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    // A null role short-circuits before the composed condition is evaluated.
    return role != null && condition.checkCondition(sdp, service, role, rh, configs);
  }
}
