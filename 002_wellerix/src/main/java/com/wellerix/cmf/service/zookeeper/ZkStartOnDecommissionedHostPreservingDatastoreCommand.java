/*
 * Reuses ZkStartPreservingDatastoreCommand's constructor and behavior, but reports the
 * START_ON_DECOMMISSIONED_HOST purpose and its own command name. It is marked internal.
 */
package com.wellerix.cmf.service.zookeeper;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.service.AbstractBringUpBringDownCommands;
import com.wellerix.cmf.service.ServiceDataProvider;

public class ZkStartOnDecommissionedHostPreservingDatastoreCommand
        extends ZkStartPreservingDatastoreCommand {

  public static final String START_ON_DECOMMISSIONED_HOST_COMMAND_NAME
          = "ZkStartOnDecommissionHostPreservingDatastore";

  public ZkStartOnDecommissionedHostPreservingDatastoreCommand(
          ZooKeeperServiceHandler sh, ServiceDataProvider sdp,
          AbstractBringUpBringDownCommands.GenericBringUpServiceCommand bringUp) {
    super(sh, sdp, bringUp);
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.START_ON_DECOMMISSIONED_HOST;
  }

  @Override
  public String getName() {
    return START_ON_DECOMMISSIONED_HOST_COMMAND_NAME;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

}
