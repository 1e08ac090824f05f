/*
 * Lays out a cluster of at least one host by passing the first host as the master and the whole
 * list, the first host included, as slaves.
 */
package com.wellerix.server.cmf.cluster;

import com.wellerix.cmf.model.DbHost;
import com.google.common.base.Preconditions;

import java.util.List;

public class XSmallCluster extends AbstractSmallCluster {

  public XSmallCluster(List<DbHost> allHosts, List<String> serviceTypes) {
    super(allHosts, serviceTypes);
  }

  @Override
  public void computeServiceRoleHostMap() {
    Preconditions.checkState(allHosts.size() >= 1, "There should be at least one host for an extra-small cluster");
    // Unlike SmallCluster, the master host is passed again in the slave list.
    assignSmallCluster(allHosts.get(0), allHosts);
  }

}
