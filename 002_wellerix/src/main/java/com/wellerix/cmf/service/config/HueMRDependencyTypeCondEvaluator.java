/*
 * Serves as both a predicate and a wrapping evaluator over Hue's MapReduce-style dependency.
 * checkCondition finds that dependency and tests its type against expectedType, and when requireHA
 * is set it also asks the service handler whether the ResourceManager or JobTracker is highly
 * available. evaluateConfig runs that check first, then runs each wrapped evaluator in order and
 * concatenates their results, or returns an empty list when the check fails.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hue.HueServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * Determines if the Hue dependent MR service yarn/mapreduce is of the expected type.
 */
public class HueMRDependencyTypeCondEvaluator extends AbstractConfigEvaluator implements ConfigEvaluationPredicate {

  private final String expectedType;
  private final boolean requireHA;
  private final ConfigEvaluator[] evals;

  /**
   * The varargs array is stored as passed, and its order is the order in which results are
   * combined.
   */
  public HueMRDependencyTypeCondEvaluator(String expectedType, boolean requireHA, ConfigEvaluator...evals) {
    super(null, null);
    this.expectedType = expectedType;
    this.requireHA = requireHA;
    this.evals = evals;
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp, DbService service,
      DbRole role, RoleHandler rh, Map<String, Object> configs, String propertyName)
          throws ConfigGenException {
    // A false condition suppresses every wrapped evaluator, so none of their properties appear.
    if (!checkCondition(sdp, service, role, rh, configs)) {
      return ImmutableList.<EvaluatedConfig>of();
    }

    List<EvaluatedConfig> ecs = Lists.newArrayList();
    for (ConfigEvaluator eval : evals) {
      ecs.addAll(eval.evaluateConfig(sdp, service, role, rh, configs));
    }
    return ecs;
  }

  @Override
  public boolean checkCondition(ServiceDataProvider sdp, DbService service,
      DbRole role, RoleHandler rh, Map<String, Object> configs)
          throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    Preconditions.checkArgument(service.getServiceType().equals("HUE"));

    // A Hue service with no YARN or MapReduce dependency fails the condition rather than throwing.
    DbService mrService = HueServiceHandler.getMRDependency(service, sdp);
    if (mrService == null) {
      return false;
    }

    boolean mrServiceOk = mrService.getServiceType().equals(expectedType);

    // The HA branch is chosen by the dependency's actual type: YARN checks ResourceManager HA, and
    // anything else is treated as MapReduce and checks JobTracker HA. Because && short-circuits,
    // the HA query runs only when the type already matches.
    if (requireHA) {
      if ("YARN".equals(mrService.getServiceType())) {
        YarnServiceHandler yarnSH =
            (YarnServiceHandler)sdp.getServiceHandlerRegistry().get(mrService);
        return mrServiceOk && yarnSH.isResourceManagerHA(mrService);
      } else {
        MapReduceServiceHandler mrSH =
            (MapReduceServiceHandler)sdp.getServiceHandlerRegistry().get(mrService);
        return mrServiceOk && mrSH.isJobTrackerHA(mrService);
      }
    } else {
      return mrServiceOk;
    }
  }

}
