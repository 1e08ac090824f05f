/*
 * Produces the federated cluster ID from the DFS connector found on the service itself or on one
 * of its dependencies, returned as a single config value.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

/**
 * The purpose of this evaluator is to extract the federated cluster ID.
 */
public class ClusterIDEvaluator extends AbstractConfigEvaluator {

  protected ClusterIDEvaluator() {
    super(null, null);
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp, DbService service,
      DbRole role,
      RoleHandler rh,
      Map<String, Object> configs,
      String propertyName) throws ConfigGenException {
    DfsConnector dfsConnector = ConfigEvaluatorHelpers.getCurrentOrDependencyConnector(sdp.getServiceHandlerRegistry(),
        service, DfsConnector.TYPE);
    // The name is left null, so the single returned entry carries only the ID value.
    return ImmutableList.of(new EvaluatedConfig(null, dfsConnector.getFederatedClusterID()));
  }
}
