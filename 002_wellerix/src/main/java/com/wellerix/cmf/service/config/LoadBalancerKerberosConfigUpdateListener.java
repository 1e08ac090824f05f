package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceDataProvider;

/**
 * {@code ConfigUpdateListener} that monitors the 'loadbalancer' parameter for changed values in {@code sdp}
 * and reset {@code Kerberized} role keytabs if needed.
 */
public class LoadBalancerKerberosConfigUpdateListener extends AbstractKeytabResetConfigUpdateListener {
  /**
   * Only the service handler registry is taken from sdp. The load balancer param spec goes to the
   * superclass, which resets keytabs.
   */
  public LoadBalancerKerberosConfigUpdateListener(ServiceDataProvider sdp, HostPortParamSpec loadBalancerPS) {
    super(sdp.getServiceHandlerRegistry(), loadBalancerPS);
  }
}
