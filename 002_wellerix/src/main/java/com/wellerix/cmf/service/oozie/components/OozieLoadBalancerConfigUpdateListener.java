/*
 * Builds a keytab-reset listener for the Oozie load balancer parameter, scoped to the Oozie server
 * role type, and registers it with the operations manager during construction. What happens on a
 * config update comes from the base class. Because Spring creates the component, registration
 * happens once for each bean instance.
 */
package com.wellerix.cmf.service.oozie.components;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.AbstractKeytabResetConfigUpdateListener;
import com.wellerix.cmf.service.oozie.OozieParams;
import com.wellerix.cmf.service.oozie.OozieServiceHandler;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.collect.ImmutableSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Keytab reset config update listener specifically for Oozie load balancer.
 */
@Component
public class OozieLoadBalancerConfigUpdateListener
    extends AbstractKeytabResetConfigUpdateListener {

  @Autowired
  public OozieLoadBalancerConfigUpdateListener(ServiceHandlerRegistry shr,
      OperationsManager om) {
    super(shr, OozieParams.OOZIE_LOAD_BALANCER,
        ImmutableSet.of(OozieServiceHandler.RoleNames.OOZIE_SERVER.name()));

    om.addConfigUpdateListener(this);
  }
}
