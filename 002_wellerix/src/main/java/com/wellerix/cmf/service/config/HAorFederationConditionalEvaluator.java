/*
 * Decides whether to run its delegate evaluators, based on the HDFS HA and federation state seen
 * by the service being configured. evaluateConfig first filters out CDH3 services unless the
 * condition is NONE. It then picks a DfsConnector, taken from the service itself or its
 * dependency, or from the data context's base HDFS for compute clients. It tests the connector
 * against the chosen Condition and, on a match, concatenates every delegate's output. Compute
 * clients count as HA for HA and EITHER, and never match NONE.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

/**
 * Evaluator wrapper that executes one or more delegate evaluators
 * based on whether or not HDFS HA and/or Federation is enabled.
 */
public class HAorFederationConditionalEvaluator
    extends AbstractGenericConfigEvaluator {
  /**
   * HA and FEDERATION match whenever that feature is on, the _ONLY variants also require the other
   * feature to be off, EITHER needs at least one, and NONE needs neither.
   */
  public enum Condition {
    HA,
    HA_ONLY,
    FEDERATION,
    FEDERATION_ONLY,
    EITHER,
    NONE
  }

  private final Condition condition;
  private final ConfigEvaluator[] evals;

  public HAorFederationConditionalEvaluator(Condition condition, ConfigEvaluator... evals) {
    this(null, condition, evals);
  }

  protected HAorFederationConditionalEvaluator(Set<? extends Enum<?>> roleTypesToEmitFor,
                                 Condition condition,
                                 ConfigEvaluator... evals) {
    super(roleTypesToEmitFor, null);
    this.condition = condition;
    this.evals = evals;
  }

  /**
   * Reads the service's cluster without a null check, so a service with no cluster is not a
   * supported input here.
   */
  private boolean isComputeClient(ConfigEvaluationContext context) {
    final DbRole role = context.getRole();
    final DbService service = context.getService();
    final DbCluster cluster = service.getCluster();
    // Only compute clusters with a local data context have compute clients
    if (cluster.isCompute() && !cluster.getFromDataContext().isRemote()) {
      if (role == null) {
        // service level config
        return true;
      }
      // Always treat Hdfs Gateways as clients.
      if (role.getRoleType()
          .equals(HdfsServiceHandler.RoleNames.GATEWAY.name())) {
        return true;
      }
      // Ignore service hdfs role groups themselves
      if (role.getService().getServiceType().equals("HDFS")) {
        return false;
      }
      return true;
    }
    return false;
  }

  /**
   * Returns an empty list whenever the condition does not match, so callers can merge results
   * without special cases.
   */
  @Override
  protected List<EvaluatedConfig> evaluateConfig(
      ConfigEvaluationContext context, String propertyName)
      throws ConfigGenException {
    DbService service = context.getService();
    ServiceDataProvider sdp = context.getSdp();
    // CDH3 services only get the configs emitted for Condition.NONE
    if (service.getServiceVersion().sameMajor(CdhReleases.CDH3_0_0) &&
        condition != Condition.NONE) {
      return ImmutableList.of();
    }

    // Computed once and reused, both to choose the connector and inside the condition switch.
    boolean computeClient = isComputeClient(context);
    DfsConnector dfsConnector =
        ConfigEvaluatorHelpers.getCurrentOrDependencyConnector(
          sdp.getServiceHandlerRegistry(),
          service,
          DfsConnector.TYPE);
    // For a compute client, use the base HDFS service of the data context
    if (computeClient){
      DbDataContext dataContext = service.getCluster().getFromDataContext();
      // The first base service of type HDFS wins; if there is none, get() throws
      // NoSuchElementException rather than a ConfigGenException.
      DbService baseHdfs = dataContext.getBaseServices().stream()
          .filter(s -> s.getServiceType().equals("HDFS"))
          .findFirst()
          .get();
      dfsConnector =
          ConfigEvaluatorHelpers.getCurrentOrDependencyConnector(
              sdp.getServiceHandlerRegistry(),
              baseHdfs,
              DfsConnector.TYPE);
    }

    // Example: a compute client whose base HDFS has neither HA nor federation gives true for HA
    // and EITHER, false for NONE, and false for the other three conditions, which ignore
    // computeClient.
    boolean emitConfigs = false;
    switch (condition) {
      case HA:
        emitConfigs = dfsConnector.isHA() || computeClient;
        break;
      case HA_ONLY:
        emitConfigs = dfsConnector.isHA() && !dfsConnector.isFederation();
        break;
      case FEDERATION:
        emitConfigs = dfsConnector.isFederation();
        break;
      case FEDERATION_ONLY:
        emitConfigs = dfsConnector.isFederation() && !dfsConnector.isHA();
        break;
      case EITHER:
        emitConfigs = dfsConnector.isHAOrFederation() || computeClient;
        break;
      case NONE:
        emitConfigs = !dfsConnector.isHAOrFederation() && ! computeClient;
        break;
      default:
        throw new ConfigGenException("Undefined HA/Federation condition");
    }


    if (!emitConfigs) {
      return ImmutableList.of();
    }

    List<EvaluatedConfig> ecs = Lists.newArrayList();
    // Delegates run in constructor order, and their results are appended in that order.
    for (ConfigEvaluator eval : evals) {
      ecs.addAll(eval.evaluateConfig(context));
    }
    return ecs;
  }
}
