/*
 * Decides whether the security service dependency is required for a service. It looks for an
 * object store connector in the service's dependency chain and asks that connector.
 * ConditionalServiceDependencyValidator applies this decision.
 */
package com.wellerix.cmf.service.objectstore;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ConditionalServiceDependencyValidator;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ServiceParamSpec;

/**
 * Validates that a security service dependency is configured when the object store
 * connector in the dependency chain requires one.
 */
public class SecurityServiceRequiredByObjectStoreValidator
    extends ConditionalServiceDependencyValidator {

  public SecurityServiceRequiredByObjectStoreValidator(ServiceParamSpec dependencyPS,
      String translatedConditionDescription, String notificationProducerId) {
    super(dependencyPS, translatedConditionDescription, notificationProducerId);
  }

  @Override
  protected boolean isDependencyRequired(ServiceHandlerRegistry shr, ServiceHandler sh,
      DbService service) {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    ObjectStoreConnector objectStoreConn = DependencyUtils
        .createDependencyConnectorFromChain(service, shr, em, ObjectStoreConnector.CONNECTOR_TYPE);
    // If the chain holds no object store connector, the dependency is not required; the null check
    // also keeps isSecurityServiceRequired from being called on a missing connector.
    return objectStoreConn != null && objectStoreConn.isSecurityServiceRequired();
  }

}
