package com.wellerix.cmf.service;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.AbstractGenericConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.objectstore.ObjectStoreConnector;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * This evaluator generates configuration for an object store connector.
 */
public class ObjectStoreEvaluator extends AbstractGenericConfigEvaluator {
  /**
   * Both values passed to the superclass are null; the configs produced here come only from the
   * dependency connector found at evaluation time.
   */
  public ObjectStoreEvaluator() {
    super(null, null);
  }

  @Override
  protected final List<EvaluatedConfig> evaluateConfig(
      ConfigEvaluationContext context, String propertyName)
      throws ConfigGenException {
    // The lookup walks the service's dependency chain and returns null when no object store
    // connector is found, which gives the empty list below.
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    // This is the dependency connector compatible with the connector type we're looking for.
    ObjectStoreConnector objectStore = DependencyUtils
        .createDependencyConnectorFromChain(context.getService(),
            context.getSdp().getServiceHandlerRegistry(), em,
            ObjectStoreConnector.CONNECTOR_TYPE);
    // Return the config for the dependency connector (if compatible)
    if (objectStore != null) {
      // Only the connector's own configs are returned, so propertyName has no effect on the
      // result.
      return objectStore.generateConfigs(context);
    }
    // If none is available, just return an empty list.
    return ImmutableList.of();
  }
}
