/*
 * Defines a service stop command named KnoxForcedStopService. It reuses the generic bring-down
 * flow but stops each role with the role handler's "ForceBringDownRole" command instead of the
 * usual stop.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.model.DbRole;

public class KnoxForcedStopServiceCommand extends AbstractBringUpBringDownCommands.GenericBringDownServiceCommand {
  public static final String NAME = "KnoxForcedStopService";

  public KnoxForcedStopServiceCommand(ServiceHandler sh, ServiceDataProvider sdp) {
    super(sh, sdp, "message.command.service.abruptStop.name", true);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  protected RoleCommandHandler<?> getRoleStopCommand(RoleHandler rh, DbRole r) {
    // The role argument is ignored, so every role gets the same forced command.
    return rh.getRoleCommand("ForceBringDownRole");
  }
}
