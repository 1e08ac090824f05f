package com.wellerix.cmf.service.solr.components;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.AbstractKeytabResetConfigUpdateListener;
import com.wellerix.cmf.service.solr.SolrParams;
import com.wellerix.cmf.service.solr.SolrServiceHandler;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.collect.ImmutableSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Register listener to meaningful configuration changes of the SOLR_LOAD_BALANCER
 * configuration for the SOLR service.
 * This delegates to the keytab refresh logic implemented for all other services.
 *
 */
@Component
public class SolrLoadBalancerConfigUpdateListener extends AbstractKeytabResetConfigUpdateListener {
  @Autowired
  public SolrLoadBalancerConfigUpdateListener(ServiceHandlerRegistry shr,
                                              OperationsManager om) {
    // Only changes to the Solr load balancer param on SOLR_SERVER roles trigger the keytab reset.
    super(shr,
        SolrParams.SOLR_LOAD_BALANCER,
        ImmutableSet.of(SolrServiceHandler.RoleNames.SOLR_SERVER.name()));

    // Registers itself with the operations manager on construction, so being created as a Spring
    // bean is enough to take effect.
    om.addConfigUpdateListener(this);

  }
}
