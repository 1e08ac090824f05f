/*
 * Returns the single nameservice name of the current or dependency DFS service as one config with
 * a null name. It fails unless the service is HA, not federated, and has exactly one nameservice.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class NameserviceEvaluator extends AbstractConfigEvaluator {

  public NameserviceEvaluator() {
    super(null, null);
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(
      ServiceDataProvider sdp, DbService service, DbRole role,
      RoleHandler roleHandler, Map<String, Object> configDataMap,
      String propertyName) throws ConfigGenException {
    DfsConnector connector =
        ConfigEvaluatorHelpers.getCurrentOrDependencyConnector(
            sdp.getServiceHandlerRegistry(), service, DfsConnector.TYPE);
    // checkState throws IllegalStateException when the connector is not HA or is federated.
    Preconditions.checkState((connector.isHA() && !connector.isFederation()));
    Set<String> ns = connector.getNameservices();
    Preconditions.checkState(ns.size() == 1);
    // The config carries only a value; the null name leaves the key to the caller.
    return ImmutableList.of(new EvaluatedConfig(null, ns.iterator().next()));
  }
}
