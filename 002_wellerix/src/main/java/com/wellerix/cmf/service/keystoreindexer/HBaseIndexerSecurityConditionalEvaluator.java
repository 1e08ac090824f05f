/*
 * Wraps a list of config evaluators and runs them only when the service handler says the service
 * requires credentials. checkCondition asks the handler for that answer. evaluateConfig uses it to
 * decide whether to produce the combined output of the wrapped evaluators or nothing.
 */
package com.wellerix.cmf.service.keystoreindexer;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.AbstractConfigEvaluator;
import com.wellerix.cmf.service.config.ConditionalConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

public class HBaseIndexerSecurityConditionalEvaluator extends AbstractConfigEvaluator
    implements ConditionalConfigEvaluator {

  /**
   * These are the wrapped evaluators, run in list order whenever the condition holds.
   */
  private final List<ConfigEvaluator> evals;

  public HBaseIndexerSecurityConditionalEvaluator(
      List<ConfigEvaluator> evals) {
    super(null, null);
    this.evals = evals;
  }

  @Override
  public boolean checkCondition(
      ServiceDataProvider sdp, DbService service, DbRole role,
      RoleHandler rh, Map<String, Object> configs)
      throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    // The condition depends only on the service and the current entity manager; the role, role
    // handler and configs do not affect it.
    return sdp.getServiceHandler(service).requiresCredentials(CmfEntityManager.currentCmfEntityManager(), service);
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(
      ServiceDataProvider sdp, DbService service, DbRole role,
      RoleHandler rh, Map<String, Object> configs, String propertyName)
      throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    List<EvaluatedConfig> ecs = Lists.newArrayList();
    // When the condition is false, the result is an empty list. Otherwise each evaluator's output
    // is appended in list order, and the combined result is returned as an immutable copy.
    if (checkCondition(sdp, service, role, rh, configs)) {
      for (ConfigEvaluator eval : evals) {
        ecs.addAll(eval.evaluateConfig(sdp, service, role, rh, configs));
      }
    }
    return ImmutableList.copyOf(ecs);
  }

}
