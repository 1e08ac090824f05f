/*
 * Makes the ZooKeeper dependency for Llama HA mandatory only on Impala services where Llama high
 * availability is turned on.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ConditionalServiceDependencyValidator;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.google.common.base.Preconditions;

/**
 * Validates that ZooKeeper is present if Llama high availability is enabled.
 *
 */
public class LlamaHAValidator extends ConditionalServiceDependencyValidator {

  public LlamaHAValidator() {
    super(ImpalaParams.ZOOKEEPER_FOR_LLAMA_HA, "Llama HA",
            "zookeeper_required_for_llama_high_availability_validator");
  }


  @Override
  protected boolean isDependencyRequired(ServiceHandlerRegistry shr,
      ServiceHandler sh, DbService service) {
    // The handler and service type checks come before the cast below, so a non-Impala handler
    // fails with an argument error instead of a cast error.
    Preconditions.checkArgument(sh instanceof ImpalaServiceHandler);
    Preconditions.checkArgument(service.getServiceType().equals(
        "IMPALA"));
    ImpalaServiceHandler impalaSh = (ImpalaServiceHandler)sh;
    return impalaSh.isLlamaHA(service);
  }
}
