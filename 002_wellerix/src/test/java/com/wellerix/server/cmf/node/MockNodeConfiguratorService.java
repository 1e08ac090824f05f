/*
 * Both factory methods return a MockNodeConfigurator, built either from an existing configurator
 * or from install arguments. Configurators from this service store commands instead of running
 * them, and they skip configure().
 */
package com.wellerix.server.cmf.node;

import com.wellerix.cmf.command.HostInstallCommandArgs;
import com.wellerix.cmf.service.ServiceDataProvider;

public class MockNodeConfiguratorService extends NodeConfiguratorService {
  @Override
  protected NodeConfigurator nodeConfiguratorFactory(NodeConfigurator other) {
    return new MockNodeConfigurator(other);
  }

  @Override
  public NodeConfigurator nodeConfiguratorFactory(HostInstallCommandArgs args,
          ServiceDataProvider sdp,
          String cmDefaultBaseArchive,
          String cdhDefaultBaseArchive) {
    return new MockNodeConfigurator(args, sdp, cmDefaultBaseArchive, cdhDefaultBaseArchive);
  }

}
