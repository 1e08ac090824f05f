/*
 * Requires the ZooKeeper service dependency for a YARN service only when its ResourceManager runs
 * in high-availability mode, passing the ZooKeeper parameter, a display label and a message key to
 * the shared dependency validator.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ConditionalServiceDependencyValidator;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.google.common.base.Preconditions;

/**
 * ResourceManager High Availability should be enabled only if
 * ZooKeeper is available in the same cluster.
 */
public class RMHAValidator extends ConditionalServiceDependencyValidator {

  public RMHAValidator() {
    super(YarnParams.ZOOKEEPER, "ResourceManager HA",
        "zookeeper_required_for_resourcemanager_high_availability_validator");
  }

  @Override
  protected boolean isDependencyRequired(ServiceHandlerRegistry shr,
      ServiceHandler sh, DbService service) {
    // Throws IllegalArgumentException unless given the YARN handler and a YARN service; the cast
    // below relies on this.
    Preconditions.checkArgument(sh instanceof YarnServiceHandler);
    Preconditions.checkArgument(
        service.getServiceType().equals("YARN"));
    YarnServiceHandler yarnSh = (YarnServiceHandler) sh;
    return yarnSh.isResourceManagerHA(service);
  }
}
