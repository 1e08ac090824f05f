/*
 * Lays out a small cluster of at least one host: the first host is passed as the master and every
 * other host as a slave.
 */
package com.wellerix.server.cmf.cluster;

import com.wellerix.cmf.model.DbHost;
import com.google.common.base.Preconditions;

import java.util.List;

public class SmallCluster extends AbstractSmallCluster {

  public SmallCluster(List<DbHost> allHosts, List<String> serviceTypes) {
    super(allHosts, serviceTypes);
  }

  @Override
  public void computeServiceRoleHostMap() {
    Preconditions.checkState(allHosts.size() >= 1, "There should be at least one host for a small cluster");
    // With exactly one host, subList(1, 1) yields an empty slave list.
    assignSmallCluster(allHosts.get(0), allHosts.subList(1, allHosts.size()));
  }

}
