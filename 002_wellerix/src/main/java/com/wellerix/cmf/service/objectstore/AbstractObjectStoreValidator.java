/*
 * Base for object store validators. It finds an ObjectStoreConnector for the service being
 * validated and passes it to the subclass's three-argument validate. isKerberized lets subclasses
 * check whether every HDFS service that the validated service depends on requires credentials.
 */
package com.wellerix.cmf.service.objectstore;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;

import java.util.Collection;
import java.util.List;

public abstract class AbstractObjectStoreValidator extends AbstractValidator {

  public AbstractObjectStoreValidator(boolean suppressible, String notificationProducerId) {
    super(suppressible, notificationProducerId);
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context) {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    ObjectStoreConnector connector;
    // The service supplies the connector itself when its handler supports the connector type;
    // otherwise the connector comes from its dependency chain.
    if (shr.supportsServiceConnector(ObjectStoreConnector.CONNECTOR_TYPE, context.getService())) {
      // Object Store service supports the connector.
      connector = shr.createServiceConnector(ObjectStoreConnector.CONNECTOR_TYPE,
          context.getService());
    } else {
      connector = DependencyUtils.createDependencyConnectorFromChain(context.getService(),
          shr, em, ObjectStoreConnector.CONNECTOR_TYPE);
    }
    return validate(shr, connector, context);
  }

  protected boolean isKerberized(ServiceHandlerRegistry shr, ValidationContext context) {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    List<DbService> hdfsServices = DependencyUtils.getDependentServicesOfType(em, shr,
        context.getService(), "HDFS");
    // If there are no HDFS dependencies, the loop never runs and the method returns true. The
    // first HDFS service that requires no credentials ends the scan, and the method returns false.
    boolean missingKerberos = false;
    for (DbService service : hdfsServices) {
      ServiceHandler handler = shr.get(service);
      if (!handler.requiresCredentials(em, service)) {
        missingKerberos = true;
        break;
      }
    }
    return !missingKerberos;
  }

  protected abstract Collection<Validation> validate(ServiceHandlerRegistry shr,
      ObjectStoreConnector connector, ValidationContext context);
}
