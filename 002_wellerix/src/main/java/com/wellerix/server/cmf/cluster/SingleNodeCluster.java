/*
 * Places every role of a one-host cluster through assignSmallCluster, passing that single host
 * both as the master and as the only slave.
 */
package com.wellerix.server.cmf.cluster;

import com.wellerix.cmf.model.DbHost;
import com.google.common.base.Preconditions;

import java.util.List;

public class SingleNodeCluster extends AbstractSmallCluster {

  public SingleNodeCluster(List<DbHost> allHosts, List<String> serviceTypes) {
    super(allHosts, serviceTypes);
    // The host count is checked here at construction and again before the layout is computed.
    Preconditions.checkArgument(allHosts.size() == 1);
  }

  @Override
  public void computeServiceRoleHostMap() {
    Preconditions.checkState(allHosts.size() == 1, "There should be one host for a single-node cluster");
    assignSmallCluster(allHosts.get(0), allHosts);
  }

}
