/*
 * Registered for ZooKeeper version 5.0.0, this upgrade handler asks for the service to be started
 * after a non-rolling upgrade and asks for no follow-up commands after a rolling one.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Upgrade handler for ZooKeeper 4 to 5.
 */
@RegisteredVersion("5.0.0")
public class Zk4_5 extends AbstractUpgradeHandler {

  private final ServiceDataProvider sdp;

  public Zk4_5(ServiceDataProvider sdp) {
    super("ZOOKEEPER");
    this.sdp = sdp;
  }

  /**
   * Finds this service's handler in the registry and returns a one-element list holding the name
   * of its START command, or an empty list when the upgrade is rolling.
   */
  @Override
  public List<String> getPostUpgradeCommandNames(CmfEntityManager em, DbService service,
                                                 boolean isServiceUpgradeRolling) {
    // We aren't doing rolling upgrade, so we need to start the service after upgrade.
    return isServiceUpgradeRolling
        ? ImmutableList.of()
        : ImmutableList.of(sdp.getServiceHandlerRegistry().get(service)
            .getServiceCommand(CommandPurpose.START).getName());
  }
}
