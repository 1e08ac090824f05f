/*
 * Runs a fixed set of evaluators only when one combined predicate holds. The predicate is composed
 * once in the constructor and stored. Each evaluateConfig call first runs checkCondition, then
 * runs every wrapped evaluator against the same context and joins their output in array order.
 * Because checkCondition also implements the predicate interface, other code can test the same
 * gate without generating configs.
 */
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
 * Generate the configuration for this role if lineage collection is enabled,
 * the cluster is a base cluster, and either the Navigator feature is enabled
 * with a Navigator Metadata Server role present, or a Telemetry Publisher
 * role is present.
 */
public class NavigatorMetastoreConditionedEvaluator extends AbstractGenericConfigEvaluator implements ConfigEvaluationPredicate {

  /**
   * This field holds the whole gate except the role-null test, which checkCondition adds.
   */
  private ConfigEvaluationPredicate condition;
  private final GenericConfigEvaluator[] evaluators;

  public NavigatorMetastoreConditionedEvaluator(BooleanParamSpec collectionEnabled,
                                                GenericConfigEvaluator... evaluators) {
    super(null, null);
    ConfigEvaluationPredicate lineageCollectionEnabled =
        ConditionalEvaluator.paramEvaluatesToValue(collectionEnabled, true);
    ConfigEvaluationPredicate hasNMSRole = ConditionalEvaluator.mgmtServiceHasRole(
        MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER.name());
    ConfigEvaluationPredicate hasTPRole = ConditionalEvaluator.mgmtServiceHasRole(
        MgmtServiceHandler.RoleNames.TELEMETRYPUBLISHER.name());
    ConfigEvaluationPredicate navFeatureEnabled =
        ConditionalEvaluator.featureEnabled(ProductState.Feature.NAVIGATOR);
    ConfigEvaluationPredicate generateForNMS = ConditionalEvaluator.and(navFeatureEnabled, hasNMSRole);
    ConfigEvaluationPredicate isBaseCluster = ConditionalEvaluator.isClusterType(ClusterType.BASE_CLUSTER);


    // The gate is lineage AND (NMS path OR TP role) AND base cluster. For example, lineage on, a
    // base cluster, the Navigator feature off and a Telemetry Publisher role present gives true
    // through hasTPRole. With lineage off, the result is false whatever roles exist.
    condition =
        ConditionalEvaluator.and(lineageCollectionEnabled,
            ConditionalEvaluator.or(generateForNMS, hasTPRole), isBaseCluster);
    this.evaluators = evaluators;
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(
      ConfigEvaluationContext context, String propertyName) throws ConfigGenException {
    ServiceDataProvider sdp = context.getSdp();
    DbService service = context.getService();
    DbRole role = context.getRole();
    RoleHandler rh = context.getRh();
    Map<String, Object> configs = context.getConfigs();

    // A failed check returns an immutable empty list, while a passing check returns a mutable
    // ArrayList, so callers should not count on either one.
    if (!checkCondition(sdp, service, role, rh, configs)) {
      return ImmutableList.of();
    }

    List<EvaluatedConfig> evaluatedConfigs = Lists.newArrayList();
    // propertyName is not passed on, and each wrapped evaluator gets only the shared context.
    for(GenericConfigEvaluator ce: evaluators) {
      evaluatedConfigs.addAll(ce.evaluateConfig(context));
    }

    return evaluatedConfigs;
  }

  /**
   * The role-null test runs first and short-circuits, so service-wide evaluation never reaches the
   * composed predicate.
   */
  @Override
  public boolean checkCondition(ServiceDataProvider sdp, DbService service,
      DbRole role, RoleHandler rh, Map<String, Object> configs) throws ConfigGenException,
      DaemonRoleHandler.ProcessSupplierException {
    // Only applies to role configs, not service wide configs
    return role != null && condition.checkCondition(sdp, service, role, rh,
        configs);
  }

}
