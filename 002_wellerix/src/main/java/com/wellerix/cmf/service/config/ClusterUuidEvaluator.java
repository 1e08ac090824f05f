/*
 * Emits the UUID of the cluster that owns the context's service under the given property name,
 * only for the version range SERVICE_VERSIONS_SINCE_CDH5_12_0.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;

import java.util.List;

/**
 * Evaluate a config property to return the UUID assigned to the service's
 * cluster.
 */
public class ClusterUuidEvaluator extends AbstractGenericConfigEvaluator {

  public ClusterUuidEvaluator(String propertyName) {
    super(null, ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH5_12_0, propertyName));
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext ctx, String propertyName) throws ConfigGenException {
    // A context without a service fails at once with a NullPointerException, and a service without
    // a cluster fails on the next line.
    DbService service = Preconditions.checkNotNull(ctx.getService());
    DbCluster dbCluster = service.getCluster();
    String uuid = dbCluster.getUuid();

    // The UUID is emitted as read, so a null UUID becomes a null value.
    return ImmutableList.of(new EvaluatedConfig(propertyName, uuid));
  }

}
